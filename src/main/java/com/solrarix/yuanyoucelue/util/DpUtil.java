package com.solrarix.yuanyoucelue.util;

import android.content.Context;

public class DpUtil {
    /**
     * dp 转 px, rounded to the nearest pixel. Example: 16 dp at density 2.0 gives 32 px.
     */
    public static int Dp2Px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
