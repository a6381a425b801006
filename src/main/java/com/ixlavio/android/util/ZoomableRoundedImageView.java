/*
 * Rounded image view with pinch zoom: a ScaleGestureDetector fed every touch event multiplies a
 * scale factor, clamped between 1 and 5. onDraw applies that factor to the canvas around the
 * parent's drawing, scaling from the canvas origin since no pivot is given.
 */
package com.ixlavio.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableRoundedImageView extends RoundedImageView {
	
	private ScaleGestureDetector scaleDetector;
	private float scale = 1.f;
	
	private static float MIN_SCALE = 1.0f;
    private static float MAX_SCALE = 5.0f;

	public ZoomableRoundedImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Let the ScaleGestureDetector inspect all events.
	    scaleDetector.onTouchEvent(ev);
	    // Consuming every event keeps the gesture stream coming to this view.
	    return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    // Save and restore confine the scale to this view's drawing.
	    canvas.save();
	    canvas.scale(scale, scale);
		super.onDraw(canvas);
	    canvas.restore();
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // Example: scale 4.0 times a factor of 1.5 gives 6.0, which the clamp below cuts to
	        // 5.0.
	        scale *= detector.getScaleFactor();
	               
	        // Don't let the object get too small or too large.
	        scale = Math.max(MIN_SCALE, Math.min(scale, MAX_SCALE));

	        // Triggers onDraw so the new scale shows.
	        invalidate();
	        return true;
	    }
	}

}
