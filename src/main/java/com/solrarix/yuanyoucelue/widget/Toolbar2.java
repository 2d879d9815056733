/*
 * Toolbar that inflates view_toolbar2 into itself and sends setTitle to that layout's textView
 * instead of the standard toolbar title. It exposes the layout's TabLayout through getTabLayout.
 */
package com.solrarix.yuanyoucelue.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.R;

public class Toolbar2 extends Toolbar {

    private TabLayout tabLayout;
    private TextView textView;

    public Toolbar2(Context context) {
        super(context);
        init();
    }

    public Toolbar2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Toolbar2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with a null root ignores the layout root's own XML layout params; addView then
        // applies the Toolbar's default params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar2, null);
        addView(view);
        textView = (TextView) view.findViewById(R.id.textView);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Toolbar's constructor can call setTitle before init has run, while textView is still
        // null; such an early title is dropped.
        if (textView != null) {
            textView.setText(title);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }
}
