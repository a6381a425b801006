package com.ixlavio.android.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.ixlavio.android.util.Log;

public class BaseCameraPlayback extends BaseGLSurfaceView implements SurfaceHolder.Callback, OncamTouchEventListener
{
	
	/**
	 * Subclass renderers hold this lock around every native call that takes openGLPointer, so
	 * those calls run one at a time.
	 */
	protected final Object lock = new Object();
		
    /**
     * Volatile because it is cleared on the GL thread during destroy and read from other threads.
     */
    protected volatile long openGLPointer = 0;		//	this is a pointer that the native code uses in order to keep track of the currently active SurfaceView across any number of jni calls
    
    protected boolean isDestroyed = false;

	public BaseCameraPlayback(Context context) {
		super(context);
	}

	public long getOpenGLPointer() {
		return openGLPointer;
	}

	public void destroy(){
        Log.TRACE("BaseCameraPlayback", "BaseCameraPlayback.destroy()" );
	}
	
	

	@Override
	public void oncamTouchEvent(MotionEvent event) {
		
	}

}
