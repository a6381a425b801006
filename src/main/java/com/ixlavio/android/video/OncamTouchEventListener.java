package com.ixlavio.android.video;

import android.view.MotionEvent;

/** 
 *   
 * this is implemented in the video package (BaseCameraPlayback et al)
 */
public interface OncamTouchEventListener  {

	/** 
	 * This is called when touch event occurred on VideoPlayback.
	 */
	public void oncamTouchEvent( MotionEvent event );
}
