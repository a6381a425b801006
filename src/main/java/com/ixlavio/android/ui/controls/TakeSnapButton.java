/*
 * A toggle-style button drawn as a translucent disc with a white ring and a red arc, which grows
 * clockwise from twelve o'clock in proportion to progress over max. The setters for either value
 * call invalidate, so changes show at once. Max starts at 100 and progress at 0, and a progress of
 * -1 is drawn as empty. Circle sizes are derived in onSizeChanged from the view's size, padding
 * and stroke width.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class TakeSnapButton extends CompoundButton {
    /**
     * Scales the half-stroke inset of the ring and arc circle: 3 px times 2.5 = 7.5 px at the
     * default stroke of 6.
     */
    private static final float INNER_INSET_FACTOR = 2.5f;

    private Paint fillPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private RectF progressBounds;
    private RectF fillBounds;
    private float outerRadius = 0.0f;
    private float ringRadius = 0.0f;
    private float fillRadius = 0.0f;
    private float strokeWidth = 6f;
    private float centerX;
    private float centerY;
    private int max;
    private int progress;

    public TakeSnapButton(Context context) {
        super(context);
        initButton(context, null, 0);
    }

    public TakeSnapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton(context, attrs, 0);
    }

    public TakeSnapButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton(context, attrs, defStyle);
    }

    private void initButton(Context context, AttributeSet attrs, int defStyle) {
        max = 100;
        progress = 0;
        initPaints();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Worked through for 100 by 100 with no padding: the base radius is 50, so fillRadius is 50 -
     * 6 = 44 and the ring and arc radius is 50 - 7.5 = 42.5. The 6 px ring therefore spans 39.5 to
     * 45.5 and lies over the disc's edge. Padding is halved here, unlike in CountingDownStateView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final View parent = (View) getParent();
        parent.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        parent.getMeasuredWidth();
        parent.getMeasuredHeight();

        centerX = w * 0.5f;
        centerY = h * 0.5f;

        int paddingLeft   = getPaddingLeft();
        int paddingTop    = getPaddingTop();
        int paddingRight  = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        if (centerX < centerY) {
            outerRadius = centerX - (paddingLeft + paddingRight) / 2.0f;
        } else {
            outerRadius = centerY - (paddingTop + paddingBottom) / 2.0f;
        }

        ringRadius = outerRadius - strokeWidth;
        outerRadius = outerRadius - (strokeWidth / 2.0f) * INNER_INSET_FACTOR;
        fillRadius = ringRadius;

        final float left   = centerX - outerRadius;
        final float top    = centerY - outerRadius;
        final float right  = centerX + outerRadius;
        final float bottom = centerY + outerRadius;

        progressBounds = new RectF(left, top, right, bottom);

        fillBounds = new RectF(
                centerX - fillRadius, centerY - fillRadius,
                centerX + fillRadius, centerY + fillRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(fillBounds, fillPaint);
        final int prg = progress;
        // A progress of -1 is treated as no progress.
        final int progressInRange = prg == -1 ? 0 : prg;
        canvas.drawArc(progressBounds, 0, 360, false, ringPaint);
        final int startAngle = -90;
        // Integer arithmetic, so max must not be zero: 25 of 100 gives 90 degrees, and 1 of 7
        // gives 51 after truncation.
        final int sweepAngle = progressInRange * 360 / max;
        canvas.drawArc(progressBounds, startAngle, sweepAngle, false, progressPaint);
    }

    private void initPaints() {
        // White at an alpha of 75 out of 255, so the disc is mostly see-through.
        final int backgroundColor = Color.argb(75, 255, 255, 255);
        final int progressColor   = Color.rgb(255, 0, 0);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setColor(getResources().getColor(android.R.color.white));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }
}
