/*
 * Starts the app unless an already running call can be resumed. It sets up push registration
 * according to the network country, measures the device's maximum GL texture size, restores any
 * saved user into the session and hands control to the app state machine. onCreate does the setup,
 * and onPostCreate loads config on a background thread and dispatches the tutorial state.
 * onNewIntent handles login attempts by resetting the session and moving to the Facebook session
 * state. The native library is loaded when the class initialises, before any of this runs.
 */
package com.ixlavio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.AppConstants;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import me.pushy.sdk.Pushy;

public class OncamSplash extends OncamBaseAppActivity {
	private final String TAG = OncamSplash.class.getSimpleName();
	private UserInfoPrefs mUserInfoPref;
	private UserInfo mUserInfo;
	
    static {
        // Loads the native "oncam" library once, when the class is first initialised.
        System.loadLibrary("oncam");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// When a running call is resumed, the splash finishes at once; super.onCreate is still
		// called first, as every activity's onCreate must.
		if (OncamApplication.getInstance().resumeCallIfRunning())
		{
			super.onCreate(savedInstanceState);
			finish();
		}
		else
		{
		    super.onCreate(savedInstanceState);
		    
		    Log.TRACE(TAG, "onCreate");
	        setContentView(R.layout.splash);
	        
	        // Clears the login-flow flag each time the splash starts normally.
	        OncamApplication.getInstance().setPassedLoginFlow(false);
			
			new CountryDetector( getApplicationContext(), new CountryDetector.ResultListener() {
				@Override
				public void onResult( String xIso, int xSimStatus, int xServiceState ) {
					String pushyToken = "";
					// Devices whose network country ISO is "cn" register with Pushy; all others go
					// through the GCM checks and registration.
					if ((xIso != null) && (xIso.equalsIgnoreCase( "cn" ))) {
						try {
							// A registration failure is logged and leaves pushyToken empty.
							pushyToken = Pushy.register( OncamApplication.getInstance() );
						} catch ( Exception ex ) {
							ex.printStackTrace();
							UiUtils.logLn( "PG: PUSHY_GCM: unable to check device for GCM: " + ex );
						}
						UiUtils.logLn( "PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamSplash: OnCreate: " + pushyToken );
					} else {
						// Make sure the device has the proper dependencies.
						try {
							GCMRegistrar.checkDevice( OncamApplication.getInstance() );
						} catch ( Exception ex ) {
							ex.printStackTrace();
							UiUtils.logLn( "PG: PUSHY_GCM: unable to check device for GCM: " + ex );
						}
						// Make sure the manifest has the necessary permissions defined.
						try {
							GCMRegistrar.checkManifest( OncamApplication.getInstance() );
						} catch ( Exception ex ) {
							ex.printStackTrace();
							UiUtils.logLn( "PG: PUSHY_GCM: unable to check manifest for GCM" );
						}
						// Get GCM registration id
						final String		regId = GCMRegistrar.getRegistrationId(
																OncamApplication.getInstance() );
						String gcmToken = regId;
						UiUtils.logLn( "PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamSplash: OnCreate: " + gcmToken );
						// Check if regid already presents
						if (regId.equals(""))
						{
							// Registration is not present, register now with GCM			
							Log.DEBUG(TAG, "regId is empty");
							// Registers with GCM only when no registration id is stored yet; a
							// stored id is reused as is.
							GCMRegistrar.register(OncamApplication.getInstance(), "YOUR_GCM_SENDER_ID");
						}			
					}
				}
			} ).detect();
			
			try
			{
				Log.TRACE(TAG, "Registering device gcm");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.ERROR(TAG, "The device not supported SCAN registration " + e);
			}
			
			LinearLayout	surfaceLayout = (LinearLayout)findViewById(R.id.view_surface);
			// Adds the probing surface view; the measurement runs later, once its surface is
			// created.
			surfaceLayout.addView(new MaxTextureSizeView(this));
			
			//===============================
			// 	TESTING to see if a user is already logged
			CacheHelper.getInstance(getApplicationContext());
			mUserInfoPref = new UserInfoPrefs(this);
			// A user restored from preferences becomes the session owner; with none stored, the
			// session owner is left unchanged.
			mUserInfo = mUserInfoPref.loadUserInfo();
			if (mUserInfo != null)
			{
				Log.DEBUG (TAG, "email session stored in preferences");
				OncamApplication.getInstance().getSession().setSessionOwner(mUserInfo);
			}
			else
			{
				Log.DEBUG (TAG, "no email session stored in preferences");
			}
		
		}
		
    }
    
    
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Log.TRACE(TAG, "onPostCreate");
		
		// Config setup runs on the "_netsvc" background thread rather than the UI thread.
		AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
				@Override
				public void run() {
					CommonUtils.setUpConfig();
				}
			});
		
		AppPreferences	prefs = new AppPreferences();
		// When the tutorial overlay flag is true (its default when unset), the splash finishes
		// itself 1000 ms later; the tutorial state is dispatched below in either case.
		if (prefs.getBoolean("showStarterKitTutorialOverlay", true)) {
			Handler handler = new Handler();
			Runnable	runnable = new Runnable() {
									@Override
									public void run() {
										finish();
								}};
			
			handler.postDelayed(runnable, 1000);
		}
		OncamApplication	objApp = OncamApplication.getInstance();
		// A copy of the launching intent is passed on, so the state machine gets the original
		// extras in a separate Intent object.
		objApp.getFSM().dispatchState(AppStateFlow.showTutorialState, new Intent(getIntent()));
	}

	// ========================================================
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.TRACE(TAG, "onNewIntent");
		final	String	LOGIN_ATTEMPT = "loginAttempt";
		
    	// Only intents carrying the loginAttempt extra reset the session, run a connection check,
    	// dispatch the Facebook session state and close the splash.
    	if (intent.hasExtra(LOGIN_ATTEMPT)) {
    		Log.DEBUG(TAG, "loginAttempt Intent");
    		OncamApplication.getInstance().getSession().resetState();
    		new ConnectionDetector(this).checkConnectionWithFailureMessage();

    		OncamApplication.getInstance().getFSM().dispatchState(
    									AppStateFlow.createFacebookSessionState, this);
    		finish();
 		}
		else	{
    		Log.DEBUG(TAG, "No loginAttempt Intent");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(TAG, "");
	}
	
	
	
	  /**
	   * Surface view that exists only to read GL_MAX_TEXTURE_SIZE: it registers itself as its
	   * holder's callback and measures once the surface exists, since making an EGL context
	   * current needs a window surface.
	   */
	  class MaxTextureSizeView extends SurfaceView implements
	            android.view.SurfaceHolder.Callback {

	        public MaxTextureSizeView(Context context) {
	            super(context);
	            getHolder().addCallback(this);
	        }

	        @Override
	        public void surfaceCreated(SurfaceHolder holder) {
	            queryMaxTextureSize();
	        }

	        @Override
	        public void surfaceChanged(SurfaceHolder holder, int format, int width,
	                int height) {
	        }

	        @Override
	        public void surfaceDestroyed(SurfaceHolder holder) {
	        }
	        

	        private void queryMaxTextureSize() {
	        	 EGL10  gl = (EGL10) EGLContext.getEGL();

	             // Creating an Eglcontext and making it current on this view's surface
	             EGLDisplay display = gl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	             gl.eglInitialize(display, new int[2]);
	             EGLConfig[] configs = new EGLConfig[1];
	             // Takes the first config that matches default attributes and creates a context
	             // and window surface for it.
	             gl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, configs, 1, new int[1]);
	             EGLContext eglcontext = gl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
	             EGLSurface surface = gl.eglCreateWindowSurface(display, configs[0], getHolder(), null);
	             gl.eglMakeCurrent(display, surface, surface, eglcontext);

	             // Getting GL Object
	             GL10  glObject = (GL10) eglcontext.getGL();

	             IntBuffer buffer =  IntBuffer.allocate(1);

	             // Getting Max possible size of the texture as an interger buffer.
	             glObject.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE,
	                           buffer); 

	             // The single int read back is the maximum texture width and height in pixels,
	             // stored in AppConstants.counter.
	             AppConstants.counter = buffer.get();

	             // Unbinds and destroys the temporary surface and context so the probe leaves no
	             // EGL state current on this thread.
	             gl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	             gl.eglDestroySurface(display, surface);
	             gl.eglDestroyContext(display, eglcontext);
	        }
	    }
}
