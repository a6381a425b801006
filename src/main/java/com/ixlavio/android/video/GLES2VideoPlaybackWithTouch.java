/*
 * Forwards touch gestures on the remote video view to native code, keyed by the inherited
 * openGLPointer. Events with two or more pointers go to the multi-touch calls, using the first two
 * pointers in screen coordinates. Single-pointer events go to the single-touch calls in view
 * coordinates. mPreviousNumPointerCount holds the previous event's pointer count, so a switch
 * between one and several pointers ends the running native gesture first.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

public class GLES2VideoPlaybackWithTouch extends GLES2VideoPlayback {
	protected static final String TAG = GLES2VideoPlaybackWithTouch.class.getSimpleName();
	
	private static final int INVALID_POINTER_ID = -1;
	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX;
	private float mPosY;
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mPreviousNumPointerCount = 0;
	
	/**
	 * Holds x,y pairs for pointers 0 and 1 in slots 0 to 3. The array is reused for every event,
	 * and the native calls are told there are 2 touches.
	 */
	private float[] mFloatArrayMultiTouch = new float[8];
	
	public GLES2VideoPlaybackWithTouch(Context context) {
		super(context);
	}
	
	// we assume it is called only within this class
	private float getRawX( MotionEvent event, int pointerIndex ){
		// For example, getX() = 100, getRawX() = 150 and getX(1) = 300 give 350.
		return event.getRawX() - event.getX() + event.getX(pointerIndex);
	} 
	/**
	 * Applies the same offset as getRawX on the vertical axis.
	 */
	private float getRawY( MotionEvent event, int pointerIndex ){
		return event.getRawY() - event.getY() + event.getY(pointerIndex);
	} 
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int defAction = action;
		int pointerCount = ev.getPointerCount();

		boolean ret = false;
		
		if( pointerCount >= 2 ){
			
			// Going from one pointer to several ends the single-touch gesture before any
			// multi-touch call.
			if( mPreviousNumPointerCount == 1 ) {
				Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  " );
				ret = nativeEndTouch(openGLPointer);
			}
			
			try{
			
				float x0 = getRawX(ev, 0);
				float y0 = getRawY(ev, 0);
				float x1 = getRawX(ev, 1);
				float y1 = getRawY(ev, 1);
				
				mFloatArrayMultiTouch[0] = x0;
				mFloatArrayMultiTouch[1] = y0;
				mFloatArrayMultiTouch[2] = x1;
				mFloatArrayMultiTouch[3] = y1;
				
	        	// The raw action keeps its pointer index bits, so pointer-down is matched both as
	        	// plain ACTION_POINTER_DOWN and with index 1 shifted in, which is 5 | (1 << 8) =
	        	// 261.
	        	if (defAction == MotionEvent.ACTION_MOVE) {
	        		ret = nativeMoveMultiTouch(openGLPointer, mFloatArrayMultiTouch, 2);
	        	}else if ( (defAction == MotionEvent.ACTION_DOWN) || (defAction == MotionEvent.ACTION_POINTER_DOWN)
	        			|| (defAction == ((MotionEvent.ACTION_POINTER_DOWN & MotionEvent.ACTION_MASK) | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))) ) {
	        		ret = nativeBeginMultiTouch(openGLPointer, mFloatArrayMultiTouch, 2);
	        	}else if ( defAction == MotionEvent.ACTION_POINTER_UP ) {
	        		Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  " );
	        		ret = nativeEndTouch(openGLPointer);
	        	}else if ( defAction == MotionEvent.ACTION_CANCEL ) {
					Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  " );
					ret = nativeEndTouch(openGLPointer);
	        	}
	        	
			}catch( Exception e ){
				e.printStackTrace();
				nativeEndTouch(openGLPointer);
				ret = false;
				
				mPreviousNumPointerCount = 0;
				return ret;
			}finally{
				mPreviousNumPointerCount = pointerCount;
			}
		}else{
			
			
			// Dropping from several pointers to one ends the multi-touch gesture before the
			// single-pointer action is handled.
			if( mPreviousNumPointerCount > 1 ) {
				Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  mPreviousNumPointerCount > 1" );
				ret = nativeEndTouch(openGLPointer);
			}
			
			switch (action) {
		    case MotionEvent.ACTION_DOWN: {
		        final float x = ev.getX();
		        final float y = ev.getY();

		        mLastTouchX = x;
		        mLastTouchY = y;
		        ret = nativeBeginSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);
		        break;
		    }
			
		    case MotionEvent.ACTION_UP: {
		    	mActivePointerId = INVALID_POINTER_ID;
		    	
		    	Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  " );
	        	ret = nativeEndTouch(openGLPointer);
		    	
		        break;
		    }
		    
		    case MotionEvent.ACTION_CANCEL: {
		    	mActivePointerId = INVALID_POINTER_ID;
		    	
		    	Log.i(TAG, "GLES2VideoPlaybackWithTouch   nativeEndTouch()  " );
	        	ret = nativeEndTouch(openGLPointer);
		    	
		        break;
		    }

		    // Each move sends the new view position, not the delta; the dx and dy values are added
		    // to mPosX and mPosY.
		    case MotionEvent.ACTION_MOVE: {
		        final float x = ev.getX();
		        final float y = ev.getY();

		        final float dx = x - mLastTouchX;
		        final float dy = y - mLastTouchY;
		        mPosX += dx;
		        mPosY += dy;

		        mLastTouchX = x;
		        mLastTouchY = y;
		        ret = nativeMoveSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);

		        break;
		    }
		    }
		}
		
		
		// Recorded on every path that reaches this line, so the next event can detect a change in
		// pointer count.
		mPreviousNumPointerCount = pointerCount;
		return ret;
	}
	
	
	/**
	 * Each native call returns whether the event was handled, and that value becomes the
	 * onTouchEvent result.
	 */
	private native boolean nativeBeginMultiTouch(final long pointer, final float[] arrayOfTouch, final int numOfTouch);
	private native boolean nativeEndTouch(final long pointer);
	private native boolean nativeMoveMultiTouch(final long pointer, final float[] arrayOfTouch, final int numOfTouch);

	private native boolean nativeBeginSingleTouch(final long pointer, final float x, final float y);
	private native boolean nativeMoveSingleTouch(final long pointer, final float x, final float y);
	
}
