package com.solrarix.yuanyoucelue.fragment;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Base of the app's fragments: a title for the pager tabs, a Log helper and the screen width.
 */
public class MyFragment extends Fragment {

    //标题 (ViewPager 的 tab 上显示)
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Logs obj.toString() under the tag "MyFragment". obj must be non-null.
     */
    public void Log(Object obj) {
        Log.d("MyFragment", obj.toString());
    }

    /**
     * Screen width in pixels, read from the resources' display metrics, so it works whether or
     * not the fragment is attached.
     */
    public int getScreenWidth() {
        DisplayMetrics metric;
        if (getActivity() != null) {
            metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        } else {
            metric = Resources.getSystem().getDisplayMetrics();
        }
        return metric.widthPixels;
    }
}
