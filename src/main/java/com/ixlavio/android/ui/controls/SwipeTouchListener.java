/*
 * Turns touch events on a view into four direction callbacks. onTouch hands every event to a
 * GestureDetector, and its inner listener sorts each fling by its main axis, distance and speed.
 * It then calls one of the empty onSwipe methods, which subclasses override to react.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public SwipeTouchListener(Context context) {
		detector = new GestureDetector(context, new SwipeGestureListener());
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int MIN_DISTANCE = 100;
		private static final int MIN_VELOCITY = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on the down event makes the detector keep tracking the gesture, so
			// onFling can be called later.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger movement picks the axis. For example, with diffX 150 and diffY 40 the
				// swipe is horizontal, and since 150 is more than MIN_DISTANCE it fires
				// onSwipeRight if the X speed is also over 100.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > MIN_DISTANCE
							&& Math.abs(velocityX) > MIN_VELOCITY) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > MIN_DISTANCE
							&& Math.abs(velocityY) > MIN_VELOCITY) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns false, so a fling is never reported as consumed, even when a swipe callback
			// fired.
			return false;

		}

	}

}
