/*
 * A toolbar-like RelativeLayout built entirely in code: a back button on the left, a centred title
 * and a right button. Each is exposed through a getter so callers set text and listeners. Every
 * constructor runs init, which gives the bar the primary colour and the toolbar_default_height
 * dimension. init also makes both buttons squares of that height, so they line up with the bar's
 * edges.
 */
package com.solrarix.yuanyoucelue.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.R;

public class CenterToolbarText extends RelativeLayout {

    private static Drawable drawable_back;
    private TextView textView;
    private Button btn_back, right_button;

    public CenterToolbarText(Context context) {
        super(context);
        init();
    }

    public CenterToolbarText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CenterToolbarText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CenterToolbarText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public Button getBtnBack() {
        return btn_back;
    }

    public Button getRight_button() {
        return right_button;
    }

    public TextView getTextView() {
        return textView;
    }

    private void init() {
        // getDimension returns pixels, so height is used directly as pixel sizes below.
        int height = (int) getContext().getResources().getDimension(R.dimen.toolbar_default_height);
        this.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
        // Full width and fixed height. When a parent adds this view with its own layout params,
        // those replace these.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        //Back
        btn_back = new Button(getContext());
        // The button is a square whose side equals the bar height; it is pinned left and centred
        // vertically.
        LayoutParams btnLayoutParams = new LayoutParams(height, height);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btn_back.setLayoutParams(btnLayoutParams);
        btn_back.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        btn_back.setTextColor(getResources().getColor(android.R.color.white));
        // COMPLEX_UNIT_PX is needed because getDimension already converted the dimension to
        // pixels. Passing it as sp would scale it a second time.
        btn_back.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mid_text_size));
        this.addView(btn_back);

        //标题
        textView = new TextView(getContext());
        LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is centred on the whole bar rather than between the buttons, so its position
        // does not depend on the button widths.
        textViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.big_text_size));
        textView.setTextColor(getContext().getResources().getColor(android.R.color.white));
        this.addView(textView);

        //右边按钮
        right_button = new Button(getContext());
        LayoutParams right_buttonLayoutParams = new LayoutParams(height, height);
        right_buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        right_buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        right_button.setLayoutParams(right_buttonLayoutParams);
        right_button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        right_button.setTextColor(getResources().getColor(android.R.color.white));
        right_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mid_text_size));
        this.addView(right_button);
    }
}
