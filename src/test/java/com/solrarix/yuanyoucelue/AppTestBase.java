package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solrarix.yuanyoucelue.model.UserObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import appserver.AppServer;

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
}
