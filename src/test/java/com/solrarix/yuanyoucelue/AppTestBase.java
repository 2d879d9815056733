package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.adapter.PostAdapter;
import com.solrarix.yuanyoucelue.model.UserObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import appserver.AppServer;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the server replacement of stubs/ behind the proxy setting (http.proxyHost and
 * http.proxyPort), and the app the way its host does: MyApplication, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Launches MainActivity and lets the splash end. */
    protected MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        return activity;
    }

    /** Runs the main looper, in step with real time, for about that many milliseconds. */
    protected static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds (network answers, background tasks). */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The data file's user, stored as logged in, the way LoginActivity stores a login. */
    protected UserObject loginAsDataFileUser() {
        UserObject user = new UserObject();
        user.uid = 1;
        user.username = "13800000000";
        user.pwd = "123456";
        user.nickname = "油市新手";
        user.avatar = server.avatarUrl(1);
        MyApplication.getInstance().login(user);
        return user;
    }

    /** The activity that `from` started last, built from its own intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started from " + from.getClass().getSimpleName());
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of the TextView with that id under parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id in the activity's window. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types the text into the EditText with that id, replacing what it held. */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The view of the list's row at that adapter position; fails when the list has not laid it out. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder.itemView;
    }

    /** The view and all views below it, depth first, added to found. */
    protected static List<View> all(View view, List<View> found) {
        found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** A pull on the list's SwipeRefreshLayout: the spinner and its listener, as the gesture ends. */
    protected static void pull(View list) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /**
     * A pull, whose answer comes in while the UI thread waits: until that thread takes it, the
     * adapter still counts the rows drawn (rows bound from a list changed under them go wrong).
     */
    protected static void pullWhileDrawn(RecyclerView list) throws Exception {
        int drawn = list.getAdapter().getItemCount();
        pull(list);
        Thread.sleep(500);
        assertEquals(drawn, list.getAdapter().getItemCount());
    }

    /** The first view of that type (a list: with an adapter of that class) under root, depth first, or null. */
    protected static <T extends View> T search(View root, Class<T> type, Class<?> adapter) {
        for (View view : all(root, new ArrayList<>())) {
            if (type.isInstance(view) && (adapter == null || adapter.isInstance(((RecyclerView) view).getAdapter()))) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The first view of that type under root; fails when there is none. */
    protected static <T extends View> T find(View root, Class<T> type) {
        T view = search(root, type, null);
        assertNotNull("no " + type.getSimpleName(), view);
        return view;
    }

    /** The first list under root whose adapter is of that class; fails when there is none. */
    protected static RecyclerView findList(View root, Class<?> adapter) {
        RecyclerView list = search(root, RecyclerView.class, adapter);
        assertNotNull("no list of " + adapter.getSimpleName(), list);
        return list;
    }

    /** The strategy feed (the list of PostAdapter) in the activity's window. */
    protected static RecyclerView feedOf(Activity activity) {
        return findList(activity.getWindow().getDecorView(), PostAdapter.class);
    }

    /** The names of the rows the 我 tab's menu shows, top to bottom. */
    protected static List<String> meRows(MainActivity main) {
        RecyclerView menu = (RecyclerView) main.nowFragment.getView().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            names.add(text(menu.getChildAt(i), R.id.textView));
        }
        return names;
    }

    /** The clickable part (ll_item) of the 我 tab's menu row with that name; fails when there is none. */
    protected static View meRow(MainActivity main, String name) {
        RecyclerView menu = (RecyclerView) main.nowFragment.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (name.equals(text(menu.getChildAt(i), R.id.textView))) {
                return menu.getChildAt(i).findViewById(R.id.ll_item);
            }
        }
        throw new AssertionError("no menu row " + name + " in " + meRows(main));
    }

    /** Switches to the 我 tab and taps its menu row with that name. */
    protected static void openMeRow(MainActivity main, String name) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        idle(300);
        meRow(main, name).performClick();
    }

    /** Taps the 我 tab's menu row with that name and builds the activity it starts, of that type. */
    protected static <T extends Activity> T openFromMe(MainActivity main, String name, Class<T> type) {
        openMeRow(main, name);
        return next(main, type);
    }

    /** The server's answer to one action, asked the way the app asks (a POST of the jsonstr field). */
    protected static JSONObject ask(String action, String json) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("jsonstr", json).build();
        Request request = new Request.Builder().url("http://api.example/interface.php?action=" + action).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
