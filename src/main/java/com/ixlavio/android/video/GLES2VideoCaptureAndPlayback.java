/*
 * Combines camera capture with an OpenGL ES 2 surface whose drawing, bubbles, tiles and screen
 * capture are done by native methods keyed by an openGLPointer handle taken from the playback
 * view. The outer class routes calls from whichever drop-in or live-chat activity is set to those
 * native methods, mostly after checking for a view and a non-zero handle. The inner view creates
 * the native state in initGLES2, installs a renderer that calls updateAndRender each frame, and
 * turns touches into native single-touch, multi-touch or tile-move calls. takePicture sets a flag
 * that the renderer consumes on the GL thread, and the static mbDoingScreenCapture flag is cleared
 * only by CaptureScreenCompleted. destroy releases the native auxiliary context on the camera
 * thread and waits for it before tearing down the view, then posts the Camera release.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.callback.BitmapCallback;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.UiUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2VideoCaptureAndPlayback extends GLES2VideoCapture {
	private static int flagActionDown;
	private static File snappedFile = null;

	/**
	 * Shared by every instance because it is static. CaptureScreen sets it before calling the
	 * native capture, and only CaptureScreenCompleted clears it, so any capture request made
	 * meanwhile on any instance is dropped.
	 */
	static boolean mbDoingScreenCapture = false;

	/**
	 * One-shot request set by takePicture on the caller's thread and read and cleared by the
	 * renderer's onDrawFrame on the GL thread. Several takePicture calls before the next frame
	 * produce a single capture.
	 */
	private boolean capture = false;
	/**
	 * Receives the captured bitmap on the main thread. A takePicture call with a null callback
	 * keeps whatever listener an earlier call set.
	 */
	private BitmapCallback cameraSnapListener; 
	private YuvImage remote_image = null;
	/**
	 * Kept so captureImage can reach the WindowManager service from the GL thread.
	 */
	private Context context;
	
	public GLES2VideoCaptureAndPlayback(Context context, boolean front,
			boolean isPublicCall) {
		super(context, front, isPublicCall);
        this.context = context;
		Log.i(TAG, "GLES2VideoCaptureAndPlayback");
	}

	/**
	 * Shorthand for a non-public call: passes false as the isPublicCall flag.
	 */
	public GLES2VideoCaptureAndPlayback(Context context, boolean front) {
		this(context, front, false);
	}
	
    private void setCameraSnapListener(BitmapCallback cameraSnapListener) {
    	this.cameraSnapListener = cameraSnapListener;
	}

    @Override
	public void renderingWithOpenGLStarted() {
        // Posted to the camera thread so the flag check and the preview-size change happen on that
        // thread. Only the first call after the flag is false switches the preview to 320x240;
        // later calls do nothing until destroy clears the flag.
        this.cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {

            @Override
            public Void call() throws Exception {
                Log.i(TAG, "renderingWithOpenGLStarted");
                if (!isRenderingWithOpenGL) {
                    isRenderingWithOpenGL = true;
                    com.ixlavio.android.util.Log.DEBUG(TAG, "starting or re-starting capture, now with callback buffers");
                    setPreviewSize(320, 240);
                }
                return null;
            }
        });
	}
	/**
	 * Order matters here: the camera is released synchronously first, then the native auxiliary
	 * context is released while the view still exists, then the view is destroyed, and finally the
	 * Camera teardown is posted to the camera thread.
	 */
	@Override
	public void destroy() {
		com.ixlavio.android.util.Log.INFO(TAG, "GLES2VideoCaptureAndPlayback.destroy()      tid="+Thread.currentThread().getId());
		testSyncrounousReleaseCam();
		
		if (null!= this.cameraPlaybackView)
		{	
			com.ixlavio.android.util.Log.DEBUG(TAG, "destroying camera playback view");

			// The done flag lets the waiting loop notice a release that finished before this
			// thread reached wait(), so an early notify is not lost, and it also absorbs spurious
			// wakeups.
			final AtomicBoolean done=new AtomicBoolean(false);
			Runnable methodRelease = new Runnable() {
				public void run() 
				{
					// Inside the anonymous class, this is the Runnable itself, the same object the
					// posting thread locks and waits on below.
					synchronized (this)
					{


						com.ixlavio.android.util.Log.INFO(TAG, "GLES2VideoCaptureAndPlayback.destroy()  C A L L I N G   N A T I V E   releaseLocalAuxContext()"
								+ "  from Camera thread   tid="+Thread.currentThread().getId());

                        // Reads cameraPlaybackView on the camera thread, which is why the caller
                        // must not run destroyCameraPlaybackView, which nulls that field, until
                        // this has finished.
                        long openGLPointer = cameraPlaybackView.getOpenGLPointer();
						releaseLocalAuxContext(openGLPointer);
						
						done.set(true);
						this.notify();
					}
				}
			};
			cameraThread.post(methodRelease);
			
			
			synchronized (methodRelease)
			{
				// If the wait is interrupted, the loop breaks and the view is destroyed without
				// confirmation that the native release ran.
				while(!done.get())
				{
					try {
						methodRelease.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
			
			destroyCameraPlaybackView();
            com.ixlavio.android.util.Log.DEBUG(TAG, "destroyed camera playback view");
		}
        com.ixlavio.android.util.Log.DEBUG(TAG, "releasing Camera object");
        this.cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {
        
            @Override
            public Void call() throws Exception {
        
        		com.ixlavio.android.util.Log.INFO(TAG, "GLES2VideoCaptureAndPlayback.destroy()  D E S T R O Y   C A M E R A   tid="+Thread.currentThread().getId());
        
        
        		// Clearing isRenderingWithOpenGL makes the next renderingWithOpenGLStarted call
        		// set the preview size again.
        		isPublishing = false;				
        		isRenderingWithOpenGL = false;
        
        		frame_buffer_size = 0;
        		ClientConnection.resetGroupDrawModeCameraFrame();
        		
        		if (null!= mCamera)
        		{			
        			// Both preview callbacks are detached around stopPreview before release, so
        			// the camera is not handed to a callback after it is released.
        			mCamera.setPreviewCallbackWithBuffer(null);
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
		if (null!= dropinContext)
		{			
			cameraPlaybackView = new GLES2CameraCaptureAndPlayback(dropinContext);
		}
		else if (null!= liveChatContext)
		{
			cameraPlaybackView = new GLES2CameraCaptureAndPlayback(liveChatContext);
		}
		else
		{	
			Log.i(TAG, "GLES2VideoCaptureAndPlayback.initCameraPlaybackView   "
			        + "E R R O R   N O     A C T I V I T Y     N O   C O N T E X T ");
		}
				
		if (null!= cameraPlaybackView)
			cameraPlaybackView.setVisibility(View.VISIBLE);
		return cameraPlaybackView;		
	}

	@Override
	public void onFirstOpenGLFrame() {
		Log.i(TAG, "GLES2VideoCaptureAndPlayback.onFirstOpenGLFrame ");		
		if (null!= dropinContext)
		{
			dropinContext.runOnUiThread(new Runnable () {
				public void run() {					
					if (!dropinContext.isFinishing()) {
						if (null!= cameraPlaybackView) {
							cameraPlaybackView.setVisibility(View.VISIBLE);
				            Log.i(TAG, "showing capture preview with opengl");
						}
						else {
							Log.i(TAG, "no need to show capture preview with opengl");
						}
					}
				}
			});
		}
		if (null!= liveChatContext)		
		{			
			liveChatContext.runOnUiThread(new Runnable () {
				public void run() {
					if (!liveChatContext.isFinishing()) {
						if (null!= cameraPlaybackView) {
							cameraPlaybackView.setVisibility(View.VISIBLE);
				            Log.i(TAG, "showing capture preview with opengl");
						}
						else {
							Log.i(TAG, "no need to show capture preview with opengl");
						}
					}
				}
			});
		}
		
		SetCameraIsFront(bFront);
	}
	
	@Override
	public void destroyCameraPlaybackView() {
		Log.i(TAG, "GLES2VideoCaptureAndPlayback.destroyCameraPlaybackView ");

		if (null!= cameraPlaybackView)
		{
			cameraPlaybackView.destroy();
			cameraPlaybackView.setVisibility(View.GONE);
			cameraPlaybackView = null;
			com.ixlavio.android.util.Log.DEBUG(TAG, "destroyed cameraPlaybackView");
		}
	}


    /**
     * Prefers the drop-in activity, then the live-chat one, and returns an empty string when
     * neither is set.
     */
    public String GetUserProfilePicURL(String userId) {
		if (null!= this.dropinContext)
		{
			return dropinContext.getPictureUrlForUser(userId);
		}
		else if (null!= this.liveChatContext)
		{
			return this.liveChatContext.getPictureUrlForUser(userId);
		}

		return "";
	}

    /**
     * Uses the live-chat singleton instead of an instance context, and returns an empty string
     * when no such instance exists.
     */
    public static String StaticGetUserProfilePicURL(String userId) {
	    String url = "";
		OncamLiveChat oncamLiveChat = OncamLiveChat.getInstance();
		if (null!= oncamLiveChat) {
			url = oncamLiveChat.getPictureUrlForUser(userId);
		}
		
		return url;
	}


	/**
	 * The bubble callbacks below forward only to the drop-in activity. Without it they do nothing,
	 * and OnDragBubble reports false.
	 */
	public void OnStartDraggingBubble(boolean bSelfBubble, String jidDraggedUser) {
		if (null!= dropinContext)
		    dropinContext.onStartDraggingBubble(bSelfBubble, jidDraggedUser);
	}
	public void OnEndDraggingBubble() {
        if (null!= dropinContext)
            dropinContext.onEndDraggingBubble();
	}
	public boolean OnDragBubble(float dX, float dY, float dZ, boolean bSelfBubble, String jidDraggedUser) {
		if (null!= dropinContext)
            return dropinContext.onBubbleHover(dX, dY, dZ, bSelfBubble, jidDraggedUser);
		return false;
	}

	public void OnRemoveBubble(float dX, float dY, float dZ, boolean bSelfBubble, String jidDraggedUser) {
        if (null!= dropinContext)
            dropinContext.scheduleBubbleAction(dX, dY, dZ, bSelfBubble, jidDraggedUser);
	}

    public void KickChatter(String jidDraggedUser) {
        if (null!= dropinContext)
            dropinContext.kickUser(jidDraggedUser);
    }

	/**
	 * Scratch surface for text overlays. It is allocated lazily at display size on the first
	 * BeginDrawText call and reused afterwards.
	 */
	protected Bitmap textBitmap = null;
	protected Canvas textCanvas = null;
	protected Paint textPaint = null;
	protected int textBitmapWidth = 1;
	protected int textBitmapHeight = 1;

	
/**
 * Must be called before DrawBubbleText in each pass, because it creates textCanvas and textPaint.
 * The size is fixed from the display metrics at the first call, so a later change in display size
 * is not reflected.
 */
public void BeginDrawText()
{
	if (null == textBitmap) {

		Context context = getContext();
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		this.textBitmapWidth = displayMetrics.widthPixels;
		this.textBitmapHeight = displayMetrics.heightPixels;

		this.textBitmap = Bitmap.createBitmap(textBitmapWidth, textBitmapHeight,
				Bitmap.Config.ARGB_8888);
	}

	if (null== this.textCanvas)
	{
		this.textCanvas = new Canvas( this.textBitmap);

		// mirror the canvas horizontally
		this.textCanvas.translate(this.textBitmapWidth, 0.0f);
		// Together with the translate, this maps a drawn x to width minus x; with a
		// 1080-pixel-wide bitmap, text placed at x 100 appears at 980.
		this.textCanvas.scale(-1.0f, 1.0f);
	}
	// Cleared on every pass so text from the previous pass does not remain.
	this.textBitmap.eraseColor(Color.TRANSPARENT);
	
	// Created once: 30-pixel, centred, anti-aliased, opaque white text.
	if (null== this.textPaint)
	{
		this.textPaint = new Paint();
		this.textPaint.setTextSize(30);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
	}
}
	
/**
 * Uploads the whole text bitmap to level 0 of whatever GL_TEXTURE_2D is bound, so it needs the
 * caller's current GL context and bound texture.
 */
public void EndDrawText() {
	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.textBitmap, 0);
}
	
/**
 * Maps the coordinates to x = (width + dX) / 2 and y = (height + dY) / 2 + 0.3 * dZ. For a
 * 1080x1920 bitmap with dX 100, dY -200 and dZ 50, that gives x 590 and y 875, which the mirrored
 * canvas shows at x 490.
 */
public void DrawBubbleText(float dX, float dY, float dZ, String theText) {
	this.textCanvas.drawText(theText, (this.textBitmapWidth + dX)*0.5f, (this.textBitmapHeight + dY)*0.5f + dZ*0.3f, this.textPaint);
}

/**
 * Only logs the text; nothing is drawn.
 */
public void DrawLmmdText(String theText) {
	Log.i(TAG, "DrawLmmdText " + theText);
}


	
	@Deprecated
	@Override
	public void renderLocalVideoFrame(byte[] data) {
		if (null!= cameraPlaybackView)
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			if (0!= openGLPointer)
			{
				loadLocalVideoFrame(data, openGLPointer, dimensions.width, dimensions.height);		
			}		
		}
	}

	@Override
	public void setRemoteImage(byte[] data, int imageWidth, int imageHeight) {
		if (null!= cameraPlaybackView ) {
			UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: setRemoteImage: success");
			updateRemoteUserPicture(cameraPlaybackView.getOpenGLPointer(), data, imageWidth, imageHeight);
		}
		else {
			UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: setRemoteImage: failed");
		}
	}
	
	@Override
	public void requestRenderRemoteFrame() {
		if (null!= cameraPlaybackView)
		{	
            if (null!=dropinContext) {
                long connectionPointer = dropinContext.clientConnection.getConnectionPointer(dropinContext.fromDropinService);
                long openGLPointer = cameraPlaybackView.getOpenGLPointer();

                if (0!= openGLPointer && 0!= connectionPointer)
                {   loadRemoteVideoFrame(openGLPointer, connectionPointer); }
            }

            if (null!= liveChatContext)
            {
                long connectionPointer = liveChatContext.clientConnection.getConnectionPointer(false);
                long openGLPointer = cameraPlaybackView.getOpenGLPointer();
                if (0!= openGLPointer && 0!= connectionPointer) {
                	loadRemoteVideoFrame(openGLPointer, connectionPointer);
                }
            }
		}
	}

	@Override
	public void onIncomingCallAccepted() {
		if (null!= liveChatContext && null!= cameraPlaybackView)
		{
			long dropinService = cameraPlaybackView.getOpenGLPointer();
			if (0!= dropinService)
				onIncCallAccepted(dropinService);
		}
	}
	
	
	@Override
	public void onOutgoingCallAccepted() {
		Log.i(TAG, "GLES2VideoCaptureAndPlayback onOutgoingCallAccepted()   \n");
		if (null!= liveChatContext && null!= cameraPlaybackView)
		{
			long dropinService = cameraPlaybackView.getOpenGLPointer();
			if (0!= dropinService) {
                // Calls the native overload that takes the handle, not this method again.
                onOutgoingCallAccepted(dropinService);
			}
		}
	}
	
	public void inviteDropin() {
		if (null!= cameraPlaybackView)
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			// Calls the native overload with the handle.
			if (0!= openGLPointer)
				inviteDropin(openGLPointer);
		}
	}
	
	@Override
	public void takePicture(BitmapCallback bitmapCallback) {
		if (null!= bitmapCallback)
		{
			setCameraSnapListener(bitmapCallback);
		}
		
		capture = true;
	}
	
	@Override
	public void SetCameraIsFront(boolean bFront) {  

		if (null!= liveChatContext || null!= dropinContext)
		{
			if (null!= cameraPlaybackView)
			{
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (0!= openGLPointer)
                {   setCameraIsFront(openGLPointer, bFront); }
			}
		}
	}
	
	@Override
	public void SetCaptureOrientation(int nOrientation) {

		if (null!= liveChatContext)
		{
			if (null!= cameraPlaybackView)
			{
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (0!= openGLPointer)
                {   setCaptureOrientation(openGLPointer, nOrientation); }
			}
			
			CaptureScreen(CommonUtils.getImageFileDirPath() +"/test_capture.png",0);
		}
		
	}
	
	/**
	 * Creates the image directory if it is missing and logs a timestamp-named .jpg path in it; the
	 * file itself is not created.
	 */
	private void testDirectory() {
		try {
			String sPath = CommonUtils.getImageFileDirPath();	 
			
			File cacheDir = new File(sPath);
			
			if(!cacheDir.exists()) {
				cacheDir.mkdirs();
			}									
			
			File f = new File(cacheDir, System.currentTimeMillis() +".jpg");
		    String s = f.getAbsolutePath();
		    
		    Log.d(TAG, "testDirectory " +s);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only in live chat, with a view and a non-zero handle.
	 */
	public void SetBackgroundAlpha(float dAlpha)
    {
		if (null!= liveChatContext && null!= cameraPlaybackView)
		{
			long openGLPointer = cameraPlaybackView.getOpenGLPointer();
			if (0!= openGLPointer)
			{	setBackgroundAlpha(openGLPointer, dAlpha); }	
		}
    }

	/**
	 * Acts only in live chat. Any exception is caught and printed, including one raised when the
	 * view is missing.
	 */
	public void CaptureScreen(String sFilePath, int nCaptureType) {
		if (null!= liveChatContext)
		{
			try {			
				long openGLPointer = cameraPlaybackView.getOpenGLPointer();
				if (0!= openGLPointer)
				{
					// only one screen capture at a time
					if(mbDoingScreenCapture == true) {
						return;
					}
					// Stays true until the native side reports back through
					// CaptureScreenCompleted.
					mbDoingScreenCapture =true;
					
					captureScreen(openGLPointer, sFilePath, nCaptureType);			
				}
			}catch(Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Clears the shared guard whether or not the capture succeeded; bCaptured is only logged.
	 */
	public static void CaptureScreenCompleted(boolean bCaptured)
	{
		Log.d(TAG, "CaptureScreenCompleted  " + bCaptured);
		mbDoingScreenCapture = false; 
	}

	private static void prepareBitmap() {}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
	}	
				
	// Declare native Methods 
	
	protected native int setUserIds(long openGLPointer, String hostAddress, String hostUserId, String selfUserId, String selfName, String username, String picurl);
	/**
	 * The native methods below take the handle created by createOpenGLES2 in initGLES2.
	 * releaseLocalAuxContext is called from destroy on the camera thread.
	 */
	protected native int loadLocalVideoFrame(byte[] data, long openGLPointer, int width, int height);
	protected native int loadRemoteVideoFrame(long openGLPointer, long connectionPointer);
	protected native int updateAndRender(long openGLPointer, int width, int height, boolean bFlipX, boolean bFlipY, float dRotationX, float dRotationY);
	protected native void updateRemoteUserPicture(long openGLPointer, byte[] data, int width, int height);
	
	protected native int inviteDropin(long openGLPointer);
	protected native void onIncCallAccepted(long openGLPointer);
	protected native void onOutgoingCallAccepted(long openGLPointer);
	protected native int releaseLocalAuxContext(long openGLPointer);
	protected native int releaseRemoteAuxContext(long openGLPointer);
	private native void setCameraIsFront(long openGLPointer, boolean bFront);
	private native void setCaptureOrientation(long openGLPointer, int nOrientation);
	public native void setBackgroundAlpha(long openGLPointer, float dAlpha);
	private native void captureScreen(long openGLPointer, String sFilePath, int nCaptureType);
	private native boolean nativeBeginSingleTouch(long openGLPointer, float x, float y);
	private native boolean nativeMoveSingleTouch(long openGLPointer, float x, float y);
	private native boolean nativeBeginMultiTouch(long openGLPointer, float afPointers[], int nPointers);
	private native boolean nativeMoveMultiTouch(long openGLPointer, float afPointers[], int nPointers);
	private native boolean nativeEndTouch(long openGLPointer);
	
	private native boolean nativeTileMove(long openGLPointer, int bBegin, float afPointers[], int nPointers);

	/**
	 * Surface view that owns the native renderer state, drives it from a continuously running
	 * renderer, and converts touches into native calls. As an inner class, it reads the outer
	 * object's activity contexts, bFront and capture flag.
	 */
	public class GLES2CameraCaptureAndPlayback extends GLES2CameraPlayback implements OncamTouchEventListener {

		private float mPosX;
	    private float mPosY;	    
	    private float mLastTouchX;
	    private float mLastTouchY;	    
	    
	    private static final int INVALID_POINTER_ID = -1;
	    private int mActivePointerId = INVALID_POINTER_ID;
	    /**
	     * Pointer count of the previous event, used to detect switches between single and
	     * multi-touch. For example, if it was 1 and two fingers are now down, the single touch is
	     * ended before the multi-touch begins.
	     */
	    private int mPreviousNumPointerCount = 0;
	    /**
	     * Room for four x/y pairs; the code here fills only the first two or four slots.
	     */
	    private float[] mFloatArrayMultiTouch = new float[2 * 4];
	    

        public GLES2CameraCaptureAndPlayback(Context context) {
			super(context);
		}
        /**
         * Seeds the native state with the app-wide YUV picture, and skips it if the buffer, its
         * data or either dimension is missing or zero.
         */
        private void initWithUserDefaultImage(long openGLPointer) {
            OncamApplication.YuvBuffer yuvBuffer = OncamApplication.getInstance().getYuv();

            if (yuvBuffer!=null && yuvBuffer.data!=null && yuvBuffer.data.length!=0 && yuvBuffer.width!=0 && yuvBuffer.height!=0) {
                GLES2VideoCaptureAndPlayback.this.updateRemoteUserPicture(openGLPointer, yuvBuffer.data, yuvBuffer.width, yuvBuffer.height);
            }
            else {
                UiUtils.logLn("PG: YUV: Unable to set user default picture during initialisation");
            }
        }

        // Open GL Initialization		
		@Override
		public void initGLES2() {		 		
			Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initGLES2()  C A L L I N G   N A T I V E   createOpenGLES2 from "
			        + " thread   tid="+Thread.currentThread().getId());

			// Sequence: GLES 2 context, render mode from the factory, host flag, native creation
			// with the default user drawable, default picture, an EGL config with 8-bit alpha, a
			// translucent holder, the renderer in continuous mode, then camera facing and user
			// ids.
			setEGLContextClientVersion(2);
			
			Context context = getContext();
			int renderMode = VideoRenderFactory.GetVideoRenderMode(context);
			
			// 1 only when the hosting activity reports host mode. Any other context type, or any
			// exception while checking, leaves 0.
			int hostMode = 0;
			try {
				if (context instanceof OncamDropinTransparentActivity) {
					hostMode = (null!=context && ((OncamDropinTransparentActivity)context).hostMode) ? 1 : 0;
				}
				else if (context instanceof OncamLiveChat) {
					hostMode = (null!=context && ((OncamLiveChat)context).isHostMode()) ? 1 : 0;
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				hostMode = 0;
			}
			
			openGLPointer = GLES2VideoCaptureAndPlayback.this.createOpenGLES2(renderMode, hostMode, R.drawable.ic_user);

            UiUtils.logLn("PG: YUV: GLES2VideoCaptureAndPlayback: initGLES2: OpenGL pointer initialised: openGLPointer: " + openGLPointer);

            this.initWithUserDefaultImage(this.openGLPointer);
		    
			// Set the color format for drawing using the default surface view
		    setEGLConfigChooser(8,8,8, 8,16,0);
		    // handle transparency
		    this.getHolder().setFormat(PixelFormat.RGBA_8888);
		    // This second call replaces the first, so the holder format ends up TRANSLUCENT.
		    this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		    // Yields the live-chat activity, or null when there is none.
		    OncamLiveChat oncamLiveChat = (null!= GLES2VideoCaptureAndPlayback.this.liveChatContext) ?
		    		GLES2VideoCaptureAndPlayback.this.liveChatContext : null;
		    setRenderer(new OpenGLES2CaptureAndPlaybackRenderer(), oncamLiveChat);
		    // Continuous mode keeps onDrawFrame running, which is also what services takePicture
		    // requests.
		    setRenderMode(RENDERMODE_CONTINUOUSLY);

		    GLES2VideoCaptureAndPlayback.this.SetCameraIsFront(GLES2VideoCaptureAndPlayback.this.bFront);

			initUserIds();
		}

		/**
		 * Sends host, self and other-user identity to the native side for each activity that is
		 * set, for both if both are. When the handle is zero, it only logs.
		 */
		public void initUserIds() {

			if (null!= GLES2VideoCaptureAndPlayback.this.dropinContext) {

				String hostAddress = GLES2VideoCaptureAndPlayback.this.dropinContext.getHostUserName();
				String hostModeIdString = GLES2VideoCaptureAndPlayback.this.dropinContext.getHostUserIdString();
				String selfUserId = GLES2VideoCaptureAndPlayback.this.dropinContext.getSelfUserId();
				String selfName = GLES2VideoCaptureAndPlayback.this.dropinContext.getDisplayName();
				String otherUserId = GLES2VideoCaptureAndPlayback.this.dropinContext.getOtherUserIdString();
				String otherPictureUrl = GLES2VideoCaptureAndPlayback.this.dropinContext.getOtherUserPictureUrl();

                if (openGLPointer != 0) {
                    Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()   SETTING IDS FOR BUBBLES  ID=" + hostModeIdString + "  JID=" + otherUserId + "   NAME=" + selfName + "    URL=" + otherPictureUrl);
                    GLES2VideoCaptureAndPlayback.this.setUserIds(openGLPointer, hostAddress, hostModeIdString, selfUserId, selfName, otherUserId, otherPictureUrl);
                }
                else {
                    Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   openGLPointer IS  0  ");
                }
			}
			else {
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   dropinContext IS  NULL  ");
			}

			if (null!= GLES2VideoCaptureAndPlayback.this.liveChatContext) {

				String hostAddress = GLES2VideoCaptureAndPlayback.this.liveChatContext.getHostUserName();
				String hostModeIdString = GLES2VideoCaptureAndPlayback.this.liveChatContext.getHostUserIdString();
				String selfUserId = GLES2VideoCaptureAndPlayback.this.liveChatContext.getSelfUserId();
				String selfName = GLES2VideoCaptureAndPlayback.this.liveChatContext.getDisplayName();
				String otherUserId = GLES2VideoCaptureAndPlayback.this.liveChatContext.getOtherUserIdString();
				String otherPictureUrl = GLES2VideoCaptureAndPlayback.this.liveChatContext.getOtherUserPictureUrl();

				if (openGLPointer != 0) {
				    Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()   SETTING IDS FOR TILES  ID=" + hostModeIdString + "  JID=" + otherUserId + "   NAME=" + selfName + "    URL=" + otherPictureUrl);
                    GLES2VideoCaptureAndPlayback.this.setUserIds(openGLPointer, hostAddress, hostModeIdString, selfUserId, selfName, otherUserId, otherPictureUrl);
                }
                else {
                    Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   openGLPointer IS  0  ");
                }
			} else {
				Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.initUserIds()  E R R O R   T H E   dropinContext IS  NULL  ");
			}
		}
		
		@Override
		public void destroy() {
			Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.destroy()    D E S T R O Y    tid="+Thread.currentThread().getId());
			if (!isDestroyed) {

				if (0!= openGLPointer) {
					queueEvent(new Runnable() { public void run() {
						if (0!= openGLPointer) {

							Log.i(BaseVideoCapture.TAG, "GLES2CameraCaptureAndPlayback.destroy()  C A L L I N G   N A T I V E   "
									+ "destroyOpenGLES2()  from OpenGL thread   tid="+Thread.currentThread().getId());

							GLES2VideoCaptureAndPlayback.this.destroyOpenGLES2(openGLPointer);

							openGLPointer = 0;
						}
					}});
				}
				isDestroyed = true;
			}
		}
		@Override public void surfaceDestroyed(SurfaceHolder holder) {
		
			super.surfaceDestroyed(holder);
			Log.i(BaseVideoCapture.TAG, "GLES2CameraPlayback surfaceDestroyed");
		}



		private class OpenGLES2CaptureAndPlaybackRenderer implements BaseGLSurfaceView.Renderer {
			private static final String TAG = "GLES2CameraPlayback";
			private boolean recreating = false;
			private int _width = 0;
		    private int _height = 0;
		    
		    // Constructor
			public OpenGLES2CaptureAndPlaybackRenderer() {}
			
			// OpenGL ES 2 Open GL Surface Created
			@Override
		    public void onSurfaceCreated(GL10 gl, EGLConfig config) {	
				Log.i(TAG, "GLES2CameraCaptureAndPlayback.OpenGLES2Renderer onSurfaceCreated");
				// The first call only sets recreating. Every later onSurfaceCreated is treated as
				// a rebuild and reported to the native side.
				if (recreating) {
					Log.i(TAG, "recreating this GL surface that had been destroyed");
					
					GLES2VideoCaptureAndPlayback.this.onGLSurfaceRecreated(openGLPointer);	
				}
				else {
					Log.i(TAG, "creating this GL surface for the first time");
					recreating = true;
				}
		    }
		    
		    // OpenGL ES 2  Open GL Surface Changed
			@Override
		    public void onSurfaceChanged(GL10 gl, int width, int height) {
				Log.i(TAG, "GLES2CameraCaptureAndPlayback.OpenGLES2Renderer onSurfaceChanged");
		        // Stored for onDrawFrame and captureImage, which use it as the full surface size.
		        _width = width;
		        _height = height;
		        
		        // Adjust the OpenGL viewport to take up the width and height of the onscreen view
		        GLES20.glViewport(0, 0, _width, _height);
		        GLES2VideoCaptureAndPlayback.this.onGLSurfaceChanged(openGLPointer, true);
		    }
		    
		    // OpenGL ES 2  Draw frame
			@Override
		    public void onDrawFrame(GL10 gl) {
				// Draws only with a live handle, a view not marked destroyed and a known non-zero
				// size. Both flip flags are true and both rotations are 0, and a negative result
				// is only logged.
				if (0!= openGLPointer && !GLES2CameraCaptureAndPlayback.this.isDestroyed) {
					if (0!= _width && 0!= _height)
					{
					    if (  GLES2VideoCaptureAndPlayback.this.updateAndRender(openGLPointer, _width, _height, true, true, 0.0f, 0.0f )<0) {
							com.ixlavio.android.util.Log.ERROR(TAG, "OpenGLES2CaptureAndPlaybackRenderer.onDrawFrame()  Error rendering with OpenGL");
					    }
					}
				}

				// Checked after updateAndRender, so the pixel read sees what this frame drew.
				if (GLES2VideoCaptureAndPlayback.this.capture) {
					GLES2VideoCaptureAndPlayback.this.capture = false;
					captureImage(gl);
				}

		    }

		    private void captureImage(GL10 gl) {
                Bitmap bitmap = null;
                try {
                    WindowManager manager = (WindowManager) GLES2VideoCaptureAndPlayback.this.context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);

                    int width = _width;
                    int height = _height;

                    // The read covers the surface's _width/_height from the origin. For example,
                    // 1080x1920 gives 2,073,600 pixels, so the direct
                    // buffer is 8,294,400 bytes.
                    int screenshotSize = width * height;
                    // Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE.
                    ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
                    bb.order(ByteOrder.nativeOrder());
                    gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                            GL10.GL_UNSIGNED_BYTE, bb);

                    int pixelsBuffer[] = new int[screenshotSize];
                    bb.asIntBuffer().get(pixelsBuffer);
                    bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.RGB_565);
                    // GL rows start at the bottom, so reading from offset screenshotSize - width
                    // with stride -width walks the rows upward and flips the image. For 1080x1920,
                    // the offset 2,072,520 is the start of the last row.
                    bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width,
                            0, 0, width, height);

                    short sBuffer[] = new short[screenshotSize];
                    ShortBuffer sb = ShortBuffer.wrap(sBuffer);
                    // On a little-endian device, the RGBA bytes read as ints have red and blue in
                    // each other's ARGB positions, so the RGB_565 data is copied out for
                    // correction.
                    bitmap.copyPixelsToBuffer(sb);

                    // Making created bitmap (from OpenGL points) compatible with
                    // Android bitmap
                    for (int i = 0; i < screenshotSize; ++i) {
                        short v = sBuffer[i];
                        // Swaps the 5-bit red and blue fields and keeps green (0x7e0): 0xF800
                        // becomes 0x001F, and 0x001F becomes 0xF800.
                        sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
                    }
                    // copyPixelsToBuffer advanced the position, so it is reset before the
                    // corrected data is copied back.
                    sb.rewind();
                    bitmap.copyPixelsFromBuffer(sb);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure delivers a null bitmap instead of skipping the callback.
                    bitmap = null;
                }
                if (cameraSnapListener!=null) {
                    // The listener runs on the main thread, not the GL thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Bitmap snap = bitmap;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraSnapListener.onImageLoaded(snap);
                        }
                    });
                }
            }
		}

		private float getRawX(MotionEvent event, int pointerIndex) { 
			// The result is getX(pointerIndex) plus the gap between pointer 0's raw and local x.
			// For example, with getRawX 150, getX 50 and getX(1) 200, it returns 300.
			return event.getRawX() - event.getX() + event.getX(pointerIndex);
	    }

	    /**
	     * Same derivation as getRawX, applied to y.
	     */
	    private float getRawY(MotionEvent event, int pointerIndex) {
	    	return event.getRawY() - event.getY() + event.getY(pointerIndex);
	    }
	    
	    /**
	     * Runs only in live chat with tile move enabled. It sends this event's local x and y,
	     * passes 1 as the second argument on ACTION_UP and 0 otherwise, and leaves the pointer
	     * count at 2.
	     */
	    @Override
	    public void oncamTouchEvent(MotionEvent event)
	    {
	    	if (null!= GLES2VideoCaptureAndPlayback.this.liveChatContext) {
	            if (GLES2VideoCaptureAndPlayback.this.liveChatContext.isTileMoveEnabled())
		    	{
		    		float x = event.getX();
		            float y = event.getY();
		            
		            this.mFloatArrayMultiTouch[0] = x;
		            this.mFloatArrayMultiTouch[1] = y;
		            
		            final int action = event.getActionMasked();
		            boolean bEndTouch = (MotionEvent.ACTION_UP== action);
		            nativeTileMove(openGLPointer, (bEndTouch) ? 1 : 0, this.mFloatArrayMultiTouch, 2);
		    	}
	    	}
	    }
	    
	    /**
	     * Never consumes events in live chat or while the drop-in activity has an action pending.
	     * Otherwise it dispatches on the pointer count and returns the result of the last native
	     * call made.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // The unmasked action keeps the pointer-index bits, so a second finger landing arrives
	        // as ACTION_POINTER_2_DOWN rather than ACTION_POINTER_DOWN, and ACTION_POINTER_UP
	        // matches only when the pointer at index 0 lifts.
	        final int action = event.getAction();
	        final int pointerCount = event.getPointerCount();

	    	if (null!= GLES2VideoCaptureAndPlayback.this.liveChatContext)
	    	{
	    		return false;
	    	}
	        if (null!= GLES2VideoCaptureAndPlayback.this.dropinContext && GLES2VideoCaptureAndPlayback.this.dropinContext.isPendingAction()) {
	        	return false;
	        }
	        else {
	        	boolean bMsgProcessed = false;
	        	
	        	if (pointerCount>=2) {

		        	// A previous count of exactly 1 means a single touch is in progress, so it is
		        	// ended before the multi-touch starts.
		        	boolean endMultiTouch = (1==this.mPreviousNumPointerCount);
		        	
	        		if (endMultiTouch) {
				    	Log.i(BaseVideoCapture.TAG, "ONCAM110 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
                        bMsgProcessed =         nativeEndTouch(openGLPointer);
	        		}
	        		
	        		// Multi-touch uses screen-absolute coordinates of the first two pointers; any
	        		// further pointers are ignored.
	        		try {
	                	float x1 = getRawX(event, 0);
	                	float y1 = getRawY(event, 0);
	                	
	                	float x2 = getRawX(event, 1); 
	                	float y2 = getRawY(event, 1);

	                	
	            	    this.mFloatArrayMultiTouch[0] = x1;
	                    this.mFloatArrayMultiTouch[1] = y1;
		            
	                    this.mFloatArrayMultiTouch[2] = x2;
	                    this.mFloatArrayMultiTouch[3] = y2;
	    		        
	                    boolean beginMultiTouch = (MotionEvent.ACTION_POINTER_DOWN==action || MotionEvent.ACTION_POINTER_2_DOWN==action || MotionEvent.ACTION_DOWN==action );
                    if (beginMultiTouch) {
                    	Log.i(BaseVideoCapture.TAG, "ONCAM110 GLES2CameraCaptureAndPlayback   nativeBeginMultiTouch()  ");
                    	bMsgProcessed =                         nativeBeginMultiTouch(openGLPointer, this.mFloatArrayMultiTouch, 2);
	                    }
	                    
                    if (MotionEvent.ACTION_MOVE==action) {
                    	Log.i(BaseVideoCapture.TAG, "ONCAM111 GLES2CameraCaptureAndPlayback   nativeMoveMultiTouch()  ");
					bMsgProcessed =                         nativeMoveMultiTouch(openGLPointer, this.mFloatArrayMultiTouch, 2);
	                    }
	                    
		                boolean endTouch =  (MotionEvent.ACTION_POINTER_UP==action);
	                    if  (endTouch) {
	                    	Log.i(BaseVideoCapture.TAG, "ONCAM112 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
						bMsgProcessed =                         nativeEndTouch(openGLPointer);
	                    }
	                    
	                    boolean interruptedTouch =  (MotionEvent.ACTION_CANCEL==action);
	                    if  (interruptedTouch) {
	                    	Log.i(BaseVideoCapture.TAG, "ONCAM 113 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");
						bMsgProcessed =                         nativeEndTouch(openGLPointer);
	                    }
	                } catch (Exception error) {
	                	error.printStackTrace();
	                    nativeEndTouch(openGLPointer);
	                    this.mPreviousNumPointerCount = 0;
	                    return false;
	                } finally {
	                	// Runs on every exit from the try, including after the catch returns, so
	                	// the stored count is always this event's pointer count.
	                	this.mPreviousNumPointerCount = pointerCount;
	                }
	        	}
	        	else {

		        	// Going from several pointers back to one ends the multi-touch first. The
		        	// remaining finger's next move is then sent as a single-touch move without a
		        	// new begin.
		        	boolean endMultiTouch = (1<this.mPreviousNumPointerCount);
		        	if (endMultiTouch) {
				    	Log.i(BaseVideoCapture.TAG, "ONCAM114 GLES2CameraCaptureAndPlayback   nativeEndTouch()  " + "mPreviousNumPointerCount > 1");

                        bMsgProcessed =         nativeEndTouch(openGLPointer);
		        	}

					// Single touch uses view-local coordinates, unlike the raw coordinates sent
					// for multi-touch.
					switch (action) {
						case MotionEvent.ACTION_DOWN: {
							final float x = event.getX();
							final float y = event.getY();
							mLastTouchX = x;
							mLastTouchY = y;
	
			                Log.i(BaseVideoCapture.TAG, "ONCAM115 GLES2CameraCaptureAndPlayback  nativeBeginSingleTouch()   ");

                            bMsgProcessed =                     nativeBeginSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);
							break;
						}
	
						case MotionEvent.ACTION_MOVE: {
							final float x = event.getX();
							final float y = event.getY();
	
							final float dx = x - mLastTouchX;
							final float dy = y - mLastTouchY;
	
							// mPosX and mPosY accumulate the deltas, while the native call
							// receives the absolute latest position.
							mPosX += dx;
							mPosY += dy;
	
							mLastTouchX = x;
							mLastTouchY = y;

			                Log.i(BaseVideoCapture.TAG, "ONCAM116 GLES2CameraCaptureAndPlayback   nativeMoveSingleTouch()  ");

                            bMsgProcessed =                     nativeMoveSingleTouch(openGLPointer, mLastTouchX, mLastTouchY);
							break;
						}
	
						case MotionEvent.ACTION_UP: {
							mActivePointerId = INVALID_POINTER_ID;
	                        
	                        Log.i(BaseVideoCapture.TAG, "ONCAM117 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");

                            bMsgProcessed =                     nativeEndTouch(openGLPointer);
							break;
						}
	
						case MotionEvent.ACTION_CANCEL: {
							mActivePointerId = INVALID_POINTER_ID;
	                        
	                        Log.i(BaseVideoCapture.TAG, "ONCAM118 GLES2CameraCaptureAndPlayback   nativeEndTouch()  ");

                            bMsgProcessed =                     nativeEndTouch(openGLPointer);
							break;
						}
					}

				    // Saved so the next event can detect a change between single and multi-touch.
				    this.mPreviousNumPointerCount = pointerCount;
	        	}

	        	// False when no case matched, for example for an action outside the four handled.
	        	return bMsgProcessed;
	        }
	    }
	        
		}
	
}
