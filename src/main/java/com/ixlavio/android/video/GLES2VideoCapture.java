/*
 * Drives camera capture with an OpenGL ES 2.0 self-preview. Camera state changes and camera
 * release are posted to cameraThread, while an inner GLSurfaceView subclass owns a native renderer
 * handle that it creates on construction and frees on its GL thread. The view is created hidden
 * and is made visible on the UI thread only after the first GL frame, and only if no one-to-one
 * session is running. Each frame passes yuvData and the camera dimensions to native drawVideoFrame
 * under the view's lock.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.ixlavio.android.R;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.AsyncNetworkThread;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2VideoCapture extends BaseVideoCapture {

	protected GLES2CameraPlayback cameraPlaybackView = null;

	public GLES2VideoCapture(Context context, boolean front) {
		this(context, front, false);
	}
	
	public GLES2VideoCapture(Context context, boolean front, boolean isPublicCall) {
		super(context, front, isPublicCall);
	}
	
	/**
	 * Every native call after creation takes the handle returned by createOpenGLES2, which is
	 * stored as openGLPointer.
	 */
	native protected long createOpenGLES2(int renderMode, int textureUnit, int defaultImageResourceId);
	native protected int destroyOpenGLES2( long openGLPointer );
	native protected int drawVideoFrame( byte[] ubuffer, long openGLPointer, int cameraWidth, int cameraHeight, 
	          int textureWidth, int textureHeight, boolean textureHasMaxWidth, boolean rotate, float scrollX, float scrollY);
	native protected int onGLSurfaceChanged( long openGLPointer, boolean restartRenderThread );	
	native protected int onGLSurfaceRecreated( long openGLPointer );
	
	@Override
	public void renderingWithOpenGLStarted() {
        // Posting to cameraThread keeps this change on the same thread that destroy uses to
        // release the camera, so the two run in the order they were posted.
        cameraThread.post(new AsyncNetworkThread.ResultTask<Void>(){
            @Override public Void call() throws Exception {
                Log.i(TAG, "renderingWithOpenGLStarted" );
                // The flag makes repeated calls harmless: only the first call since the last
                // destroy resets the preview size to 320x240.
                if(!isRenderingWithOpenGL) {
                    isRenderingWithOpenGL = true;

                    com.ixlavio.android.util.Log.DEBUG(TAG, "starting or re-starting capture, now with callback buffers" );

                    setPreviewSize(320, 240);
                }
                return null;
            }
        });
    }
	
	@Override
	public void destroy() {
		
		Log.i(TAG, "GLES2VideoCapture.destroy()      tid="+Thread.currentThread().getId() );

        // The teardown is queued behind any work already posted to cameraThread, so this method
        // returns before the camera is released.
        cameraThread.post(new AsyncNetworkThread.ResultTask<Void>(){
            @Override public Void call() throws Exception {
                com.ixlavio.android.util.Log.TRACE(TAG, "destroy" );
                isPublishing = false;
                isRenderingWithOpenGL = false;
                frame_buffer_size = 0;
                ClientConnection.resetGroupDrawModeCameraFrame();
                if(mCamera != null) {
                    // Preview is stopped and the callback cleared before release, so no frame is
                    // delivered to a released camera. Setting mCamera to null makes a second
                    // destroy skip this block.
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                return null;
            }
        });
        
	}
	
	
	
	
	@Override
	public BaseCameraPlayback initCameraPlaybackView() {
		
		// Created GONE so that nothing shows until onFirstOpenGLFrame decides the preview should
		// appear.
		cameraPlaybackView = new GLES2CameraPlayback(dropinContext);
		cameraPlaybackView.setVisibility(View.GONE);

		return cameraPlaybackView;
	}
	

	@Override
	public void onFirstOpenGLFrame() {

		if(dropinContext != null) {
			dropinContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Visibility must change on the UI thread. A finishing activity or an active
					// one-to-one session leaves the view hidden.
					if( ! dropinContext.isFinishing() ) {
						if( cameraPlaybackView != null  && (! dropinContext.hasOneToOneSession() ) ) {
							cameraPlaybackView.setVisibility(View.VISIBLE);
							Log.i(TAG, "showing capture preview with opengl");
						}else{
							Log.i(TAG, "no need to show capture preview with opengl" );
						}
					}
				}
			});

		}
	}
	
	@Override
	public boolean isCameraPlaybackViewActive() {
		
		return cameraPlaybackView != null;
	}
	
	@Override
	public void destroyCameraPlaybackView() {
		
		// Hides the view, frees its native renderer through destroy and drops the reference. After
		// this, isCameraPlaybackViewActive returns false and a second call does nothing.
		if(cameraPlaybackView != null) {
			cameraPlaybackView.setVisibility(View.GONE);
			cameraPlaybackView.destroy();
			cameraPlaybackView = null;
			com.ixlavio.android.util.Log.DEBUG(TAG, "destroyed cameraPlaybackView");
		}
		
		
	}
	
	@Override
	public byte[] loadRawResource(final int id)
	{
		try{
    		// Returns the resource in a buffer sized by available(), or null if reading fails. If
    		// the resource cannot be opened, the outer catch also returns null.
    		InputStream in = getContext().getResources().openRawResource(id);
    		byte[] buffer = null;
            try {
            	buffer = new byte[in.available()];
                in.read(buffer, 0, buffer.length);
            } catch (IOException e) {
            	final String TAG = "mygame";
                Log.i(TAG, e.toString());
				buffer = null;
            } finally {
                try { in.close(); } catch (IOException e) {  final String TAG = "mygame"; Log.i(TAG, e.toString());}
            }
            return buffer;
    	}catch(Exception e){
    		Log.i("mygame", "raw resource not found.");
    		return null;
    	}
	}
	
	
	public static String StaticGetUserProfilePicURL(String clientId){
		return OncamLiveChat.getInstance() != null ? OncamLiveChat.getInstance().getUserProfilePicURL(clientId) : "";
	}
	
	public void setbFront( boolean bf )
	{
		bFront = bf;
	}

	/**
	 * GL surface that shows local camera frames. Its native handle is the inherited openGLPointer,
	 * and its native calls are guarded by the inherited lock.
	 */
	protected class GLES2CameraPlayback extends BaseCameraPlayback
	{
		public GLES2CameraPlayback(final Context context){
			super(context);
			com.ixlavio.android.util.Log.TRACE(TAG, "CameraPlayback" );
			initGLES2();
	        setWillNotDraw(false);		//		onDraw method gets called
	        requestFocus();
	        setFocusableInTouchMode(true);
		}

		public void initGLES2()
		{
			Log.i(TAG, "GLES2CameraPlayback.initGLES2()  " );
		    setEGLContextClientVersion(2); // choose OpenGL ES 2.0

		    final int renderMode = VideoRenderFactory.GetVideoRenderMode(getContext());
		    
		    // The handle is created before setRenderer starts the GL thread, so it is set before
		    // the renderer's first callback. R.drawable.ic_user is passed as the default image
		    // resource.
		    openGLPointer = createOpenGLES2( renderMode, 0, R.drawable.ic_user );

	        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
	        // stencil; the holder format is RGBA_8888 to match.
	        setEGLConfigChooser( 8 , 8 , 8 , 8 , 16 , 0 );		// set to allow alpha    RGBA_8888
	        getHolder().setFormat(PixelFormat.RGBA_8888);

			setRenderer(new OpenGLES2Renderer());
		}
		
	    @Override
	    public void destroy(){
	    	
	    	if( ! isDestroyed ){
	    		destroyWithGLThread();
	    		
	    		isDestroyed = true;
	    		
	        }
	    }
	    
	    public void destroyWithGLThread(){
	    	
	    	// Freeing is queued onto the GL thread, where the native GL resources belong. The
	    	// pointer is checked again inside the runnable because it may have been zeroed between
	    	// queuing and running.
	    	if( openGLPointer != 0 ) { queueEvent( new Runnable() {
	            
	    		@Override
	    		public void run() {
	    			Log.i(TAG, "GLES2CameraPlayback.destroy()"
	    					+ "   calling native destroyOpenGLES2()  from OpenGL thread   tid="+Thread.currentThread().getId() );
	    			
	    			//  deallocate all of the native resources of the opengl
					if (openGLPointer != 0) { destroyOpenGLES2(openGLPointer);  openGLPointer = 0; }
	    		}
	          } ); };
	    	
	    }
	    
	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
			super.surfaceDestroyed(holder);
			Log.i(TAG, "GLES2CameraPlayback surfaceDestroyed" );
		}

        protected class OpenGLES2Renderer implements BaseGLSurfaceView.Renderer {

            private static final String TAG = "GLES2CameraPlayback";

            private boolean recreating = false;

            public OpenGLES2Renderer() {
            }

            @Override
            public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                // The first call only sets the flag. Any later call means the surface was created
                // again, so native code is told to recreate its GL state for the same handle.
                if( recreating ) {
                    Log.i(TAG, "recreating this GL surface that had been destroyed" );

                    synchronized(lock) {
                        onGLSurfaceRecreated( openGLPointer );
                    }
                }
                else{
                    Log.i(TAG, "creating this GL surface for the first time" );
                    //  we have successfully created the surface once, so we might need to recreate later
                    recreating = true;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 unused, int width, int height) {
                Log.i(TAG, "GLES2CameraPlayback.OpenGLES2Renderer onSurfaceChanged" );

                GLES20.glViewport(0, 0, width, height);

                synchronized(lock) {
                    onGLSurfaceChanged( openGLPointer, true );
                }
            }

            @Override
            public void onDrawFrame(GL10 unused) {

                synchronized(lock) {

                    // Nothing is drawn while a one-to-one session is active. A negative result
                    // from drawVideoFrame is only logged, and the next frame is drawn as usual.
                    // textureHasMaxWidth and rotate are passed as true, with no scroll offset.
                    if (openGLPointer != 0 && !GLES2VideoCapture.this.dropinContext.hasOneToOneSession()) { // if one to one call, don't show
                        if (drawVideoFrame(yuvData, openGLPointer,
                                dimensions.width, dimensions.height,
                                getWidth(), getHeight(),
                                true, true, 0, 0) < 0)
                            com.ixlavio.android.util.Log.ERROR(TAG, "Error rendering the Camera video frame with OpenGL");
                    }
                }

            }
        }

	}

}
