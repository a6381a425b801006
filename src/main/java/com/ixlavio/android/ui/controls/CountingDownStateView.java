/*
 * Draws a circular countdown: a dark disc, a full pale ring, and a light arc that shrinks
 * anticlockwise from twelve o'clock as elapsed time grows, with the current count in the middle.
 * The count is drawn as a plain number, or as a clock-style string when the auto-recording flag is
 * set. Callers write the public elapsed and countValue fields directly; nothing here calls
 * invalidate, so the caller must request a redraw. The geometry used by onDraw is built in
 * onSizeChanged, so drawing needs a laid-out view.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CountingDownStateView extends View {
    private Paint fillPaint;
    private Paint ringPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private RectF arcBounds;
    private float radius = 0.0f;
    private float centerX;
    private float centerY;
    protected float strokeWidth = 5;
    /**
     * Milliseconds: onDraw compares it with totalCount times 1000.
     */
    public float elapsed = 0.0f;
    public int countValue = 0;
    /**
     * Only setCountValue and the counting constructor set this; onDraw divides by it, so it must
     * be positive before the view draws.
     */
    private int totalCount = 0;
    protected Context context;

    public CountingDownStateView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public CountingDownStateView(Context context, int totalCount) {
        super(context);
        this.context = context;
        this.countValue = totalCount;
        this.totalCount = totalCount;
        initPaints();
    }

    public CountingDownStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public CountingDownStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    /**
     * Sets both the shown count and the total, restarting the ring at a full circle; writing the
     * countValue field alone changes only the text.
     */
    public void setCountValue(int countValue) {
        this.countValue = countValue;
        this.totalCount = countValue;
    }

    public int getCountValue() {
        return this.countValue;
    }
    
    /**
     * Takes seconds and drops fields that are zero from the front: 59 gives "59", 75 gives "1:15",
     * 3725 gives "1:02:05", and 90061 gives "1d:01:01:01".
     */
    public String formatTime(long interval) {
    	  long seconds   = interval % 60;
    	  long minutes   = (interval / 60) % 60;
    	  long hours     = (interval / (60*60)) % 24;
    	  long days      = (interval / (60*60)) / 24;
    	  String formatted = "";

    	  if (days > 0) {
    		  formatted = String.format("%dd:%02d:%02d:%02d", days, hours, minutes, seconds);
    	  } else if (hours > 0) {
    		  formatted = String.format("%d:%02d:%02d", hours, minutes, seconds);
    	  } else if (minutes > 0 ) {
    		  formatted = String.format("%d:%02d", minutes, seconds);
    	  } else {
    		  formatted = String.format("%d", seconds);
    	  }

    	  return formatted;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);
        // The remaining share of 360 degrees: with totalCount 10 and elapsed 2500, 360 / 10000 *
        // 7500 = 270. The negative sweep then draws that arc anticlockwise from the top.
        float progress = 360.0f / (totalCount*1000) * ((totalCount*1000) - elapsed);
        canvas.drawArc(arcBounds, -90, -progress, false, progressPaint);
        if (isPlayingAutoRecordingVideo()) {
        	// drawText places the baseline, so the text is lowered by twice the stroke width,
        	// which is 10 px at the default width.
        	canvas.drawText("" + formatTime(countValue), centerX, centerY + strokeWidth * 2.0f, textPaint);
        } else {
        	canvas.drawText("" + countValue, centerX, centerY + strokeWidth * 2.0f, textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final View parent = (View) getParent();
        parent.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        parent.getMeasuredWidth();
        parent.getMeasuredHeight();

        centerX = w * 0.5f;
        centerY = h * 0.5f;
        radius = w < h ? w * 0.25f : h * 0.25f;

        int paddingLeft   = getPaddingLeft();
        int paddingTop    = getPaddingTop();
        int paddingRight  = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // The radius comes from the smaller half-dimension minus both paddings on that axis, then
        // minus the stroke width so the ring stays inside. For example, 200 by 300 with no padding
        // gives 100 - 5 = 95 and arc bounds from 5 to 195 on the x axis.
        if (centerX < centerY) {
            radius = centerX - paddingLeft - paddingRight;
        } else {
            radius = centerY - paddingTop - paddingBottom;
        }

        radius -= strokeWidth;

        arcBounds = new RectF(
                        centerX - radius, centerY - radius,
                        centerX + radius, centerY + radius);
    }

    /**
     * Builds the paints once per instance; the stroke widths copy strokeWidth at this moment, so
     * changing the field later does not affect them.
     */
    private void initPaints() {
        final int activeColor   = Color.rgb(241, 247, 246);
        final int passiveColor  = Color.rgb(197, 195, 185);
        final int progressColor = Color.rgb(76, 71, 61);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setColor(passiveColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(activeColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(progressColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(activeColor);
        // Raw pixels, not scaled by screen density.
        textPaint.setTextSize(28);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** If the Video is a Auto Recording Video this should be true */
    private boolean playingAutoRecordingVideo;

	public boolean isPlayingAutoRecordingVideo() {
		return playingAutoRecordingVideo;
	}

	public void setPlayingAutoRecordingVideo(boolean playingAutoRecordingVideo) {
		this.playingAutoRecordingVideo = playingAutoRecordingVideo;
	}

}
