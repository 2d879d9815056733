/*
 * Runs the app under Robolectric against the local AppServer and checks the market screens: paged
 * news flashes and their detail page, live quotes and the quote detail screen, gold and silver ETF
 * holdings, and the financial calendar. It also checks the flash database, the relative-time texts
 * of DateUtil, and what is kept on disk for offline use. Each UI test drives the screens with tab
 * clicks, scrolls, pulls and row clicks. It polls with waitUntil or waitLonger, then compares rows
 * with answers fetched from the server through ask. The network is cut by stopping the server or
 * by pointing the JVM's http.proxyPort at port 1, and the shared server field and that property
 * are changed in place by several tests.
 */
package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.DB.DBUtil;
import com.solrarix.yuanyoucelue.adapter.CaijingriliAdapter;
import com.solrarix.yuanyoucelue.adapter.ETFAdapter;
import com.solrarix.yuanyoucelue.adapter.HangqingAdapter;
import com.solrarix.yuanyoucelue.adapter.SudiAdapter;
import com.solrarix.yuanyoucelue.model.HangqingObject;
import com.solrarix.yuanyoucelue.model.SudiObject;
import com.solrarix.yuanyoucelue.util.DateUtil;
import com.solrarix.yuanyoucelue.util.SaveObjectUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/** News flashes, quotes, ETF holdings, the financial calendar and stored flashes. */
public class MarketJobsTest extends AppTestBase {

    // ---- jobs

    @Test
    public void newsFlashes() throws Exception {
        MainActivity main = startApp();
        clickTab(main.getTabLayout(), 1);
        RecyclerView list = findList(main.getWindow().getDecorView(), SudiAdapter.class);
        // 21 items are the 20 flashes of one page plus the trailing load-more row, which later
        // sits at position 25 as a LoadViewHolder.
        waitUntil("the first page of flashes", () -> list.getAdapter().getItemCount() == 21);
        JSONArray page1 = ask("get_news_list", "{\"pagenum\":\"1\",\"pagesize\":\"20\"}").getJSONArray("data");
        assertFlashRow(page1.getJSONObject(0), row(list, 0));

        scrollToEnd(list);
        // Pages 1 and 2 hold 25 flashes in all, so page 2 brings only 5: 20 + 5 + the footer = 26.
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 26);
        // Scrolling to the end again lays out the footer, so findViewHolderForAdapterPosition(25)
        // finds a holder rather than null.
        scrollToEnd(list);
        JSONArray page2 = ask("get_news_list", "{\"pagenum\":\"2\",\"pagesize\":\"20\"}").getJSONArray("data");
        // Row 24 is the fifth flash of page 2, because the 20 rows of page 1 come before it.
        assertFlashRow(page2.getJSONObject(4), row(list, 24));
        assertTrue(list.findViewHolderForAdapterPosition(25) instanceof SudiAdapter.LoadViewHolder);

        // A pull-to-refresh drops the older page and shows page 1 alone again, which is 21 items
        // with the footer.
        pullWhileDrawn(list);
        waitUntil("the refreshed first page", () -> list.getAdapter().getItemCount() == 21);
        // Back to the top, with layout let run, so that row 0 has a view to click.
        list.scrollToPosition(0);
        idle(200);
        row(list, 0).findViewById(R.id.ll_item).performClick();
        SudiViewActivity view = next(main, SudiViewActivity.class);
        TextView body = (TextView) view.findViewById(R.id.textView);
        // The detail body arrives asynchronously, so the test waits for the flash's title to
        // appear in it.
        waitUntil("the flash's HTML", () -> body.getText().toString().contains(page1.getJSONObject(0).getString("title")));
        assertTrue(body.getText().toString().contains("来源：" + page1.getJSONObject(0).getString("from")));

        // An error page, then no network: the flash's screen says so and stops its spinner.
        server.breakAction("get_news_detail", false);
        // Round one meets the server's 500 page for get_news_detail; at the end of round one the
        // proxy port is set to 1, so round two meets no network at all.
        for (int i = 0; i < 2; i++) {
            // The reset makes showedToast see only the toast of this round.
            ShadowToast.reset();
            Intent intent = new Intent(main, SudiViewActivity.class).putExtra("tid", 1);
            SudiViewActivity failed = Robolectric.buildActivity(SudiViewActivity.class, intent).setup().get();
            waitUntil("the failure toast", () -> ShadowToast.showedToast("速递加载失败，请检查网络"));
            // isShown is false once the bar or any ancestor is not visible, so this checks that
            // the spinner was hidden after the failure.
            assertFalse(failed.findViewById(R.id.progressBar).isShown());
            System.setProperty("http.proxyPort", "1"); // nothing listens there
        }
    }

    @Test
    public void quotes() throws Exception {
        MainActivity main = startApp();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        idle(300);
        RecyclerView list = findList(main.getWindow().getDecorView(), HangqingAdapter.class);
        // Both counts are required: five items in the adapter and five rows laid out, so row()
        // reaches each of them.
        waitUntil("the price rows", () -> list.getAdapter().getItemCount() == 5 && list.getChildCount() == 5);
        String[] names = {"美原油", "布伦特原油", "上海原油", "天然气", "现货黄金"};
        // These are the last closes used to recompute each shown ratio; row 2's 560.3 reappears on
        // the detail screen as 昨收:560.30.
        double[] lastClose = {78.4, 82.1, 560.3, 2.651, 2330.5};
        for (int i = 0; i < 5; i++) {
            View row = row(list, i);
            assertEquals(names[i], text(row, R.id.tv_name));
            // Rows 2 and 3 must be below their last close and the others above, which sets the
            // expected sign and colour.
            boolean up = i != 2 && i != 3;
            String ratio = text(row, R.id.tv_ratio);
            // The ratio is a sign, digits, two decimals and %, such as +1.23% or -0.45%.
            assertTrue(ratio, ratio.matches((up ? "\\+" : "-") + "\\d+\\.\\d\\d%"));
            double price = Double.parseDouble(text(row, R.id.tv_now_value));
            // The tolerance allows for rounding. A shown price off by 0.005 moves the ratio by
            // 0.5/lastClose points, and 0.01 covers the ratio's own two decimals; for a last close
            // of 2.651 that is about 0.01 + 0.19 points.
            assertEquals((price / lastClose[i] - 1) * 100, Double.parseDouble(ratio.replace("%", "")), 0.01 + 0.5 / lastClose[i]);
            // Up is red and down is green, and the price text carries that colour too.
            int colour = main.getResources().getColor(up ? R.color.color_red : R.color.color_green);
            assertEquals(colour, ((TextView) row.findViewById(R.id.tv_now_value)).getCurrentTextColor());
        }

        // Tapped now and opened once the list has moved on, so that the refresh menu has news to show.
        row(list, 2).findViewById(R.id.rl_main).performClick();
        // The intent is only peeked, not taken, so it stays queued and can be opened later; sc
        // holds the prices as they were at the tap.
        HangqingObject sc = (HangqingObject) shadowOf(main).peekNextStartedActivity().getSerializableExtra("object");

        ShadowToast.reset();
        pull(list);
        // Any toast counts as the answer to the pull, and its text is checked next.
        waitUntil("the last-update toast", () -> ShadowToast.getLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast reads 最后更新： followed by a HH:mm:ss clock time.
        assertTrue(toast, toast.matches("最后更新：\\d\\d:\\d\\d:\\d\\d"));

        String firstPrices = prices(list);
        // The list's own periodic update must change at least one shown price.
        waitLonger("the 5 s update", () -> !prices(list).equals(firstPrices));

        // The detail screen is built from sc, the prices at the tap, which are by now older than
        // the list.
        HangqingDetailActivity detail = next(main, HangqingDetailActivity.class);
        assertEquals("上海原油", ((android.support.v7.widget.Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        // Buy then sell, each with two decimals.
        String buySell = String.format("%.2f/%.2f", sc.buy_price, sc.sell_price);
        assertEquals(buySell, text(detail, R.id.tv_left1));
        String change = text(detail, R.id.tv_left2);
        // Shanghai crude is down, so the change reads -diff(-pct%); for example, a close of 560.30
        // and a price of 555.00 give -5.30(-0.95%).
        assertTrue(change, change.startsWith(String.format("-%.2f(-", sc.last_close - sc.new_price)) && change.endsWith("%)"));
        // The regex keeps only the text between the parentheses; 0.006 allows for its two-decimal
        // rounding.
        assertEquals((sc.new_price / sc.last_close - 1) * 100, Double.parseDouble(change.replaceAll(".*\\((.*)%\\)", "$1")), 0.006);
        assertEquals(detail.getResources().getColor(R.color.color_green), ((TextView) detail.findViewById(R.id.tv_left2)).getCurrentTextColor());
        assertEquals("昨收:560.30", text(detail, R.id.tv_center1));
        assertEquals(String.format("今开:%.2f", sc.open), text(detail, R.id.tv_center2));
        assertEquals(String.format("最高:%.2f", sc.high), text(detail, R.id.tv_right1));
        assertEquals(String.format("最低:%.2f", sc.low), text(detail, R.id.tv_right2));
        // The chart page is chosen by the instrument's label, SC for this row.
        assertEquals("http://api.example/price/index.php?label=SC", shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());

        // The only action item in the toolbar is expected to be the refresh button.
        ActionMenuItemView refresh = find(detail.findViewById(R.id.toolbar), ActionMenuItemView.class);
        assertEquals("刷新", refresh.getItemData().getTitle().toString());
        // The snapshot is taken before the click, so the wait below needs values newer than sc's.
        String panel = panel(detail);
        refresh.performClick();
        waitLonger("newer prices", () -> !panel(detail).equals(panel));
    }

    @Test
    public void etfHoldings() throws Exception {
        MainActivity main = startApp();
        // ETF is opened from a row on the 我 tab.
        openMeRow(main, "ETF");
        ETFActivity etf = next(main, ETFActivity.class);
        TabLayout tabs = (TabLayout) etf.findViewById(R.id.tabLayout);
        assertEquals("黄金", tabs.getTabAt(0).getText().toString());
        assertEquals("白银", tabs.getTabAt(1).getText().toString());
        RecyclerView gold = findList(etf.getWindow().getDecorView(), ETFAdapter.class);
        // 20 holdings plus the load-more row make 21.
        waitUntil("the gold rows", () -> gold.getAdapter().getItemCount() == 21);
        JSONArray goldPage = ask("etf", "{\"type\":\"gold\",\"id\":\"0\"}").getJSONArray("list");
        // A change of 0.00 is shown red like a rise; only negative changes are green, as row 3
        // shows.
        assertEtfRow(goldPage.getJSONObject(0), row(gold, 0), "848.31", "0.00", true);
        assertEtfRow(goldPage.getJSONObject(3), row(gold, 3), "845.14", "-0.58", false);

        scrollToEnd(gold);
        // Five older rows arrive: 20 + 5 + footer = 26.
        waitUntil("the older gold rows", () -> gold.getAdapter().getItemCount() == 26);
        pullWhileDrawn(gold);
        // A refresh drops the older rows and brings back 21 items.
        waitUntil("the refreshed gold rows", () -> gold.getAdapter().getItemCount() == 21);

        clickTab(tabs, 1);
        idle(500);
        // Only the pager's second page is searched, so the gold list of the first page is not the
        // one found.
        RecyclerView silver = findList(((android.support.v4.view.ViewPager) etf.findViewById(R.id.viewPager)).getChildAt(1), ETFAdapter.class);
        waitUntil("the silver rows", () -> silver.getAdapter().getItemCount() == 21);
        JSONArray silverPage = ask("etf", "{\"type\":\"silver\",\"id\":\"0\"}").getJSONArray("list");
        // The expected net and change texts are fixed, while the date comes from the server's
        // answer.
        assertEtfRow(silverPage.getJSONObject(0), row(silver, 0), "13650.70", "17.60", true);
        assertEtfRow(silverPage.getJSONObject(1), row(silver, 1), "13633.10", "-7.40", false);
    }

    @Test
    public void financialCalendar() throws Exception {
        MainActivity main = startApp();
        // The network is cut before the screen opens, so its first load fails.
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        openMeRow(main, "财经日历");
        CaijingriliActivity calendar = next(main, CaijingriliActivity.class);
        RecyclerView list = findList(calendar.getWindow().getDecorView(), CaijingriliAdapter.class);
        waitUntil("the failure toast", () -> ShadowToast.showedToast(calendar.getString(R.string.caijingrili_load_fail)));
        // Online again, a pull asks for the first page. While the UI thread waits, the list that the
        // adapter shows stays as drawn: rows bound from a list changed under them lose their pictures.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        pullWhileDrawn(list);
        // 10 articles plus the load-more row make 11.
        waitUntil("the articles", () -> list.getAdapter().getItemCount() == 11);
        View first = row(list, 0);
        assertEquals("本周原油回顾", text(first, R.id.tv_title));
        // Every laid-out row that has an ImageView must show a drawable. More than one child is
        // required, so a list holding only the footer does not pass.
        waitUntil("a picture on every row shown", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView picture = (ImageView) list.getChildAt(i).findViewById(R.id.imageView);
                if (picture != null && picture.getDrawable() == null) return false;
            }
            return list.getChildCount() > 1;
        });
        JSONArray page = ask("datanewslist", "{\"catid\":\"23\",\"lastdownid\":\"0\"}").getJSONArray("list");
        // The row's description is the article's summary field.
        assertEquals(page.getJSONObject(0).getString("summary"), text(first, R.id.tv_desc));

        scrollToEnd(list);
        // Two older articles arrive: 10 + 2 + footer = 13.
        waitUntil("the older articles", () -> list.getAdapter().getItemCount() == 13);
        // Scrolling lays out row 11 so that its text can be read.
        list.scrollToPosition(12);
        idle(200);
        assertEquals("EIA库存周报解读", text(row(list, 11), R.id.tv_title));

        row(list, 11).findViewById(R.id.rl_main).performClick();
        // getNextStartedActivity takes the intent off the queue, so it is checked here without
        // opening the activity.
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the article's id as aid, and its summary as an extra.
        assertEquals(1, intent.getIntExtra("aid", 0));
        assertEquals("商业原油库存连续两周下降。", intent.getStringExtra("summary"));
    }

    @Test
    public void storedFlashes() throws Exception {
        // MyApplication, which Robolectric starts for every test, has run DBUtil.init().
        JSONArray page1 = ask("get_news_list", "{\"pagenum\":\"1\",\"pagesize\":\"20\"}").getJSONArray("data");
        JSONArray page2 = ask("get_news_list", "{\"pagenum\":\"2\",\"pagesize\":\"20\"}").getJSONArray("data");
        // Page 2, the older flashes, is saved before page 1, so the order read back below must
        // come from the tids, not the order of saving.
        DBUtil.saveSudiToDataBase(page2);
        DBUtil.saveSudiToDataBase(page1);
        // A copy of a stored flash with a new title, plus a flash that is already saved; neither
        // may add a row.
        JSONObject again = new JSONObject(page1.getJSONObject(5).toString()).put("title", "changed");
        DBUtil.saveSudiToDataBase(new JSONArray().put(again).put(page2.getJSONObject(0)));
        List<SudiObject> stored = DBUtil.readSudiFromDataBase(null);
        // The two repeats add nothing, leaving 25 distinct flashes.
        assertEquals(25, stored.size());
        for (int i = 0; i < 25; i++) {
            // The flashes come back newest first, tid 25 down to tid 1.
            assertEquals(25 - i, stored.get(i).tid);
        }
        JSONObject flash = page1.getJSONObject(5);
        // The title saved first stays, because the changed copy did not overwrite it.
        assertEquals(flash.getString("title"), stored.get(5).title);
        assertEquals(flash.getString("from"), stored.get(5).from);
        assertEquals(flash.getString("time"), stored.get(5).time);
    }

    // ---- rules

    @Test
    public void relativeTimes() {
        long now = System.currentTimeMillis();
        long s = 1000, m = 60 * s, h = 60 * m, d = 24 * h;
        // A time in the future still gives 1秒前.
        assertEquals("1秒前", ago(now + 10 * m));
        // The result is 30 or 31 seconds, since a second may pass between now and the formatting.
        assertTrue(ago(now - 30 * s).matches("3[01]秒前"));
        assertEquals("5分钟前", ago(now - 5 * m - 10 * s));
        assertEquals("3小时前", ago(now - 3 * h - 10 * m));
        // 30 hours back counts as 昨天 rather than in hours.
        assertEquals("昨天", ago(now - 30 * h));
        assertEquals("3天前", ago(now - 3 * d - h));
        // 15 days is given in weeks, 2周前.
        assertEquals("2周前", ago(now - 15 * d));
        // 29 days already counts as one month.
        assertEquals("1个月前", ago(now - 29 * d));
        assertEquals("3个月前", ago(now - 95 * d));
        assertEquals("1年前", ago(now - 340 * d));
        assertEquals("2年前", ago(now - 800 * d));
        // A string with no time part comes back unchanged.
        assertEquals("2026-12-17", DateUtil.getComputeDateAndTime("2026-12-17"));
    }

    /** A flash that comes in between two pages shifts the next page by one: its first row is already shown. */
    @Test
    public void flashPagesDropRepeatedTids() throws Exception {
        MainActivity main = startApp();
        clickTab(main.getTabLayout(), 1);
        RecyclerView list = findList(main.getWindow().getDecorView(), SudiAdapter.class);
        waitUntil("the first page of flashes", () -> list.getAdapter().getItemCount() == 21);
        // The server now has 26 flashes, so page 2 holds 6, and the first of them is the last row
        // of page 1.
        server.addFlash("新到的快讯", "市场快讯");
        scrollToEnd(list);
        // 20 + 5 + footer = 26, so the repeated flash was dropped.
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 26);
        Set<String> titles = new HashSet<>();
        // Each row is scrolled to and laid out before its title is read; the set counts distinct
        // titles.
        for (int i = 0; i < 25; i++) {
            list.scrollToPosition(i);
            idle(50);
            titles.add(text(row(list, i), R.id.tv_desc));
        }
        assertEquals(25, titles.size());
        // The new flash is not among the rows, because pages already shown are not reloaded by the
        // load-more.
        assertTrue(!titles.contains("新到的快讯"));

        list.scrollToPosition(0);
        pull(list);
        // After the refresh, page 1 starts with the new flash.
        waitUntil("the new flash on top", () -> list.getAdapter().getItemCount() == 21 && list.findViewHolderForAdapterPosition(0) != null
                && text(row(list, 0), R.id.tv_desc).equals("新到的快讯"));
        scrollToEnd(list);
        // Page 2 now holds 6 flashes and none of them repeats: 20 + 6 + footer = 27.
        waitUntil("the next page after the refresh", () -> list.getAdapter().getItemCount() == 27);
    }

    /**
     * Offline with nothing kept: empty lists (no load-more row) and the failure toasts. After an online visit
     * the first pages are kept, and offline they show again with the failure toasts.
     */
    @Test
    public void keptFirstPagesOffline() throws Exception {
        server.stop();
        MainActivity offline = startApp();
        RecyclerView flashes = findList(offline.getWindow().getDecorView(), SudiAdapter.class);
        waitUntil("the failure toast", () -> ShadowToast.showedToast(offline.getString(R.string.sudi_load_fail)));
        // With no server and nothing kept, the list stays at 0 items, so no load-more row is added
        // after a failed first load.
        assertEquals(0, flashes.getAdapter().getItemCount());
        ETFActivity etf = openFromMe(offline, "ETF", ETFActivity.class);
        waitUntil("the ETF toast", () -> ShadowToast.showedToast(etf.getString(R.string.ETF_load_fail)));
        assertEquals(0, findList(etf.getWindow().getDecorView(), ETFAdapter.class).getAdapter().getItemCount());
        CaijingriliActivity calendar = openFromMe(offline, "财经日历", CaijingriliActivity.class);
        waitUntil("the calendar toast", () -> ShadowToast.showedToast(calendar.getString(R.string.caijingrili_load_fail)));
        assertEquals(0, findList(calendar.getWindow().getDecorView(), CaijingriliAdapter.class).getAdapter().getItemCount());

        // AppServer binds port 0, so the new server gets a new port and the proxy setting must
        // follow it.
        server = appserver.AppServer.start();
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MainActivity online = startApp();
        RecyclerView onlineFlashes = findList(online.getWindow().getDecorView(), SudiAdapter.class);
        waitUntil("the flashes", () -> onlineFlashes.getAdapter().getItemCount() == 21);
        ((AHBottomNavigation) online.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        idle(300);
        RecyclerView prices = findList(online.getWindow().getDecorView(), HangqingAdapter.class);
        waitUntil("the prices", () -> prices.getAdapter().getItemCount() == 5);
        ETFActivity onlineEtf = openFromMe(online, "ETF", ETFActivity.class);
        RecyclerView gold = findList(onlineEtf.getWindow().getDecorView(), ETFAdapter.class);
        waitUntil("the ETF rows", () -> gold.getAdapter().getItemCount() == 21);
        CaijingriliActivity onlineCalendar = openFromMe(online, "财经日历", CaijingriliActivity.class);
        RecyclerView articles = findList(onlineCalendar.getWindow().getDecorView(), CaijingriliAdapter.class);
        waitUntil("the articles", () -> articles.getAdapter().getItemCount() == 11);
        // The first flash and the first gold date are remembered to compare with what is kept.
        String flash = text(row(onlineFlashes, 0), R.id.tv_desc);
        String date = text(row(gold, 0), R.id.tv_date);

        server.stop();
        // The reset makes the checks below see only toasts from this offline start.
        ShadowToast.reset();
        MainActivity again = startApp();
        RecyclerView keptFlashes = findList(again.getWindow().getDecorView(), SudiAdapter.class);
        // Both must hold together: the kept page is shown and the failure toast still appears.
        waitUntil("the kept flashes and the toast", () -> keptFlashes.getAdapter().getItemCount() == 21 && keptFlashes.getChildCount() > 0
                && ShadowToast.showedToast(again.getString(R.string.sudi_load_fail)));
        assertEquals(flash, text(row(keptFlashes, 0), R.id.tv_desc));
        ((AHBottomNavigation) again.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        idle(300);
        RecyclerView keptPrices = findList(again.getWindow().getDecorView(), HangqingAdapter.class);
        waitUntil("the kept prices", () -> keptPrices.getAdapter().getItemCount() == 5);
        ETFActivity keptEtf = openFromMe(again, "ETF", ETFActivity.class);
        RecyclerView keptGold = findList(keptEtf.getWindow().getDecorView(), ETFAdapter.class);
        waitUntil("the ETF toast", () -> ShadowToast.showedToast(keptEtf.getString(R.string.ETF_load_fail)));
        // The kept gold list has the same 21 items as online, footer included.
        assertEquals(21, keptGold.getAdapter().getItemCount());
        assertEquals(date, text(row(keptGold, 0), R.id.tv_date));
        CaijingriliActivity keptCalendar = openFromMe(again, "财经日历", CaijingriliActivity.class);
        RecyclerView keptArticles = findList(keptCalendar.getWindow().getDecorView(), CaijingriliAdapter.class);
        waitUntil("the calendar toast", () -> ShadowToast.showedToast(keptCalendar.getString(R.string.caijingrili_load_fail)));
        assertEquals(11, keptArticles.getAdapter().getItemCount());
        assertEquals("本周原油回顾", text(row(keptArticles, 0), R.id.tv_title));
    }

    /** Offline, a kept flash page that can't be read and a kept price that is empty are no crash. */
    @Test
    public void brokenKeptPagesOffline() throws Exception {
        server.stop();
        String dir = MyApplication.getInstance().getCacheDirStr();
        // createNewFile returns true only when no file existed; the result is an empty kept flash
        // page that can't be parsed.
        assertTrue(new java.io.File(dir, SaveObjectUtil.Sudi1).createNewFile());
        String price = "{\"time\":\"1765958400\",\"name\":\"美原油\",\"label\":\"WTI\",\"new_price\":\"78.4\",\"sell_price\":\"78.4\","
                + "\"buy_price\":\"78.43\",\"open\":\"78.52\",\"high\":\"79\",\"low\":\"78\",\"last_close\":\"77.2\"}";
        // In the second price, '78.4"' matches new_price and sell_price but not buy_price's 78.43,
        // so those two fields become empty.
        SaveObjectUtil.writeObjectToFile(SaveObjectUtil.Price, "[" + price + "," + price.replace("78.4\"", "\"") + "]", dir);
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that end any thread are collected here instead of being reported.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity main = startApp();
            waitUntil("the failure toast", () -> ShadowToast.showedToast(main.getString(R.string.sudi_load_fail)));
            ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
            idle(300);
            RecyclerView prices = findList(main.getWindow().getDecorView(), HangqingAdapter.class);
            // Only the first price is readable, so the list shows one row.
            waitUntil("the readable price", () -> prices.getAdapter().getItemCount() == 1);
            // An empty list prints as [], so this fails with the crashes listed.
            assertEquals("[]", crashes.toString());
        } finally {
            // The earlier handler is put back even if an assertion failed.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static String ago(long time) {
        // The time is formatted with the default locale and time zone into the date-time form that
        // DateUtil is given.
        return DateUtil.getComputeDateAndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)));
    }

    // ---- helpers

    private void assertFlashRow(JSONObject flash, View row) throws Exception {
        String time = flash.getString("time");
        // For a time such as yyyy-MM-dd HH:mm:ss, characters 5–9 give MM-dd and 11–15 give HH:mm,
        // shown on two lines.
        assertEquals(time.substring(5, 10) + "\n" + time.substring(11, 16), text(row, R.id.tv_time));
        assertEquals(flash.getString("title"), text(row, R.id.tv_desc));
    }

    private static void assertEtfRow(JSONObject json, View row, String net, String change, boolean red) throws Exception {
        assertEquals(json.getString("date"), text(row, R.id.tv_date));
        assertEquals(net, text(row, R.id.tv_jingchicangliang));
        assertEquals(change, text(row, R.id.tv_zengjian));
        // red selects the expected colour for the change text.
        int colour = row.getResources().getColor(red ? R.color.color_red : R.color.color_green);
        assertEquals(colour, ((TextView) row.findViewById(R.id.tv_zengjian)).getCurrentTextColor());
    }

    private static String prices(RecyclerView list) {
        StringBuilder all = new StringBuilder();
        // Every item's price is read, so all rows must be laid out; the quotes test first waits
        // for five children.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            all.append(text(row(list, i), R.id.tv_now_value)).append(' ');
        }
        return all.toString();
    }

    private static String panel(android.app.Activity detail) {
        // Buy/sell, change, high and low are compared; the center fields with last close and open
        // are left out.
        return text(detail, R.id.tv_left1) + text(detail, R.id.tv_left2) + text(detail, R.id.tv_right1) + text(detail, R.id.tv_right2);
    }

    /** Like waitUntil, for the 5 s timers (about 15 s of real time). */
    private static void waitLonger(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each of at most 300 rounds, and once more after them for
        // the assertion.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    private static void clickTab(TabLayout tabs, int index) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        idle(300);
    }

    private static void scrollToEnd(RecyclerView list) {
        // The list scrolls to the last item, which is the load-more row in these lists, and waits
        // until scrolling has stopped.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("the end of the list", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        idle(300);
    }
}
