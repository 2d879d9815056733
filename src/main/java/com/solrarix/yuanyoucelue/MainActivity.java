/*
 * Hosts the app's three tabs under a bottom navigation bar, with a splash image laid over them
 * that fades and grows away two seconds after creation. onTabSelected swaps fragments by hiding
 * the current one and adding or showing the chosen one, and nowFragment records which one is
 * shown. A broadcast receiver and the static list in RefreshNotificationService feed the badge on
 * the third tab; the service is started only when a saved login exists. Back presses go through a
 * two-press exit window, and the analytics agent is told about each resume and pause.
 */
package com.solrarix.yuanyoucelue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.solrarix.yuanyoucelue.fragment.CelueFragment;
import com.solrarix.yuanyoucelue.fragment.HangqingFragment;
import com.solrarix.yuanyoucelue.fragment.MeFragment;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.model.UserObject;
import com.solrarix.yuanyoucelue.notifications.RefreshNotificationService;
import com.solrarix.yuanyoucelue.widget.MyActivity;
import com.solrarix.yuanyoucelue.widget.Toolbar2;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MyActivity implements AHBottomNavigation.OnTabSelectedListener {
    /**
     * Set true in onCreate and false in onDestroy; being static, it is visible without a reference
     * to the activity.
     */
    public static boolean isThisActivityStarted = false;
    private Bitmap bmp;
    private ImageView imageView;
    private FrameLayout fl_fragment;
    private Toolbar2 toolbar;
    private FrameLayout fl_replace;
    private AHBottomNavigation bottom_navigation;

    private CelueFragment celueFragment;
    private HangqingFragment hangqingFragment;
    private MeFragment meFragment;

    /**
     * The fragment now shown in fl_replace, or null before any fragment has been added;
     * onTabSelected uses it to choose between add and hide/show.
     */
    public Fragment nowFragment;

    private OkHttpClient okHttpClient;

    private BroadcastReceiver notificationCountBroadcastReceiver;

    @Override
    protected void onDestroy() {
        isThisActivityStarted = false;
        unregisterNotificationCountBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isThisActivityStarted = true;
        setContentView(R.layout.activity_main);

        MyApplication.getInstance().cleanAllNotifications();

        fl_fragment = (FrameLayout) findViewById(R.id.fl_fragment);
        // Setting even a null click listener marks the view clickable, so the splash overlay takes
        // touches meant for the views beneath it until it is removed.
        fl_fragment.setOnClickListener(null);
        // The decoded bitmap is kept in a field so that removeFrameLayout can recycle it once the
        // overlay is gone.
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.yyclb);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageBitmap(bmp);
        toolbar = (Toolbar2) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        fl_replace = (FrameLayout) findViewById(R.id.fl_replace);

        bottom_navigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.celue, R.drawable.btn_bottom1, R.color.colorPrimaryDark);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.hangqing, R.drawable.btn_bottom2, R.color.colorPrimaryDark);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.wo, R.drawable.btn_bottom3, R.color.colorPrimaryDark);
        bottom_navigation.addItem(item1);
        bottom_navigation.addItem(item2);
        bottom_navigation.addItem(item3);
        bottom_navigation.setOnTabSelectedListener(this);

        bottom_navigation.setNotificationBackgroundColor(getResources().getColor(R.color.color_red));

        // On a fresh start, all three fragments are created, but none is added here; a fragment is
        // added the first time its tab is selected.
        if (savedInstanceState == null) {
            celueFragment = new CelueFragment();
            hangqingFragment = new HangqingFragment();
            meFragment = new MeFragment();

            bottom_navigation.setCurrentItem(0);
        } else {
            // the fragment manager has brought back the tabs' fragments; a tab not opened yet gets a new one
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CelueFragment) {
                    celueFragment = (CelueFragment) fragment;
                } else if (fragment instanceof HangqingFragment) {
                    hangqingFragment = (HangqingFragment) fragment;
                } else if (fragment instanceof MeFragment) {
                    meFragment = (MeFragment) fragment;
                }
            }
            if (hangqingFragment == null) {
                hangqingFragment = new HangqingFragment();
            }
            if (meFragment == null) {
                meFragment = new MeFragment();
            }
            // After a restore, the first tab's fragment is shown and the other two are hidden;
            // exceptions from this transaction are only printed.
            nowFragment = celueFragment;
            try {
                getSupportFragmentManager().beginTransaction().show(celueFragment).hide(hangqingFragment).hide(meFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // fade and zoom out the splash overlay after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Alpha goes from 1 to 0 while the scale doubles around the view's centre over 500
                // ms; fillAfter keeps the overlay faded and enlarged until it is removed.
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setDuration(500);
                animationSet.setFillAfter(true);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                animationSet.addAnimation(alphaAnimation);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // Leaving fullscreen and removing the overlay happen only after the
                            // animation ends, so the whole fade is shown first.
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            removeFrameLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                fl_fragment.startAnimation(animationSet);
            }
        }, 2000);

        registerNotificationCountBroadcastReceiver();

        startNotificationService();

        // Shows any count already in the service's static list, before the first broadcast
        // arrives.
        updateNotificationCount();
    }

    /**
     * Returns null if called before onCreate has set the toolbar.
     */
    public TabLayout getTabLayout() {
        if (toolbar != null) {
            return toolbar.getTabLayout();
        } else {
            return null;
        }
    }

    /**
     * The null check makes a second call do nothing; the image and bitmap references are dropped
     * and the bitmap is recycled once, guarded by isRecycled.
     */
    private void removeFrameLayout() {
        if (fl_fragment != null) {
            ViewGroup vg = (ViewGroup) fl_fragment.getParent();
            vg.removeView(fl_fragment);
            imageView.setImageResource(0);
            imageView = null;
            fl_fragment = null;
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Positions 0, 1 and 2 map to the three fragments and their titles; any other position changes
     * nothing but still returns true, so the bar accepts the selection.
     */
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        Fragment fragment = null;
        if (position == 0) {
            fragment = celueFragment;
            setTitleText(getString(R.string.app_name));
            // Tapping the first tab again while it is selected asks its fragment to go back to its
            // first page and refresh.
            if (wasSelected) {
                celueFragment.returnToFirstPageAndRefresh();
            }
        } else if (position == 1) {
            fragment = hangqingFragment;
            setTitleText(getString(R.string.hangqing));
        } else if (position == 2) {
            fragment = meFragment;
            setTitleText(getString(R.string.gerenzhongxin));
        }
        if (fragment != null) {
            // With nothing added yet, the fragment is simply added to fl_replace.
            if (nowFragment == null) {
                getSupportFragmentManager().beginTransaction().add(fl_replace.getId(), fragment).commit();
                nowFragment = fragment;
            } else {
                if (nowFragment != fragment) {
                    // A fragment is added once and afterwards only hidden or shown, so each tab
                    // keeps its state; reselecting the current tab makes no transaction.
                    if (!fragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction().hide(nowFragment).add(fl_replace.getId(), fragment).show(fragment).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().hide(nowFragment).show(fragment).commit();
                    }
                    nowFragment = fragment;
                }
            }
            // The toolbar's tab strip belongs to the first tab's fragment and is hidden for the
            // other two.
            if (nowFragment == celueFragment) {
                toolbar.getTabLayout().setVisibility(View.VISIBLE);
            } else {
                toolbar.getTabLayout().setVisibility(View.GONE);
            }
        }
        return true;
    }

    private void setTitleText(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Static, so the two-second exit window is shared across instances of this class.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        // Every key, back or not, returns false without calling the superclass handler.
        return false;
    }

    private void exitBy2Click() {
        // The first press arms the flag and shows a toast; a Timer clears it after 2000 ms, so
        // only a second press inside that window exits.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(this, getString(R.string.double_press_exit_program), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            // Ends the whole process after finishing, not just this activity.
            System.exit(0);
        }
    }

    /**
     * Logs in again with the saved phone and password and, on state 1, stores a new UserObject
     * with the returned uid, username, nickname and avatar; network failures and other states
     * leave the saved login as it is.
     */
    private void tryLogin() {
        final UserObject userObject = MyApplication.getInstance().isLogin();
        if (userObject != null) {
            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient();
            }
            final String boundary = UUID.randomUUID().toString();
            // hand-built multipart body with a single "jsonstr" field
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("multipart/form-data; charset=utf-8; boundary=" + boundary);
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.writeUtf8("--" + boundary + "\n");
                    sink.writeUtf8("Content-Disposition: form-data; name=\"jsonstr\"" + "\n\n");
                    // Both values go through JSONObject.quote, so quotes or backslashes in them
                    // stay valid JSON.
                    String content = "{\"phone\":" + JSONObject.quote(userObject.username) + ",\"password\":" + JSONObject.quote(userObject.pwd) + "}";
                    sink.writeUtf8(content + "\n");
                    sink.writeUtf8("--" + boundary + "--\n");
                }
            };
            Request request = new Request.Builder()
                    .url("http://api.example/interface.php?action=login")
                    .post(requestBody)
                    .header("User-Agent", "Android")
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String str = body.string();
                        try {
                            JSONObject jo = new JSONObject(str);
                            int state = jo.getInt("state");
                            if (state == 1) {
                                String username = jo.getString("username");
                                int uid = Integer.parseInt(jo.getString("uid"));
                                String nickname = jo.getString("nickname");
                                String avatar = jo.getString("avatar");

                                final UserObject newUserObject = new UserObject();
                                newUserObject.uid = uid;
                                newUserObject.username = username;
                                newUserObject.nickname = nickname;
                                newUserObject.avatar = avatar;
                                // The reply carries no password, so the saved one is copied over
                                // to keep later logins working.
                                newUserObject.pwd = userObject.pwd;

                                Log.d("AppLog", avatar);
                                MyApplication.getInstance().login(newUserObject);
                            } else {
                                Log.d("AppLog", "授权信息有问题");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        body.close();
                    }
                }
            });
        }
    }

    private void startNotificationService() {
        // The notification service runs only for a logged-in user.
        if (MyApplication.getInstance().isLogin() != null) {
            Intent intent = new Intent(this, RefreshNotificationService.class);
            startService(intent);
        }
    }

    private void updateNotificationCount() {
        List<NotificationObject> notificationObjectList = RefreshNotificationService.notificationObjectList;
        if (notificationObjectList != null && notificationObjectList.size() > 0) {
            // The badge goes on the third item (index 2); an empty or missing list leaves the
            // badge unchanged.
            bottom_navigation.setNotification(notificationObjectList.size(), 2);
        }
    }

    private void registerNotificationCountBroadcastReceiver() {
        notificationCountBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "count" yields 0; the value goes both to the third tab's
                // fragment and to its badge.
                int count = intent.getIntExtra("count", 0);
                meFragment.notificationCount = count;
                bottom_navigation.setNotification(count, 2);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.NOTIFICATION_COUNT_ACTION);
        registerReceiver(notificationCountBroadcastReceiver, intentFilter);
    }

    private void unregisterNotificationCountBroadcastReceiver() {
        // Registration always happens in onCreate, so the null check covers only an onDestroy
        // without an earlier onCreate.
        if (notificationCountBroadcastReceiver != null) {
            unregisterReceiver(notificationCountBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume triggers a fresh notification request, but only when a login is saved.
        if (MyApplication.getInstance().isLogin() != null) {
            RefreshNotificationService.doRequest(false);
        }
        // Paired with MobclickAgent.onPause in onPause, so the analytics agent can track each
        // visible session of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
