package com.ixlavio.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Round avatar with a progress ring along its edge: setProgress(0..100) draws that share of the
 * circle, clockwise from the top; 0 hides the ring.
 */
public class RoundedImageViewAnimated extends RoundedImageView {

    private static final int MAX_PROGRESS = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress = 0;

    public RoundedImageViewAnimated(Context context) {
        super(context);
        init();
    }

    public RoundedImageViewAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageViewAnimated(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#2EBAE9"));
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0) {
            return;
        }
        float inset = ringPaint.getStrokeWidth() / 2f;
        float radius = getRadius() - inset;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(ringBounds, -90f, 360f * progress / MAX_PROGRESS, false, ringPaint);
    }
}
