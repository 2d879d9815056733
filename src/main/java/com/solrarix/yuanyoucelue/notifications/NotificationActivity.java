/*
 * Shows the user's notification list and keeps it in step with RefreshNotificationService. Loading
 * is not done here: doRequest() asks the service to fetch, and the result comes back as a
 * broadcast. The receiver registered in onCreate turns that broadcast into list contents or an
 * empty or failure message. Tapping an item asks the server to update its status through
 * changeStatus, opens the thread detail screen, and removes the row once the server confirms.
 * Finishing always clears notifications and sends a count of zero; when the screen was opened from
 * the background, it also returns to MainActivity.
 */
package com.solrarix.yuanyoucelue.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.solrarix.yuanyoucelue.MainActivity;
import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;
import com.solrarix.yuanyoucelue.ThreadDetailActivity;
import com.solrarix.yuanyoucelue.adapter.NotificationAdapter;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.net.URLS;
import com.solrarix.yuanyoucelue.widget.MySwipeBackActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends MySwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tv_no_item;
    private RecyclerView recyclerView;

    /**
     * Read from the launching intent; it disables swipe-back and makes finish() open MainActivity.
     */
    private boolean isFromBackGround = false;  //是否从后台打开
    private List<NotificationObject> dataSource;  //数据源
    private NotificationAdapter notificationAdapter;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Consumed by the changeStatus response; -1 means no removal is pending.
     */
    private int lastPressItem = -1; //上一次点击的位置 修改成功后使用 防止多次操作

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra defaults to false when absent, and the catch swallows any error reading the
        // intent so the screen still opens.
        try {
            isFromBackGround = getIntent().getBooleanExtra("isFromBackGround", false);
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my_notification));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        tv_no_item = (TextView) findViewById(R.id.tv_no_item);
        tv_no_item.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);  //设置LayoutManager

        dataSource = new ArrayList<>();
        notificationAdapter = new NotificationAdapter(dataSource);
        recyclerView.setAdapter(notificationAdapter);
        // The thread screen opens at once without waiting for the status update; the row is
        // removed later, only on a state 1 reply.
        notificationAdapter.setOnItemPress(new NotificationAdapter.OnItemPress() {
            @Override
            public void onItemPress(int position, NotificationObject notificationObject) {
                lastPressItem = position;
                changeStatus(notificationObject.post.nid, notificationObject.type);
                Intent intent = new Intent(NotificationActivity.this, ThreadDetailActivity.class);
                intent.putExtra("tid", notificationObject.thread.tid);
                // Request code 123 is not checked in onActivityResult, which refreshes the list
                // for any result.
                startActivityForResult(intent, 123);
            }
        });

        if (isFromBackGround) {
            getSwipeBackLayout().setEnableGesture(false);
        }

        registerBroadcastReceiver();
        // The spinner moves from 0 to 24dp converted to pixels for this screen's density, and it
        // is shown before the first load starts.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        swipeRefreshLayout.setRefreshing(true);
        doRequest();

    }

    /**
     * Created lazily by changeStatus and reused for later taps.
     */
    private OkHttpClient okHttpClient;

    /**
     * 改变信息状态
     *
     * @param nid
     * @param type
     */
    private void changeStatus(final int nid, final int type) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        //上报参数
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
                // Read inside writeTo, so the uid is taken when OkHttp writes the body on its
                // thread, not when changeStatus is called.
                UserObject userObject = MyApplication.getInstance().isLogin();

                // type is sent as a bare number while uid and nid are quoted; for example, uid 7,
                // type 2 and nid 30 give {"uid":"7","type":2,"nid":"30"}.
                String json = "{" +
                        "\"uid\":\"" + userObject.uid + "\"," +
                        "\"type\":" + type + "," +
                        "\"nid\":\"" + nid + "\"" +
                        "}";
                sink.writeUtf8(json + "\n");
                sink.writeUtf8("--" + boundary + "--\n");
            }
        };

        //接口地址
        Request request = new Request.Builder()
                .url(URLS.update_notification_status)
                .post(requestBody)
                .header("User-Agent", "Android")
                .build();

        //请求
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            // A network failure leaves the row in place.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A state other than 1 or a parse error leaves the list untouched. The removal is
                // posted to the UI thread because this callback runs on OkHttp's thread and
                // dataSource backs the adapter.
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int state = jsonObject.getInt("state");
                    if (state == 1) {  //修改成功 从数据源移除该条
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Resetting to -1 after removal makes any later confirmation
                                // without a new tap a no-op.
                                if (lastPressItem != -1) {
                                    dataSource.remove(lastPressItem);
                                    notificationAdapter.notifyItemRemoved(lastPressItem);
                                    lastPressItem = -1;
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 请求更新
     */
    private void doRequest() {
        // When the service reports a load already in progress, no second request is made and the
        // spinner is simply hidden.
        if (!RefreshNotificationService.isLoading) {
            RefreshNotificationService.doRequest(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with the service's action, sent by holders of its permission, reach this
        // receiver.
        intentFilter.addAction(RefreshNotificationService.NOTIFICATION_ACTION);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner and message are reset on every broadcast, including those ignored
                // below.
                swipeRefreshLayout.setRefreshing(false);
                tv_no_item.setVisibility(View.GONE);

                int type = intent.getIntExtra("type", -1);
                boolean isBackGround = intent.getBooleanExtra("isbackground", true);
                // A missing type, or an isbackground flag that is true or absent, makes the screen
                // ignore the result.
                if (type == -1 || isBackGround) {
                    return;
                }
                if (type == RefreshNotificationService.TYPE_NO_CONTENT) { //没有内容
                    tv_no_item.setText(getString(R.string.no_content));
                    tv_no_item.setVisibility(View.VISIBLE);
                } else if (type == RefreshNotificationService.TYPE_FAILED) { //失败
                    tv_no_item.setText(getString(R.string.get_failed));
                    tv_no_item.setVisibility(View.VISIBLE);
                } else if (type == RefreshNotificationService.TYPE_OK) { //成功
                    tv_no_item.setVisibility(View.GONE);
                    List<NotificationObject> notificationObjectList = null;
                    try {
                        // The list arrives as a Serializable extra; when it is missing, the caught
                        // error leaves the list null, which is shown as no content.
                        notificationObjectList = (List<NotificationObject>) intent.getExtras().getSerializable("list");
                    } catch (Exception e) {

                    }
                    //更新显示列表
                    if (notificationObjectList == null || notificationObjectList.size() == 0) {
                        tv_no_item.setText(getString(R.string.no_content));
                        tv_no_item.setVisibility(View.VISIBLE);
                    } else {
                        // Items are copied into dataSource before the received list is cleared, so
                        // the adapter keeps them.
                        dataSource.clear();
                        dataSource.addAll(notificationObjectList);
                        notificationObjectList.clear();
                        notificationAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        registerReceiver(broadcastReceiver, intentFilter, RefreshNotificationService.NOTIFICATION_PERMISSION, null);
    }

    private void unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish, including back navigation, so notifications are cleared and a
        // count of 0 is sent whenever the screen closes.
        MyApplication.getInstance().cleanAllNotifications();
        MyApplication.getInstance().sendNotificationCount(0);
        if (isFromBackGround) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    public void onRefresh() {
        doRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebinds the whole list after returning from the thread screen, so a row removed while
        // that screen was open is reflected. An empty list then shows tv_no_item with whatever
        // text it last had.
        if (notificationAdapter != null) {
            notificationAdapter.notifyDataSetChanged();
        }

        if (dataSource.size() == 0) {
            tv_no_item.setVisibility(View.VISIBLE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
