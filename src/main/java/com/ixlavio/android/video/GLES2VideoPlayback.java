/*
 * Shows received remote video in an OpenGL ES 2.0 surface. The constructor creates a native
 * renderer handle. On each draw, the renderer passes that handle, with a target size and scroll
 * offset, to the client connection of the live chat or drop-in activity. A manual flag lets the
 * renderer skip the draw that follows a surface change, and destroy frees the handle once on the
 * GL thread. The newest instance is kept in a static field for the static profile URL lookup.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.util.Log;

import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.YoutubeManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2VideoPlayback extends BaseVideoPlayback {

    private static final String TAG = GLES2VideoPlayback.class.getSimpleName();

    /**
     * Set in every constructor, so it refers to the most recently created view;
     * StaticGetUserProfilePicURL reads it.
     */
    public static GLES2VideoPlayback thisobj;
	
	 public long openGLPointer = 0;		//	this is a pointer that the native code uses in order to keep track of the currently active SurfaceView across any number of jni calls
	
	public GLES2VideoPlayback(final Context context){
		super(context);
        thisobj = this;
        Log.i(TAG, "GLES2VideoPlayback");
		initGLES2();
        setWillNotDraw(false);		//		onDraw method gets called
        requestFocus();
        setFocusableInTouchMode(true);

        if(!liveCall){
            com.ixlavio.android.util.Log.DEBUG(TAG, "setZOrderMediaOverlay");
        }else{
            com.ixlavio.android.util.Log.DEBUG(TAG, "dont setZOrderMediaOverlay");
        }

	}
	
	private void initGLES2()
	{
		setEGLContextClientVersion(2); // choose OpenGL ES 2.0

	    final int renderMode = VideoRenderFactory.GetVideoRenderMode(getContext());
	    
	    // The incoming public-or-group flag is read only in live-call mode, because
	    // liveChatContext is null in drop-in mode; drop-in always passes false.
	    openGLPointer = createOpenGLES2( renderMode, 0, liveCall ? liveChatContext.startedAsIncomingPublicOrGroup : false, R.drawable.ic_user );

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

    	// Queued onto the GL thread so the native GL resources are freed there. The inner check
    	// skips a handle already freed by an earlier queued run.
    	if( openGLPointer != 0 ) { queueEvent( new Runnable() {
            
    		@Override
    		public void run() {
				//  deallocate all of the native resources of the opengl
				if (openGLPointer != 0) { destroyOpenGLES2(openGLPointer);  openGLPointer = 0; }
    		}
          } ); };
    	
    }
	
	public byte[] loadRawResource(final int id)
	{
		try{
    		InputStream in = getContext().getResources().openRawResource(id);
    		byte[] buffer = null;
            try {
            	buffer = new byte[in.available()];
                in.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                Log.i("mytag", e.toString());
				buffer = null;
            } finally {
                try { in.close(); } catch (IOException e) { Log.i("mytag", e.toString());}
            }
            return buffer;
    	}catch(Exception e){
    		Log.i("mytag", "raw resource not found.");
    		return null;
    	}
	}

    public String GetUserProfilePicURL(String clientId){
        // Returns an empty string in drop-in mode, where liveChatContext is null.
        return liveChatContext != null ? liveChatContext.getUserProfilePicURL(clientId) : "";
    }

    public static String StaticGetUserProfilePicURL(String clientId){
        return thisobj.liveChatContext != null ? thisobj.liveChatContext.getUserProfilePicURL(clientId) : "";
    }

    private class OpenGLES2Renderer implements BaseGLSurfaceView.Renderer
	{
		
		private static final String TAG = "GLES2VideoPlayback";

        private boolean recreating = false;
		
		public OpenGLES2Renderer(){
		}
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		    Log.i(TAG, "GLES2VideoPlayback.OpenGLES2Renderer onSurfaceCreated" );

            // The first call only sets the flag. Later calls ask native code to rebuild GL state
            // for the existing handle.
            if( recreating ) {
                Log.i(TAG, "recreating this GL surface that had been destroyed" );

                onGLSurfaceRecreated( openGLPointer );
            }
            else{
                Log.i(TAG, "creating this GL surface for the first time" );
                //  we have successfully created the surface once, so we might need to recreate later
                recreating = true;
            }
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.i(TAG, "GLES2VideoPlayback.OpenGLES2Renderer onSurfaceChanged" );

            GLES20.glViewport(0, 0, width, height);

            // The native surface-change call is made only in drop-in mode. Clearing manual makes
            // the next onDrawFrame only log and set it back to true, which skips one frame.
            if(!liveCall)
                onGLSurfaceChanged( openGLPointer, true );
            manual = false;
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			if(manual) {

                if(openGLPointer != 0) {

                    int width = getWidth();
                    int height = getHeight();

                    float sx = 0;
                    float sy = 0;

                    // the live chat context is absent in drop-in mode
                    YoutubeManager youtubeManager = liveChatContext != null ? liveChatContext.getYoutubeManager() : null;
                    // When a YouTube player fragment is attached, the target area becomes the
                    // video size and is shifted down by the leftover height. For example, a view
                    // 1000 pixels tall with a 400-pixel video gives sy = 600.
                    if( youtubeManager != null && youtubeManager.getPlayerFragment() != null && youtubeManager.getPlayerFragment().isAdded() ) {
                        width = youtubeManager.getVideosWidth();
                        height = youtubeManager.getVideosHeight();

                        sx = 0;
                        sy = getHeight() - height;
                    }

                    // Live calls pass the chat's max-width setting with rotation off. Drop-in
                    // passes true for both, and uses the service-pointer call when the activity
                    // came from the drop-in service.
                    if (liveCall) {
                        liveChatContext.clientConnection.recvVideoFrame(openGLPointer,
                                width, height,
                                liveChatContext.isTextureMaxWidth(), false, sx, sy);
                    } else if (dropinContext.fromDropinService)
                        dropinContext.clientConnection.recvVideoFrameServicePointer(openGLPointer,
                                width, height, true, true, sx, sy);
                    else
                        dropinContext.clientConnection.recvVideoFrame(openGLPointer,
                                width, height, true, true, sx, sy);

                }

			}else{
				com.ixlavio.android.util.Log.DEBUG(TAG, "onDrawFrame called automatically" );
				manual = true;
			}
		}
		
		
	}

    private native long createOpenGLES2(final int renderMode,
                                     final int textureUnit,
									 final boolean startedAsIncomingPublicOrGroup,
                                     final int defaultImageResourceId);

	private native int destroyOpenGLES2( final long pointer );
	private native int onGLSurfaceChanged( final long pointer, final boolean restartRenderThread );
    private native int onGLSurfaceRecreated( final long pointer );
}
