/*
 * A small replacement for the zhouxi swipebackactivity library, which no registry serves,
 * written from its callers in this app (see SwipeBackActivity). A FrameLayout put between the
 * window's decor view and its content: a drag that starts at the left edge moves the content to
 * the right, and the part of the screen it uncovers is dimmed. Released past a third of the width
 * (or flung to the right) the content slides out and the activity finishes; otherwise it springs
 * back. setEnableGesture(false) turns all of this off.
 */
package zhouxi.swipebackactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    /** Released past this fraction of the width, the activity finishes. */
    private static final float FINISH_FRACTION = 1f / 3f;

    /** Strongest dimming of the uncovered part, when the content has just started to move. */
    private static final int SCRIM_ALPHA = 0x99;

    private Activity activity;
    private View contentView;
    private ViewDragHelper dragHelper;
    private boolean enableGesture = true;
    private int contentLeft = 0;
    private boolean isTranslucent = false;
    private final Paint scrimPaint = new Paint();

    public SwipeBackLayout(Context context) {
        super(context);
        final float minFlingVelocity = 400 * getResources().getDisplayMetrics().density;
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        dragHelper.setMinVelocity(minFlingVelocity);
        scrimPaint.setColor(Color.BLACK);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
        if (!enable && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            dragHelper.abort();
        }
    }

    /**
     * Moves the decor view's content into this layout and this layout into the decor view. The
     * window's background goes along with the content, so that what the drag uncovers is not
     * painted over.
     */
    void attachToActivity(Activity activity) {
        if (this.activity != null) {
            return;
        }
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null) {
            return;
        }
        Drawable background = decor.getBackground();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (decorChild.getBackground() == null && background != null) {
            ViewCompat.setBackground(decorChild, background);
        }
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null) {
            return false;
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (RuntimeException e) {
            // e.g. a pointer index gone missing in a multi-touch sequence
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture || contentView == null) {
            return super.onTouchEvent(event);
        }
        try {
            dragHelper.processTouchEvent(event);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass during a drag would put the content back at 0: keep it where it is.
        if (contentView != null && contentLeft != 0) {
            contentView.offsetLeftAndRight(contentLeft - contentView.getLeft());
        }
    }

    /**
     * Steps the slide after the finger is lifted, one step an animation frame, until the content
     * is back at 0 or off the right edge.
     */
    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeBackLayout.this, this);
            }
        }
    };

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == contentView && contentLeft > 0 && getWidth() > 0) {
            float fraction = 1f - (float) contentLeft / getWidth();
            scrimPaint.setAlpha((int) (SCRIM_ALPHA * Math.max(0f, fraction)));
            canvas.drawRect(0, 0, contentLeft, getHeight(), scrimPaint);
        }
        return result;
    }

    /**
     * Lets the previous activity show through while the content is moved (Android 11 on; before
     * that the uncovered part is only dimmed).
     */
    private void setTranslucent(boolean translucent) {
        if (activity == null || translucent == isTranslucent || Build.VERSION.SDK_INT < 30) {
            return;
        }
        try {
            activity.setTranslucent(translucent);
            isTranslucent = translucent;
        } catch (Throwable t) {
            // not supported here: the drag still works, over an opaque window
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a drag that starts at the left edge moves the content (onEdgeDragStarted).
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (enableGesture && contentView != null && (edgeFlags & ViewDragHelper.EDGE_LEFT) != 0) {
                dragHelper.captureChildView(contentView, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return child == contentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            // Past a third of the width, or a quick fling to the right: slide out and finish.
            boolean finish = releasedChild.getLeft() > width * FINISH_FRACTION
                    || xvel > dragHelper.getMinVelocity() * 3;
            if (dragHelper.settleCapturedViewAt(finish ? width : 0, 0)) {
                ViewCompat.postOnAnimation(SwipeBackLayout.this, settleRunnable);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING) {
                setTranslucent(true);
            } else if (state == ViewDragHelper.STATE_IDLE) {
                if (contentLeft >= getWidth() && getWidth() > 0) {
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                } else if (contentLeft == 0) {
                    setTranslucent(false);
                }
            }
        }
    }
}
