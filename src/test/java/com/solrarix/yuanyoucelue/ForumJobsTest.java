/*
 * Robolectric tests that drive the forum app's main screen and the screens it opens, checking what
 * the strategy feed, banner, like button, reply screen, thread detail and user home show against
 * the inherited test server. Unit-level checks cover the feed adapter's row types, the praise grid
 * adapter and the JSON decoders. Each UI test follows the user's order: start the app, wait for
 * the feed, click, take the activity the click started, build it with Robolectric, and hand its
 * result back with receiveResult. Some tests point the http.proxyPort system property at a port
 * from deadPort so that requests fail.
 */
package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.adapter.DianzanContentAdapter;
import com.solrarix.yuanyoucelue.adapter.PostAdapter;
import com.solrarix.yuanyoucelue.fragment.CelueFragment;
import com.solrarix.yuanyoucelue.fragment.HangqingFragment;
import com.solrarix.yuanyoucelue.fragment.MeFragment;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_Latest_Posts;
import com.solrarix.yuanyoucelue.model.ThreadDetailObject_latest_praises;
import com.solrarix.yuanyoucelue.user.LoginActivity;
import com.solrarix.yuanyoucelue.util.DecodeJSONUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The strategy feed, likes, replies, a thread and a user's home. */
public class ForumJobsTest extends AppTestBase {

    /**
     * Walks the feed through its whole life: the first page, the banner's autoplay and tap, pull
     * to refresh, loading the older page, pulling back to the first page, and finally a restart
     * that can only show what the first run cached.
     */
    @Test
    public void strategyFeed() throws Exception {
        MainActivity main = startApp();
        RecyclerView feed = feedOf(main);
        // Twelve adapter items are the banner, ten threads and the footer (see
        // feedRowsAndPositions). Waiting for the holder at position 1 as well guarantees that
        // row(feed, 1) has a bound view to read.
        waitUntil("the first page", () -> feed.getAdapter().getItemCount() == 12 && feed.findViewHolderForAdapterPosition(1) != null);
        View first = row(feed, 1);
        assertEquals("王老师", text(first, R.id.tv_author_name));
        assertEquals("特邀嘉宾", text(first, R.id.tv_prop));
        assertEquals("78.5附近多单，止损77.8，目标79.8。", text(first, R.id.tv_post_content));
        assertFalse(text(first, R.id.tv_date).isEmpty());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_pic).getVisibility());
        assertEquals("2", text(first, R.id.tv_dianzan_count));
        assertEquals("油市新手：王老师这单止损会不会太近？\n王老师 回复 油市新手：日内单，止损就是要近。",
                text(first, R.id.tv_comment));

        // The banner: three carousels and their dots; the lit dot is the page a tap opens.
        ViewPager banner = (ViewPager) row(feed, 0).findViewById(R.id.viewPager);
        waitUntil("the banner", () -> banner.getAdapter() != null && banner.getChildCount() > 0);
        // The indicator dots are not inside the pager; they are looked up by the tag "balls" on
        // the pager's parent.
        ViewGroup dots = (ViewGroup) ((ViewGroup) banner.getParent()).findViewWithTag("balls");
        assertEquals(3, dots.getChildCount());
        // Fifty drawn frames of 16 ms each let the pager settle before its index is read. The
        // index is taken modulo 3 because it is not kept within the three carousels: for example,
        // page 4 lights dot 1, titled "OPEC会议前瞻", with aid 12 - 1 = 11.
        frames(main, 800);
        int page = banner.getCurrentItem();
        assertLit(dots, page % 3);
        tap(banner);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String[] titles = {"本周原油回顾", "OPEC会议前瞻", "新手入门指南"};
        assertEquals(titles[page % 3], web.getStringExtra("title"));
        // The expected aid counts down with the carousel: carousel 0 is aid 12, carousel 1 is aid
        // 11 and carousel 2 is aid 10.
        assertEquals("http://forum.example/portal.php?mod=mobile_view&aid=" + (12 - page % 3), web.getStringExtra("url"));
        // Every 5 s the banner moves on by one page, and its dot with it.
        idle(3000);
        // The expected index is page + 1, not (page + 1) % 3, so the pager's index keeps growing
        // while the dot wraps around.
        waitUntil("the banner's next page", () -> banner.getCurrentItem() == page + 1);
        assertLit(dots, (page + 1) % 3);

        // Pull to refresh shows what others did in the meantime.
        call("addpostcomment", "{\"message\":\"明天再看\",\"fid\":\"37\",\"uid\":\"3\",\"tid\":\"12\"}");
        // The refresh layout must be the RecyclerView's direct parent, or this cast fails.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.getParent();
        pullDown(swipe);
        // Checked straight after the gesture: the spinner has to be running before the reload
        // finishes.
        assertTrue(swipe.isRefreshing());
        waitUntil("the refreshed feed", () -> text(row(feed, 1), R.id.tv_comment).endsWith("小李期货：明天再看"));
        waitUntil("the end of the refresh", () -> !swipe.isRefreshing());

        // Reaching the end loads the older threads.
        feed.smoothScrollToPosition(11);
        waitUntil("the next page", () -> feed.getAdapter().getItemCount() == 14);
        // Position 12 is the first of the appended threads, just past the old footer position.
        assertEquals("周末消息面偏多，开盘先看78一线支撑，站稳可轻仓试多。", text(shown(feed, 12), R.id.tv_post_content));
        // A pull from there brings the first page back, and the two older threads go.
        pullWhileDrawn(feed);
        // Back to twelve items, so the refresh replaces the list rather than merging the older
        // page into it.
        waitUntil("the first page again", () -> feed.getAdapter().getItemCount() == 12 && feed.getChildCount() > 0);
        idle(300);

        // The next start, with no server to reach, shows the cached first page.
        System.setProperty("http.proxyPort", String.valueOf(deadPort()));
        MainActivity again = startApp();
        RecyclerView cached = feedOf(again);
        waitUntil("the cached feed", () -> cached.findViewHolderForAdapterPosition(1) != null);
        assertEquals(12, cached.getAdapter().getItemCount());
        assertEquals("王老师", text(row(cached, 1), R.id.tv_author_name));
        ViewPager cachedBanner = (ViewPager) row(cached, 0).findViewById(R.id.viewPager);
        waitUntil("the cached banner", () -> cachedBanner.getAdapter() != null);
        assertEquals(3, ((ViewGroup) ((ViewGroup) cachedBanner.getParent()).findViewWithTag("balls")).getChildCount());
        // Cached content does not suppress the load failure toast; both appear.
        waitUntil("the failure toast", () -> ShadowToast.showedToast(again.getString(R.string.celue_load_fail)));
    }

    /**
     * Rotates the running activity, then re-creates it from saved state, and checks that the
     * bottom tabs, each tab's fragment and the feed all survive.
     */
    @Test
    public void turnThePhone() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the first load run before the rotation.
        idle(3000);
        MainActivity main = app.get();
        loadedFeed(main);
        // "+land" adds the landscape qualifier on top of the current ones.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange();
        idle(100);
        // Robolectric hands back a new instance on a configuration change unless the activity
        // handles that change itself, so assertSame requires that MainActivity keeps its instance
        // on rotation.
        assertSame(main, app.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        assertEquals(3, ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getItemsCount());
        loadedFeed(main);

        // Re-created from its saved state (as when the process comes back): each tab shows its page.
        app.recreate();
        idle(300);
        MainActivity again = app.get();
        Class<?>[] pages = {CelueFragment.class, HangqingFragment.class, MeFragment.class};
        // Tabs are visited in the order 1, 2, 0, so the last step returns to the first tab after
        // the others. The pages array is indexed by tab number.
        for (int tab : new int[]{1, 2, 0}) {
            ((AHBottomNavigation) again.findViewById(R.id.bottom_navigation)).setCurrentItem(tab);
            idle(300);
            assertTrue(pages[tab].isInstance(again.nowFragment) && again.nowFragment.isVisible());
        }
        // A notification count pushed through the application after re-creation; the feed must
        // still be loaded afterwards.
        MyApplication.getInstance().sendNotificationCount(2);
        idle(100);
        loadedFeed(again);
    }

    /**
     * The like button is gated on login. Once logged in, each click toggles the like: the count
     * and icon change, and the server's praiser list for tid 12 gains or loses the logged-in user.
     */
    @Test
    public void likeAThread() {
        MainActivity main = startApp();
        RecyclerView feed = loadedFeed(main);
        // Logged out, the heart leads to the login screen.
        row(feed, 1).findViewById(R.id.ll_dianzan).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        loginAsDataFileUser();
        assertEquals(R.drawable.pic_dianzan_unselected, iconOf(row(feed, 1)));
        row(feed, 1).findViewById(R.id.ll_dianzan).performClick();
        waitUntil("the like", () -> "3".equals(text(row(feed, 1), R.id.tv_dianzan_count)));
        assertEquals(R.drawable.pic_dianzan_selected, iconOf(row(feed, 1)));
        // The list is compared in order: the new praiser, uid 1, is appended after the existing 2
        // and 3.
        assertEquals(Arrays.asList(2, 3, 1), server.praisers(12));

        row(feed, 1).findViewById(R.id.ll_dianzan).performClick();
        waitUntil("the like taken back", () -> "2".equals(text(row(feed, 1), R.id.tv_dianzan_count)));
        assertEquals(R.drawable.pic_dianzan_unselected, iconOf(row(feed, 1)));
        assertEquals(Arrays.asList(2, 3), server.praisers(12));
    }

    /**
     * Replies to the second thread through the comment screen. Blank text is refused; a real reply
     * is sent to the server and then appears under the feed row.
     */
    @Test
    public void replyToAThread() {
        loginAsDataFileUser();
        MainActivity main = startApp();
        RecyclerView feed = loadedFeed(main);
        // Position 2 is the second thread on the page (position p holds thread p - 1), which here
        // is tid 11.
        shown(feed, 2).findViewById(R.id.ll_comment).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, started.intent.getIntExtra("tid", 0));
        // Robolectric only records started activities, so the test builds the comment screen
        // itself from the captured intent.
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        idle(400);

        // Blank text is refused, and nothing is sent.
        type(comment, R.id.editText, "   ");
        send(comment);
        assertEquals(comment.getString(R.string.cannot_sent_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(comment.isFinishing());

        type(comment, R.id.editText, "仓位控制在三成以内");
        send(comment);
        waitUntil("the reply sent", comment::isFinishing);
        assertEquals(comment.getString(R.string.sned_success), ShadowToast.getTextOfLatestToast());
        // The new reply is stored after the two replies already on tid 11.
        assertEquals(Arrays.asList("单笔亏损不超过总资金的2%。", "先用模拟盘练手。", "仓位控制在三成以内"), server.replies(11));

        // Delivers the comment screen's result code and data to the main activity, as the
        // framework would on return. Row 2 is checked only after this call.
        shadowOf(main).receiveResult(started.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        waitUntil("the reply under its row", () -> text(row(feed, 2), R.id.tv_comment).endsWith("\n油市新手：仓位控制在三成以内"));
    }

    /**
     * Opens tid 12 after ten extra replies by uid 5, giving twelve replies in all. Checks the
     * thread's contents, the praise grid, paging of replies, the picture viewer, login-gated
     * liking, favouriting, and both kinds of reply.
     */
    @Test
    public void readAThread() throws Exception {
        for (int i = 1; i <= 10; i++) {
            call("addpostcomment", "{\"message\":\"跟帖" + i + "\",\"fid\":\"37\",\"uid\":\"5\",\"tid\":\"12\"}");
        }
        MainActivity main = startApp();
        RecyclerView feed = loadedFeed(main);
        row(feed, 1).findViewById(R.id.ll_item).performClick();
        ThreadDetailActivity detail = next(main, ThreadDetailActivity.class);
        waitUntil("the thread", () -> detail.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("今日策略", text(detail, R.id.tv_subject));
        assertEquals("78.5附近多单，止损77.8，目标79.8。", text(detail, R.id.tv_message));
        assertEquals("王老师", text(detail, R.id.tv_author_name));
        assertEquals("2", text(detail, R.id.tv_dianzan_count));
        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.rv_dianzan);
        // Two praises give four cells: header, two avatars and the count cell, following the rule
        // tested in praiseGridCells.
        assertEquals(4, grid.getAdapter().getItemCount());
        waitUntil("the praise grid", () -> grid.findViewHolderForAdapterPosition(3) != null);
        assertEquals("2人赞过", text(grid.findViewHolderForAdapterPosition(3).itemView, R.id.tv_text));

        // Replies, newest first, ten of twelve; more brings the rest.
        LinearLayout replies = (LinearLayout) detail.findViewById(R.id.ll_replies);
        // Only the first ten replies are shown, newest first, so child 0 is the last one added:
        // "跟帖10", by uid 5, shown as 陈哥.
        assertEquals(10, replies.getChildCount());
        assertEquals("跟帖10", text(replies.getChildAt(0), R.id.tv_message));
        assertEquals("陈哥", text(replies.getChildAt(0), R.id.tv_name));
        detail.findViewById(R.id.tv_more).performClick();
        waitUntil("more replies", () -> replies.getChildCount() == 12);
        assertEquals("王老师这单止损会不会太近？", text(replies.getChildAt(11), R.id.tv_message));
        // Once every reply is loaded, the "more" control is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_more).getVisibility());

        // The picture opens the viewer.
        detail.findViewById(R.id.iv_pic).performClick();
        ShowPictureActivity viewer = next(detail, ShowPictureActivity.class);
        assertEquals("http://forum.example/img/k5.png", viewer.getIntent().getStringExtra("url"));
        waitUntil("the picture", () -> viewer.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // Logged out, like leads to the login screen; logged in it lands.
        detail.findViewById(R.id.ll_dianzan).performClick();
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        loginAsDataFileUser();
        // A RESULT_OK from login reloads the thread, which is why the reply list drops back from
        // twelve to ten.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitUntil("the reload", () -> replies.getChildCount() == 10);
        detail.findViewById(R.id.ll_dianzan).performClick();
        waitUntil("the like", () -> "3".equals(text(detail, R.id.tv_dianzan_count)));
        // A third praiser adds one avatar cell: 3 + 2 = 5.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList(2, 3, 1), server.praisers(12));

        // Favourite.
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        // Item 0 of the toolbar menu is the favourite toggle. Its title changes to 取消收藏 once the
        // server has accepted the favourite.
        MenuItem favourite = toolbar.getMenu().getItem(0);
        assertEquals("收藏", favourite.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(favourite.getItemId(), 0);
        waitUntil("the favourite", () -> "取消收藏".equals(favourite.getTitle().toString()));
        assertEquals(Arrays.asList(12), server.favouriteTids(1));

        // Reply to the thread, then to the newest reply (陈哥's): each shows on top after sending.
        detail.findViewById(R.id.ll_comment).performClick();
        // A reply to the thread itself carries pid -1. Because getIntExtra defaults to 0, the -1
        // must actually be in the intent.
        replyThrough(detail, -1, "多单继续拿");
        waitUntil("the reply", () -> "多单继续拿".equals(text(replies.getChildAt(0), R.id.tv_message)));
        int notesBefore = server.unreadNotifications(5);
        // After the thread reply, child 1 is 陈哥's "跟帖10", whose pid the test expects to be 20.
        replies.getChildAt(1).performClick();
        replyThrough(detail, 20, "跟帖10收到");
        waitUntil("the reply to a reply", () -> "跟帖10收到".equals(text(replies.getChildAt(0), R.id.tv_message)));
        // Replying to a reply gives that reply's author (uid 5) exactly one more unread
        // notification.
        assertEquals(notesBefore + 1, server.unreadNotifications(5));
    }

    /**
     * A tap on the avatar is gated on login like the heart. Once logged in, it opens that author's
     * home, which shows their nickname and a circular avatar.
     */
    @Test
    public void aUsersHome() {
        MainActivity main = startApp();
        RecyclerView feed = loadedFeed(main);
        row(feed, 1).findViewById(R.id.iv_headImage).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        loginAsDataFileUser();
        row(feed, 1).findViewById(R.id.iv_headImage).performClick();
        UserHomeActivity home = next(main, UserHomeActivity.class);
        ImageView avatar = (ImageView) home.findViewById(R.id.iv_headImage);
        waitUntil("the nickname", () -> "王老师".equals(text(home, R.id.tv_nickname)));
        // The loaded avatar replaces the default icon, cut to a circle.
        waitUntil("the avatar", () -> avatar.getDrawable() instanceof RoundedBitmapDrawable);
    }

    /** Banner row 0, one row per thread, the footer last; with no threads the banner alone. */
    @Test
    public void feedRowsAndPositions() throws Exception {
        // Starting with the proxy aimed at a dead port makes the first load fail, leaving only the
        // banner row and no footer.
        System.setProperty("http.proxyPort", String.valueOf(deadPort()));
        MainActivity main = startApp();
        RecyclerView feed = feedOf(main);
        waitUntil("the failure toast", () -> ShadowToast.showedToast(main.getString(R.string.celue_load_fail)));
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals(PostAdapter.TYPE_BANNER, feed.getAdapter().getItemViewType(0));

        // Points the proxy back at the test server, so the pull below loads normally.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        pullDown((SwipeRefreshLayout) feed.getParent());
        waitUntil("the feed", () -> feed.getAdapter().getItemCount() == 12 && feed.findViewHolderForAdapterPosition(1) != null);
        // Row 1's holder, once its picture has loaded, is bound to row 10 as a recycled row: until
        // row 10's picture loads a tap on it opens nothing.
        RecyclerView.ViewHolder first = feed.findViewHolderForAdapterPosition(1);
        waitUntil("the first picture", () -> first.itemView.findViewById(R.id.iv_pic).hasOnClickListeners());
        PostAdapter posts = (PostAdapter) feed.getAdapter();
        // Clearing the memory cache makes sure row 10's picture is not already loaded when the
        // holder is rebound.
        MyApplication.getInstance().imageLoader.clearMemoryCache();
        // Binding the holder to position 10 by hand reproduces recycling. Rebinding it to position
        // 1 afterwards restores the row on screen.
        posts.onBindViewHolder(first, 10);
        first.itemView.findViewById(R.id.iv_pic).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        posts.onBindViewHolder(first, 1);
        // Position 0 is the banner, position 11 the footer, and every position in between is a
        // thread.
        for (int p = 0; p < 12; p++) {
            int type = p == 0 ? PostAdapter.TYPE_BANNER : p == 11 ? PostAdapter.TYPE_FOOTER : PostAdapter.TYPE_POST;
            assertEquals(type, feed.getAdapter().getItemViewType(p));
        }
        // The footer's layout has no thread container, so it has no click target.
        assertNull(shown(feed, 11).findViewById(R.id.ll_item));
        // The row at position p is thread p - 1 of the page: the tenth row is tid 3, by 王老师.
        View tenth = shown(feed, 10);
        assertEquals("减产延续，中线维持震荡偏强判断，回调是机会。", text(tenth, R.id.tv_post_content));
        tenth.findViewById(R.id.ll_item).performClick();
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("tid", 0));
        // Login is needed before the avatar tap; logged out, the tap starts the login screen
        // instead of the user home.
        loginAsDataFileUser();
        tenth.findViewById(R.id.iv_headImage).performClick();
        assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("authorid", 0));
    }

    /** The praise grid: header, avatars, a blank cell at 7 from six praises up, the count last. */
    @Test
    public void praiseGridCells() {
        // Each pair is {praises, expected cells}: 5 gives 5 + 2 = 7, while 6 and 8 gain a blank
        // cell as well, giving 6 + 3 = 9 and 8 + 3 = 11.
        int[][] cases = {{5, 7}, {6, 9}, {8, 11}};
        FrameLayout parent = new FrameLayout(MyApplication.getInstance());
        for (int[] c : cases) {
            List<ThreadDetailObject_latest_praises> list = new ArrayList<>();
            for (int i = 0; i < c[0]; i++) {
                ThreadDetailObject_latest_praises praise = new ThreadDetailObject_latest_praises();
                praise.avatar = "http://forum.example/img/avatar_" + i + ".png";
                list.add(praise);
            }
            // The 30 shown in the count cell comes from the second argument, not from the size of
            // the list.
            DianzanContentAdapter adapter = new DianzanContentAdapter(list, 30, 40);
            assertEquals(c[1], adapter.getItemCount());
            // View types: 0 is the header, 1 an avatar, 2 the blank cell and 3 the count.
            assertEquals(0, adapter.getItemViewType(0));
            assertEquals(3, adapter.getItemViewType(c[1] - 1));
            RecyclerView.ViewHolder end = adapter.onCreateViewHolder(parent, 3);
            adapter.onBindViewHolder(end, c[1] - 1);
            assertEquals("30人赞过", text(end.itemView, R.id.tv_text));
            for (int p = 1; p < c[1] - 1; p++) {
                int type = adapter.getItemViewType(p);
                // With five praises the loop stops at position 5, so the blank cell at 7 appears
                // only from six praises up.
                assertEquals(p == 7 ? 2 : 1, type);
                if (type == 1) {
                    RecyclerView.ViewHolder cell = adapter.onCreateViewHolder(parent, 1);
                    adapter.onBindViewHolder(cell, p);
                    // Positions 1 to 6 hold praises 0 to 5, and after the blank cell at 7 the
                    // offset becomes 2. For example, with eight praises, position 9 holds praise
                    // 7.
                    int index = p > 7 ? p - 2 : p - 1;
                    // The bound avatar URL is kept as the image view's tag, which is what makes
                    // the mapping checkable without loading images.
                    assertEquals(list.get(index).avatar, cell.itemView.findViewById(R.id.iv_head).getTag());
                }
            }
        }
    }

    /** The thread decoders with partial and broken answers. */
    @Test
    public void threadDecodersTakePartialAndBrokenAnswers() {
        // Empty text, text that is not JSON, and a state-0 answer all decode to null.
        assertNull(DecodeJSONUtil.decodeThreadDetailObject(""));
        assertNull(DecodeJSONUtil.decodeThreadDetailObject("<html>"));
        assertNull(DecodeJSONUtil.decodeThreadDetailObject("{\"state\":0,\"msg\":\"帖子不存在\"}"));

        String head = "{\"data\":{\"tid\":\"7\",\"author\":\"a\",\"authorid\":\"2\",\"subject\":\"s\",\"dateline\":\"2020-01-01 10:00:00\","
                + "\"replies\":\"1\",\"praise\":\"1\",\"nickname\":\"n\",\"message\":\"m\",\"avatar\":\"v\",\"isFavorite\":true,\"isPraised\":false";
        // A missing reply list decodes to an empty list, while missing praises stay null.
        ThreadDetailObject bare = DecodeJSONUtil.decodeThreadDetailObject(head + ",\"image\":null}}");
        assertEquals("s", bare.subject);
        assertTrue(bare.isFavorite);
        assertNull(bare.image);
        assertTrue(bare.latest_posts.isEmpty());
        assertNull(bare.latest_praises);

        // Four replies go in and two come out: one with only a pid is dropped, and so is one whose
        // post_author lacks its uid key. The survivors keep their order.
        ThreadDetailObject full = DecodeJSONUtil.decodeThreadDetailObject(head
                + ",\"image\":{\"attachment\":\"http://x/p.png\",\"remote\":\"1\"},\"latest_posts\":["
                + post(3, "好") + "," + "{\"pid\":\"8\"}" + "," + post(2, "对").replace("{\"uid\"", "{\"broken\"") + "," + post(1, "嗯") + "],"
                + "\"latest_praises\":[{\"uid\":\"4\",\"realname\":\"r\",\"dateline\":\"d\",\"avatar\":\"u\"}]}}");
        assertEquals("http://x/p.png", full.image.attachment);
        assertEquals(2, full.latest_posts.size());
        assertEquals("好", full.latest_posts.get(0).message);
        assertEquals("嗯", full.latest_posts.get(1).message);
        // Numeric fields arrive as strings ("4") and are decoded as int.
        assertEquals(4, full.latest_praises.get(0).uid);

        // A praise entry without its uid stops the decode there: the praises stay unset.
        ThreadDetailObject brokenPraise = DecodeJSONUtil.decodeThreadDetailObject(head
                + ",\"latest_praises\":[{\"realname\":\"r\"}]}}");
        assertEquals("m", brokenPraise.message);
        assertNull(brokenPraise.latest_praises);

        // decodePosts returns an empty list rather than null, both for empty text and for null
        // data.
        assertTrue(DecodeJSONUtil.decodePosts("").isEmpty());
        assertTrue(DecodeJSONUtil.decodePosts("{\"data\":null}").isEmpty());
        List<ThreadDetailObject_Latest_Posts> posts = DecodeJSONUtil.decodePosts("{\"data\":[" + post(5, "甲")
                + ",{\"pid\":\"6\",\"authorid\":\"2\",\"author\":\"a\",\"message\":\"乙\",\"dateline\":\"d\",\"avatar\":\"v\","
                + "\"post_author\":null,\"nickname\":\"n\"}]}");
        assertEquals(2, posts.size());
        assertEquals(5, posts.get(0).pid);
        assertEquals("n", posts.get(0).post_author.nickname);
        // Here a null post_author keeps the post and leaves its author null. In the thread
        // decoder, by contrast, an author without a uid drops the post.
        assertNull(posts.get(1).post_author);
    }

    // ---- helpers

    private static String post(int pid, String message) {
        // Builds one reply as the server sends it, with numbers as strings and a full post_author
        // object. Tests break it by renaming keys.
        return "{\"pid\":\"" + pid + "\",\"authorid\":\"2\",\"author\":\"a\",\"message\":\"" + message + "\",\"dateline\":\"d\","
                + "\"avatar\":\"v\",\"nickname\":\"n\",\"post_author\":{\"uid\":\"2\",\"username\":\"u\",\"regdate\":\"d\",\"avatar\":\"v\",\"nickname\":\"n\"}}";
    }

    /** Runs the CommentActivity that `from` started last for a result, and hands its result back. */
    private void replyThrough(Activity from, int pid, String message) {
        // Checks that the started activity is the comment screen and that it carries the expected
        // pid, then types, sends, waits for the screen to finish, and returns its result to the
        // activity that started it.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(pid, started.intent.getIntExtra("pid", 0));
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        type(comment, R.id.editText, message);
        send(comment);
        waitUntil("the reply sent", comment::isFinishing);
        shadowOf(from).receiveResult(started.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
    }

    private static void send(CommentActivity comment) {
        Toolbar toolbar = (Toolbar) comment.findViewById(R.id.toolbar);
        // Item 0 of the comment screen's toolbar menu is the send action.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        idle(100);
    }

    private RecyclerView loadedFeed(MainActivity main) {
        RecyclerView feed = feedOf(main);
        // The same readiness test strategyFeed uses: the full first page, with row 1 bound.
        waitUntil("the feed", () -> feed.getAdapter().getItemCount() == 12 && feed.findViewHolderForAdapterPosition(1) != null);
        return feed;
    }

    /** The row at that position, scrolled into view. */
    private static View shown(RecyclerView feed, int position) {
        // RecyclerView creates holders only for rows in its laid-out window, so the row is
        // scrolled into view before its holder is looked up.
        feed.scrollToPosition(position);
        waitUntil("row " + position, () -> feed.findViewHolderForAdapterPosition(position) != null);
        return row(feed, position);
    }

    private static int iconOf(View row) {
        // Robolectric records which resource a drawable was created from, so the heart's state can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_dianzan)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The lit dot's background must differ from each other dot's, and the two unlit dots must
     * share one drawable object. The modulo-3 indices assume exactly three dots: for lit = 2, dots
     * 0 and 1 are compared.
     */
    private static void assertLit(ViewGroup dots, int lit) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (i != lit) {
                assertNotSame(dots.getChildAt(lit).getBackground(), dots.getChildAt(i).getBackground());
            }
        }
        assertSame(dots.getChildAt((lit + 1) % 3).getBackground(), dots.getChildAt((lit + 2) % 3).getBackground());
    }

    /** Runs the main looper frame by frame, drawing the window, so animations and scrolls run. */
    private static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One 16 ms step per frame, so 800 ms gives 50 frames.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** A finger down and up in the middle of the view. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Down and up share one point and come 50 ms apart, so the view sees a tap rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** A finger dragged down the feed from its first thread, the way a user pulls it to refresh. */
    private static void pullDown(SwipeRefreshLayout swipe) {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The drag starts at y 150 and moves in 20 steps of 20 px down to y 550. Every event keeps
        // the same down time, so they form one gesture.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 150, 0));
        for (int dy = 20; dy <= 400; dy += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, 150 + dy, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 550, 0));
        idle(500);
        // The spinner hands over to the refresh listener in View.onAnimationEnd, which a drawn
        // frame calls and Robolectric's stand-in for view animations does not: call it as a frame would.
        try {
            // onAnimationEnd is protected in View, so it is reached through getDeclaredMethod and
            // setAccessible. It is called on every child except the list itself, which leaves the
            // spinner.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                    end.invoke(swipe.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure instead of a silent skip.
            throw new AssertionError(e);
        }
    }

    /** A request to the server as another user's app would send it, which the server takes. */
    private static void call(String action, String json) throws Exception {
        // State 1 means the server took the request. The decoder test shows that state 0 carries
        // an error message instead.
        assertEquals(1, ask(action, json).get("state"));
    }

    private static int deadPort() throws Exception {
        // Port 0 lets the system choose a free port. Once the socket closes nothing listens there,
        // so connections fail unless another process takes the port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
