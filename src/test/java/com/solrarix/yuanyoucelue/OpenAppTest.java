/*
 * Starts MainActivity with no AppServer running and checks the first screen. After 3 s of
 * main-looper time the fl_fragment view is gone, the bottom bar has three items, and CelueFragment
 * is shown with two tabs. Both tab loads then end in their failure toasts.
 */
package com.solrarix.yuanyoucelue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.solrarix.yuanyoucelue.fragment.CelueFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void openTheApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.fl_fragment) != null);

        // This moves the main looper's clock 3 s ahead, so the delayed posts run; fl_fragment is
        // gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(null, activity.findViewById(R.id.fl_fragment));
        AHBottomNavigation bottom = (AHBottomNavigation) activity.findViewById(R.id.bottom_navigation);
        assertEquals(3, bottom.getItemsCount());
        assertEquals("策略", bottom.getItem(0).getTitle(activity));
        assertEquals("行情", bottom.getItem(1).getTitle(activity));
        assertEquals("我", bottom.getItem(2).getTitle(activity));

        Fragment shown = activity.nowFragment;
        assertTrue(shown instanceof CelueFragment);
        assertTrue(shown.isVisible());
        TextView title = (TextView) activity.findViewById(R.id.toolbar).findViewById(R.id.textView);
        assertEquals("原油策略", title.getText().toString());
        TabLayout tabs = activity.getTabLayout();
        assertEquals(2, tabs.getTabCount());
        assertEquals("策略", tabs.getTabAt(0).getText().toString());
        assertEquals("速递", tabs.getTabAt(1).getText().toString());

        // With no server the loads of both tabs fail with their toasts.
        String celueFail = activity.getString(R.string.celue_load_fail);
        String sudiFail = activity.getString(R.string.sudi_load_fail);
        // There are up to 100 rounds, each running 50 ms of looper time and sleeping 50 ms so
        // background loads can finish; the loop stops once both toasts have been shown.
        for (int i = 0; i < 100 && !(ShadowToast.showedToast(celueFail) && ShadowToast.showedToast(sudiFail)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(ShadowToast.showedToast(celueFail));
        assertTrue(ShadowToast.showedToast(sudiFail));
    }
}
