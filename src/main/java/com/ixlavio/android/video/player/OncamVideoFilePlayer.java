/*
 * Plays a local .mkv or .mov file inside a view. One path uses native playback that renders into
 * this GL surface and feeds decoded audio to an AudioTrack. The other, used for .mov paths outside
 * the one-on-one and iOS recording modes, has a MediaPlayer draw into a TextureView. A state
 * machine gates the lifecycle: pause, resume and stopPlayer each request a PlayerState, and that
 * state's handler, found by reflection, runs only if the current state lists the target.
 * Construction requests Initialize, which picks the path; a later surface change or texture
 * availability requests Start. The static GL and audio locks serialize rendering, resizing and
 * audio-track work across all player instances.
 */
package com.ixlavio.android.video.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.video.BaseGLSurfaceView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OncamVideoFilePlayer extends BaseGLSurfaceView implements OncamApplication.NativeEventListener
{
	private static final String TAG = OncamVideoFilePlayer.class.getSimpleName();

	// Marks the .mov path, which plays through a MediaPlayer instead of the native player
	private static final long MOV_PLAYER_INSTANCE = -1;

	/**
	 * Zero means no player, MOV_PLAYER_INSTANCE selects the MediaPlayer path, and any other value
	 * is the handle returned by initializeVideoPlayback; isPlayerValid and the path branches all
	 * test this one field.
	 */
	private long playerInstance = 0;
	/**
	 * Native renderer handle from createOpenGL; zero until initGLES runs and again after the GL
	 * thread's onDestroy frees it, and initialize abandons the GL path while it is zero.
	 */
	private long openGLPointer = 0;

	private boolean recorderTypeIOS = false;
	/**
	 * Set only through onPlayerPause and onPlayerResume; on the .mov path isPaused() asks the
	 * MediaPlayer instead.
	 */
	private boolean isPaused = false;
	private boolean enableUserOrientation = false;
	private AudioTrack audioTrack = null;
	/**
	 * Read by initialize to pick the playback path and rotation, and by onSurfaceChanged to pick
	 * the sizing rule; only the three-argument constructor sets it before initialize runs.
	 */
	private OncamPlayerMode playerMode = OncamPlayerMode.CameraRecording;
	protected boolean isDestroyed = false;
	/**
	 * Passed only to the native player; the MediaPlayer path always loops whatever this says.
	 */
	protected boolean is_loop = true;
	private String media_file_path = null;
	private OncamPlayerStateMachine sm = new OncamPlayerStateMachine();
	/**
	 * Static, so resize and draw callbacks of every player instance run one at a time.
	 */
	private static ReentrantLock gl_context_lock = new ReentrantLock();
	/**
	 * Static like the GL lock; it guards audio-track setup, writes, start and stop for all
	 * players.
	 */
	private static ReentrantLock audio_context_lock = new ReentrantLock();
	private OncamVideoFilePlayerListener listener = null;
	private Display display = null;
	private int original_audio_mode = -1;
	private int minBufferSizeInBytes = 0;
	private boolean cameraParameterUsed = false;
	/**
	 * Both exist only on the .mov path: the TextureView is made once in initialize, and a new
	 * MediaPlayer is built each time the texture becomes available.
	 */
	private MediaPlayer movPlayer = null;
    private TextureView movTexture = null;
    private Point optimalSize = null;
    private static boolean is_audio_run = false;
    private static CountDownLatch stop_latch = new CountDownLatch(1);
    private Point display_size = null;
    private DisplayMetrics display_metrics = null;
    /**
     * Built by initMetadata; its sample rate sizes the AudioTrack and its dimensions feed the
     * renderer's view-rectangle math.
     */
    private MkvFileMetadata mkvFileMetadata = null;
    /**
     * Limits onPlayerInitialized to one call per instance, although every new texture builds a new
     * MediaPlayer.
     */
    private boolean isMediaPlayerInitialized = false;
    /**
     * Static count raised by initAudioPlayer and lowered by startAudioPlayback; when it returns to
     * zero the audio mode is set to MODE_NORMAL again.
     */
    private static int audio_track_user_count = 0;
    /**
     * Position in milliseconds saved when the texture is destroyed, restored with seekTo on the
     * next texture, then cleared.
     */
    private int curentMediaPlayerPosition = 0;
    static boolean is_first = false;
    ByteBuffer bytes = null;
    Surface base = null;

    private static MediaPlayer last_instance = null;

	/**
	 * Event ids: 0 and 1 select the started and stopped callbacks in playerEvent, and 10 to 12 are
	 * native event targets handled in onNativeEventReceived.
	 */
	private static final int OncamVideoFilePlayerStateStartedEventId = 0;
	private static final int OncamVideoFilePlayerStateStoppedEventId = 1;
	private static final int OncamVideoFilePlayerSeekVideoBuffer = 10;
	private static final int OncamVideoFilePlayerProgress = 11;
	private static final int OncamVideoFilePlayerInitialVideoBUffer = 12;

	/**
	 * GL-thread callbacks installed by initGLES. On each surface change they compute the video's
	 * view rectangle, and on each frame they ask the native player to draw, both while holding the
	 * shared GL lock.
	 */
	private class OpenGLRenderer implements Renderer
	{
		private boolean recreating = false;
		/**
		 * Last rectangle passed to updateViewDimensions; viewSizeToVideoSize and
		 * videoSizeToViewSize skip recomputing when the new surface size equals the stored width
		 * and height.
		 */
		private int view_x = 0;
		private int view_y = 0;
		private int view_width = 0;
		private int view_height = 0;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{  
			android.util.Log.d(TAG, "onSurfaceCreated with this = " + hashCode());

			// The activity is locked to portrait on the UI thread; a context that is not an
			// Activity throws ClassCastException, which the outer catch absorbs.
			if (enableUserOrientation == true) {
				try
				{
					((Activity)getContext()).runOnUiThread(new Runnable(){
						public void run()
						{
							try
							{
								((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							} 
							catch (Exception e)
							{}
						}
					});
				} 
				catch (Exception e) { }
			}

		}  

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// Held for the whole method so a resize never overlaps a draw by any player.
			gl_context_lock.lock();

			android.util.Log.d(TAG, "onSurfaceChanged with this = " + hashCode() + ", for size [" + width + "x" + height + "]");

			try
			{
				// Acts only after the state machine has left Uninitialize; surface changes before
				// that do nothing.
				if(sm.isInitialized()) 
				{
					if(isPlayerValid()) 
					{
						// Non-iOS modes fit the video inside the surface; the landscape rule
						// applies only when user orientation is on and the configuration is
						// landscape.
						if(playerMode != OncamPlayerMode.IOSCameraRecording)
						{
							gl.glViewport(0, 0, width, height);
							if(enableUserOrientation && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							{
								videoSizeToViewSizeLandscap(width, height);
							}
							else
							{
								videoSizeToViewSize(width, height);
							}
							updateViewDimensions(playerInstance, view_x, view_y, view_width, view_height);
						}
						else if(playerMode == OncamPlayerMode.IOSCameraRecording) 
						{
							viewSizeToVideoSize(width, height);
							updateViewDimensions(playerInstance, view_x, view_y, view_width, view_height);							
						}
					}
					// Requested on every surface change, even without a native player. From
					// Initialize or Stop it runs start(). From Start, Pause or Resume the request
					// is refused, so a resize does not undo a pause.
					sm.transformTo(PlayerState.Start);
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}

			gl_context_lock.unlock();
		}

		/**
		 * Builds one glClear mask from the chosen buffers and skips the GL call when none is
		 * chosen.
		 */
		public void clearBuffers(boolean clearColor, boolean clearDepth, boolean clearStencil) {
			int clearFlags = 0;
			if (clearColor) {
				clearFlags |= GLES20.GL_COLOR_BUFFER_BIT;							
			}
			if (clearDepth) {					
				clearFlags |= GLES20.GL_DEPTH_BUFFER_BIT;					
			}
			if (clearStencil) {					
				clearFlags |= GLES20.GL_STENCIL_BUFFER_BIT;
			}					
			if (clearFlags != 0) {
				GLES20.glClear(clearFlags);
			}
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			gl_context_lock.lock();

			// All three buffers are cleared every frame, so nothing from an earlier frame remains
			// when the native player draws nothing.
			clearBuffers(true, true, true);

			if (sm.isInitialized()) { 
				// initialize sets display right after the native player is created, so testing
				// playerInstance first keeps isPortrait from reading a null display.
				if (playerInstance != 0) {
					onGLSurfaceRender(playerInstance, isPortrait());
				}
			} 

			gl_context_lock.unlock();
		}

		/**
		 * Decided from the display rotation, not the configuration: portrait means rotation 0 or
		 * 180.
		 */
		private boolean isPortrait() {
			int rotation = display.getRotation();

			return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
		}

		private float aspectRatio() {
			DisplayMetrics display_metrics = new DisplayMetrics();
			display.getMetrics(display_metrics);
			return isPortrait() ? display_metrics.heightPixels/display_metrics.widthPixels : display_metrics.widthPixels/display_metrics.heightPixels;
		}

		/**
		 * Widens the view by the difference between the video's long and short sides and keeps the
		 * surface height, with the origin at zero. For a 1280x720 video on a 1080x1920 surface,
		 * the width becomes 560 + 1080 = 1640 and the height 1920. mkvFileMetadata must already be
		 * set.
		 */
		private void viewSizeToVideoSize(int width, int height) {
			if (view_width != width || view_height != height) {

				this.view_width = (mkvFileMetadata.width > mkvFileMetadata.height ? mkvFileMetadata.width -mkvFileMetadata.height : mkvFileMetadata.height -mkvFileMetadata.width) + width;
				this.view_height = height;
				view_y = 0;
				view_x = 0;
			}
		}

		/**
		 * Fits the surface height and centres horizontally, then takes the left offset off the
		 * width passed on. For a 2400x1080 surface and a 1280x720 video, the ratio is about 1.778,
		 * the width is 1920, the offset (2400 - 1920) / 2 = 240, and the width passed on is 1680.
		 * It recomputes on every call and needs metadata to be set.
		 */
		private void videoSizeToViewSizeLandscap(int width, int height) {
			this.view_height = height;
	        view_width = (int) (mkvFileMetadata.aspectRation() * this.view_height);
	        view_x = (width - view_width)/2;
	        view_y = 0;
	        view_width  -= view_x;
		}
		
		/**
		 * aspectRation is always at least 1 whatever the video's orientation; a landscape video on
		 * a wide surface takes its width from the height times it. Without metadata the whole surface
		 * is used.
		 */
		private void videoSizeToViewSize(int width, int height) {
			if (view_width != width || view_height != height) {
				if (mkvFileMetadata != null) {
					mkvFileMetadata.isPortrait();

					// A tall surface fits the width and centres vertically, taking the height as
					// the width divided by the ratio.
					if (width < height)
					{
						this.view_width = width;
						this.view_height = (int) (this.view_width / mkvFileMetadata.aspectRation());
						view_x = 0;
						view_y = (height - this.view_height)/2;

						android.util.Log.d(TAG, "ONP: w < h Surface width = " + getWidth() + ", view_height = " + getHeight());
						android.util.Log.d(TAG, "videoSizeToViewSize width = " + this.view_width + ", view_height = " + this.view_height + ", x off = " + view_x + ", y off = " + view_y);

						this.view_height -= view_y;
					}
					else
					{
						// A wide surface fits the height; portrait videos divide by the ratio and
						// landscape ones multiply. A 1280x720 video on 1920x1080 gives 1080 *
						// 1.778 = 1920 wide, so the x offset is zero and nothing is taken off the
						// width.
						this.view_height = height;
						this.view_width = (int) (mkvFileMetadata.isPortrait() ? this.view_height / mkvFileMetadata.aspectRation() : this.view_height * mkvFileMetadata.aspectRation());
						view_y = 0;
						view_x = (width - this.view_width)/2;

						android.util.Log.d(TAG, "ONP: w > h Surface width = " + getWidth() + ", view_height = " + getHeight());						
						android.util.Log.d(TAG, "ONP: videoSizeToViewSize width = " + this.view_width + ", view_height = " + this.view_height + ", x off = " + view_x + ", y off = " + view_y);
						this.view_width -= view_x;
					}
				} else {
					this.view_width = width;
					this.view_height = height;
				}
			}
		}
	}

	/**
	 * Only OneOnOneRecording and IOSCameraRecording are tested by name: both force the native
	 * path, and IOSCameraRecording also asks for rotation 270 and the widened sizing rule.
	 */
	public enum OncamPlayerMode
	{
		OneOnOneRecording,
		CameraRecording,
		IOSCameraRecording,
		GropRecordingMix,
		GropRecordingIOS
	}

	/**
	 * Callbacks arrive on different threads. onPlayerInitialized is always posted to the
	 * main-thread runner. Fatal errors, the .mov start and stop calls and native-event callbacks
	 * run on whichever thread triggered them.
	 */
	public interface OncamVideoFilePlayerListener
	{
		public void onPlayerInitialized(OncamVideoFilePlayer player);
		public void onPlayerStarted(OncamVideoFilePlayer player);
		public void onPlayerStopped(OncamVideoFilePlayer player);
		public void onPlayerFatalError(OncamVideoFilePlayer player, Exception e);
		public void onProgress(long progress);
		public void onSeekVideoFrame(OncamTnumbnailImage image);
		public void onInitialSeekVideoFrame(OncamTnumbnailImage image);
	}

	/**
	 * Validates the file, binds each state to its handler and requests Initialize, so initialize()
	 * runs before the constructor returns. If initialize throws, the state machine catches it and
	 * the player stays in Uninitialize, which lists no FatalError move. Only path validation and
	 * handler lookup failures reach the caller.
	 */
	public OncamVideoFilePlayer(Context context, String mediaFilePath) throws IllegalArgumentException, 
	NoSuchMethodException
	{
		super(context);

		assertMediaSource(mediaFilePath);

		sm.initStateMachine(this);
		media_file_path = mediaFilePath;
		Log.TRACE(TAG, "FilePlayback");
		setFocusableInTouchMode(true);
		sm.transformTo(PlayerState.Initialize);
	}

	/**
	 * The loop flag is stored before Initialize is requested so that it reaches
	 * initializeVideoPlayback.
	 */
	public OncamVideoFilePlayer(Context context, String mediaFilePath, boolean is_loop) throws IllegalArgumentException, 
	NoSuchMethodException
	{
		super(context);

		assertMediaSource(mediaFilePath);

		sm.initStateMachine(this);
		media_file_path = mediaFilePath;
		Log.TRACE(TAG, "FilePlayback");
		setFocusableInTouchMode(true);
		this.is_loop = is_loop;
		sm.transformTo(PlayerState.Initialize);
	}

	/**
	 * The mode must arrive here to affect the path choice, because initialize runs inside the
	 * constructor.
	 */
	public OncamVideoFilePlayer(Context context, String mediaFilePath, boolean is_loop, OncamPlayerMode playerMode) throws IllegalArgumentException, 
	NoSuchMethodException
	{
		super(context);
		assertMediaSource(mediaFilePath);

		sm.initStateMachine(this);
		media_file_path = mediaFilePath;
		Log.TRACE(TAG, "FilePlayback");
		this.playerMode = playerMode;
		setFocusableInTouchMode(true);
		this.is_loop = is_loop;
		sm.transformTo(PlayerState.Initialize);
	}

	public void setRecorderTypeIOS(boolean value)
	{
		recorderTypeIOS = value;
	}

	public void enableUserOrientation(boolean enable)
	{
		enableUserOrientation = enable;
	}

	/**
	 * Accepted only from Start or Resume; other requests, such as a second pause, are refused
	 * without error.
	 */
	public void pause() {
		sm.transformTo(PlayerState.Pause);
	}

	/**
	 * Accepted only from Pause.
	 */
	public void resume() {
		sm.transformTo(PlayerState.Resume);
	}

	public boolean isPaused() {
		// On the .mov path, with a MediaPlayer present, the answer is whether it is not playing,
		// so pauses made outside the state machine also count. Otherwise it is the flag, and false
		// with no player.
		return isPlayerValid() ? MOV_PLAYER_INSTANCE == playerInstance && movPlayer != null ? !movPlayer.isPlaying() : isPaused : false;
	}

	public void setPlayerMode(OncamPlayerMode playerMode) {
		this.playerMode = playerMode;
	}

	public void setCameraParameterUsed(boolean value, Point size) {
		cameraParameterUsed = value;
		optimalSize = size;
	}

	/**
	 * Accepted from Start, Pause or Resume; stop() then pauses a .mov player, or stops native
	 * video and releases the audio track.
	 */
	public void stopPlayer() {
		sm.transformTo(PlayerState.Stop);
	}

	public void releasePlayer() {
	}

	/**
	 * Throws IllegalArgumentException for a null path, a missing file, a directory, or a name that
	 * does not end in .mkv or .mov, ignoring case.
	 */
	private void assertMediaSource(String mediaFilePath) throws IllegalArgumentException 
	{
		if (mediaFilePath == null) {
			throw new IllegalArgumentException("The media content file path cannot be null");
		}

		File media_content = new File(mediaFilePath);
		if (!media_content.exists()) {
			throw new IllegalArgumentException("The media content file not exist");
		}
		if (!media_content.isFile()) {
			throw new IllegalArgumentException("The media content file is not a file it is directory");
		}
		if (!media_content.getAbsolutePath().toLowerCase().endsWith(".mkv")
				&& !media_content.getAbsolutePath().toLowerCase().endsWith(".mov")) {
			throw new IllegalArgumentException("The media content is not supported by player");
		}		
	}

	/**
	 * Runs only while no GL handle exists. It requests an ES 2 context with RGBA8888 colour and a
	 * 16-bit depth buffer, creates the native renderer and installs OpenGLRenderer. initialize
	 * calls it while playerInstance is still zero, so createOpenGL receives zero.
	 */
	private void initGLES()
	{
		if (openGLPointer == 0) 
		{
			android.util.Log.i(TAG, "GLES2CameraPlayback.initGLES2()  ");

			setEGLContextClientVersion(2);

			openGLPointer = createOpenGL(playerInstance);
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			getHolder().setFormat(PixelFormat.RGBA_8888);
			setRenderer(new OpenGLRenderer(), new GLThreadListener()
			{

				// When the GL thread ends, the player moves to Uninitialize from any other state,
				// freeing the native player before the renderer it was created with; then the
				// activity returns to portrait.
				@Override
				public void onDestroy()
				{
					sm.transformTo(PlayerState.Uninitialize);
					if (openGLPointer != 0) {
						destroyOpenGL(openGLPointer, 0);
						openGLPointer = 0;
					}
					((Activity)getContext()).runOnUiThread(new Runnable(){
						public void run()
						{
							try
							{
								((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							} 
							catch (Exception e)
							{}
						}
					});
				}

			});
			// continuous rendering
			setRenderMode(1);
		}
	}

	/**
	 * MediaPlayer reports milliseconds, so the .mov path divides by 1000 to give seconds, for
	 * example 90500 becomes 90.5; it needs the MediaPlayer that exists only after the texture is
	 * available.
	 */
	public float fileDuration()
	{
		return MOV_PLAYER_INSTANCE == playerInstance ? movPlayer.getDuration() / 1000.0F : getFileDuration(playerInstance);
	}

	public void setOncamVideoFilePlayerListener(OncamVideoFilePlayerListener listener) 
	{
		this.listener = listener;
	}

	/**
	 * Posts the started or stopped callback for an event id to the main-thread runner; any other
	 * id is logged and ignored, and nothing is posted without a listener.
	 */
	private void playerEvent(final int event)
	{
		if (listener != null) {
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

				@Override
				public void run()
				{
					try
					{
						android.util.Log.d(TAG, "playerEvent = " + playerInstance 
								+ ", event = " + (event == OncamVideoFilePlayerStateStartedEventId ? "started" : "stopped") 
								+ ", this = " + hashCode());

						if (OncamVideoFilePlayerStateStartedEventId == event) {
							listener.onPlayerStarted(OncamVideoFilePlayer.this);
						} else if (OncamVideoFilePlayerStateStoppedEventId == event) {
							listener.onPlayerStopped(OncamVideoFilePlayer.this);							
						}
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			});
		}
	}

	/**
	 * Replaces mkvFileMetadata with the given values; initAudioPlayer and the renderer sizing read
	 * it afterwards.
	 */
	private void initMetadata(boolean inited, int width, int height, int duration, int sample_rate, int audio_channels)
	{
		mkvFileMetadata = new MkvFileMetadata();
		mkvFileMetadata.inited = inited;
		mkvFileMetadata.width = width;
		mkvFileMetadata.height = height;
		mkvFileMetadata.duration = duration;
		mkvFileMetadata.sample_rate = sample_rate;
		mkvFileMetadata.channels = audio_channels;

		android.util.Log.d(TAG, "File metadata " + mkvFileMetadata);
	}

	/**
	 * In streaming mode AudioTrack.write blocks until the whole buffer is accepted, and the static
	 * audio lock is held meanwhile, so other players' audio calls wait. Write errors are only
	 * printed.
	 */
	private void updateAudioBuffer(byte[] bufferBuffer)
	{
		audio_context_lock.lock();
		try
		{
			if(audioTrack != null) 
			{
				audioTrack.write(bufferBuffer, 0, bufferBuffer.length);	
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		audio_context_lock.unlock();
	}

	/**
	 * Handler for FatalError. It tears the player down first, ignoring teardown errors, then
	 * reports to the listener on the current thread. For a failed handler, the exception is the
	 * reflective InvocationTargetException wrapping the real cause.
	 */
	void fatal(Exception e)
	{
		try {
			android.util.Log.d(TAG, "fatal = " + playerInstance + ", this = " + hashCode());

			uninitialize();
		} catch (Exception se) {
			se.printStackTrace();
		}

		if (listener != null) {
			listener.onPlayerFatalError(this, e);
		}
	}

	/**
	 * Handler for Uninitialize. The native path stops video and audio through stop() before
	 * freeing the native player, and the .mov path stops a playing MediaPlayer and releases it.
	 * Both reset playerInstance to zero, so every call guarded by isPlayerValid then does nothing.
	 */
	void uninitialize() 
	{ 
		if (isPlayerValid()) 
		{
			android.util.Log.d(TAG, "uninitialize = " + playerInstance + ", this = " + hashCode());

			if (playerInstance != MOV_PLAYER_INSTANCE) 
			{
				// Unregistering first keeps seek-frame events from reaching a player that is being
				// torn down.
				OncamApplication.getInstance().unregisterNativeLayerEventListener(OncamVideoFilePlayerSeekVideoBuffer);
				stop();

				uninitializeVideoPlayback(playerInstance);

				playerInstance = 0;

				android.util.Log.d(TAG, "uninitialize MKV = " + playerInstance + ", this = " + hashCode());
			
			} else if (movPlayer != null) {
				if (movPlayer.isPlaying()) {
					movPlayer.stop();
				}
				movPlayer.release();
				movPlayer = null;
				playerInstance = 0;
				android.util.Log.d(TAG, "uninitialize MOV = " + playerInstance + ", this = " + hashCode());
			}
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// On the .mov path the same params also go to the TextureView, which getPlayerView hands
		// out in place of this view.
		if (MOV_PLAYER_INSTANCE == playerInstance) {	
			movTexture.setLayoutParams(params);
		}
		super.setLayoutParams(params);
	}

	/**
	 * The view callers should place in their layout: the TextureView on the .mov path, this GL
	 * surface otherwise.
	 */
	public View getPlayerView() {
		return movTexture != null ? movTexture : this;
	}

	/**
	 * Handler for Initialize. The native GL path is used for the one-on-one and iOS modes, or for
	 * any path not ending in .mov. Other .mov files only get a TextureView here; their MediaPlayer
	 * is built once the texture becomes available.
	 */
	void initialize()
	{
		if (playerInstance == 0) 
		{
			if ((playerMode == OncamPlayerMode.OneOnOneRecording
					|| playerMode == OncamPlayerMode.IOSCameraRecording)
					|| !media_file_path.endsWith(".mov")) 
			{
				initGLES();

				// Returning normally here still lets the state become Initialize, with no player
				// behind it.
				if (openGLPointer == 0) 
				{
					return;
				}

				// Rotation is 270 for iOS recordings and 0 otherwise, since both extension cases
				// map to 0.
				playerInstance = initializeVideoPlayback(media_file_path, is_loop, openGLPointer, (playerMode == OncamPlayerMode.IOSCameraRecording ? 270 : (media_file_path.toLowerCase().endsWith(".mov") ? 0 : 0)));

				if (playerInstance != 0) 
				{
					OncamApplication.getInstance().registerNativeLayerEventListener(OncamVideoFilePlayerSeekVideoBuffer, this);

					// The display is kept for the renderer's isPortrait; the real size and metrics
					// include system decorations.
					display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

					display_size = new Point();
					display.getRealSize(display_size);

	        		display_metrics = new DisplayMetrics();
	        		display.getRealMetrics(display_metrics);

					android.util.Log.d(TAG, "initialize = " + playerInstance + ", this = " + hashCode() + ", display size = " + display_size);

					// A failed audio track undoes the registration and the native player before
					// throwing, and the state machine turns the throw into a failed Initialize.
					if (!initAudioPlayer()) {
						OncamApplication.getInstance().unregisterNativeLayerEventListener(OncamVideoFilePlayerSeekVideoBuffer);
						uninitializeVideoPlayback(playerInstance);
						playerInstance = 0;
						throw new IllegalStateException("Cannot initialize player audio track failed");						
					}
					
					// The listener is read when the posted task runs, not when it is posted, so
					// one set right after construction can still receive this call.
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

						@Override
						public void run()
						{
							if (listener != null) {
								listener.onPlayerInitialized(OncamVideoFilePlayer.this);
							}
						}
					});

					android.util.Log.d(TAG, "initialize = " + playerInstance + ", this = " + hashCode());
				} 
			}
			else 
			{
				movTexture = new TextureView(getContext());
				movTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface)
					{
					}

					@Override
					public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
					{
					}

					// Saves the position, stops and releases the MediaPlayer and releases its
					// Surface; returning true lets the TextureView release the SurfaceTexture. The
					// next onSurfaceTextureAvailable builds a fresh player from the saved
					// position.
					@Override
					public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
					{
						if (movPlayer != null) {
							curentMediaPlayerPosition = movPlayer.getCurrentPosition();
							movPlayer.stop();
							movPlayer.release();
							movPlayer = null;		 		            
						}
						if (base != null) {
							try {
								base.release();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return true;
					}

					@Override
					public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height)
					{
						try
						{	 		            	
							movPlayer = new MediaPlayer();
							last_instance =	movPlayer;
							
							 ((AudioManager)OncamVideoFilePlayer.this.getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

							movPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

							// Returning true marks the error handled when a listener received it;
							// with false, MediaPlayer would go on to its completion listener, and
							// none is set here.
							movPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

								@Override
								public boolean onError(MediaPlayer mp, int what, int extra)
								{
	                            	if (listener != null) {
	                            		listener.onPlayerFatalError(OncamVideoFilePlayer.this, new Exception("MediaPLayer error what = " + what + ", extra = " + extra));
	                            	}
									return listener != null;
								}});
							
							movPlayer.setDataSource(getContext().getApplicationContext(), Uri.fromFile(new File(media_file_path)));
			            
		            		movPlayer.setScreenOnWhilePlaying(false);
			            
							movPlayer.setLooping(true);
			            
							// prepare() is synchronous, so the texture callback waits until the
							// file is ready; the saved position can only be sought after it.
							movPlayer.prepare();
			 		            	 
							if (curentMediaPlayerPosition != 0) {
								movPlayer.seekTo(curentMediaPlayerPosition);
								curentMediaPlayerPosition = 0;
							}
							movPlayer.getVideoWidth();
							movPlayer.getVideoHeight();
			            
							// base wraps the SurfaceTexture and is released when the texture is
							// destroyed.
							base = new Surface(surface);
			            
							movPlayer.setSurface(base);

							float duration = movPlayer.getDuration()/1000.0F;
			 		            
							if (!isMediaPlayerInitialized) {
								AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

									@Override
									public void run()
									{
										if (listener != null) {
											 listener.onPlayerInitialized(OncamVideoFilePlayer.this);
										}
									}
								});
								isMediaPlayerInitialized = true;	
							}

							// The first surface moves the state machine to Start, whose handler
							// starts the player and reports it, so pause and resume are accepted.
							// A player made for a later surface is started here.
							sm.transformTo(PlayerState.Start);
							movPlayer.start();
	
						} catch (Exception e) {
							// Any setup failure releases the half-built player and reports the
							// error directly to the listener; the state machine is not told.
							e.printStackTrace();
							if (movPlayer != null) {
								movPlayer.release();
								movPlayer = null;
							}
							if (listener != null) {
								listener.onPlayerFatalError(OncamVideoFilePlayer.this, e);
							}
						}
	
					
					}});
	
				// Marks the .mov path at once, before any texture exists; movPlayer stays null
				// until the texture is available.
				playerInstance = MOV_PLAYER_INSTANCE;
			}
		}
		else
		{
			// Reached only when a player already exists; the error goes through the FatalError
			// request.
			sm.transformTo(PlayerState.FatalError, new Object[] {new Exception("OpenGL render creation failed") });
		}
	}

	void onPlayerPause() 
	{
		// Handler for Pause; the isPaused guard makes a repeated pause a no-op, and on the .mov
		// path the flag then mirrors whether the MediaPlayer really stopped playing.
		if(isPlayerValid() && !isPaused) 
		{
			if(MOV_PLAYER_INSTANCE == playerInstance) 
			{
				movPlayer.pause();
				isPaused = !movPlayer.isPlaying();
			} 
			else
			{
				pausePlayback(playerInstance);

				isPaused = true;
			}
		}
	}

	/**
	 * Passes the position on unchanged: MediaPlayer takes milliseconds, and the native player
	 * receives it as a long.
	 */
	public void seek(int duration) {
		if(isPlayerValid()) 
		{
			if(MOV_PLAYER_INSTANCE == playerInstance) 
			{
				movPlayer.seekTo(duration);
			}
			else
			{
				seekPlayback(playerInstance, duration);
			}
		}	
	}

	/**
	 * beginSeek and endSeek bracket a scrub on the native path only; on the .mov path they do
	 * nothing.
	 */
	public void beginSeek() {
		if(isPlayerValid() && MOV_PLAYER_INSTANCE != playerInstance) 
		{
			setSeekState(playerInstance, true);
		}	
	}

	public void endSeek() {
		if(isPlayerValid() && MOV_PLAYER_INSTANCE != playerInstance)
		{
			setSeekState(playerInstance, false);
		}	
	}

	/**
	 * Native path only; does nothing for .mov.
	 */
	public void resetCurrentSeek() {
		if(isPlayerValid() && MOV_PLAYER_INSTANCE != playerInstance) 
		{
			resetSeek(playerInstance);
		}	
	}
	
	void onPlayerResume() 
	{
		// Handler for Resume; acts only while isPaused is set, mirroring onPlayerPause.
		if(isPlayerValid() && isPaused) 
		{
			if(MOV_PLAYER_INSTANCE == playerInstance) 
			{
				movPlayer.start();
				isPaused = !movPlayer.isPlaying();
			} 
			else 
			{
				resumePlayback(playerInstance);
                
				isPaused = false;
			}
		}
	}

    /**
     * Handler for Start. On the native path, audio must reach PLAYSTATE_PLAYING before video
     * starts; otherwise the native player is freed and the throw makes the Start fail. The .mov
     * path starts only a MediaPlayer that is not playing and tells the listener directly.
     */
    void start() 
    {
    	if(isPlayerValid())
    	{
    		if (MOV_PLAYER_INSTANCE != playerInstance) {
				android.util.Log.d(TAG, "starting with = " + playerInstance);

				if (!startAudioPlayback()) {
					uninitializeVideoPlayback(playerInstance);
					throw new IllegalStateException("Cannot start player audio track failed");					
				}

				startVideoPlayback(playerInstance);

				android.util.Log.d(TAG, "started MKV with = " + playerInstance);
    		} else if (!movPlayer.isPlaying()) {
				movPlayer.start();
				
				android.util.Log.d(TAG, "started MOV with = " + playerInstance);

				if (listener != null) {
					listener.onPlayerStarted(OncamVideoFilePlayer.this);
				}				
			}
		}
	}

	private boolean isPlayerValid()
	{
		return playerInstance != 0;
	}

	/**
	 * Handler for Stop. A MediaPlayer is paused rather than stopped, because a stopped one needs
	 * prepare() before start() works again. The native path stops video before audio.
	 */
	void stop()
	{
		if(isPlayerValid())
		{
			if (MOV_PLAYER_INSTANCE != playerInstance) {
				stopVideoPlayback(playerInstance);

	            stopAudioPlayback();

			} else if (movPlayer.isPlaying()) {
				movPlayer.pause();
				if (listener != null) {
					listener.onPlayerStopped(OncamVideoFilePlayer.this);
				}
			}
		}
	}

	private void updateTextureViewSize(TextureView view, int videoWidth, int videoHeight)
	{
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		double ratio = (double) videoWidth / videoHeight;
		int scaledHeight;
		int scaledWidth;
		if (screenHeight < (int) (screenWidth * ratio)) {
			scaledHeight = (int) (ratio * screenWidth);
			scaledWidth = screenWidth;
		} else {
			scaledWidth = (int) (screenHeight / ratio);
			scaledHeight = screenHeight;
		}
		int offsetX = (screenWidth - scaledWidth) / 2;
		int offsetY = (screenHeight - scaledHeight) / 2;
		Matrix matrix = new Matrix();
		view.getTransform(matrix);
		matrix.setScale((float) scaledWidth / screenWidth, (float) scaledHeight / screenHeight);
		matrix.postTranslate(offsetX, offsetY);
		view.setTransform(matrix);
	}

	private void rotateTextureView(TextureView view, int width, int height, float rotation)
	{
		new Matrix();
		view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		view.setRotation(rotation);
	}

	/**
	 * Prepares the audio track under both this object's monitor and the static audio lock. It
	 * saves the audio mode, switches to MODE_NORMAL with the speaker on, and sizes the buffer from
	 * getMinBufferSize, falling back to 5 * 4096 = 20480 bytes if that throws. Any exception, such
	 * as unset metadata, is swallowed and reported as false.
	 */
	private synchronized boolean initAudioPlayer() 
	{
		audio_context_lock.lock();
		boolean is_init = false;

		try
		{

			android.util.Log.d(TAG, "initAudioPlayer started");
			
	        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			original_audio_mode = am.getMode();
			am.setMode(AudioManager.MODE_NORMAL);
			am.setSpeakerphoneOn(true);
            
			int sampleRate = mkvFileMetadata.sample_rate;
            try
            {
				minBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            }
            catch (Exception e)
            {
            	minBufferSizeInBytes = 5*4096;
            }			

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSizeInBytes, AudioTrack.MODE_STREAM);
            // Sets the music stream to two thirds of its maximum with integer math, so a maximum
            // of 15 gives 10.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2/3 , 0);

            // Polls the state up to 1000 times with 1 ms sleeps, about one second at most, before
            // the final check.
            for (int status = 0; audioTrack.getState() != AudioTrack.STATE_INITIALIZED 
            		&& status < 1000; status++) {
            	android.util.Log.d(TAG, "Wait for STATE_INITIALIZED");
				Thread.sleep(1);
			}                
		
			android.util.Log.d(TAG, "Audio track inited as STREAM_MUSIC, sampleRate " + sampleRate + ", min buffer size = " + minBufferSizeInBytes);

			// Counted before the final state check, so the count rises even when the method
			// returns false.
			++audio_track_user_count;

			android.util.Log.d(TAG, "Users count of audio track =  " + audio_track_user_count);

			is_init = audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
		} 
		catch (Exception e)
		{
		}

		audio_context_lock.unlock();

		return is_init;
	}

	/**
	 * For the .mov path it does nothing and returns true. Otherwise it plays the track and polls
	 * up to about a second for PLAYSTATE_PLAYING, undoing initAudioPlayer's count increment. An
	 * exception also requests FatalError.
	 */
	private boolean startAudioPlayback()
	{
		boolean is_playing = true;
		if(MOV_PLAYER_INSTANCE != playerInstance) 
		{
			audio_context_lock.lock();

			--audio_track_user_count;
            try 
            {
                audioTrack.play();     
                
				for (int status = 0; audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING 
						&& status < 1000; status++) {
	            	android.util.Log.d(TAG, "Wait for PLAYSTATE_PLAYING");
					Thread.sleep(1);
				}                
                
                is_playing = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            } 
            catch (Exception e)
            {
                sm.transformTo(PlayerState.FatalError, new Object[] { new Exception("Audio track start failed") });
                is_playing = false;
            }

            if (audio_track_user_count == 0) {
            	((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            }
            audio_context_lock.unlock();
        }

		return is_playing;
	}


	/**
	 * Stops the track and polls up to about a second for PLAYSTATE_STOPPED, returning whether that
	 * state was reached; for the .mov path it does nothing and returns true.
	 */
	private boolean stopAudioPlayback()
	{
		boolean is_stoped = true;
		if(MOV_PLAYER_INSTANCE != playerInstance) 
		{
			audio_context_lock.lock();

			try 
			{
				audioTrack.stop();
				
				for (int status = 0; audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED
						&& status < 1000; status++) {
	            	android.util.Log.d(TAG, "Wait for PLAYSTATE_STOPPED");
					Thread.sleep(1);
				}                
                
                is_stoped = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
			}
			catch (Exception e)
			{
				is_stoped = false;
			}
			// The track is released and dropped after stopping, so a later start needs initAudioPlayer to
			// create a new one. Until then updateAudioBuffer discards incoming data.
			if (audioTrack != null) {
				audioTrack.release();
			}
			audioTrack = null;
        
			audio_context_lock.unlock();
		}

		return is_stoped;
	}

	// Drives the player through its states; each state invokes its handler method by reflection
	private class OncamPlayerStateMachine
	{
		/**
		 * Starts in Uninitialize, whose only target is Initialize; it is written only after a
		 * handler succeeds, so a running handler still sees the previous state.
		 */
		private PlayerState current = PlayerState.Uninitialize;
		
		OncamPlayerStateMachine()
		{
		}

		/**
		 * Binds each state to its handler and its allowed targets. Uninitialize goes to
		 * Initialize, Initialize to Start, Start to Pause or Stop, Stop to Start, Pause to Resume
		 * or Stop, and Resume to Pause or Stop. Every state but Uninitialize and FatalError also
		 * allows Uninitialize and FatalError, and FatalError allows only Uninitialize. Renaming a
		 * handler makes getDeclaredMethod throw NoSuchMethodException out of the constructor.
		 */
		void initStateMachine(OncamVideoFilePlayer instance) throws NoSuchMethodException 
		{
			PlayerState.Uninitialize.init("uninitialize", PlayerState.Initialize);
			PlayerState.Initialize.init("initialize", PlayerState.Start, PlayerState.Uninitialize, PlayerState.FatalError);
			PlayerState.Start.init("start", PlayerState.Pause, PlayerState.Stop, PlayerState.Uninitialize, PlayerState.FatalError);
			PlayerState.Stop.init("stop", PlayerState.Start, PlayerState.Uninitialize, PlayerState.FatalError);
			PlayerState.Pause.init("onPlayerPause", PlayerState.Resume, PlayerState.Stop, PlayerState.Uninitialize, PlayerState.FatalError);
			PlayerState.Resume.init("onPlayerResume", PlayerState.Pause, PlayerState.Stop, PlayerState.Uninitialize, PlayerState.FatalError);
			PlayerState.FatalError.init("fatal", new Class[]{Exception.class}, PlayerState.Uninitialize);
		}

		/**
		 * True in every state except Uninitialize, FatalError included.
		 */
		boolean isInitialized()
		{
			synchronized (this)
			{
				return current != PlayerState.Uninitialize;
			}
		}

		boolean isCanSet(PlayerState try_set)
		{
			synchronized (this)
			{
				return current.canTransformTo(try_set);
			}
		}

		TransformStateResult transformTo(PlayerState to)
		{
			return transformTo(to, null);
		}
		
		/**
		 * Checks the move, runs the target's handler under this monitor, and records the new state
		 * only if the handler returned without throwing. A handler that requests another move from
		 * the same thread re-enters the monitor, which Java permits. A refused move runs nothing
		 * and returns TransformFailedNewStateAlreadySet.
		 */
		TransformStateResult transformTo(PlayerState to, final Object[] params)
		{
			android.util.Log.d(TAG, "Request to set " + to);

			TransformStateResult result = null;

			if(isCanSet(to)) 
			{
				synchronized (this)
				{
					result = to.execute(OncamVideoFilePlayer.this, params);
					if(result.state == TransformState.TransformDoneOk) 
					{  
						android.util.Log.d(TAG, "State changed to " + to + " from " + current);

						current = to;
					} 
					else
					{
						android.util.Log.d(TAG, "Failed to change to " + to + " from " + current);
					}
				}

				// A failed handler other than fatal leads to a FatalError request with its error. That request
				// is refused when the current state does not list FatalError, for example while
				// still Uninitialize.
				if(result.state != TransformState.TransformDoneOk) 
				{
					if (to != PlayerState.FatalError) {
						transformTo(PlayerState.FatalError, new Object[] { result.error });
					}
				}
			} 
			else 
			{
				android.util.Log.d(TAG, "Failed to change to " + to + " from " + current + ", the transformation is not allowed already set");

				result = new TransformStateResult();
				result.error = null;
				result.state = TransformState.TransformFailedNewStateAlreadySet;
			}

			return result;
		}
	}

	/**
	 * Defaults to success; execute sets the failure state and the error only when the handler
	 * throws.
	 */
	private static class TransformStateResult
	{		
		public TransformState state = TransformState.TransformDoneOk;
		public Exception error = null;
	}

	public enum TransformState
	{
		TransformDoneOk,
		TransformFailedNewStateAlreadySet,
		TransformFailedError
	}

	/**
	 * Enum constants are single shared objects, so the handler and target list set by init are
	 * shared by every player instance. Each constructor's initStateMachine appends the same
	 * targets again, which leaves canTransformTo's answers unchanged.
	 */
	public enum PlayerState
	{
		Uninitialize,
		Initialize,
		Start,
		Stop,
		Pause,
		Resume,
		FatalError;

		private ArrayList<PlayerState> allowed_transform = new ArrayList<PlayerState>();
		private Method execution = null;

		void init(String method_name, PlayerState... transforms) throws NoSuchMethodException 
		{
			init(method_name, null, transforms);
		}

		/**
		 * A null params array looks up the handler taking no arguments.
		 */
		void init(String method_name, Class[] params, PlayerState... transforms) throws NoSuchMethodException 
		{
			execution = OncamVideoFilePlayer.class.getDeclaredMethod(method_name, params);

			for(PlayerState i : transforms) 
			{
				allowed_transform.add(i);
			}
		}

		boolean canTransformTo(PlayerState to) 
		{
			boolean existing = false;

			for(PlayerState i : allowed_transform)
			{
				if(i == to)
				{
					existing = true;
					break;
				}
			}

			return existing;
		}

		/**
		 * With null params a no-argument handler is called. A handler's own exception arrives
		 * wrapped in InvocationTargetException, which becomes result.error.
		 */
		TransformStateResult execute(OncamVideoFilePlayer instance, Object[] params) 
		{
			TransformStateResult result = new TransformStateResult();
			try 
			{
				execution.invoke(instance, params);					
			}
			catch (Exception e)
			{
				e.printStackTrace();

				result.state = TransformState.TransformFailedError;
				result.error = e;
			}

			return result;
		}
	}

	/**
	 * Turns native events into listener calls. A seek-buffer payload must be a four-element array
	 * of a byte array, two Integers and a Float seek time; any other length is ignored, and cast
	 * errors are only logged. A progress payload is a Long. The initial-frame payload has the same
	 * four-element shape, but its fourth element is not used.
	 */
	@Override
	public void onNativeEventReceived(OncamApplication.NativeEvent event)
	{
		if (event.getTarget() == OncamVideoFilePlayerSeekVideoBuffer) {
			try {
				Object[] params = (Object[])event.getPayload();
				if (params != null && params.length == 4) {
					OncamTnumbnailImage image = new OncamTnumbnailImage((byte[])params[0], (Integer)params[1], (Integer)params[2]);
					image.setSeekTime((Float)params[3]);
					if (listener != null) {
						listener.onSeekVideoFrame(image);
					}
				}
			}
			catch(Exception e) {
				Log.DEBUG(TAG, "" + e);
			}
    	} else if (event.getTarget() == OncamVideoFilePlayerProgress) {
    		if (listener != null) {
    			listener.onProgress((Long)event.getPayload());
    		}
    	} else if (event.getTarget() == OncamVideoFilePlayerInitialVideoBUffer) {
			Object[] params = (Object[])event.getPayload();
			if (params != null && params.length == 4) {
				OncamTnumbnailImage image = new OncamTnumbnailImage((byte[])params[0], (Integer)params[1], (Integer)params[2]);
				if (listener != null) {
					listener.onInitialSeekVideoFrame(image);
				}
			}
    	}
	}
	
	private static class MkvFileMetadata 
	{
		boolean inited = false;
		int width = 0;
		int height = 0;
		int duration = 0;
		int sample_rate = 0;
		int channels = 0;

		public String toString()
		{
			return "Metadata [video size = " + width + "x" + height + ", duration = " + duration/1000 
					+ " ms, sample rate = " + sample_rate + " kHz, audio channels = " + channels + "]";
		}
		
		/**
		 * Portrait only when both sides are known and the width is the smaller one.
		 */
		public boolean isPortrait() {
			return (width != 0 && height != 0 && width < height);
		}
		
		/**
		 * Long side over short side, so never below 1: 720x1280 and 1280x720 both give about
		 * 1.778, and an unknown side gives 1.
		 */
		public float aspectRation() {
			float w = width;
			float h = height;
			
			return w == 0 || h == 0 ? 1 : w < h ? h / w : w / h; 
		}
	}

	/**
	 * Implemented in the native library; the long values are handles it returned, and zero means
	 * none.
	 */
	private native long createOpenGL(long samplesPerVideoPlayback);
	private native int destroyOpenGL(long rendererReference, long samplesPerVideoPlayback);
	private native long initializeVideoPlayback(String fileName, boolean isLoop, long renderReference, int rotation);
	private native void uninitializeVideoPlayback(long playerInstance);
	private native boolean isPlaybackPaused(long playerInstance);
	private native void setSeekState(long playerInstance, boolean isSeek);
	private native void seekPlayback(long playerInstance, long position);
	private native void resetSeek(long playerInstance);
	private native void pausePlayback(long playerInstance);
	private native void resumePlayback(long playerInstance);
	private native int startVideoPlayback(long playerInstance);
	private native int stopVideoPlayback(long playerInstance);
	private native float getFileDuration(long playerInstance);
	private native void onGLSurfaceRender(long playerReference, boolean isPortrate);
	private native void updateViewDimensions(long playerReference, int x, int y, int width, int height);

	/**
	 * Static helpers that work from a file name without a player; getThumbnailImage is
	 * synchronized on the class, so thumbnail requests from all threads run one at a time.
	 */
	public static synchronized native OncamTnumbnailImage getThumbnailImage(String fileName);
	public static native float getPlaybackDuration(String fileName);
}
