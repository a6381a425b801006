/*
 * Captures camera preview frames into a TextureView-backed view and, depending on the hosting
 * activity, either shows them as a plain preview or hands them to a connection object for sending
 * and local drawing. The activity type decides the mode: a live chat activity and a dropin
 * activity can both publish, and any other context is preview only. Most camera work is posted
 * onto one shared camera thread, while the camera delivers frames through onPreviewFrame. In
 * onPreviewFrame, frames go through sendVideo, which swaps buffers and queues the newest frame. A
 * separate out_video thread takes frames from that queue, paces them to about 66 ms apart and
 * passes them to postPreviewFrame. Opening starts at onSurfaceTextureAvailable, and releasing goes
 * through testSyncrounousReleaseCam, which blocks for a bounded time until the camera thread has
 * released the camera.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.android.callback.BitmapCallback;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.components.ComponentLogTags;
import com.ixlavio.android.ui.v4.view.OncamCameraSpaceView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OrientationManager;
import com.ixlavio.android.util.SntpClient;
import com.ixlavio.android.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls the Camera object: opens and closes it and updates its parameters
 * such as FPS and capture size.
 * 
 * This class also allows switching camera.
 */
public class BaseVideoCapture extends ViewGroup implements Camera.PictureCallback, Camera.PreviewCallback,
																SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
																OrientationManager.OncamOrientationListener
{
	// CONSTANTS
	/**
	 * Camera preview width default
	 */
	protected static final int CAM_WIDTH_DEFAULT = 320;
	/**					
	 * Camera preview height default
	 */
	protected static final int CAM_HEIGHT_DEFAULT = 240;
	/**
	 * Camera preview FPS default
	 */
	public static final int		CAM_FPS_DEFAULT = 15;
	/**
	 * Number of captured frame buffers for Camera
	 */
	protected static final int CAM_MAX_BUFFERS = 4;	
	
	//INTERNAL OBJECTS
	/**
	 * TAG for logging
	 */
	protected static final String TAG = VideoCapture.class.getSimpleName();
	/**
	 * Camera object
	 */
	protected Camera mCamera;
	/**
	 * Camera Index (#0...)
	 */
	protected int mCameraIdx;
	/**
	 * Async thread for camera manipulation
	 */
	protected	AsyncNetworkThread		cameraThread	= AsyncNetworkThread.getInstance("_cameracapture");
	/**
	 * @see BaseVideoCapture.ThreadSafeDimensions
	 */
	protected	ThreadSafeDimensions	dimensions		= new ThreadSafeDimensions(0, 0);
	/**
	 * Store captured frames in this buffer to omit allocation
	 */
	protected 	byte[][] frame_buffer	= new byte[CAM_MAX_BUFFERS][];
	/**
	 * Current max size of single frame
	 */
	protected 	int		frame_buffer_size	= 0;
	/**
	 * Current FPS
	 */
	protected	int		currentFPS		= 0;
	/**
	 * Indicates if this class is currently publishing to the server.
	 */
	protected	boolean isPublishing 	= false;
	/**
	 * Indicates if capture is currently rendering with OpenGL.
	 */
	protected	boolean isRenderingWithOpenGL 	= false;
	/**
	 * Marks the first frame, which is converted to JPEG
	 */
	protected 	boolean isFirstFrame	= true;
	/**
	 * Indicates that first frame with OpenGL render has come.
	 */
	protected	boolean isFirstOpenGLFrame	= true;
	/**
	 * Texture view for camera preview
	 */
	protected	TextureView 	mSurfaceView;
	/**
	 * Live chat activity context
	 */
	protected	OncamLiveChat			liveChatContext = null;
	/**
	 * dropin activity context
	 */
	protected 	OncamDropinTransparentActivity	dropinContext = null;
	/**
	 * Is this a Live Call
	 */
	protected	boolean			liveCall		= false;
	/**
	 * SNTP time synchronization
	 */
	protected 	SntpClient 		mSntp 			= new SntpClient();
	/**
	 * Indicates that we have synchronized SNTP
	 */
	protected 	boolean 		mIsSntpSync 	= false;
	/**
	 * Indicates a public call.
	 */
	protected	boolean			mIsPublicCall	= false;
	
	/**
	 * OpenGL ES camera playback view
	 */
	protected BaseCameraPlayback cameraPlaybackView = null;
	/**
	 * Buffer where the YUV data of the most recent camera frame are saved.
	 */
	protected volatile byte[] yuvData = new byte[0];
	/**
	 * Whether the front facing camera is used
	 */
	protected boolean bFront = false;
	/**
	 * Orientation of the device screen, -1 if not initialized.
	 */
	private int deviceOrientation = -1;
	/**
	 * The current camera zoom level. Zero means that the camera is at default zoom level (not zoomed at all).
	 * Bigger values correspond to increased zoom.
	 */
	private int currentZoomLevel = 0;
	/**
	 * The maximum camera zoom level supported by hardware. 
	 */
	private int maxZoomLevel = 0;
	
	protected int firstframe = 0;
	/**
	 * The context as passed in, kept for the instanceof mode checks and for display metrics, while
	 * the ViewGroup itself is built on the application context.
	 */
	private Context context = null;
	/**
	 * Set only by setPreviewSize when hosted in OncamMainActivity, so it stays null in other modes
	 * and until a size has been applied.
	 */
	private Point optimalSize = null;
	
	/**
	 * Counts the frames video_out has handled, up to 10, and is reset whenever the surface is
	 * (re)opened or the camera is released; during the first 10 frames, video_out posts a frame
	 * only in one-to-one or host mode.
	 */
	private long localVideoFrameCount = 0;
	
	/**
	 * Gates both camera opening in live chat and dropin modes and frame handling in
	 * onPreviewFrame; change it through setChatter so the camera follows the value.
	 */
	private boolean chatter = false;
	
	/**
	 * Use to stop render all frames.
	 */
	private	AtomicBoolean stopRenderAllFrames = new AtomicBoolean(false);
	/**
	 * True for live chat and dropin contexts, false for preview only; it chooses the child layout
	 * in onLayout, the display rotation, and whether opening goes through the publish path.
	 */
	protected boolean canPublish;
	
	private OrientationManager orientationManager;
	/**
	 * Tracks whether enable() was already called, so repeated surface callbacks do not enable the
	 * orientation manager twice.
	 */
	private boolean orientationManagerEnabled = false;

	/**
	 * Indicates if we have invoked Camera stopPreview() method.
	 */
	private boolean is_preview_stopped = false;
	
	/**
	 * Thread that sends the captured video frames
	 */
	private Thread out_video_thread = null;
	static long fps_measurment = 0;
	
	/**
	 * Carries frames from sendVideo on the camera callback to the out_video thread; sendVideo
	 * leaves at most one frame in it, so the sender always gets the newest frame rather than a
	 * backlog.
	 */
	private ArrayBlockingQueue<captured_video_buffer> video_out_queue =
			new ArrayBlockingQueue<captured_video_buffer>(10);
	/**
	 * Buffers handed back by video_out after sending, for sendVideo to reuse; offer() drops a
	 * buffer silently once 20 are held.
	 */
	private ArrayBlockingQueue<captured_video_buffer> video_released_queue =
			new ArrayBlockingQueue<captured_video_buffer>(20);

	/**
	 * Time stamp of the last sent video frame
	 */
	private long videoTimeStamp = 0;

	/**
	 * Contains :
	 * 		byte array of frame
	 * 		time stamps
	 *
	 */
	class captured_video_buffer
	{
		/**
		 * A one-byte buffer is the stop marker that stopOut queues and video_out exits on.
		 */
		byte[] buffer = null;
		long timestamp = 0;
		/**
		 * Presentation time in microseconds, taken from System.nanoTime() when the frame arrived.
		 */
		long pts = 0;
	}
	
	/**
	 * Returns false from a release or a StopRenderingVideoFrames call until the next openCamera
	 * resets the flag.
	 */
	public boolean canLoadFrames()
	{
		return !(stopRenderAllFrames.get());
	}
	
	public void StopRenderingVideoFrames()
	{
		stopRenderAllFrames.set(true);
	}
	
	/**
	 * This class contains width and height of video preview at one point
	 */
	protected class ThreadSafeDimensions
	{
		/**
		 * Width and height of the applied preview size; setPreviewSize replaces the whole object
		 * instead of changing it, so code that reads one reference gets both values from the same
		 * update.
		 */
		public final int width;
		public final int height;
		
		ThreadSafeDimensions(int width, int height) 
		{
			this.width = width;
			this.height = height;
		}
	}
	/**
	 * Default constructor
	 * @param context
	 * @param front whether to use the front facing camera
	 */
	public BaseVideoCapture(Context context, boolean front)
	{
		// Delegates with isPublicCall set to false.
		this(context, front, false);
	}
	/**
	 * Constructor
	 * @param context
	 * @param front whether to use the front facing camera
	 * @param isPublicCall marks a public call
	 */
	public BaseVideoCapture( Context context, boolean front, boolean isPublicCall ) 
	{
		// The view is built on the application context, while the original context is stored
		// separately for mode checks and casts.
		super(context.getApplicationContext());
		this.context = context;
		firstframe = 0;
		orientationManager = new OrientationManager(context);
		orientationManager.setLandscapeStateListener(this);
				
		Log.DEBUG(TAG, "Creating new camera " + (front ? "front " : "back ") + "facing capture");
		bFront = front;
		mIsPublicCall = isPublicCall;
		
		// The runtime type of the context selects the mode: live chat publishes as a live call,
		// dropin publishes without being a live call, and anything else only previews.
		if( context instanceof OncamLiveChat )
		{
			Log.DEBUG(TAG, "live call mode");
			liveChatContext = (OncamLiveChat)context;
			canPublish = true;
			liveCall = true;
			// Host mode makes this capture the chatter immediately; setChatter's reopen branch
			// does nothing here because it requires a non-host context.
			if(liveChatContext.isHostMode()) {
				setChatter(true);
			}
		}
		else if (context instanceof OncamDropinTransparentActivity)
		{
			Log.DEBUG(TAG, "dropin mode");
			dropinContext = (OncamDropinTransparentActivity)context;
			canPublish = true;
			liveCall =  false;
		} 
		else
		{
			Log.DEBUG(TAG, "intended for preview only mode");
			liveCall = canPublish = false;
		}		
		// The TextureView's listener triggers onSurfaceTextureAvailable once its surface exists,
		// which is where the camera gets opened.
		mSurfaceView = new TextureView(context);

		if( liveCall ) 
		{
			Log.DEBUG( TAG, "setZOrderMediaOverlay" );
		}
		else
		{
			Log.DEBUG( TAG, "dont setZOrderMediaOverlay" );
		}		
		addView( mSurfaceView );
		// A TextureView takes no background on API 24+ (it throws); the black goes behind it.
		setBackgroundColor(0xff000000);
		mSurfaceView.setSurfaceTextureListener(this);
		return;
	}
	/**
	 * check if in chatter
	 * @return
	 */
	public boolean isChatter()
	{
		return this.chatter;
	}
	public void setChatter(boolean chatter)
	{
		// Acts only on a real change: turning chatter on reopens the camera, and turning it off
		// releases it, but only for a context that is neither host mode nor one-to-one; if the
		// value is unchanged, it is just stored again.
		if(chatter && this.chatter != chatter)
		{
			// The field must be set before reopening, because onSurfaceTextureAvailable refuses to
			// open the camera in live chat or dropin mode while isChatter() is false.
			this.chatter = chatter;
			//check if in host mode
			if(liveChatContext != null)
			{
				if(!liveChatContext.isHostMode() && !liveChatContext.isOneToOne())
				{
					if(mSurfaceView != null)
						onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
				}
			}
			else if (dropinContext != null)
			{
				if(!dropinContext.isHostMode() && !dropinContext.isOneToOne())
				{
					if(mSurfaceView != null)
						onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
				}
			}
		}
		else if(!chatter && this.chatter != chatter)
		{
			this.chatter = chatter;
			//check if in host mode
			if(liveChatContext != null)
			{
				if(!liveChatContext.isHostMode() && !liveChatContext.isOneToOne())
				{
					// Blocks until the camera thread has released the camera or the wait gives up.
					testSyncrounousReleaseCam();
				}
			}
			else if (dropinContext != null)
			{
				if(!dropinContext.isHostMode() && !dropinContext.isOneToOne())
				{
					testSyncrounousReleaseCam();
				}
			}
		}
		else
			this.chatter = chatter;
	}
	
	public Point getOptimalSize() {
		return optimalSize;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Restarts the count of warm-up frames that video_out checks against 10.
		localVideoFrameCount = 0;
		
		// In live chat and dropin modes, only the chatter may own the camera, so a non-chatter
		// returns before anything is posted.
		if(liveChatContext != null
				&& !isChatter())
		{
			UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: onSurfaceTextureAvailable: liveChatContext: not allowed to open camera");
			return;
		}
		
		else if (dropinContext != null
				&& !isChatter()) {
			UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: onSurfaceTextureAvailable: dropinContext: not allowed to open camera");
			return;
		}
		
		 if(orientationManager != null && !orientationManagerEnabled) {
		    	orientationManager.enable();
		    	orientationManagerEnabled = true;
		 }
		android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated"+
				"         O P E N I N G   C A M E R A  ");

		// Set by the camera task on each exit path, but the task runs asynchronously on
		// cameraThread, so when the check below runs the flag may not be set yet.
		final AtomicBoolean done = new AtomicBoolean( false );

// Check if Camera is already open and reject opening second camera object....
		Runnable cameraTask = new Runnable() {
			public void run() {
				synchronized (this) {
					// Opening a second Camera while one is held would fail, so an existing camera
					// is left as is.
					if(mCamera != null) {
						android.util.Log.i(TAG, "surfaceCreated called with non null camera");
						done.set(true);
						notify();
						return;
					}
					try {
						// openCamera falls back to any camera if none with the wanted facing
						// opens, so mCameraIdx may point to a camera of the other facing.
						if(bFront)
						{
							CameraTuple	camcmd = openCamera (Camera.CameraInfo.CAMERA_FACING_FRONT);
							android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T  [ "+camcmd+"]");

							if(camcmd == null) {
								android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  F R O N T   [ "+camcmd+"] failed");
								return;
							}
							mCamera = camcmd.cam;
							mCameraIdx = camcmd.idx;
						}
						else
						{
							CameraTuple	camcmd = openCamera (Camera.CameraInfo.CAMERA_FACING_BACK);
							if(camcmd    == null) {
								android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated         O P E N I N G   C A M E R A   I S  B A C K  [ "+camcmd+"] failed");										
								return;
							}
							mCamera = camcmd.cam;
							mCameraIdx = camcmd.idx;
						}
						if(mCamera == null) {
							android.util.Log.i(TAG, "Creating new Camera failed");
						}
							if(mCamera != null)
							{
								// Preview-only views and portrait live calls get a display
								// orientation of 90 degrees; otherwise the default orientation is
								// kept.
								if(!canPublish || (liveCall && liveChatContext.portraitMode))
									setOrientation(false);
								// Restores the zoom level that zoomIn/zoomOut last stored in
								// UiUtils, so zoom persists across reopen and toggleCamera.
								currentZoomLevel = UiUtils.getCurrentZoomLevel();
								UiUtils.setCameraZoom(mCamera, currentZoomLevel);
								
								// Uses the camera's preferred video size, or the first supported
								// preview size if it has none; dropin mode asks for 320x240.
								// Outside OncamMainActivity, setPreviewSize replaces any request
								// with 320x240 anyway.
								if(dropinContext == null)
								{
									Camera.Size size = mCamera.getParameters().getPreferredPreviewSizeForVideo();
									if (size == null)
									{	Camera.Parameters cameraParams = mCamera.getParameters();
										setPreviewSize(cameraParams.getSupportedPreviewSizes().get(0).width, cameraParams.getSupportedPreviewSizes().get(0).height,
												false);
									}else setPreviewSize(size.width, size.height, false);
								}
								else
									setPreviewSize(CAM_WIDTH_DEFAULT, CAM_HEIGHT_DEFAULT, false);
								// Reapplies the flash state stored in UiUtils to the newly opened
								// camera.
								UiUtils.flashOnOff(context, mCamera, UiUtils.isFlashOn());
							}
							// Requests 15 fps; setPreviewFPS picks the lowest supported rate of at
							// least 15, or the highest one if all are lower. restartPreview is
							// false because the preview has not started yet.
							setPreviewFPS( BaseVideoCapture.CAM_FPS_DEFAULT, false );
							// NV21 is the only format accepted by setPreviewFormat, and the frame
							// size math (width*height*3/2) assumes it.
							setPreviewFormat( ImageFormat.NV21, false );

					} catch (RuntimeException e) {
						android.util.Log.i(TAG, e.getMessage());
						e.printStackTrace();
					} catch (Exception e) {
						android.util.Log.i(TAG, e.getMessage());
						e.printStackTrace();
					}
					
					// Any open or setup failure leaves mCamera null, so the surface is not bound.
					if( mCamera == null ) {
						done.set(true);
						notify();
						return;
					}
					try {
						// The camera must be bound to the TextureView's SurfaceTexture before
						// startPreview; on failure the camera is released so a later open can
						// succeed.
						mCamera.setPreviewTexture( surface );
					} catch (IOException e) {
						android.util.Log.i(TAG, e.getMessage());
						mCamera.release();
						mCamera = null;
						done.set(true);
						notify();
						return;
					} catch (Exception e) {
						android.util.Log.i(TAG, e.getMessage());
						mCamera.release();
						mCamera = null;
						done.set(true);
						notify();
						return;
					}
					// In publish modes the owning activity's handler gets message 13 before
					// capture starts; preview-only mode just starts the preview.
					if(canPublish)
					{
						if(liveChatContext != null)
						{
							// Set before the second setPreviewSize so that its isPublishing ||
							// isRenderingWithOpenGL branch allocates the callback buffers and
							// registers onPreviewFrame.
							isRenderingWithOpenGL = true;
							liveChatContext.messageHandler.sendEmptyMessage(13);
							try {
								Camera.Size size = mCamera.getParameters().getPreferredPreviewSizeForVideo();
								if (size == null)
								{	Camera.Parameters cameraParams = mCamera.getParameters();
									setPreviewSize(cameraParams.getSupportedPreviewSizes().get(0).width, cameraParams.getSupportedPreviewSizes().get(0).height,
											false);
								}else setPreviewSize(size.width, size.height, false);
								
								try {
									// startCapture posts another task to the same cameraThread, so
									// the preview starts after this task has returned.
									startCapture();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(dropinContext != null)
						{
							dropinContext.messageHandler.sendEmptyMessage(13);
							try {
								startCapture();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					else
						startCapture();
					done.set(true);
					notify();
					return;
				}
			} // run
		};
		// The camera is opened on cameraThread; this method returns without waiting for it.
		cameraThread.post(cameraTask);
		if( done.get() ) {
			android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated"+
					"         T H E   C A M E R A   I S   O P E N ");		
		} else {
			android.util.Log.i(TAG, "BaseVideoCapture.surfaceCreated"+
					"         T H E   C A M E R A   I S    N O T   O P E N ");		
		}
		// Empty in this class; it is called with the facing that was requested.
		SetCameraIsFront(bFront);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Stops orientation updates before the synchronous release so no orientation callback runs
		// against a released camera.
		if(orientationManager != null) {
	    	orientationManager.disable();
	    	orientationManagerEnabled = false;
	    }
		Log.TRACE(TAG, "surfaceDestroyed");
		testSyncrounousReleaseCam();
		// Returning true lets the TextureView release its SurfaceTexture now that the camera no
		// longer renders into it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	/**
	 * return the current device orientation,
	 * -1 if not initialized
	 * @return
	 */
	public synchronized int getDeviceOrientation()
	{
		return this.deviceOrientation;
	}

	/**
	 * set the current device orientation
	 * @param deviceOrientation
	 */
	public synchronized void setDeviceOrientation(int deviceOrientation)
	{
		// Synchronized with the getter, since orientation callbacks and readers such as
		// onPictureTaken may be on different threads.
		this.deviceOrientation = deviceOrientation;
		
		UiUtils.logLn("PG: OUTGOINGCALL: onOrientationChanged: " + this.deviceOrientation);
		
		//if is main activity tell it the orientation so it can adjust itself
		 if(context instanceof OncamMainActivity) {
			 ((OncamMainActivity)context).setDeviceOrientation(deviceOrientation);
		 }
	}
	
	/**
	 * Implements the OncamOrientationListener interface.
	 * @param orientation Orientation of the screen.
	 */
	@Override
	public void onOrientationChanged(int orientation) {		
		// Only real changes are forwarded, which avoids repeated logging and activity updates for
		// the same orientation.
		if (this.deviceOrientation != orientation) {
			setDeviceOrientation(orientation);
		}
	}
	
    /**
     * Returns a CameraTuple whose cam is non-null on success; it returns null if no camera could
     * be opened, including on a device reporting zero cameras.
     */
    protected CameraTuple openCamera( int Facing ) throws RuntimeException
    {
    	CameraTuple camera = null;
    	// Re-enables frame rendering that a previous release turned off through
    	// stopRenderAllFrames.
    	stopRenderAllFrames.set(false);
    	firstframe = 2;
		// Search for a camera with the specified facing
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		android.util.Log.i(TAG, "Device has " + numberOfCameras + " camera(s).");

		// First pass: only cameras whose facing matches are tried, and the first one that opens
		// wins; a camera that throws while opening is skipped.
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Facing)
			{
				try
				{
					camera = new CameraTuple();
					android.util.Log.i(TAG, "Trying to open camera with facing specified...");
					camera.cam = Camera.open(i);
					camera.idx = i;
				} 
				catch (RuntimeException e)
				{
					android.util.Log.i(TAG, e.getMessage());
					e.printStackTrace();
					camera = null;
				} 
				if(camera != null && camera.cam != null) {
					android.util.Log.i(TAG, "Success opening camera with facing specified.");
					break;
				}
			}
		}
		
		// if failed to find a camera with the specified Facing, open any available camera
		if (camera == null || camera.cam == null) {
			android.util.Log.i(TAG, "No camera with facing specified was found. Trying to open any available camera...");
			// Second pass: any camera index is tried in order, so with a front camera requested on
			// a device with one back camera, index 0 opens and bFront stays true.
			for (int j=0; j < numberOfCameras; j++){
				try
				{
					camera = new CameraTuple();
					camera.cam = Camera.open(j);
					camera.idx = j;
				} 
				catch (RuntimeException e)
				{
					e.printStackTrace();
					android.util.Log.i(TAG, e.getMessage());
					camera = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					android.util.Log.i(TAG, e.getMessage());
					camera = null;
				}
				if (camera == null || camera.cam == null) {
					continue;
				}
				else {
					android.util.Log.i(TAG, "Success opening available camera.");
					break;
				}
			}
		}
		if(camera == null || camera.cam == null)
			android.util.Log.i(TAG, "Could not open any camera.");
		return camera;
    }
	
	public boolean getCameraFacing() {
		return bFront;
	}
	/**
	 * Called when publishing started
     * get video rolling
	 */
    
	public void publishingStarted()
	{
		// Runs on cameraThread; only the first call after a stop does anything, because
		// isPublishing guards against repeated starts.
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				Log.TRACE( TAG, "publishingStarted" );
				if( isPublishing == false ) {
					isPublishing = true;
	                Log.DEBUG( TAG, "starting or re-starting capture, now with callback buffers");
	                if(liveCall)
	                {
	                	// Passing is_preview_stopped restarts the preview only when
	                	// publishingStopped or a release stopped it. With isPublishing now true,
	                	// setPreviewSize also allocates callback buffers. Outside
	                	// OncamMainActivity, the requested size is replaced with 320x240.
	                	setPreviewSize(liveChatContext.clientConnection.videoWidth(), liveChatContext.clientConnection.videoHeight(), is_preview_stopped);
	                }
	                else if(dropinContext != null)
	                {
	                	if(dropinContext.fromDropinService)
	                		setPreviewSize(dropinContext.clientConnection.videoWidthServicePointer(), dropinContext.clientConnection.videoHeightServicePointer(), is_preview_stopped);
	                	else
	                		setPreviewSize(dropinContext.clientConnection.videoWidth(), dropinContext.clientConnection.videoHeight(), is_preview_stopped);
	                }
				}
				return null;
			} // call()
			public void onException( Exception e ) throws RuntimeException
			{
				e.printStackTrace();
			}
		});
	}
	
	public void renderingWithOpenGLStarted() { }
	
	public void onIncomingCallAccepted() { }
	
	public void onOutgoingCallAccepted() { }
	
	/**
	 * Convenience form that always stops and restarts the preview around the change.
	 */
	protected void setPreviewSize( int width, int height ) throws RuntimeException
	{
		setPreviewSize( width, height, true );
	}

	protected void setPreviewSize( int width, int height, boolean restartPreview ) throws RuntimeException
	{
		// Every mode except OncamMainActivity captures at 320x240, whatever was requested.
		if(!(context instanceof OncamMainActivity))
		{
			width = CAM_WIDTH_DEFAULT;
			height = CAM_HEIGHT_DEFAULT;
		}
		if( mCamera != null ) {
			android.util.Log.i(TAG, "Setting Camera preview size to " + width + "x"
					+ height);

			Camera.Parameters parameters = null;
			// Camera can already be released, so guard getParameters with try-catch
			try
			{
				// If the camera no longer gives parameters, it is released and reopened through
				// onSurfaceTextureAvailable, and this size request is dropped.
				parameters = mCamera.getParameters();
				if( parameters == null )
				{
					testSyncrounousReleaseCam();
					onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
					return;
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				testSyncrounousReleaseCam();
				onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
				return;
			}
			// Main activity: choose a camera size whose height/width ratio is within 0.15 of the
			// screen's width/height ratio, e.g. screen 1080x1920 gives 0.5625, so 1280x720
			// (0.5625) matches and 640x480 (0.75) does not.
			if(context instanceof OncamMainActivity)
			 {
				List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
				if(videoSizes == null || videoSizes.isEmpty())
					videoSizes = parameters.getSupportedPreviewSizes();
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				
				Double screenAspectRatio = Double.valueOf((double)metrics.widthPixels/(double)metrics.heightPixels);
				// The scan runs from the last index down to 1 and each match overwrites the
				// previous one, so the lowest matching index above 0 wins; index 0 is never
				// considered, and with no match the requested size is kept.
				for (int i = videoSizes.size() - 1; i > 0; i--)
				{
					Double h = Double.valueOf(videoSizes.get(i).height);
					Double aspectRatio = Double.valueOf(h / videoSizes.get(i).width);
					if(Math.abs(screenAspectRatio - aspectRatio) < 0.15)
					{
						width = videoSizes.get(i).width;
						height = videoSizes.get(i).height;
					}
				}
			}
			else
			{
				// Other modes: keep the requested size if the camera lists it, otherwise fall back
				// to the size with the smallest width, e.g. 1920x1080, 640x480 and 176x144 without
				// 320x240 gives 176x144.
				List<Camera.Size> cs = parameters.getSupportedPreviewSizes();
				android.util.Log.i(TAG, "Camera supports " + cs.size() + " different preview sizes:");
				boolean isSizeFound = false;
				int minWidth = cs.get(0).width;
				int minWidthPos = 0;
				for (int i = 0; i < cs.size(); i++)
				{
					android.util.Log.i(TAG, "Supported preview size #" + i + ": " + cs.get(i).width + "x" + cs.get(i).height);
					if(cs.get(i).width < minWidth)
					{
						minWidth = cs.get(i).width;
						minWidthPos = i;
					}
					if(cs.get(i).width == width && cs.get(i).height == height)
					{
						isSizeFound = true;
					}
				}
				if(!isSizeFound)
				{
					android.util.Log.i(TAG, "Camera does not support the specified size (" + width + "x" + height + ")");
					width = cs.get(minWidthPos).width;
					height = cs.get(minWidthPos).height;
				
					android.util.Log.i(TAG, "Setting Camera preview size to " + width + "x" + height);
				}
			}
			UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: isChatter: " + isChatter());
			UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: setPreviewSize: w: " + width + ": h: " + height);
			// The preview must be stopped before the parameters are applied when it is running;
			// callers pass false when it is not running yet.
			parameters.setPreviewSize(width, height);
			if (restartPreview) {
				mCamera.stopPreview();
			}
			mCamera.setParameters(parameters);
			// Stored only after setParameters succeeds, so frame handling and save() use the size
			// the camera is actually set to.
			dimensions = new ThreadSafeDimensions( width, height );
			if ( isPublishing || isRenderingWithOpenGL ) {
	            // NV21 frame: width * height luma bytes plus half as many chroma bytes
	            int	required_size = dimensions.width * dimensions.height * 3 / 2;
				android.util.Log.i(TAG, "frame_buffer_size = " + frame_buffer_size + ". required_size = " + required_size);
				android.util.Log.i(TAG, "Adding callback buffers.");
                // For 320x240 this is 115200 bytes; the size is set on every call in this branch,
                // since onPreviewFrame buffers must match the current preview size exactly.
                frame_buffer_size = required_size;
				// Four fresh buffers are queued on each call; the camera fills them in turn and
				// onPreviewFrame gives one back after each frame.
				for( int i = 0; i < CAM_MAX_BUFFERS; ++i ) {
					frame_buffer[i] = new byte[frame_buffer_size];
                    mCamera.addCallbackBuffer ( frame_buffer[i] );
                }
				// set onPreviewFrame() to be called whenever new frame was managed to get captured
				// into one of our buffers:
	            mCamera.setPreviewCallbackWithBuffer( this );

	            // The preview is restarted only if it was stopped above; startPreviewProtected
	            // also makes sure the out_video thread runs.
	            if (restartPreview)
	            	startPreviewProtected();
			}
			// Main activity sizes its TextureView to the chosen video size's aspect ratio.
			if(context instanceof OncamMainActivity)
			{
				optimalSize = new Point(width, height);
				updateTextureViewSize(width, height);
			}
			android.util.Log.i(TAG, "camera capture WxH parameters updated to "+width +"x" +height);
		}
	}
	
	/**
	 * Scales and centers the TextureView content through a transform. The video ratio is applied
	 * to the screen width to give a height, which treats the video as portrait. Example: screen
	 * 1080x1920, video 640x480, ratio 1.333, needed height 1440, below 1920, so the content is
	 * 1080x1440 with a 240 px top offset.
	 */
	private void updateTextureViewSize(int videoWidth, int videoHeight) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeigth = metrics.heightPixels;
		int width = screenWidth, height = screenHeigth;
		
		double videoRatio = (double)videoWidth/(double)videoHeight;
		
		// When the screen is taller than the video needs, the view fits the width and is centered
		// vertically; otherwise it fits the height and is centered horizontally.
		if(screenHeigth > (int)(screenWidth*videoRatio)) //fit by width
		{
			width = screenWidth;
			height = (int)(width*videoRatio);
		}
		else //fit by height
		{
			width = (int)(height/videoRatio);
			height = screenHeigth;
		}
		int xPos = (screenWidth - width)/2;
		int yPos = (screenHeigth - height)/2;
		final Matrix txform = new Matrix();
		mSurfaceView.getTransform(txform);
		
		// Scales are relative to the full-screen view, e.g. 1440/1920 gives a y scale of 0.75.
		float xScale=((float)width)/screenWidth;
		float yScale=((float)height)/screenHeigth;
		txform.setScale(xScale, yScale);
		txform.postTranslate(xPos, yPos);
		if(context instanceof OncamMainActivity)
		{
			 OncamMainActivity activity = (OncamMainActivity)context;
			 // setTransform must run on the UI thread, so the prepared matrix is posted there.
			 activity.runOnUiThread(new Runnable() {
			     @Override
				public void run() {
			    	 mSurfaceView.setTransform(txform);
			     }
			 });
		}
	}
	
	/**
	 * Starts the single out_video thread if none is running and returns true; it returns false in
	 * OncamMainActivity mode or on failure. It is synchronized with stopOut so start and stop do
	 * not interleave.
	 */
	synchronized boolean startOut()
	{
		// The main activity path never starts a sender, so frames there are not sent out.
		if(context instanceof OncamMainActivity) return false;
		try
		{
			if (out_video_thread == null)
			{
				final CountDownLatch latch = new CountDownLatch( 1 );
				out_video_thread = new Thread("out_video")
				{
					@Override
					public void run()
					{
						// The FPS limiter state is reset for each new sender, and the zero start
						// time makes the first checkFPS call open a fresh 10-second window.
						_mStartCapTime = 0;
						_mFpsStatNumber = 0;
						_mFpsStatStartTime = 0;
						_mFrameRate = 15;						
						latch.countDown();
						video_out();
					}
				};
				// Extra thread taking the video frames from the queue
				out_video_thread.start();
				// Waits at most 2 seconds for the thread to reset the counters before the preview
				// can produce frames.
				latch.await( 2, TimeUnit.SECONDS );
			}
			return true;
		}
		catch( Exception e)
		{		
			return false;
		}
	}

	
	/**
	 * Sender loop on the out_video thread: it takes frames from video_out_queue, spaces them at
	 * least 66 ms apart (about 15 fps), posts them, and returns their holders to
	 * video_released_queue. It exits on the one-byte stop marker or on any exception, including an
	 * interrupt.
	 */
	void video_out()
	{
		long last_time = 0;
		long time_delta = 0;
		
		try
		{
			captured_video_buffer cvb;
			while(true)
			{
				if(video_out_queue == null)
					return;
				cvb = video_out_queue.take();
				// A one-byte buffer is the marker queued by stopOut.
				if(cvb == null || cvb.buffer.length == 1)
				{
					return;
				}
				
				if(last_time==0)
				{
					last_time = System.currentTimeMillis();
				}
				else
				{
					// With a gap of 1 to 65 ms it sleeps for the rest, e.g. 20 ms after the last
					// frame gives a 46 ms sleep; a gap of 0 ms or 66 ms and more goes straight
					// out.
					time_delta = (System.currentTimeMillis() - last_time);
					if(time_delta < 66 && time_delta > 0) 
					{
						try 
						{ 
							Thread.sleep(66 - time_delta); 
						} 
						catch (Exception e) 
						{ 
						} 
					}
					last_time = System.currentTimeMillis();
				}	

				// During the first 10 frames, frames are posted only in one-to-one or host mode;
				// frames skipped here still count and are still recycled.
				if(localVideoFrameCount < 10)
				{
					localVideoFrameCount ++;
					if(liveChatContext != null && 
							(liveChatContext.isOneToOne() || liveChatContext.isHostMode())) {
						postPreviewFrame(cvb, null);
					}
					else if(dropinContext != null &&
							(dropinContext.isOneToOne() || dropinContext.isHostMode())) {
						postPreviewFrame(cvb, null);
					}
				}
				else {
					postPreviewFrame(cvb, null);
				}
							
				// The holder goes back for reuse by sendVideo; if the queue is full, the holder is
				// dropped.
				video_released_queue.offer(cvb);
			}		
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Draws locally through the connection in live calls, and in dropin calls only when the call
	 * is not one-to-one and this capture is the chatter.
	 */
	void drawLocalVideo(byte[] b)
	{
		if(liveCall) {
			liveChatContext.clientConnection.drawVideoFrame(b, dimensions.width, dimensions.height, bFront);
		}
		else if (dropinContext != null &&
			!dropinContext.isOneToOne()) {
			if (isChatter()) {
				dropinContext.clientConnection.drawVideoFrame(b, dimensions.width, dimensions.height, bFront);
			}
		}
	}

	/**
	 * Returns a buffer for the camera to refill and, if checkFPS allows it, queues b itself for
	 * the sender, so frames are not copied. A spare holder is reused from video_released_queue
	 * when its buffer length matches, otherwise a new one is made; a length mismatch after a size
	 * change also empties the pool.
	 */
	byte[] sendVideo(byte[] b, long ts, long pts)
	{
		byte[] retframe=null;
		captured_video_buffer cvb = null;
		cvb=video_released_queue.poll();
		if(cvb == null || cvb.buffer == null || cvb.buffer.length != b.length)
		{
			if(cvb != null && cvb.buffer != null && cvb.buffer.length != b.length)
				video_released_queue.clear();
			cvb = new captured_video_buffer();
			cvb.buffer = new byte[b.length];
		}
		
		// The holder's old array becomes the return value; onPreviewFrame hands it to the camera
		// as the next callback buffer.
		retframe = cvb.buffer;
		drawLocalVideo(b);

		// Frames the limiter rejects are drawn locally but not queued.
		if(checkFPS()) 
		{
			if (video_out_queue.size() > 10)
			{
		        android.util.Log.d( TAG,"Out length = " + 
		        		video_out_queue.size() + ", released = " + 
		        		video_released_queue.size());
				video_out_queue.clear();
			}

			// The holder now owns the camera's frame array until video_out has sent it and
			// recycled the holder.
			cvb.buffer = b;
			cvb.timestamp = ts;
			cvb.pts = pts;
		
			// After a successful offer, the queue is emptied and this frame is offered again,
			// which leaves only the newest frame queued.
			if(video_out_queue.offer(cvb)) 
			{
				video_out_queue.clear();
				video_out_queue.offer(cvb);
			}
		}

		return retframe;
	}

	/**
	 * Stops the sender by queuing the stop marker after emptying the queue, so put() has room and
	 * the marker is the next item taken. Clearing out_video_thread lets the next startOut create a
	 * new thread.
	 */
	synchronized void stopOut()
	{
		try
		{
			if(out_video_thread != null)
			{
				video_out_queue.clear();
				captured_video_buffer cvb = new captured_video_buffer();
				cvb.buffer = new byte[1];
				video_out_queue.put(cvb);
				out_video_thread = null;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
// Starts the preview, catching any exception thrown by the camera
	protected void startPreviewProtected()
	{
		try {
			// The sender thread is started before the preview so that queued frames have a
			// consumer.
			startOut();
			mCamera.startPreview();
			// Cleared only after startPreview succeeds, so a failed start still counts as stopped
			// for publishingStarted.
			is_preview_stopped = false;
		} catch( Exception e ) {
			android.util.Log.i(TAG, "Exception in startPreview");
			e.printStackTrace();
		}
	}

	/**
	 * Sets the camera preview FPS to the given value, rounded up
	 * @param fps
	 */
	public void adaptFPS( final float fps )
	{
		// Rounds up before choosing a supported rate, e.g. 12.2 becomes 13, then the lowest
		// supported rate of at least 13.
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				Log.TRACE( TAG, "adaptFps(" + fps + ")" );
				setPreviewFPS( (int)Math.ceil( fps ) );
				return null;
			} // call()
		} );
	}

	protected void setPreviewFPS( final int fps ) throws RuntimeException
	{
		// Convenience form that restarts the preview around the change.
		setPreviewFPS( fps, true );
	}
	
	protected void setPreviewFPS( final int fps, boolean restartPreview ) throws RuntimeException
	{
		if( mCamera == null ) {
			Log.DEBUG( TAG, "tried to set preview fps with null camera" );
			return;
		}
		Log.TRACE( TAG, "setPreviewFPS(" + fps + ")" );
		Camera.Parameters cameraParams = mCamera.getParameters();
		List<Integer> fs = cameraParams.getSupportedPreviewFrameRates();
		Log.DEBUG( TAG, "Camera supports " + fs.size() + " different fps:" );
		for( int i = 0; i < fs.size(); i++ ) {
			Log.DEBUG(TAG,"Supported fps #" + i + ": " + fs.get( i ) );
		}

		// With an empty supported list, new_fps is -1 and is still applied if it differs from
		// currentFPS.
		int new_fps = findNearestNumber( fps, fs );
		Log.DEBUG(TAG,"Nearest preview value to defined FPS value is: " + new_fps);
		// Avoid changing camera parameters if no changes needed
		if( new_fps != currentFPS ) {
			Log.DEBUG( TAG, "Setting new camera capture fps. New fps is "+new_fps+". Previous fps was " + currentFPS );
			cameraParams.setPreviewFrameRate( new_fps );
			//If preview should be restarted, stop it before changing the fps value
			if (restartPreview) {
				mCamera.stopPreview();				
			}
			
			// currentFPS changes only if setParameters succeeded, so a failed change is retried on
			// the next request with the same value.
			boolean done = false;
			try {
				mCamera.setParameters( cameraParams );
				done = true;
			} catch (RuntimeException e) {
				Log.ERROR( TAG, "Error setting new camera capture fps to " + new_fps + ". Error msg: " + e.getMessage());
			}
			// The buffered callback is registered again after the parameter change.
			mCamera.setPreviewCallbackWithBuffer( this );
			//If preview should be restarted after changing it to a new fps value
			//then startPreview() call should be made
			if (restartPreview) {
				startPreviewProtected();
			}
			if (done) {
				currentFPS = new_fps;
				Log.DEBUG( TAG, "New camera capture fps set to " + new_fps + " successfully." );
			} else {
				Log.DEBUG( TAG, "Couldn't set new camera capture fps. Using previous or default fps value now." );
			}
		} else {
			Log.DEBUG( TAG, "No need to set new camera capture fps because new fps value ("+new_fps+") is equal to previous ("+ currentFPS +")." );
		}
	}

	protected void setPreviewFormat( int format ) throws RuntimeException
	{
		setPreviewFormat( format, true );
	}

	protected void setPreviewFormat( int format, boolean restartPreview  ) throws RuntimeException
	{
		if( mCamera == null )
			return;
		Log.TRACE( TAG, "setPreviewFormat" );
		// We cannot currently decode other formats than NV21
		if( format != ImageFormat.NV21 )
			throw new RuntimeException( "Formats other than NV21 are not currently supported" );
		// The format is applied through a fresh parameters object, with the preview stopped around
		// it when restartPreview is true.
		Camera.Parameters cameraParams = mCamera.getParameters();
		cameraParams.setPreviewFormat( format );
		Log.INFO( TAG, "Set preview format to " + format );
		if (restartPreview) {
			mCamera.stopPreview();			
		}
		mCamera.setParameters( cameraParams );
		// The buffered callback is registered again after the parameter change.
		mCamera.setPreviewCallbackWithBuffer( this );
		if (restartPreview) {
			startPreviewProtected();
		}
	}

	/**
	 * Posts the preview start to cameraThread, so it runs after earlier camera tasks; a null
	 * camera only logs.
	 */
	public void startCapture()
	{
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
		        Log.TRACE( TAG, "startCapture" );
				if( mCamera == null )
		            android.util.Log.i(TAG, "tried to start capture with null camera");
				else
					startPreviewProtected();
				return null;
			} // call()
		});
	}

	public void onActivityOrientationChange(final boolean isLandscape)
	{
		Log.TRACE( TAG, "onActivityOrientationChange(" + isLandscape + ")" );
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				setOrientation(isLandscape);
				return null;
			} // call()
		} );
	}

	protected void setOrientation(boolean isLandscape)
	{
		if( mCamera == null )
			Log.DEBUG( TAG, "tried to set camera orientation with null camera" );
		else {
			Log.DEBUG( TAG, "setting display orientation for " + (isLandscape ? "landscape" : "portrait") + " Activity" );
			// Landscape uses display rotation 0 and portrait uses 90 degrees.
			mCamera.setDisplayOrientation( isLandscape ? 0 : 90 );
		}
	}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the sizes from both specs whatever their mode, so the view fills what the parent
        // offers.
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only the TextureView child is laid out, and only when the bounds changed.
        if (changed && getChildCount() > 0)
        {
            final View view = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            // Preview-only mode shows the camera across the whole view; publish modes shrink it to
            // 1x1 so the preview keeps running without being visible.
            if( ! canPublish )
            {
            	view.layout(0, 0, width, height);
            }
            else if( liveCall )
            {
                // one pixel preview in the bottom right corner
                int previewWidth = width;
                int previewHeight = height;

            	// One pixel at the bottom-right, e.g. bounds 720x1280 give (719,1279)-(720,1280).
            	view.layout(previewWidth-1, previewHeight-1, previewWidth, previewHeight);
            }
            else
            {
                // one pixel preview in the center
                int previewWidth = width / 2;
                int previewHeight = height / 2;
            	// One pixel at the center, clamped so the right and bottom edges never pass the
            	// view bounds.
            	view.layout(previewWidth, previewHeight, previewWidth+1<=width?previewWidth+1:width, previewHeight+1<=height?previewHeight+1:height);
            }
        }
    }
    
	public void surfaceCreated(final SurfaceHolder holder) 
	{
	}
	
	/**
	 * Releases the camera on cameraThread and blocks the caller until that has finished or about 3
	 * seconds have passed: 6 waits of 500 ms, then it gives up and returns anyway. An interrupt
	 * also ends the wait early.
	 */
	public void testSyncrounousReleaseCam()
	{
		int waitCounter = 0;
		localVideoFrameCount = 0;
		android.util.Log.i(TAG, "R E L E A S I N G   Camera object");
		// Marks rendering as stopped before the release runs; canLoadFrames then returns false
		// until the next open.
		stopRenderAllFrames.set(true);
		final AtomicBoolean rel_done = new AtomicBoolean( false );

		Runnable r = new Runnable()
		{
			public void run()
			{
				// Both sides lock the Runnable object itself, so notify() here wakes r.wait() in
				// the caller.
				synchronized(this)
				{
					android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()    RELEASE    C A M E R A   tid="+
					Thread.currentThread().getId() );
					try
					{
						// Marked stopped so a later publishingStarted restarts the preview.
						is_preview_stopped = true;
						if(mCamera != null)
						{
							// Callbacks are removed and the preview is stopped before release, so
							// onPreviewFrame is not called on a released camera.
							mCamera.setPreviewCallbackWithBuffer( null );
							mCamera.stopPreview();
							mCamera.setPreviewCallback(null);
							// The sender thread is stopped before the camera goes away.
							stopOut();

							mCamera.release();
							mCamera = null;
							UiUtils.logLn("PG: VIDEO_ISSUE: BaseVideoCapture: testSyncrounousReleaseCam: camera released");
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					finally
					{
						// The finally block sets the flag even if the release threw, so the
						// waiting caller is woken on failure too.
						rel_done.set(true);
						notify();
					}
					android.util.Log.i(TAG, "BaseVideoCapture.testDestroyCam()  D O N E  RELEASE   C A M E R A   tid="+
							Thread.currentThread().getId() );
					rel_done.set(true);
					notify();
				}
			}
		}; // new Runnable

		cameraThread.post( r );
		// The flag is checked before each wait, so a release that finished before this block runs
		// is not missed.
		synchronized(r) 
		{
			while ( !rel_done.get() )
			{
				try 
				{
					android.util.Log.i(TAG, "  BaseVideoCapture.testSyncrounousReleaseCam      W A I T I N G   F O R   Camera object");
					r.wait(500);
					// The counter goes up after every 500 ms wait, so the sixth timed-out wait
					// ends the loop.
					if(++waitCounter > 5)
					{
						android.util.Log.i(TAG, "  BaseVideoCapture.testSyncrounousReleaseCam     IF CAMERA CAPTURE DOES NOT RESUME, TRY REBOOTING YOUR DEVICE");
						break;
					}
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
					break;
				}
			}
 		}		
		android.util.Log.i(TAG, "        THE CAMERA IS      R E L E A S S E D    Camera object");
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if(orientationManager != null) {
	    	orientationManager.disable();
	    	orientationManagerEnabled = false;
	    }
		Log.TRACE(TAG, "surfaceDestroyed");
		testSyncrounousReleaseCam();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.TRACE(TAG, "surfaceChanged");
	}
	
	private long _mStartCapTime = 0;
	private long _mFpsStatNumber = 0;
	private long _mFpsStatStartTime = 0;
    private int _mFrameRate = CAM_FPS_DEFAULT;	
	/**
	 * Frame limiter at _mFrameRate (15, about 66.7 ms per frame): frame n is allowed while n <
	 * elapsed/66.7 + 0.3. At elapsed 1000 ms, 15 allows up to 16 frames. Every 10 seconds the
	 * window restarts from now with a zero count; with the start time at 0 after startOut, the
	 * very first call also restarts it.
	 */
	boolean checkFPS()
	{
		// current timestamp
		long now = System.currentTimeMillis();
		
		double timePerFrame = 1000.0/_mFrameRate;
		double time = now-_mStartCapTime;
		// Example: 200 ms into the window with 3 frames sent, 200/66.7 + 0.3 = 3.3 and 3.3 <= 3 is
		// false, so frame 4 goes through; a fifth frame at 210 ms (3.45 <= 4) is dropped.
		if((time / timePerFrame) + 0.3 <= _mFpsStatNumber)
			return false;
		_mFpsStatNumber++;
		double mFps = _mFpsStatNumber / (time / 1000.0);

		if((now - _mFpsStatStartTime) > 10000)
		{
			_mStartCapTime = now;
			_mFpsStatNumber = 0;
			_mFpsStatStartTime = now;
		}
		
	   return true;

}
	
	/**
	 * Forwards a frame only when this capture is the chatter and is publishing or rendering;
	 * otherwise the same array goes straight back to the camera. Every path ends by returning a
	 * buffer with addCallbackBuffer, which keeps the camera's pool of CAM_MAX_BUFFERS arrays from
	 * running dry.
	 */
	@Override
	/**
	 * This is what is called whenever new preview frame is available.
	 * @param b Incoming data array
	 * @param camera Camera itself
	 */
	public void onPreviewFrame( final byte[]b, final Camera camera )
	{
		byte[] bytes = b;
		if(isChatter())
		{
			if(isPublishing || isRenderingWithOpenGL)
			{	
				// Microsecond presentation time from the monotonic clock.
				long pts = System.nanoTime();
				pts = pts/1000; 
				
				// The first frame while publishing starts a background SNTP request and sends a
				// JPEG of the frame to the connection.
				if( isFirstFrame && isPublishing && bytes != null)
				{
					isFirstFrame = false;
					// The SNTP request runs on its own thread so the camera callback does not wait
					// up to 5 seconds; postPreviewFrame uses the result once mIsSntpSync is set.
					Thread sntp = new Thread()
					{
						@Override
						public void run() {
							Log.DEBUG( TAG, "getting sntp time" );
							mIsSntpSync = mSntp.requestTime( "cn.pool.ntp.org", 5000 );
							Log.DEBUG( TAG, "sntp time returned " + mIsSntpSync );
						}
					};
					sntp.start();
						
					Log.DEBUG( TAG, "Converting the first captured frame to jpeg..." );
					isFirstFrame = false;
				
					// Encodes at quality 50 and Base64 (DEFAULT flags, which add line breaks); if
					// compression fails, an empty string is sent.
					YuvImage yuvimage = new YuvImage( bytes, ImageFormat.NV21, dimensions.width, dimensions.height, null );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					
					String imageBase64Data = "";
					if( yuvimage.compressToJpeg( new Rect( 0, 0, dimensions.width, dimensions.height ), 50, baos ) ) {
						imageBase64Data = Base64.encodeToString( baos.toByteArray(), Base64.DEFAULT );
				
						Log.DEBUG( TAG, "Success converting the first captured frame to jpeg" );
					} else {
						Log.ERROR( TAG, "Error converting the first captured frame to jpeg" );
					}
					// Not a live call here means dropin mode, which reaches this code only with
					// dropinContext set.
					if(liveCall)
					{
						liveChatContext.clientConnection.saveFirstVideoFrame(imageBase64Data);
					}
		        	else
		        	{
		        		if(dropinContext.fromDropinService)
		            		dropinContext.clientConnection.saveFirstVideoFrameServicePointer(imageBase64Data);
		        		else
		        			dropinContext.clientConnection.saveFirstVideoFrame(imageBase64Data);
		        	}
				}
				// bytes now points at the spare array from sendVideo, while the captured array
				// stays with the sender.
				bytes = sendVideo(bytes, videoTimeStamp, pts);
			}
		}
		// Giving a buffer back is required for setPreviewCallbackWithBuffer, since the camera
		// drops frames when it has no free buffer.
		camera.addCallbackBuffer( bytes );
	}
	
	/**
	 * Sends one frame with a timestamp. The first SNTP result sets the base to NTP time plus the
	 * time elapsed since the NTP reference; without it, the base is the wall clock on first use.
	 * Each frame then adds 66 ms, e.g. base 1,000,000 gives 1,000,066 and then 1,000,132, whatever
	 * the real capture time.
	 */
	public void postPreviewFrame(captured_video_buffer vbuff, final Camera camera)
	{
		try
		{
			if( isPublishing || (isRenderingWithOpenGL && vbuff != null && vbuff.buffer != null) )
			{
				// The sync flag is consumed so the NTP base is applied once; later frames only
				// step by 66 ms.
				if (mIsSntpSync) {
					videoTimeStamp = mSntp.getNtpTime() + SystemClock.elapsedRealtime() - mSntp.getNtpTimeReference();
					mIsSntpSync = false;
				}
				else
				{
					if(videoTimeStamp == 0)
						videoTimeStamp = System.currentTimeMillis();
				}
		        videoTimeStamp += 66;
		        vbuff.timestamp = videoTimeStamp;

				int res;
				// Live calls send through the live chat connection; dropin sends only while
				// publishing, through the service or the regular connection. A negative result is
				// logged and the frame is not retried.
				if(liveCall)
				{
					res = liveChatContext.clientConnection.sendVideoFrame(vbuff.buffer, dimensions.width, dimensions.height,
							liveChatContext.portraitMode, vbuff.pts,
							vbuff.timestamp, bFront,
							liveChatContext.sendVideoFlag);
					if(res < 0)
						android.util.Log.e("SEND_VIDEO", "SEND :: Java :: send failed");
				}
				else if(isPublishing)
				{
					if(dropinContext.fromDropinService)
						res = dropinContext.clientConnection.sendVideoFrameServicePointer(vbuff.buffer,
								dimensions.width, dimensions.height, true, vbuff.pts,
								vbuff.timestamp, bFront, false);
					else 
						res = dropinContext.clientConnection.sendDroppinVideoFrame(vbuff.buffer,
								dimensions.width, dimensions.height, true, vbuff.pts,
								vbuff.timestamp, bFront, false);
					if( res < 0)
						Log.ERROR( TAG, "Error handling the Camera video frame");
				}

				// onFirstOpenGLFrame fires once per instance, after the first frame that reached
				// this point.
				if(isFirstOpenGLFrame){
					isFirstOpenGLFrame = false;
					onFirstOpenGLFrame();
				}
			} 
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void renderLocalVideoFrame(byte[] data) {
		// A copy is stored because the camera reuses the source array for later frames.
		yuvData = data.clone();
	}
		
	/**
	 * Called when publishing stopped
	 */
	public void publishingStopped() { 
		// Runs on cameraThread. The preview stops and callbacks are removed, but the camera stays
		// open for a later publishingStarted.
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				Log.TRACE( TAG, "publishingStopped" );
				isPublishing = false;
				// We must reset current buffer to avoid re-entering particular size
				frame_buffer_size = 0;

				if( mCamera == null )
					Log.DEBUG( TAG, "tried to stop preview with null camera" );
				else {
					// Marks the preview stopped so the next publishingStarted restarts it while
					// reapplying the size.
					is_preview_stopped = true;
					mCamera.setPreviewCallbackWithBuffer(null);
		           	mCamera.stopPreview();
		          	mCamera.setPreviewCallback(null);
				}
				return null;
			} // call()
			
		});
	}
	
	/**
	 * Reopens through the normal open path; if the camera is still held, the task sees it and does
	 * nothing.
	 */
	public void unfreezeCameraPreview() {
		Log.TRACE(TAG,""+ComponentLogTags.TAG);
		onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
	}
	
	public void destroy() {
		Log.TRACE( TAG, "BaseVideoCapture.destroy()" );
    }

	/**
	 * Returns the smallest supported value of at least requested_fps, else the largest supported
	 * value, else -1 for an empty list. Example: [30, 15, 24] sorts to [15, 24, 30]; a request of
	 * 20 gives 24 and a request of 60 gives 30.
	 */
	protected static int findNearestNumber( int requested_fps, List<Integer> fs )
	{
            // Default value: -1 means we failed to choose any fps
            int nearest_number = -1;
            Integer [] sorted_array = fs.toArray( new Integer[fs.size()] );
            Arrays.sort( sorted_array );
            for( int i = 0; i < fs.size(); ++i )
            {
                    if( sorted_array[i] >= requested_fps )
                    {
                            nearest_number = sorted_array[i];
                            break;
                    }
                    // In case if requested value wasn't so lucky, use largest one
                    // at least so far, it might be next one in FOR cycle
                    nearest_number = sorted_array[i];
            }
            return nearest_number;
	}

	/**
	 * Receives the final bitmap from onPictureTaken, or null when a capture step fails.
	 */
	protected BitmapCallback snapListener		= null;

	protected void setSnapListener(BitmapCallback bmapListener)
	{
		Log.TRACE(TAG, "");
		this.snapListener = bmapListener;
	}

	public void takePicture( final BitmapCallback listener )
	{
		cameraThread.post( new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				try {
					Log.TRACE( TAG, "taking picture" );
					// The first listener stays in place; later calls do not replace it.
					if(snapListener == null)
						setSnapListener(listener);
					if( mCamera == null )
					{
                    	Log.DEBUG( TAG, "tried to take picture with null camera" );
                    	if(snapListener != null)
                    		snapListener.onImageLoaded(null);
					}
                    else
                    {
                    	Camera.Parameters parameters = mCamera.getParameters();
                    	try
                    	{
	                        // The picture size follows the preferred video size, or the first
	                        // supported preview size; a failure here still lets the picture be
	                        // taken at the current size.
	                        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
	                        if (size == null)
	                        	parameters.setPictureSize(parameters.getSupportedPreviewSizes().get(0).width, 
	                        			parameters.getSupportedPreviewSizes().get(0).height);
	                        else parameters.setPictureSize(size.width, size.height);
	                        mCamera.setParameters(parameters);
                    	}
                    	catch (Exception e)
                    	{
							e.printStackTrace();
						}
                    	// Focus runs first and the shot is taken in its callback, with
                    	// onPictureTaken receiving the JPEG.
                    	mCamera.autoFocus(mAutoFocusCallback);
                    }
				} catch (Exception e) {
					if(snapListener != null)
						snapListener.onImageLoaded(null);
					Log.ERROR(TAG,"takePicture " + e);
				}
				return null;
			} // call()
		} );
	}
	
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback()
	{
		public void onAutoFocus(boolean success, Camera camera)
		{
			try
			{
				// Called whether or not focusing succeeded; a failure reports null to the
				// listener.
				mCamera.takePicture(null, null, BaseVideoCapture.this);
			}
			catch (Exception e)
			{
            	if(snapListener != null)
            		snapListener.onImageLoaded(null);
			}
		}
	};	

	public void toggledestroy()
	{

	}
	
	/**
	 * Runs on cameraThread and switches between torch and off. The callback is told only after
	 * setParameters succeeded.
	 */
	public void flashOnOff(final boolean newFlashState, final OncamCameraSpaceView.FlashStateListener callback)
	{
		cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {
				if (mCamera == null)
					Log.DEBUG(TAG, "tried to take picture with null camera");
				else {
					Camera.Parameters p;
					p = mCamera.getParameters();
					if (p != null)
					{
						try {
							if (newFlashState) {
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								mCamera.setParameters(p);
							} else {
								p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								mCamera.setParameters(p);
							}
							if(callback != null) {
								callback.onFlashStateChanged(newFlashState);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				return null;
			}
		});
	}
	
	public void zoomIn() {
		cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {			
				if (mCamera == null) {
					Log.DEBUG(TAG, "tried to take picture with null camera");
				}
				else {
					Camera.Parameters parameters = mCamera.getParameters();
					if (parameters != null) {
						maxZoomLevel = parameters.getMaxZoom();
						// Smooth zoom is animated by the camera; otherwise the level is set
						// directly. Either way it is capped at getMaxZoom().
						if (parameters.isZoomSupported() &&
							parameters.isSmoothZoomSupported()) {
							if (currentZoomLevel < maxZoomLevel) {
								currentZoomLevel++;
								try{
									mCamera.startSmoothZoom(currentZoomLevel);
								}catch(Exception ex){ }
							}
						}
						else if (parameters.isZoomSupported() &&
								!parameters.isSmoothZoomSupported()) {
							if (currentZoomLevel < maxZoomLevel) {
								currentZoomLevel++;
								parameters.setZoom(currentZoomLevel);
								
								try {
									mCamera.setParameters(parameters);
								}
								catch(Exception ex){ }
							}						
						}
						// The camera's own zoom value is stored, and onSurfaceTextureAvailable
						// restores it after a reopen.
						UiUtils.setCurrentZoomLevel(mCamera.getParameters().getZoom());
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Same as zoomIn in the other direction, with the level held at 0 or above.
	 */
	public void zoomOut() {
		cameraThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			public Void call() throws Exception {			
				if (mCamera == null) {
					Log.DEBUG(TAG, "tried to take picture with null camera");
				}
				else { 
					Camera.Parameters parameters = mCamera.getParameters();
					if (parameters != null) { 
						if (parameters.isZoomSupported() &&
							parameters.isSmoothZoomSupported()) {
							if (currentZoomLevel > 0) {
								currentZoomLevel--;
								try{
									mCamera.startSmoothZoom(currentZoomLevel);
								}catch(Exception ex){ }
							}
						}
						else if (parameters.isZoomSupported() &&
								!parameters.isSmoothZoomSupported()) {
							if (currentZoomLevel > 0) {
								currentZoomLevel--;
								parameters.setZoom(currentZoomLevel);
								
								try{
									mCamera.setParameters(parameters);
								}catch(Exception ex){ }
							}						
						}
						UiUtils.setCurrentZoomLevel(mCamera.getParameters().getZoom());
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Writes the NV21 data as a quality-90 JPEG named by the current time in milliseconds; data
	 * must match the current dimensions, and failures are only printed.
	 */
	public void save(byte[] data)
	{
		try
		{
			YuvImage yuvimage = new YuvImage( data, ImageFormat.NV21, dimensions.width, dimensions.height, null );
			String fdp = CommonUtils.getVideoFileDirPath();
			File f = new File(fdp);
			if(!f.exists())
				f.mkdirs();
			// The stream is closed in finally, so a failed compression does not leave the file
			// open.
			FileOutputStream fos = new FileOutputStream(new File(f,System.currentTimeMillis()+".jpg"));
			try
			{
				yuvimage.compressToJpeg(new Rect(0,0,yuvimage.getWidth(), yuvimage.getHeight()), 90, fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the JPEG, rotates it to match the display, gives it to the listener and restarts the
	 * preview, since taking a picture stops it.
	 */
	@Override
	public void onPictureTaken( byte[] data, Camera camera )
	{
		Log.TRACE(TAG, "onPictureTaken");
		Bitmap originalPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraIdx, camInfo);
		Log.INFO(TAG, "camera orientation:"+camInfo.orientation);
		// Publishing views use an extra 90 degrees, while preview-only views and portrait live
		// calls use 0. Example: back camera with sensor orientation 90 in a preview-only view
		// rotates by 0+90 = 90.
		int disp_rot = 90;
		if(!canPublish ||
				(liveCall && liveChatContext.portraitMode))
			disp_rot= 0;
		Log.INFO(TAG, "display rotation:"+disp_rot);
		
		Bitmap rotateBitmap = null;
		// Front pictures are also mirrored through CommonUtils.flipBitmap and scaled to screen
		// size. At device orientation 0 they are rotated by display plus sensor angle before
		// flipping; otherwise they are flipped first and rotated by sensor angle plus 180.
		if(bFront) {
			if(deviceOrientation == 0)
				rotateBitmap = getScaledBitmap(CommonUtils.flipBitmap(CommonUtils.rotateBitmap(originalPicture, disp_rot+camInfo.orientation)));
			else {
				rotateBitmap = getScaledBitmap(CommonUtils.rotateBitmap(CommonUtils.flipBitmap(originalPicture), camInfo.orientation+180));
			}
		}
		else
			rotateBitmap = CommonUtils.rotateBitmap(originalPicture,disp_rot+camInfo.orientation);
		
		if(snapListener != null) {
			snapListener.onImageLoaded(rotateBitmap);
		}	
		
		startPreviewProtected();
	}
	
	/**
	 * Center-crops and scales to the screen size; OPTIONS_RECYCLE_INPUT lets ThumbnailUtils
	 * recycle the source bitmap.
	 */
	private Bitmap getScaledBitmap(Bitmap rotatedBmp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return ThumbnailUtils.extractThumbnail(rotatedBmp, metrics.widthPixels, metrics.heightPixels, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
	
	public BaseCameraPlayback initCameraPlaybackView() {
		return null;
	}
	
	public void onFirstOpenGLFrame() {
	}
	
	public void destroyCameraPlaybackView() {
	}
	
	public void pauseCameraPlaybackView() {
		if (cameraPlaybackView != null) {
			cameraPlaybackView.onPause();
			Log.DEBUG(TAG, "paused cameraPlaybackView");
		}
	}
	
	public void resumeCameraPlaybackView() {
		if (cameraPlaybackView != null) {
			cameraPlaybackView.onResume();
			Log.DEBUG(TAG, "resumed cameraPlaybackView");
		}
	}
	
	public boolean isCameraPlaybackViewActive() {
		return cameraPlaybackView != null;
	}
	
	public void requestRenderRemoteFrame() {
	}
	
	public void setRemoteImage(byte[] data, int last_x, int last_y) {
	}
	
	/**
	 * Releases synchronously first so the new open does not find a camera still held; the reopen
	 * itself is posted and finishes later on cameraThread.
	 */
	public void toggleCamera() {
		testSyncrounousReleaseCam();
		bFront = !bFront;
		onSurfaceTextureAvailable(mSurfaceView.getSurfaceTexture(), 0, 0);
		SetCameraIsFront(bFront);
	}
	
	public void SetCameraIsFront(boolean FaceCamF) {		
	}
	
	public void SetCaptureOrientation(int Orientation) {		
	}
	
	/**
	 * Purpose: To load a raw resource into a byte[].
	 * @param id: Resource ID.
	 * @return: The resource's content in byte[] format, if the resource is found.  If not, return null;
	 */
	public byte[] loadRawResource(int id) {
		// Returns the raw resource's bytes, or null when the resource can't be opened or read.
		byte[] b = null;
		try
		{
		    InputStream is = getContext().getResources().openRawResource(id);
		    try
		    {
		        // The array is sized from available() and filled with one read() call.
		        int size = is.available();
		        b = new byte[size];

		        is.read(b, 0, b.length);
		    }
		    catch (IOException e)
		    {
		        android.util.Log.i("mytag", e.toString());
		        b = null;
		    }
		    finally
		    {
		        try
		        {
		            is.close();
		        }
		        catch (IOException e)
		        {
		            android.util.Log.i("mytag", e.toString());
		        }
		    }
		}
		catch (Exception e)
		{
			android.util.Log.i("mytag", "raw resource not found.");
			b = null;
		}
		return b;
	}
	
	/**
	 * Holds an opened camera with its index; the index is used later for getCameraInfo when
	 * rotating pictures.
	 */
	public class CameraTuple {
		Camera cam;
		int idx;
	}
}
