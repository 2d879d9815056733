/*
 * Starts RefreshNotificationService when a broadcast arrives, but only when MyApplication's
 * isLogin() returns non-null; otherwise the broadcast is ignored.
 */
package com.solrarix.yuanyoucelue.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrarix.yuanyoucelue.MyApplication;

/**
 * 监听开机，自启动后 自启动app通知的Service
 */

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (MyApplication.getInstance().isLogin() != null) { //登陆过
            Intent i = new Intent(context, RefreshNotificationService.class);
            context.startService(i);
        }

    }
}
