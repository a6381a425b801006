/*
 * Base for the GL video playback views. The constructor checks the hosting context to pick
 * live-call or drop-in mode and keeps a typed reference to it, while destroy and surfaceDestroyed
 * only log.
 */
package com.ixlavio.android.video;

import android.content.Context;
import android.view.SurfaceHolder;

import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.Log;

public class BaseVideoPlayback extends BaseGLSurfaceView{
	private static final String TAG = BaseVideoPlayback.class.getSimpleName();

	
	protected boolean manual = true;
	
	protected OncamLiveChat liveChatContext;
	protected OncamDropinTransparentActivity dropinContext;
	protected boolean liveCall;
		
    protected boolean isDestroyed = false;

	public BaseVideoPlayback(Context context) {
		super(context);
		Log.TRACE(TAG, "BaseVideoPlayback" );
		
		// Exactly one of liveChatContext and dropinContext is set. Any context that is not an
		// OncamLiveChat must be an OncamDropinTransparentActivity, or the unchecked cast throws
		// ClassCastException.
		if( context instanceof OncamLiveChat ) {
			Log.DEBUG(TAG, "live call mode" );
			liveChatContext = (OncamLiveChat) context;
			liveCall = true;
            Log.DEBUG(TAG, "startedAsIncomingPublicOrGroup is " + liveChatContext.startedAsIncomingPublicOrGroup );
		}else{
			Log.DEBUG(TAG, "dropin mode" );
			dropinContext = (OncamDropinTransparentActivity) context;
			liveCall = false;
		}

	}

	public void destroy(){
        Log.TRACE(TAG, "BaseVideoPlayback.destroy()" );
	}
	
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.TRACE(TAG, "BaseVideoPlayback surfaceDestroyed" );
	}

}
