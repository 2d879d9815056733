package com.solrarix.yuanyoucelue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (README): runs the app as its host does against the server
 * replacement, prints what the main screen shows and saves a screenshot to
 * target/app-start.png. The plain test run leaves it out; `mvn -B -q test -Dtest=AppStart`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("server replacement on 127.0.0.1:" + server.port() + " (proxy setting)");
        final MainActivity activity = startApp();
        final RecyclerView feed = feedOf(activity);
        waitUntil("the feed", () -> feed.getAdapter().getItemCount() > 1);
        idle(1500);

        View toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + ((TextView) toolbar.findViewById(R.id.textView)).getText());
        TabLayout tabs = activity.getTabLayout();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab: " + tabs.getTabAt(i).getText());
        }
        AHBottomNavigation bottom = (AHBottomNavigation) activity.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < bottom.getItemsCount(); i++) {
            System.out.println("bottom bar: " + bottom.getItem(i).getTitle(activity));
        }
        for (int i = 0; i < feed.getChildCount(); i++) {
            View row = feed.getChildAt(i);
            TextView author = (TextView) row.findViewById(R.id.tv_author_name);
            TextView text = (TextView) row.findViewById(R.id.tv_post_content);
            if (author != null) {
                System.out.println("feed: " + author.getText() + " | " + text.getText());
            }
        }

        // The splash is removed at the end of its animation and stays a "disappearing child"
        // until the next frame, which a phone draws at once and Robolectric never does.
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).clearDisappearingChildren();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
