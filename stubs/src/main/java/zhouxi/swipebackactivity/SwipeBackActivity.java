/*
 * A small replacement for the zhouxi swipebackactivity library, which no registry serves,
 * written from its callers in this app: subclasses use it as an AppCompatActivity
 * (setSupportActionBar, getSupportFragmentManager) and call
 * getSwipeBackLayout().setEnableGesture(boolean). Dragging from the left edge of the screen
 * slides the activity's content to the right; let go past a third of the width and the activity
 * finishes, otherwise it springs back.
 */
package zhouxi.swipebackactivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here so that subclasses can reach it in their own onCreate; it wraps the window's
        // content in onPostCreate, once setContentView has run.
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
