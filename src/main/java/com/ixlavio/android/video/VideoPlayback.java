package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.ixlavio.android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1 playback. Frames are not pushed in; onDrawFrame() pulls each one from the client
 * connection.
 */
public class VideoPlayback extends BaseVideoPlayback{
	private static final String TAG = VideoPlayback.class.getSimpleName();
	
	public VideoPlayback(Context context) {
		super(context);
		Log.TRACE(TAG, "VideoPlayback");
			
		// initGLES() must run before anything that draws, since it creates the native renderer and
		// installs the GL renderer.
		initGLES();
		setWillNotDraw(false);
		requestFocus();				// Requests focus for the Surface View
		setFocusableInTouchMode(true);	// Ensures that the Surface View is in touch mode

		// Only put this surface view on top as a media overlay outside of a live call
		if (liveCall == false) {
			Log.DEBUG(TAG, "setZOrderMediaOverlay");
			setZOrderMediaOverlay(true);
		} else {
			Log.DEBUG(TAG, "dont setZOrderMediaOverlay");
		}	
	}
	
	
	/** Creates the native OpenGL renderer and sets up the surface. */
	private void initGLES() {
		
		// Create the native OpenGL renderer
		openGLPointer = createOpenGL(liveCall == false, liveCall ? liveChatContext.isFrontCamera : false /* frontFacing */);
		
		// GLSurfaceView requires the config chooser to be set before setRenderer(), so this order
		// must stay.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		
        setRenderer(new OpenGLRenderer());
	}

	@Override
	public void destroy() {
		// Guarded by isDestroyed so the native renderer is freed at most once.
		if (isDestroyed == false) {	// Only destroy once
			Log.TRACE(TAG, "VideoPlayback.destroy()");
			
			destroyOpenGL(openGLPointer);
			isDestroyed = true;
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
    	Log.TRACE(TAG, "BaseFilePlayback surfaceDestroyed");
	}
	
	/** Renderer that draws the received video frames through the native code. */
	private class OpenGLRenderer implements BaseGLSurfaceView.Renderer {
		
		private boolean recreating = false;
		
		/** onSurfaceCreated(): Called when the GLSurfaceView is created. */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config){
			Log.TRACE(TAG, "VideoPlayback.OpenGLRenderer onSurfaceCreated");

			// The first call creates the surface; later calls mean it was destroyed and has to be recreated
			if (recreating) {
				Log.DEBUG(TAG, "recreating this GL surface that had been destroyed");
				
				onGLSurfaceRecreated(openGLPointer);
			}
			else {
				Log.DEBUG(TAG, "creating this GL surface for the first time");
				recreating = true;
			}
		}

		/** onSurfaceChanged: called whenever the orientation or size of the GLSurfaceView changes. 
			We move the OpenGL Viewport to be the same size as the GLSurfaceView. */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.TRACE(TAG, "VideoPlayback.OpenGLRenderer onSurfaceChanged");
			
			// Sets the current view port to the new size.
			gl.glViewport(0, 0, width, height);
			
			// During a live call only the viewport is updated. The native surface-change hook is
			// not called.
			if (liveCall == false) {
				onGLSurfaceChanged(openGLPointer, true /* is portrait mode? */);
			}
			
			// The next onDrawFrame is treated as an automatic one
			manual = false;
		}  
		
		/** onDrawFrame: draw the latest frame received from the server */
		@Override
		public void onDrawFrame(GL10 unused){
			// After onSurfaceChanged() the first draw fetches no frame and only sets manual back
			// to true. Every other draw pulls a frame.
			if (manual) {
				// A live call reads from the live chat connection with its landscape state. The
				// dropin path uses the service-pointer variant when fromDropinService is set.
				if (liveCall)
					liveChatContext.clientConnection.recvVideoFrame(openGLPointer, getWidth(), getHeight(), liveChatContext.isLandscape(), false, 0.0f, 0.0f);
			
				else
					if (dropinContext.fromDropinService)
						dropinContext.clientConnection.recvVideoFrameServicePointer(openGLPointer, getWidth(), getHeight(), true /* forward facing cam */, true /* is portrait mode */, 0.0f, 0.0f);
					else	
						dropinContext.clientConnection.recvVideoFrame(openGLPointer, getWidth(), getHeight(), true /* forward facing cam */, true /* is portrait mode */, 0.0f, 0.0f);
			} else {
				Log.DEBUG(TAG, "onDrawFrame called automatically");
				manual = true;
			}
		}
	}
 
	// Native OpenGL rendering methods
    private native long createOpenGL(boolean capture, boolean frontFacing);  	// returns the pointer to the native renderer

    private native int destroyOpenGL(long openGLPointer);									// frees the native renderer
	private native int onGLSurfaceRecreated(long openGLPointer);
	private native int onGLSurfaceChanged(long openGLPointer, boolean isLandscape);
    
    /**
     * Stays 0 until initGLES() stores the native renderer returned by createOpenGL().
     */
    private long openGLPointer=0; 		// pointer to the native renderer
}
