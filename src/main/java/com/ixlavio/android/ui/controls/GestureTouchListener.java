/*
 * Turns raw touch events on a view into higher-level callbacks: a GestureDetector classifies taps,
 * double taps, long presses and flings, and a ScaleGestureDetector reports pinch zoom. onTouch
 * feeds each event to both detectors, and their inner listeners call the public hook methods. The
 * hooks are empty here, so a subclass or anonymous instance supplies behavior by overriding them.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/******************************************************************************
 * Class - GestureTouchListener
 * 
 * @description - detect flings (swipe left/right etc.) and zoom, using gesture
 *              & scale detectors
 * 
 *              Also allows to perform some action on single & double taps.
 ******************************************************************************/
public class GestureTouchListener implements View.OnTouchListener {
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	/**************************************************************************
	 * Default Constructor - creates new instances for GestureDetector &
	 * ScaleGestureDetector
	 **************************************************************************/
	public GestureTouchListener(Context context) {
		gestureDetector = new GestureDetector(context,
				new SwipeGestureListener());
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureListener());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The scale detector sees every event and its result is ignored. The return value comes
		// from the gesture detector, which is true for ACTION_DOWN because onDown returns true.
		scaleDetector.onTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public void onSingleTap() {
	}

	public void onDoubleTap2() {
	}

	public void onLongPress2(MotionEvent e) {

	}

	public void onZoom(float scaleFactor) {

	}

	private final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Thresholds in pixels and pixels per second; on the dominant axis both must be exceeded
		 * for a swipe.
		 */
		private static final int SWIPE_MIN_DISTANCE = 20;
		private static final int SWIPE_MIN_VELOCITY = 20;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here makes onTouch consume ACTION_DOWN, so the view keeps delivering
			// the rest of the gesture; without it no later tap or fling would be seen.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			onSingleTap();
			return super.onSingleTapUp(event);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			onDoubleTap2();
			return super.onDoubleTap(event);
		}

		@Override
		public void onLongPress(MotionEvent event) {
			onLongPress2(event);
			super.onLongPress(event);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The axis with the larger absolute displacement decides the swipe, and ties go
				// vertical. Example: diffX -50, diffY 10 and velocityX -300 calls onSwipeLeft.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
						if (diffX > 0)
							onSwipeRight();
						else
							onSwipeLeft();
					}
				} else {
					if (Math.abs(diffY) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
						if (diffY > 0)
							onSwipeDown();
						else
							onSwipeUp();
					}
				}
			} catch (Exception e) {
				// Any exception while classifying is only logged, and the fling still reports
				// unhandled.
				e.printStackTrace();
			}
			// Always false, so the fling is never reported as consumed.
			return false;
		}
	}

	/**************************************************************************
	 * Class - ScaleGestureListener - Listens for scale detection callbacks
	 **************************************************************************/
	private class ScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**********************************************************************
		 * onScale - Extracts scale factor from ScaleGestureDetector and passes
		 * it to onZoom
		 **********************************************************************/
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the previous scale event, so 1.1 means the span grew 10%
			// since the last callback. Returning true makes the detector measure the next factor
			// from this event.
			float scaleFactor = detector.getScaleFactor();
			onZoom(scaleFactor);
			return true;
		}

	}
}
