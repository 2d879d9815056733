/*
 * Keeps a repeating alarm that polls the server for the logged-in user's notifications and
 * rebroadcasts the outcome inside the app. onStartCommand registers a receiver for REPEAT_ACTION
 * and arms an AlarmManager broadcast of that action, so each alarm firing runs the static
 * doRequest(true). doRequest posts a hand-built multipart body through OkHttp. Its callback clears
 * isLoading, stores any parsed list in the static notificationObjectList, and sends
 * NOTIFICATION_ACTION with a "type" code and an "isbackground" flag, delivered only to receivers
 * holding NOTIFICATION_PERMISSION. The running instance is exposed through a static field that is
 * set in onCreate and cleared in onDestroy.
 */
package com.solrarix.yuanyoucelue.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshNotificationService extends Service {

    /**
     * The alarm's PendingIntent broadcasts this action, and the service's receiver filters on it,
     * so the two must stay identical or the alarm never triggers a request.
     */
    public static final String REPEAT_ACTION = "REPEAT_ACTION";
    public static final String NOTIFICATION_ACTION = "faewfawwefw11123";
    /** Signature permission of this app: only its own receivers get NOTIFICATION_ACTION. */
    public static final String NOTIFICATION_PERMISSION = "com.solrarix.yuanyoucelue.permission.NOTIFICATIONS";
    /**
     * Values of the "type" extra in NOTIFICATION_ACTION broadcasts; receivers compare against
     * these constants.
     */
    public static final int TYPE_NO_CONTENT = 2;
    public static final int TYPE_OK = 4;
    public static final int TYPE_FAILED = 5;

    /**
     * alarmManager and pendingIntent persist across onStartCommand calls, so a later start cancels
     * and re-arms the same alarm instead of adding a second one.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private int repeatSeconds = 60 * 60;//间隔单位为秒，当前激活60*60（1小时）再次获取信息
    private BroadcastReceiver repeatBroadcastReceiver;
    private static RefreshNotificationService refreshNotificationService;

    public static RefreshNotificationService getRefreshNotificationService() {
        return refreshNotificationService;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("debuglog", "onStartCommand");
        initBroadCastReceiver();
        initAlarmManager();
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    private int i =0;
    /**
     * The null check registers the receiver only once per service instance; registering again on
     * each start would make one alarm run several requests. onDestroy unregisters it.
     */
    private void initBroadCastReceiver() {
        if (repeatBroadcastReceiver == null) {
            repeatBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("debuglog", "5554");
                    doRequest(true);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(REPEAT_ACTION);
            registerReceiver(repeatBroadcastReceiver, intentFilter);
        }
    }

    /**
     * isLoading is set before the request and cleared in both callbacks, which run on an OkHttp
     * thread; other code can poll it to tell whether a fetch is in flight.
     */
    public static boolean isLoading = false;
    public static List<NotificationObject> notificationObjectList;
    /**
     * isBackGround only travels back as the "isbackground" extra, so receivers can tell
     * alarm-driven fetches (true) from other callers. Each call builds a new OkHttpClient.
     */
    public static void doRequest(final boolean isBackGround) {
        isLoading = true;
        OkHttpClient okHttpClient = new OkHttpClient();
        // The same random boundary appears in the Content-Type header and in the part delimiters;
        // if they differed, the server could not split the body.
        final String boundary = UUID.randomUUID().toString();
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
            }
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8("--" + boundary + "\n");
                sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"\n\n");
                UserObject userObject = MyApplication.getInstance().isLogin();
                String contentString = "{" + "\"uid\":" + "\"" + userObject.uid
                        + "\"" + ",\"page_no\":\"1\",\"page_size\":99999}";
                sink.writeUtf8(contentString + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };
        Request request = new Request.Builder()
                .url("http://service-host.example/interface.php?action=get_user_notifications")
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoading = false;
                Intent intent = new Intent();
                intent.setAction(NOTIFICATION_ACTION);
                intent.putExtra("type", TYPE_FAILED);
                intent.putExtra("isbackground", isBackGround);
                MyApplication.getInstance().getApplicationContext().sendBroadcast(intent, NOTIFICATION_PERMISSION);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isLoading = false;
                try {
                    // A body that is not JSON, or that has no integer "state", throws
                    // JSONException and ends in the TYPE_FAILED broadcast below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int state = jsonObject.getInt("state");
                    // Only state 1 is parsed. Any other state is reported as TYPE_NO_CONTENT, the
                    // same as an empty list.
                    if (state == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        JSONArray notificationList = dataObject.getJSONArray("notifications");

                        // The static list is replaced on every state-1 reply, even an empty one,
                        // so readers of the field see the latest result.
                        notificationObjectList = DecodeJSONUtil.getNotificationObjects(notificationList);
                        if(notificationObjectList.size()>0){
                            Bundle bundle = new Bundle();
                            // The list also travels as the "list" extra, so receivers get it from
                            // the intent without touching the static field.
                            bundle.putSerializable("list", (Serializable)notificationObjectList);
                            Intent intent = new Intent();
                            intent.setAction(NOTIFICATION_ACTION);
                            intent.putExtra("type", TYPE_OK);
                            intent.putExtra("isbackground", isBackGround);
                            intent.putExtras(bundle);
                            MyApplication.getInstance().getApplicationContext().sendBroadcast(intent, NOTIFICATION_PERMISSION);
                        }else{
                            Intent intent = new Intent();
                            intent.setAction(NOTIFICATION_ACTION);
                            intent.putExtra("type", TYPE_NO_CONTENT);
                            intent.putExtra("isbackground", isBackGround);
                            MyApplication.getInstance().getApplicationContext().sendBroadcast(intent, NOTIFICATION_PERMISSION);
                        }
                    }else{
                        Intent intent = new Intent();
                        intent.setAction(NOTIFICATION_ACTION);
                        intent.putExtra("type", TYPE_NO_CONTENT);
                        intent.putExtra("isbackground", isBackGround);
                        MyApplication.getInstance().getApplicationContext().sendBroadcast(intent, NOTIFICATION_PERMISSION);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Intent intent = new Intent();
                    intent.setAction(NOTIFICATION_ACTION);
                    intent.putExtra("type", TYPE_FAILED);
                    intent.putExtra("isbackground", isBackGround);
                    MyApplication.getInstance().getApplicationContext().sendBroadcast(intent, NOTIFICATION_PERMISSION);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so getRefreshNotificationService returns this instance from
        // then until onDestroy clears it.
        refreshNotificationService = this;
        super.onCreate();
        Log.d("debuglog", "onCreate");
    }

    @Override
    public void onDestroy() {
        refreshNotificationService = null;
        if (repeatBroadcastReceiver != null) {
            unregisterReceiver(repeatBroadcastReceiver);
        }
        super.onDestroy();
        Log.d("debuglog", "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first call creates the PendingIntent with FLAG_CANCEL_CURRENT. Later calls cancel the
     * alarm that is already armed and re-arm it with the same intent.
     */
    private void initAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        } else {
            Intent intent = new Intent();
            intent.setAction(REPEAT_ACTION); //广播的Action
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The first trigger is the current time, so starting the service fetches at once and then
        // every 3600 × 1000 = 3,600,000 ms. RTC does not wake the device; a trigger that falls due
        // during sleep is delivered at the next wake.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), repeatSeconds * 1000, pendingIntent);
    }

}
