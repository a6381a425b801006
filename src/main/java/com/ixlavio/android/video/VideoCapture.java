package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1 capture path. VideoRenderFactory creates this only when useGLES2 is false.
 */
public class VideoCapture extends BaseVideoCapture{
	public VideoCapture(Context context, boolean front) {
		this(context, front, false);  // false=isPublicCall
	}

	public VideoCapture(Context context, boolean front, boolean isPublicCall) {
		super(context, front, isPublicCall);
	}
	
	// API methods:
	@Override
	public void renderingWithOpenGLStarted() {
        // The body runs as a task posted to cameraThread, not on the caller's thread, so it
        // returns before capture starts.
        cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {	@Override public Void call() throws Exception {

        	Log.TRACE(TAG, "renderingWithOpenGLStarted");
        	// Repeated calls are no-ops until toggledestroy() or destroy() clears the flag. Only
        	// the first call after a reset restarts capture at 320x240.
        	if (isRenderingWithOpenGL == false) {

        		isRenderingWithOpenGL = true;
        		Log.DEBUG(TAG, "starting or re-starting capture, now with callback buffers");
        		setPreviewSize(320, 240);
        	}
        	
        	return null;
        }});
	}

	// Stops the preview and removes the callbacks, but keeps the camera open
	@Override
	public void toggledestroy() {
        // Same steps as destroy(), but mCamera is neither released nor set to null, so a later
        // start can reuse the open camera.
        cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {	@Override public Void call() throws Exception {

        	Log.TRACE(TAG, "VideoCapture.destroy()");
        	
        	// Clear the flags before stopping the preview & removing callbacks
        	isPublishing = false;
        	isRenderingWithOpenGL = false;
        	frame_buffer_size = 0;
        	ClientConnection.resetGroupDrawModeCameraFrame();
    		if (mCamera != null) {
    			// The buffered callback is removed before stopPreview() and the plain callback
    			// after it, so no preview callback stays registered once the preview has stopped.
    			mCamera.setPreviewCallbackWithBuffer(null);
    			mCamera.stopPreview();
    			mCamera.setPreviewCallback(null);
    		}
        	
        	return null;
        }});
	}
	
	@Override
	public void destroy() {
        cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {	@Override public Void call() throws Exception {
		
        	Log.TRACE(TAG, "VideoCapture.destroy()");
        	isPublishing = false;
        	isRenderingWithOpenGL = false;
        	frame_buffer_size = 0;
    		ClientConnection.resetGroupDrawModeCameraFrame();
        	
    		// Release and null together. The null check makes a second destroy() a no-op, and
    		// later tasks see that no camera is open.
    		if (mCamera != null) {
    			mCamera.setPreviewCallbackWithBuffer(null);
    			mCamera.stopPreview();
    			mCamera.setPreviewCallback(null);
    			mCamera.release();
    			mCamera = null;
    		}
    		
        	return null;
        }});
	}

	@Override
	public BaseCameraPlayback initCameraPlaybackView() {
		// Created hidden. onFirstOpenGLFrame() shows it only after a frame has been drawn.
		cameraPlaybackView = new CameraPlayback(dropinContext);
		cameraPlaybackView.setVisibility(View.GONE);
		return cameraPlaybackView;
	}

	@Override
	public void onFirstOpenGLFrame() {
        // View visibility is changed on the UI thread, not on the caller's thread.
        dropinContext.runOnUiThread( new Runnable() {
        	public void run() {
				// The video preview is only shown once the first frame has been drawn with OpenGL.
				// If the activity has finished, the preview is not shown, so it does not keep rendering.
	        	if (dropinContext.isFinishing() == false) {
		        	// In a one-to-one session the preview stays hidden, and onDrawFrame() also
		        	// skips drawing.
		        	if (cameraPlaybackView != null && dropinContext.hasOneToOneSession() == false) {
		        		cameraPlaybackView.setVisibility(View.VISIBLE);
		        		Log.DEBUG(TAG, "showing capture preview with opengl");
		        	}
		        	else {
		        		Log.DEBUG(TAG, "no need to show capture preview with opengl");
		        	}
	        	}
        	}
        });
	}
	
	@Override
	public void destroyCameraPlaybackView() {
		// Hide and free the cameraPlaybackView, if there is one
		if (cameraPlaybackView != null) {
			cameraPlaybackView.setVisibility(View.GONE);
			cameraPlaybackView.destroy();  // destroy callbacks, free resources
			cameraPlaybackView = null;
			Log.DEBUG(TAG, "destroyed cameraPlaybackView");
		}
		
	}
	
	/** OpenGL surface that shows the camera preview frames. */
	private class CameraPlayback extends BaseCameraPlayback{
		public CameraPlayback(Context context) {
			super(context);
			
			Log.TRACE(TAG, "CameraPlayback");
			
			// Create the native OpenGL renderer for the capture preview
			openGLPointer = createOpenGL(true /* isCapture */);
					
			// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
			// This matches the RGBA_8888 holder format on the next line.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			getHolder().setFormat(PixelFormat.RGBA_8888);
			setRenderer(new OpenGLRenderer());
			setWillNotDraw(false);
			requestFocus();				// Requests focus for the Surface View
			setFocusableInTouchMode(true);	// Ensures that the Surface View is in touch mode
			// Puts this surface above a regular SurfaceView in the same window, so the preview can
			// sit on top of the video.
			setZOrderMediaOverlay(true);
		}
		
		@Override
		public void destroy() {
			
			// The pointer is freed and zeroed while holding lock. The renderer callbacks use
			// openGLPointer only under the same lock, so they cannot run halfway through this.
			if (isDestroyed == false) {	// Only destroy once
				Log.TRACE(TAG, "");
				synchronized (lock) {

					destroyOpenGL(openGLPointer);
					openGLPointer = 0L;
				}
				
				isDestroyed = true;
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			super.surfaceDestroyed(holder);
        	Log.TRACE(TAG, "CameraPlayback surfaceDestroyed");
		}

		/** Renderer that draws the camera preview frames through the native code. */
		private class OpenGLRenderer implements BaseGLSurfaceView.Renderer {
			
			private boolean recreating = false;
			
			// onSurfaceCreated(): Called when the GLSurfaceView is created.
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config){
				Log.TRACE(TAG, "CameraPlayback.OpenGLRenderer onSurfaceCreated");
				
				// The first call creates the surface; later calls mean it was destroyed and has to be recreated
				if (recreating) {
					Log.DEBUG(TAG, "recreating this GL surface that had been destroyed");
					
					synchronized (lock) {
						// Runs under lock for the same reason as destroy(), because the GL thread
						// and the UI thread can both reach openGLPointer.
						onGLSurfaceRecreated(openGLPointer);
					}
				}
				else {
					Log.DEBUG(TAG, "creating this GL surface for the first time");
					recreating = true;
				}
			}
			
			// onSurfaceChanged: called whenever the orientation or size of the GLSurfaceView changes. 
			// We move the OpenGL Viewport to be the same size as the GLSurfaceView.
			@Override
			public void onSurfaceChanged(GL10 gl, int w, int h) {
				Log.TRACE(TAG, "CameraPlayback.OpenGLRenderer onSurfaceChanged");
				
				// Sets the current view port to the new size.
				gl.glViewport(0, 0, w, h);

				synchronized (lock) {

					onGLSurfaceChanged(openGLPointer, true /* is portrait mode? */);
				}
			}

			// onDrawFrame: draw the latest preview camera frame
			@Override
			public void onDrawFrame(GL10 unused){
				synchronized (lock) {

					// Render the preview frame with OpenGL, unless there is a one-to-one session
					if (dropinContext.hasOneToOneSession() == false) {
						// dimensions holds the camera frame size and getWidth()/getHeight() the
						// view size. A negative result is only logged, and the next frame is still
						// attempted.
						if (drawVideoFrame(yuvData, openGLPointer, dimensions.width, dimensions.height, getWidth(), getHeight(), true /* forward facing cam */, true /* is portrait mode */, 0.0f, 0.0f) < 0) {
							Log.ERROR(TAG, "Error rendering the Camera video frame with OpenGL");
						}
					}
				}
			}
		}
	}

    // Native OpenGL rendering methods
    private native long createOpenGL(boolean isCapture);  	// returns the pointer to the native renderer
	private native int onGLSurfaceChanged(long openGLPointer, boolean isLandscape);
    private native int destroyOpenGL(long openGLPointer);									// frees the native renderer
	private native int onGLSurfaceRecreated(long openGLPointer);
	
	// Renders the preview frame with OpenGL
	private native int drawVideoFrame(byte[] jpegBuffer, long openGLPointer, int vWidth, int vHeight, int displayWidth, int displayHeight, boolean isFrontCam, boolean isPortrait, float videoX, float videoY);
	
}
