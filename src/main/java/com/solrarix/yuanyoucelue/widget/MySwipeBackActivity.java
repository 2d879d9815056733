/*
 * SwipeBackActivity base that reports the default display's width and height in pixels, refilling
 * one shared DisplayMetrics on every call.
 */
package com.solrarix.yuanyoucelue.widget;

import android.os.Bundle;
import android.util.DisplayMetrics;

import zhouxi.swipebackactivity.SwipeBackActivity;

public class MySwipeBackActivity extends SwipeBackActivity {
    /**
     * Created in onCreate, so screenWidth and screenHeight work only after onCreate has run.
     */
    private DisplayMetrics metric;

    public int screenWidth(){
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    public int screenHeight(){
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels;
    }

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        metric = new DisplayMetrics();
    }
}
