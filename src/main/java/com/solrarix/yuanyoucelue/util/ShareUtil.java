package com.solrarix.yuanyoucelue.util;

import android.app.Activity;
import android.content.Intent;

import com.solrarix.yuanyoucelue.R;

public class ShareUtil {
    /**
     * 调用系统分享: opens the system share sheet with text as plain text.
     */
    public static void useSystemShare(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
