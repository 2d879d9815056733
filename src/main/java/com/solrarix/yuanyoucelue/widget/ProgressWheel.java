package com.solrarix.yuanyoucelue.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.solrarix.yuanyoucelue.R;

/**
 * A ring whose arc shows a progress from 0 to 100, and a tick that beginDrawTick draws stroke by
 * stroke inside it (MeFragment shows it when the new avatar is uploaded).
 */
public class ProgressWheel extends View {

    private Paint paint;
    private RectF rectF = new RectF();
    private Path tickPath = new Path();

    //进度 0..100
    private int progress = 0;

    //对勾的绘制速度: dp drawn per 16 ms frame
    private float lineSpeed = 2f;

    private boolean isDrawTick = false;
    private long tickBeginTime;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
        invalidate();
    }

    public void setLineSpeed(float lineSpeed) {
        if (lineSpeed > 0) {
            this.lineSpeed = lineSpeed;
        }
    }

    /**
     * Starts (or restarts) drawing the tick from nothing.
     */
    public void beginDrawTick() {
        isDrawTick = true;
        tickBeginTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float half = paint.getStrokeWidth() / 2f;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = size / 2f - half;

        //圆弧, clockwise from the top
        rectF.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(rectF, -90, 360f * progress / 100f, false, paint);

        if (!isDrawTick) {
            return;
        }

        //对勾: a short stroke down to the bottom point, then a long one up to the right
        float x1 = cx - 0.45f * r, y1 = cy + 0.02f * r;
        float x2 = cx - 0.12f * r, y2 = cy + 0.33f * r;
        float x3 = cx + 0.48f * r, y3 = cy - 0.30f * r;
        float len1 = (float) Math.hypot(x2 - x1, y2 - y1);
        float len2 = (float) Math.hypot(x3 - x2, y3 - y2);

        long elapsed = SystemClock.uptimeMillis() - tickBeginTime;
        float drawn = elapsed / 16f * lineSpeed * getResources().getDisplayMetrics().density;

        tickPath.reset();
        tickPath.moveTo(x1, y1);
        if (drawn <= len1) {
            float t = drawn / len1;
            tickPath.lineTo(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
        } else {
            tickPath.lineTo(x2, y2);
            float t = Math.min(1f, (drawn - len1) / len2);
            tickPath.lineTo(x2 + (x3 - x2) * t, y2 + (y3 - y2) * t);
        }
        canvas.drawPath(tickPath, paint);

        if (drawn < len1 + len2) {
            //not finished: draw the next frame
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
