/*
 * Toolbar that turns two clicks within 500 ms into one call of the listener given to
 * setDoubleClickListener; a single click does nothing. init installs the internal click listener,
 * so calling setOnClickListener on this toolbar later would replace it and stop double-click
 * detection.
 */
package com.solrarix.yuanyoucelue.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

public class DoubleClickToolbar extends Toolbar {

    private long lastClickTime = 0;
    private long timeDelayed = 500;
    private OnClickListener onClickListener;

    public DoubleClickToolbar(Context context) {
        super(context);
        init();
    }

    public DoubleClickToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoubleClickToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: a click at time T compares against 0, far more than 500, so it only
                // records T. A second click at T+300 gives 300 ≤ 500 and fires. The reset to 0
                // means a third click starts a new pair.
                long tmp = lastClickTime;
                lastClickTime = System.currentTimeMillis();
                if (lastClickTime - tmp <= timeDelayed) {
                    if (onClickListener != null) {
                        onClickListener.onClick(DoubleClickToolbar.this);
                    }
                    lastClickTime = 0;
                }
            }
        });
    }

    public void setDoubleClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

}
