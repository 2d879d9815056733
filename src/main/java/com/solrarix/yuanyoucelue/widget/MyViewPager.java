/*
 * ViewPager that keeps a tap (an UP directly after a DOWN) for itself instead of passing it to
 * ViewPager's paging logic. It records the last touch action and time so callers can ask whether a
 * finger is on the pager and when it was last touched.
 */
package com.solrarix.yuanyoucelue.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isClick = false;
        lastTouchTimeMill = System.currentTimeMillis();
        int nowMotionEvent = event.getAction();

        // DOWN then UP is a tap and is consumed. DOWN, MOVE, UP leaves MOVE as the previous
        // action, so that UP goes to super.
        if (lastMotionEvent == MotionEvent.ACTION_DOWN && nowMotionEvent == MotionEvent.ACTION_UP) {
            isClick = true;
        } else {
            isClick = false;
        }
        // Stored before returning so that every event, consumed or not, updates the state read by
        // isFingerInViewPager.
        lastMotionEvent = nowMotionEvent;
        if (isClick) {//是点击事件,让本控件消费
            return true;
        } else {//不是,执行父类方法
            return super.onTouchEvent(event);
        }
    }

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //最后一次的手势
    private int lastMotionEvent = MotionEvent.ACTION_UP;

    public boolean isFingerInViewPager() {
        return lastMotionEvent != MotionEvent.ACTION_UP;
    }

    //最后一次手势的 时间
    private long lastTouchTimeMill;

    public long getLastTouchTimeMill() {
        return lastTouchTimeMill;
    }
}
