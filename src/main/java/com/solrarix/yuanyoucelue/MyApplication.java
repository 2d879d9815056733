/*
 * Holds app-wide state and wiring: a static self-reference for global access, image loader setup,
 * the logged-in user saved as a serialized file, and login/logout side effects. Login writes the
 * user file, broadcasts LOGIN, zeroes the notification count and starts
 * RefreshNotificationService; logout deletes the file, clears saved news content, cancels
 * notifications, broadcasts LOGOUT and stops the service. A receiver registered in onCreate turns
 * refresh results from that service into either an in-app count broadcast or a system
 * notification. onCreate must run first, because the receiver and logout rely on the notification
 * manager and favorites helper it creates.
 */
package com.solrarix.yuanyoucelue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrarix.yuanyoucelue.DB.DBUtil;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.notifications.NotificationActivity;
import com.solrarix.yuanyoucelue.notifications.RefreshNotificationService;
import com.solrarix.yuanyoucelue.util.LocalFavoriteUtil;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

import java.io.File;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Set at the start of onCreate, so getInstance returns null for any code that runs before the
     * application is created.
     */
    private static MyApplication myApplication;

    public static MyApplication getInstance() {
        return myApplication;
    }

    /**
     * Name of the file, inside getFilesDir, that holds the serialized UserObject; its presence is
     * what counts as being logged in.
     */
    private static final String userObjectFileName = "user";

    public ImageLoader imageLoader;

    private LocalFavoriteUtil localFavoriteUtil;

    public static final String NOTIFICATION_COUNT_ACTION = "31rfafawe";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that code reached from the init calls below can already
        // use getInstance.
        myApplication = this;
        DBUtil.init();
        configImageLoader();
        localFavoriteUtil = new LocalFavoriteUtil(this);
        // Must be set before the receiver is registered, since onReceive uses it to post and
        // cancel the notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initNotificationBroadcastReceiver();
    }

    public String getExternalCacheDirStr() {
        // Index 0 is the primary external storage location.
        return ContextCompat.getExternalCacheDirs(this)[0].toString();
    }

    public String getCacheDirStr() {
        return getFilesDir().toString();
    }

    /**
     * Returns the stored user, or null when the file is missing or holds an object that is not a
     * UserObject.
     */
    public UserObject isLogin() {
        Object object = SaveObjectUtil.readObjectFromFile(userObjectFileName, getCacheDirStr());
        if (object != null && object instanceof UserObject) {
            return (UserObject) object;
        }
        return null;
    }

    public void login(UserObject userObject) {
        // A null user is ignored, so no file is written and no login broadcast is sent.
        if (userObject != null) {
            SaveObjectUtil.writeObjectToFile(userObjectFileName, userObject, getCacheDirStr());
            sendLoginBroadcast();
        }
    }

    public void logout() {
        // Builds the same path that readObjectFromFile and writeObjectToFile use with the same
        // name and directory.
        String cache = getCacheDirStr() + File.separator + userObjectFileName;
        Log.d("app_debug", "logout" + cache);
        File file = new File(cache);
        // All logout side effects run only when the user file exists as a regular file, so calling
        // this while logged out does nothing.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
                localFavoriteUtil.deleteAllNewsContent();
                sendLogoutBroadcast();
            }
        }
    }

    /**
     * 判断网络类型
     */
    public static int checkNetworkStatus(Context context) {

        // 0 means no network, 1 wifi, 2 mobile data.
        int networkType = 0;// 0为无网络，1为wifi，2为2/3G

        if (context != null) {
            // Any exception while querying is printed and 0 is returned, because networkType is
            // assigned only after a successful state lookup.
            try {
                ConnectivityManager conMan = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // wifi
                NetworkInfo.State wifi = conMan.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState();

                // wifi
                if (wifi == NetworkInfo.State.CONNECTED
                        || wifi == NetworkInfo.State.CONNECTING) {
                    networkType = 1;
                } else {
                    // mobile 3G Data Network
                    NetworkInfo.State mobile = conMan
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                            .getState();
                    // 2/3G
                    if (mobile == NetworkInfo.State.CONNECTED
                            || mobile == NetworkInfo.State.CONNECTING)
                        networkType = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return networkType;
    }

    private void configImageLoader() {
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        imageLoader.init(configuration);
    }

    public void sendLoginBroadcast() {//登入广播
        Intent intent = new Intent();
        intent.setAction(LOGIN);
        sendBroadcast(intent);
        // Resets listeners to a count of zero so no badge from a previous session remains.
        sendNotificationCount(0);
        startService();
    }

    /**
     * 登入后启动刷新推送的服务
     */
    private void startService() {
        Intent intent = new Intent(this, RefreshNotificationService.class);
        startService(intent);
    }

    /*
    停止刷新推送的服务
     */
    private void stopService() {
        // Stops the service through its static instance instead of stopService(Intent); if no
        // instance is running, nothing happens.
        RefreshNotificationService refreshNotificationService = RefreshNotificationService.getRefreshNotificationService();
        if (refreshNotificationService != null) {
            refreshNotificationService.stopSelf();
        }
    }

    public void sendLogoutBroadcast() {//登出广播
        Intent intent = new Intent();
        intent.setAction(LOGOUT);
        sendBroadcast(intent);
        // Clears every notification this app has posted, not only the refresh one.
        cleanAllNotifications();
        sendNotificationCount(0);
        stopService();
    }

    private NotificationManager notificationManager;

    public void cleanAllNotifications() {
        notificationManager.cancelAll();
    }

    public LocalFavoriteUtil getLocalFavoriteUtil() {
        return localFavoriteUtil;
    }

    /**
     * One fixed id, so each new refresh notification replaces the previous one and cancel removes
     * it.
     */
    private static int notification_id = 944;

    //初始化BroadCastReceiver
    private void initNotificationBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RefreshNotificationService.NOTIFICATION_ACTION);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing type (-1) makes the receiver ignore the broadcast; a missing
                // isbackground flag is treated as true.
                int type = intent.getIntExtra("type", -1);
                boolean isBackGround = intent.getBooleanExtra("isbackground", true);
                if (type != -1) {
                    Log.d("app_debug", "这是后台刷新");
                    if (type == RefreshNotificationService.TYPE_NO_CONTENT) {
                        notificationManager.cancel(notification_id);
                    } else if (type == RefreshNotificationService.TYPE_OK) {
                        List<NotificationObject> notificationObjectList = null;
                        try {
                            // Any failure reading the list leaves it null, which falls through to
                            // cancelling the notification.
                            notificationObjectList = (List<NotificationObject>) intent.getExtras().getSerializable("list");
                        } catch (Exception e) {
                        }
                        if (notificationObjectList != null && notificationObjectList.size() != 0) {
                            // While MainActivity is running, the count is broadcast to the UI and
                            // no system notification is posted.
                            if (MainActivity.isThisActivityStarted) {
                                Log.d("app_debug", "这里要向acitivity推送");
                                int count = notificationObjectList.size();
                                sendNotificationCount(count);
                                //动态向主界面推送提醒
                            } else {
                                if (isBackGround) {
                                    int count = notificationObjectList.size();
                                    // With three items, the string resource is formatted with 3 as
                                    // its argument.
                                    String message = String.format(getString(R.string.back_refresh_notification), count);
                                    Intent intent1 = new Intent(MyApplication.this, NotificationActivity.class);
                                    intent1.putExtra("isFromBackGround", true);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.this, 0, intent1, 0);
                                    Notification notification = new NotificationCompat.Builder(MyApplication.this)
                                            .setContentTitle(getString(R.string.app_name))
                                            .setContentText(message)
                                            .setSmallIcon(R.drawable.ic_stat_name)
                                            .setAutoCancel(true)
                                            .setContentIntent(pendingIntent)
                                            .setDefaults(Notification.DEFAULT_ALL)
                                            .build();
                                    notificationManager.notify(notification_id, notification);
                                }
                            }
                        } else {
                            notificationManager.cancel(notification_id);
                        }
                    }
                }
            }
        };
        // Only broadcasts from senders holding NOTIFICATION_PERMISSION reach this receiver.
        registerReceiver(broadcastReceiver, intentFilter, RefreshNotificationService.NOTIFICATION_PERMISSION, null);
    }

    /**
     * Broadcasts the given count under NOTIFICATION_COUNT_ACTION; login, logout and the receiver
     * all use it, passing 0 to reset.
     */
    public void sendNotificationCount(int count) {
        Intent intent = new Intent();
        intent.putExtra("count", count);
        intent.setAction(NOTIFICATION_COUNT_ACTION);
        sendBroadcast(intent);
    }
}
