/*
 * Robolectric tests that drive the app end to end against the stub server that the base class
 * starts. They cover articles and their comments, local and server favourites, notifications
 * (badge, list, system notification, the service's lifecycle), the in-app web page and leaving
 * with the back key, plus direct checks of the adapters' footer rows, local favourite storage and
 * notification decoding. Each job builds activities with Robolectric and follows the intents they
 * start. Network answers arrive off the main thread, so every result is awaited with waitUntil or
 * idle. server.breakAction switches failures on and off, and loginAsDataFileUser stores the data
 * file's user before any step that needs a login.
 */
package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.adapter.IndexPagerAdapter;
import com.solrarix.yuanyoucelue.adapter.LocalFavAdapter;
import com.solrarix.yuanyoucelue.adapter.NewsCommentAdapter;
import com.solrarix.yuanyoucelue.adapter.NotificationAdapter;
import com.solrarix.yuanyoucelue.adapter.ThreadFavAdapter;
import com.solrarix.yuanyoucelue.fav.ThreadFavFragment;
import com.solrarix.yuanyoucelue.model.FavriteTopicObject;
import com.solrarix.yuanyoucelue.model.NewsCommentObject;
import com.solrarix.yuanyoucelue.model.NewsContentObject;
import com.solrarix.yuanyoucelue.model.NotificationObject;
import com.solrarix.yuanyoucelue.net.AddOrRemoveFavorite;
import com.solrarix.yuanyoucelue.notifications.NotificationActivity;
import com.solrarix.yuanyoucelue.notifications.RefreshNotificationService;
import com.solrarix.yuanyoucelue.user.FavoriteActivity;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;
import com.solrarix.yuanyoucelue.util.LocalFavoriteUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Articles, comments, favourites, notifications, the web page and leaving the app. */
public class ContentJobsTest extends AppTestBase {

    /**
     * Opens an article from the 财经日历 list reached through the 我 tab. It then checks the text,
     * sharing, favouriting before and after login and the comments button, and ends with a fresh
     * article screen while the server's newscontent action fails.
     */
    @Test
    public void anArticle() {
        MainActivity main = startApp();
        CaijingriliActivity list = openFromMe(main, "财经日历", CaijingriliActivity.class);
        // tap waits until the title is on screen, then clicks its nearest ancestor that has a
        // click listener.
        tap(list, "本周原油回顾");
        NewsContentActivity article = next(list, NewsContentActivity.class);
        waitUntil("the article", () -> "本周原油回顾".equals(text(article, R.id.tv_title)));
        // The time line ends with a tab and the source name, so only its end is compared.
        assertTrue(text(article, R.id.tv_time).endsWith("\t来源：原油策略"));
        assertTrue(text(article, R.id.tv_desc).contains("周初受库存拖累下跌，周五在地缘消息推动下反弹。"));

        // Sharing goes through a chooser that wraps an ACTION_SEND of plain text whose text is the
        // article's mobile page for aid 12.
        select(article, "分享");
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertEquals("http://app.example/portal.php?mod=mobile_view&aid=12", send.getStringExtra(Intent.EXTRA_TEXT));

        LocalFavoriteUtil favourites = MyApplication.getInstance().getLocalFavoriteUtil();
        // Without a login, favouriting starts LoginActivity and stores nothing for aid 12.
        select(article, "收藏");
        assertEquals(LoginActivity.class.getName(), nextStarted(article));
        assertFalse(favourites.isThisNewsContentFavorite(12));
        loginAsDataFileUser();
        // After login the same action stores the article locally, with the summary the server
        // sent, and the toolbar then shows 取消收藏 instead.
        select(article, "收藏");
        assertEquals("油价先抑后扬，周线收阳。", favourites.readNewsContent(12).summary);
        assertNotNull(menuItem(article, "取消收藏"));

        // The floating button hands the same aid, 12, to the comments screen under the extra
        // "aid".
        article.findViewById(R.id.fab).performClick();
        Intent comments = shadowOf(article).getNextStartedActivity();
        assertEquals(NewsCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(12, comments.getIntExtra("aid", -1));

        // A new activity for aid 12 is built by hand while newscontent is broken, so that its load
        // fails: the toast shows and the progress bar is hidden again.
        server.breakAction("newscontent", false);
        Intent again = new Intent(article, NewsContentActivity.class).putExtra("aid", 12);
        NewsContentActivity failed = Robolectric.buildActivity(NewsContentActivity.class, again).setup().get();
        waitUntil("the failure toast", () -> ShadowToast.showedToast("加载失败，请检查网络"));
        assertFalse(failed.findViewById(R.id.progressBar).isShown());
    }

    /**
     * Pages through the comments of aid 12, sends one before and after login, and refreshes. aid 1
     * has no comments at all.
     */
    @Test
    public void articleComments() throws InterruptedException {
        NewsCommentsActivity screen = comments(12);
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        // The first page is 20 comments plus one footer row, 21 in all. Row 0 is the newest stored
        // comment (index 22 of 23), so the list runs newest first.
        waitUntil("first page", () -> rv.getAdapter().getItemCount() == 21);
        List<String> stored = server.comments(12);
        assertEquals(stored.get(22), rowText(rv, 0, R.id.tv_comment));
        // Scrolling to the footer asks for the next page. It brings the 3 oldest comments, and
        // with 23 rows no footer is added, so the count is 23 and row 22 holds stored comment 0.
        rv.smoothScrollToPosition(20);
        waitUntil("the last page", () -> rv.getAdapter().getItemCount() == 23);
        assertEquals(stored.get(0), rowText(rv, 22, R.id.tv_comment));

        EditText editText = screen.findViewById(R.id.editText);
        View button = screen.findViewById(R.id.button);
        editText.setText("看好后市");
        button.performClick();
        // Sending without a login opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(screen));
        loginAsDataFileUser();
        // Text of spaces only is refused with a toast.
        editText.setText("  ");
        button.performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        editText.setText("看好后市");
        button.performClick();
        // On success the comment is put at row 0 marked 刚刚, the box is cleared, and the server
        // keeps it as its 24th comment (index 23).
        waitUntil("the sent comment", () -> "评论发表成功".equals(ShadowToast.getTextOfLatestToast()));
        idle(100);
        assertEquals("看好后市 刚刚", rowText(rv, 0, R.id.tv_comment) + " " + rowText(rv, 0, R.id.tv_time));
        assertEquals("", editText.getText().toString());
        assertEquals("看好后市", server.comments(12).get(23));

        // The refresh answer is already back after 500 ms, but the adapter still counts 24 rows
        // (23 plus the local insert) until the UI thread takes it. After that the first page comes
        // back as 20 plus a footer, with the server's own time on row 0.
        screen.onRefresh();
        Thread.sleep(500); // the answer is in; the list on screen changes only on the UI thread
        assertEquals(24, rv.getAdapter().getItemCount());
        waitUntil("the refreshed page", () -> rv.getAdapter().getItemCount() == 21 && !"刚刚".equals(rowText(rv, 0, R.id.tv_time)));
        assertEquals("看好后市", rowText(rv, 0, R.id.tv_comment));

        // An article without comments shows tv_no_comments and an adapter with no rows.
        NewsCommentsActivity none = comments(1);
        waitUntil("no comments", () -> none.findViewById(R.id.tv_no_comments).isShown());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /**
     * Three articles are kept locally and threads 11 and 12 are favourited on the server. The
     * screen must follow removals made elsewhere, from the article screen and from the thread
     * screen.
     */
    @Test
    public void favourites() throws Exception {
        loginAsDataFileUser();
        LocalFavoriteUtil local = MyApplication.getInstance().getLocalFavoriteUtil();
        local.saveNewsContentToFavorite(12, article(12, "本周原油回顾"));
        local.saveNewsContentToFavorite(11, article(11, "OPEC会议前瞻"));
        local.saveNewsContentToFavorite(10, article(10, "非农数据前瞻"));
        // AddOrRemoveFavorite runs asynchronously, so each tid is awaited in the server's own list
        // for uid 1.
        for (int tid : new int[]{11, 12}) {
            new AddOrRemoveFavorite(true, 1, tid, null).exe();
            waitUntil("favourite " + tid, () -> server.favouriteTids(1).contains(tid));
        }
        FavoriteActivity favourites = openFromMe(startApp(), "我的收藏", FavoriteActivity.class);
        ViewPager pager = favourites.findViewById(R.id.viewPager);
        // The first pager page is the local list, found by its LocalFavAdapter.
        RecyclerView kept = findList(pager, LocalFavAdapter.class);
        waitUntil("three kept articles", () -> kept.getAdapter().getItemCount() == 3);
        // Deleting aid 10 straight from storage stands for removal on another screen. A pull must
        // then drop it from the list, 3 rows to 2.
        local.deleteNewsContentFromFavorite(10); // given up on another screen
        pullWhileDrawn(kept);
        waitUntil("two kept articles", () -> kept.getAdapter().getItemCount() == 2);

        // The article is opened for a result. Handing its result code back to the favourites
        // screen is what removes 本周原油回顾 from the list while OPEC会议前瞻 stays.
        tap(favourites, "本周原油回顾");
        IntentForResult opened = shadowOf(favourites).getNextStartedActivityForResult();
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, opened.intent).setup().get();
        waitUntil("the saved article", () -> "本周原油回顾".equals(text(article, R.id.tv_title)));
        select(article, "取消收藏");
        article.finish();
        shadowOf(favourites).receiveResult(opened.intent, shadowOf(article).getResultCode(), null);
        idle(300);
        assertNull(findText(pager, "本周原油回顾"));
        assertNotNull(findText(pager, "OPEC会议前瞻"));

        ((TabLayout) favourites.findViewById(R.id.tabLayout)).getTabAt(1).select();
        tap(favourites, "今日策略...");
        opened = shadowOf(favourites).getNextStartedActivityForResult();
        ThreadDetailActivity thread = Robolectric.buildActivity(ThreadDetailActivity.class, opened.intent).setup().get();
        waitUntil("the thread", () -> menuItem(thread, "取消收藏") != null);
        select(thread, "取消收藏");
        // The menu flips back to 收藏 once the server answers. The server then keeps only tid 11, so
        // the thread opened was tid 12.
        waitUntil("unfavourited", () -> menuItem(thread, "收藏") != null);
        assertEquals(Arrays.asList(11), server.favouriteTids(1));
        thread.finish();
        // The thread's result code and result intent are passed back. The list then drops that row
        // and keeps 新手求教..., the row of tid 11.
        shadowOf(favourites).receiveResult(opened.intent, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        idle(300);
        assertNull(findText(pager, "今日策略..."));
        assertNotNull(findText(pager, "新手求教..."));
    }

    /** An error page, then an answer cut off half way: the failure shows, the spinner stops, a pull loads again. */
    @Test
    public void favouritesWhenTheServerFails() throws Exception {
        loginAsDataFileUser();
        new AddOrRemoveFavorite(true, 1, 11, null).exe();
        waitUntil("the favourite", () -> server.favouriteTids(1).contains(11));
        // The favourite list is broken before the screen is built, so the first load fails. The
        // wait demands both the toast and a stopped spinner, since a failure must also end the
        // refresh.
        server.breakAction("favoritetopiclist", false);
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView threads = findList(favourites.findViewById(R.id.viewPager), ThreadFavAdapter.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) threads.getParent();
        waitUntil("the failure shown", () -> ShadowToast.showedToast("收藏请求失败") && !swipe.isRefreshing());
        // The second failure uses true, the answer cut off half way. Toasts are reset first so
        // that the next showedToast check can only see a new toast.
        server.breakAction("favoritetopiclist", true);
        ShadowToast.reset();
        pull(threads);
        waitUntil("the failure shown again", () -> ShadowToast.showedToast("收藏请求失败") && !swipe.isRefreshing());
        // breakAction(null, false) ends the breakage. The next pull loads the one favourite, and 1
        // row is below the 20 that would add a footer.
        server.breakAction(null, false);
        pull(threads);
        waitUntil("the favourite", () -> threads.getAdapter().getItemCount() == 1);
    }

    /**
     * The unread count shows on the bottom bar and on the 我 menu row. Reading a reply marks it
     * read on the server, and closing the screen clears the badge.
     */
    @Test
    public void notifications() {
        loginAsDataFileUser();
        MainActivity main = startApp();
        AHBottomNavigation bottom = main.findViewById(R.id.bottom_navigation);
        // The badge is the text on the third bottom item, 3 for the data file's user.
        waitUntil("the badge", () -> "3".equals(badge(bottom)));
        bottom.setCurrentItem(2);
        idle(200);
        // The count and the red circle sit in the parent of the row's label.
        View menuRow = (View) findText(main.getWindow().getDecorView(), "我的通知").getParent();
        assertEquals("3", ((TextView) menuRow.findViewById(R.id.tv_count)).getText().toString());
        assertTrue(menuRow.findViewById(R.id.ll_circle).isShown());

        tap(main, "我的通知");
        NotificationActivity screen = next(main, NotificationActivity.class);
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        waitUntil("three replies", () -> rv.getAdapter().getItemCount() == 3);
        // The first row's fields, in the order of ids: author, reply, the user's own name, the
        // user's post, and the read state 未读.
        int[] ids = {R.id.tv_author_name, R.id.tv_content, R.id.tv_my_name, R.id.tv_my_text, R.id.tv_prop};
        String[] first = {"王老师", "日内单，止损就是要近。", "油市新手", "王老师这单止损会不会太近？", "未读"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(first[i], rowText(rv, 0, ids[i]));
        }
        assertEquals("先用模拟盘练手。", rowText(rv, 1, R.id.tv_content));

        // Tapping a reply opens its thread, tid 12, for a result. The server's unread count for
        // uid 1 then drops to 2 and the list loses that row.
        tap(screen, "日内单，止损就是要近。");
        IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ThreadDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(12, opened.intent.getIntExtra("tid", -1));
        waitUntil("marked read", () -> server.unreadNotifications(1) == 2 && rv.getAdapter().getItemCount() == 2);
        // With ThreadFavFragment.ThreadFavToDetail as the result code, the remaining reply moves
        // to row 0.
        shadowOf(screen).receiveResult(opened.intent, ThreadFavFragment.ThreadFavToDetail, new Intent());
        idle(200);
        assertEquals("先用模拟盘练手。", rowText(rv, 0, R.id.tv_content));

        screen.finish();
        // Once the notification screen is finished, the badge text becomes empty and the circle is
        // hidden.
        waitUntil("the badge cleared", () -> "".equals(badge(bottom)) && !menuRow.findViewById(R.id.ll_circle).isShown());
    }

    @Test
    public void systemNotificationWhenTheMainScreenIsClosed() {
        loginAsDataFileUser();
        // MainActivity is created and destroyed first, so none is alive when the service's alarm
        // fires and finds new replies.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Robolectric.buildService(RefreshNotificationService.class).create().startCommand(0, 1);
        Application app = MyApplication.getInstance();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The service repeats its check every 3600 × 1000 ms, one hour.
        assertEquals(3600 * 1000L, alarm.interval);
        alarms.fireAlarm(alarm);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitUntil("a system notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The system notification carries the unread count, 3, and its content intent opens
        // NotificationActivity.
        assertEquals("您有3条新通知", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        waitUntil("three replies", () -> rv.getAdapter().getItemCount() == 3);
        // Finishing the screen opened from the notification cancels the system notification and
        // starts MainActivity.
        screen.finish();
        assertEquals(0, notifications.size());
        assertEquals(MainActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void notificationServiceFollowsLoginBootAndLogout() {
        Application app = MyApplication.getInstance();
        // A boot broadcast before any login starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertNull(shadowOf(app).getNextStartedService());
        loginAsDataFileUser();
        // Logging in starts the refresh service itself, and after login a boot broadcast starts it
        // again.
        assertEquals(RefreshNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertEquals(RefreshNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        RefreshNotificationService service = Robolectric.buildService(RefreshNotificationService.class).create().startCommand(0, 1).get();
        MainActivity main = startApp();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        idle(200);
        // Logging out from the 我 tab asks for confirmation. Here the dialog's negative action is
        // the one that ends the login, and the running service then stops itself.
        main.findViewById(R.id.btn_logout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle(100);
        assertNull(MyApplication.getInstance().isLogin());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Opens a banner page in WebViewActivity, then checks titles, in-page and outside links, pull
     * to reload, progress, double tap on the toolbar and back through history.
     */
    @Test
    public void webPage() {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        // The banner appears once the carousels come, and whichever page is on screen is tapped.
        waitUntil("the banner", () -> bannerPage(root) != null);
        bannerPage(root).findViewById(R.id.imageView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String title = intent.getStringExtra("title");
        // The aid follows from the banner's title, its index in the list plus 10. For example,
        // OPEC会议前瞻 is index 1, so aid 11.
        int aid = Arrays.asList("新手入门指南", "OPEC会议前瞻", "本周原油回顾").indexOf(title) + 10;
        String url = "http://forum.example/portal.php?mod=mobile_view&aid=" + aid;
        assertEquals(url, intent.getStringExtra("url"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        WebView webView = web.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        // The shadow WebView keeps no history by itself, so each load is pushed to give back
        // navigation an entry to return to.
        page.pushEntryToHistory(url);
        // With a title extra given, the page's own title does not replace the toolbar title.
        page.getWebChromeClient().onReceivedTitle(webView, "页面自己的标题");
        assertEquals(title, toolbar.getTitle().toString());

        String link = "http://forum.example/portal.php?mod=mobile_view&aid=11";
        // The portal link is loaded in the same WebView. The .apk address goes out as an
        // ACTION_VIEW intent and the WebView stays on the link.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, page.getLastLoadedUrl());
        page.pushEntryToHistory(link);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://forum.example/down/yyc.apk"));
        Intent other = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://forum.example/down/yyc.apk", other.getAction() + " " + other.getDataString());
        assertEquals(link, page.getLastLoadedUrl());

        SwipeRefreshLayout refresh = web.findViewById(R.id.swipeRefreshLayout);
        // A pull reloads once. Progress 40 shows the bar, and 100 hides it and stops the refresh
        // spinner.
        refresh.setRefreshing(true);
        web.onRefresh();
        assertEquals(1, page.getReloadInvocations());
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertTrue(web.findViewById(R.id.progressBar).isShown());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(web.findViewById(R.id.progressBar).isShown() || refresh.isRefreshing());

        // Two quick taps on the toolbar scroll the page back to 0.
        webView.scrollTo(0, 900);
        toolbar.performClick();
        toolbar.performClick();
        assertEquals(0, webView.getScrollY());
        webView.scrollTo(0, 900);
        toolbar.performClick(); // a third quick tap starts a new pair
        idle(600);
        toolbar.performClick(); // too slow for a double tap
        assertEquals(900, webView.getScrollY());

        // The first back steps back in history to the banner's url. The second finishes, since no
        // earlier entry is left.
        web.onBackPressed();
        assertEquals(url, webView.getUrl());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        intent.removeExtra("title"); // without a title the page's own title shows
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = web.findViewById(R.id.webView);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "页面自己的标题");
        assertEquals("页面自己的标题", ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void leave() throws InterruptedException {
        MainActivity main = startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows a toast. After 2300 ms the flag is reset, so a second back
        // toasts again (2 in all) instead of leaving.
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2300); // the app resets its flag with a java.util.Timer, in real time
        main.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // The next back within 2 s calls System.exit(0): a security manager turns it into an exception.
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission but turns exit into an exception that carries the
        // status, so the status 0 can be checked without stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(back);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even when the assertions fail.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        Thread.sleep(2300); // leaves the flag reset for the tests that follow
    }

    // ---- rules the jobs rest on

    @Test
    public void listFooterRules() {
        // The footer row of the comment adapter and the refresh row of the thread adapter appear
        // in these counts only when the list holds a nonzero multiple of 20 items and more may
        // come.
        List<NewsCommentObject> comments = new ArrayList<>();
        NewsCommentAdapter commentAdapter = new NewsCommentAdapter(comments);
        List<FavriteTopicObject> threads = new ArrayList<>();
        ThreadFavAdapter threadAdapter = new ThreadFavAdapter(threads);
        threadAdapter.setSwipeUpEnable(true);
        assertEquals(0, commentAdapter.getItemCount() + threadAdapter.getItemCount());
        // 19 items give 19 rows each, with no footer. The 20th item adds one more row, 21 each,
        // and row 20 is of type 2 or TYPE_REFRESH.
        for (int i = 0; i < 19; i++) {
            comments.add(new NewsCommentObject());
            threads.add(new FavriteTopicObject());
        }
        assertEquals(19 + 19, commentAdapter.getItemCount() + threadAdapter.getItemCount());
        comments.add(new NewsCommentObject());
        threads.add(new FavriteTopicObject());
        assertEquals(21 + 21, commentAdapter.getItemCount() + threadAdapter.getItemCount());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(commentAdapter.getItemViewType(19), commentAdapter.getItemViewType(20)));
        assertEquals(ThreadFavAdapter.TYPE_DATA, threadAdapter.getItemViewType(19));
        assertEquals(ThreadFavAdapter.TYPE_REFRESH, threadAdapter.getItemViewType(20));
        // With end set, or swipe-up turned off, the extra row goes: 20 rows each.
        commentAdapter.end = true;
        threadAdapter.setSwipeUpEnable(false);
        assertEquals(20 + 20, commentAdapter.getItemCount() + threadAdapter.getItemCount());
        // 23 comments with end cleared give 23 rows, since 23 is not a multiple of 20. Adding 17
        // more gives 40, which brings the footer back: 41.
        comments.addAll(Arrays.asList(new NewsCommentObject(), new NewsCommentObject(), new NewsCommentObject()));
        commentAdapter.end = false;
        assertEquals(23, commentAdapter.getItemCount());
        comments.addAll(comments.subList(0, 17));
        assertEquals(41, commentAdapter.getItemCount());
    }

    @Test
    public void localFavouriteRules() {
        LocalFavoriteUtil local = MyApplication.getInstance().getLocalFavoriteUtil();
        // A null article is not saved, and no file or entry for aid 3 comes of it.
        assertFalse(local.saveNewsContentToFavorite(3, null));
        assertFalse(local.isThisNewsContentFavorite(3));
        assertNull(local.readNewsContent(3));
        assertTrue(local.saveNewsContentToFavorite(3, article(3, "非农数据前瞻")));
        assertTrue(local.isThisNewsContentFavorite(3));
        assertEquals("非农数据前瞻", local.readNewsContent(3).title);
        assertTrue(local.deleteNewsContentFromFavorite(3));
        // A second delete of aid 3 reports false.
        assertFalse(local.isThisNewsContentFavorite(3) || local.deleteNewsContentFromFavorite(3));

        // Logging out empties the favourites folder, so articles saved before the logout are gone.
        local.saveNewsContentToFavorite(4, article(4, "美联储议息会议日程"));
        local.saveNewsContentToFavorite(5, article(5, "中国进口原油数据"));
        loginAsDataFileUser();
        MyApplication.getInstance().logout();
        assertEquals(0, local.getRootPath().listFiles().length);
        assertFalse(local.isThisNewsContentFavorite(4));
    }

    @Test
    public void notificationDecodingAndRowLabels() throws JSONException {
        // The JSON uses bare keys and single quotes, which org.json's parser accepts.
        String post = "{nid:'5',uid:'3',author:'小李期货',nickname:'小李',avatar:'http://forum.example/img/a3.png',message:'先用模拟盘练手。',dateline:'d'}";
        // Six entries: one complete; one with numbers written both as strings and as bare numbers;
        // one without thread; one without status; a plain string; and null.
        JSONArray in = new JSONArray("[{type:1,status:'1',thread:{tid:'11',author:'a',nickname:'n',message:'新手求教',image:''},post:" + post
                + "},{type:'2',status:2,thread:{tid:'12',author:'王老师'},post:{nid:'6',uid:'4',author:'王老师'}},"
                + "{type:1,status:'1',post:" + post + "},{type:1,thread:{tid:'11'},post:" + post + "},'not one',null]");
        List<NotificationObject> out = DecodeJSONUtil.getNotificationObjects(in);
        // Only the first two survive, so entries lacking thread or status, and entries that are
        // not objects, are dropped.
        assertEquals(2, out.size());
        assertEquals(11, out.get(0).thread.tid);
        assertEquals("先用模拟盘练手。", out.get(0).post.message);
        NotificationObject partial = out.get(1);
        // Quoted and bare numbers both decode to ints, e.g. type '2' and status 2 both give 2.
        assertEquals(Arrays.asList(2, 2, 12, 6), Arrays.asList(partial.type, partial.status, partial.thread.tid, partial.post.nid));
        // Fields missing from the JSON come out as null strings.
        assertEquals("王老师 null 王老师 null", partial.thread.author + " " + partial.thread.nickname + " " + partial.post.author + " " + partial.post.message);
        assertTrue(DecodeJSONUtil.getNotificationObjects(null).isEmpty());

        loginAsDataFileUser();
        // Each row is bound straight from the adapter, with a FrameLayout as parent and no
        // RecyclerView. The author label takes the nickname when one is given (小李) and the author
        // otherwise (王老师). Status 1 reads 未读 and 2 reads 已读, and tv_my_name matches the logged-in
        // user's nickname in both rows.
        NotificationAdapter adapter = new NotificationAdapter(out);
        String[] shown = {"小李 未读 油市新手", "王老师 已读 油市新手"};
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(MyApplication.getInstance()), 0);
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            assertEquals(shown[i], text(row, R.id.tv_author_name) + " " + text(row, R.id.tv_prop) + " " + text(row, R.id.tv_my_name));
        }
    }

    @Test
    public void offlineScreensTellTheUser() {
        loginAsDataFileUser();
        // Port 1 replaces the server's port in the proxy setting, so every request fails to
        // connect. stopServer clears the property afterwards.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        Intent intent = new Intent(MyApplication.getInstance(), NewsContentActivity.class).putExtra("aid", 12);
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        waitUntil("the article's failure", () -> ShadowToast.showedToast("加载失败，请检查网络"));
        assertFalse(article.findViewById(R.id.progressBar).isShown());

        NewsCommentsActivity comments = comments(12);
        SwipeRefreshLayout refresh = comments.findViewById(R.id.swipeRefreshLayout);
        // The count of 2 is the article's failure toast plus the comments' failure toast.
        waitUntil("the comments' failure", () -> !refresh.isRefreshing() && ShadowToast.shownToastCount() == 2);
        ((EditText) comments.findViewById(R.id.editText)).setText("看好后市");
        comments.findViewById(R.id.button).performClick();
        waitUntil("the send failure", () -> ShadowToast.showedToast("评论发表失败"));

        // The notification screen is built only once the service's static isLoading flag is false
        // again.
        waitUntil("no request in flight", () -> !RefreshNotificationService.isLoading);
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        waitUntil("the notifications' failure", () -> "获取失败，下拉重试".equals(text(notifications, R.id.tv_no_item)));

        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        waitUntil("the favourites' failure", () -> ShadowToast.showedToast("收藏请求失败"));
        ((TabLayout) favourites.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle(300);
        // The thread tab shows 暂无收藏 when its request has failed.
        assertNotNull(findText(favourites.findViewById(R.id.viewPager), "暂无收藏"));
    }

    // ---- helpers

    private static NewsContentObject article(int aid, String title) {
        // A local article with a fixed source and date, whose content is its title wrapped in a
        // paragraph.
        NewsContentObject object = new NewsContentObject();
        object.aid = aid;
        object.title = title;
        object.from = "原油策略";
        object.date = "2024-06-01 09:00:00";
        object.content = "<p>" + title + "</p>";
        return object;
    }

    private static NewsCommentsActivity comments(int aid) {
        // The comments screen reads the article under the same "aid" extra that the floating
        // button sends.
        Intent intent = new Intent(MyApplication.getInstance(), NewsCommentsActivity.class).putExtra("aid", aid);
        return Robolectric.buildActivity(NewsCommentsActivity.class, intent).setup().get();
    }

    private static String nextStarted(Activity from) {
        // When nothing was started, getNextStartedActivity is null and this throws instead of
        // returning a name.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The count the bottom bar shows on its third item (我). */
    private static String badge(AHBottomNavigation bottom) {
        // All views with the notification id are gathered depth first, and index 2 is the third
        // bottom item's badge. Fewer than three make get(2) throw.
        return all(bottom, new ArrayList<>()).stream().filter(v -> v.getId() == R.id.bottom_navigation_notification)
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList()).get(2);
    }

    /** The banner page on screen, once the carousels have come. */
    private static View bannerPage(View root) {
        // The page on screen is the ViewPager child whose left edge equals the pager's scroll
        // offset. Until the IndexPagerAdapter pager has such a child, the result is null.
        for (View view : all(root, new ArrayList<>())) {
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof IndexPagerAdapter) {
                for (int i = 0; i < ((ViewPager) view).getChildCount(); i++) {
                    if (((ViewPager) view).getChildAt(i).getLeft() == view.getScrollX()) {
                        return ((ViewPager) view).getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        // A row not yet laid out is scrolled to and given 50 ms on the looper. If it is still
        // missing, the result is null.
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            rv.scrollToPosition(position);
            idle(50);
        }
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, id);
    }

    private static TextView findText(View root, String text) {
        for (View view : all(root, new ArrayList<>())) {
            // Only views shown all the way up the tree match, so hidden views with the same text
            // don't count, and the assertNull checks after a removal mean the row is really gone.
            if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Taps the row that shows the text: its nearest ancestor that listens for clicks. */
    private static void tap(Activity activity, String text) {
        // Climbing starts at the first shown view with the text. Passing the decor view without
        // finding a click listener ends in a cast error, since its parent is not a View.
        View root = activity.getWindow().getDecorView();
        waitUntil(text, () -> findText(root, text) != null);
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    private static MenuItem menuItem(Activity activity, String title) {
        // Only visible items count, so a hidden item with the same title is not returned.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Taps the toolbar action with that title. */
    private static void select(Activity activity, String title) {
        MenuItem item = menuItem(activity, title);
        assertNotNull(title, item);
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()).performItemAction(item, 0);
        idle(100);
    }
}
