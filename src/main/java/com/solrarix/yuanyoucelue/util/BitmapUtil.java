/*
 * Cuts the centred square out of a bitmap and wraps it in a RoundedBitmapDrawable whose corner
 * radius is half its side, so it draws as a circle; resources come from the MyApplication
 * instance.
 */
package com.solrarix.yuanyoucelue.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.solrarix.yuanyoucelue.MyApplication;

public class BitmapUtil {
    /**
     * 剪切为正方形
     */
    private static Bitmap ImageCrop(Bitmap bitmap) {

        int w = bitmap.getWidth();

        int h = bitmap.getHeight();

        int wh = w > h ? h : w;

        // For a 300x200 bitmap, wh is 200, retX is (300-200)/2 = 50 and retY is 0, keeping the
        // middle 200x200.
        int retX = w > h ? (w - h) / 2 : 0;

        int retY = w > h ? 0 : (h - w) / 2;

        return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null,

                false);

    }

    public static Drawable centerSquareScaleBitmap(Bitmap bitmap) {
        Bitmap fang = ImageCrop(bitmap);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                .create(MyApplication.getInstance().getResources(), fang);
        roundedBitmapDrawable.setCornerRadius(fang.getHeight() / 2);
        return roundedBitmapDrawable;
    }
}
