/*
 * A sticky Android service that, on each start, posts work to the "_xmpp" network thread to queue
 * the background command unless a command is already active. When the user removes the app's task,
 * it either kills its own process after a short delay (if a call was flagged as interrupted) or,
 * while the XMPP connection is authenticated, sends an unavailable presence and then an available
 * one a second later. The two Handler fields run their delayed work on the thread that built the
 * service.
 */
package com.ixlavio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import org.jivesoftware.smack.packet.Presence;

public class OncamBackgroundService extends Service { 
	
	private static final String TAG = OncamBackgroundService.class.getSimpleName(); 
	
	private OncamXmppConnection mXmppConnection;

	/**
	 * Created with the service, so it is bound to that thread's looper, and the delayed presence
	 * runnable runs there.
	 */
	Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.TRACE(TAG, "onBind");
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.TRACE(TAG, "onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Queue work runs on the shared "_xmpp" thread rather than the thread that delivered the
		// start.
		AsyncNetworkThread.getInstance("_xmpp").post(new Runnable() {
			
			@Override
			public void run() {
				
				// The check and the enqueue run in one runnable on that single thread, so repeated
				// starts do not stack up duplicate background commands.
				if(!CommandQueueManager.getInstance(OncamBackgroundService.this).hasActiveCommand())
					CommandQueueManager.getInstance(OncamBackgroundService.this).enqueueCommand(CommandQueueManager.BACKGROUND_SERVICE);

				
			}
		});
		
		
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, which is harmless because it is never read.
		return START_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		UiUtils.logLn("PG: 3217: We need to send presence unavailable for user, because user killed the app from recent");

		// The call flag wins over the presence branch, and it is cleared before the kill is
		// scheduled.
		if(OncamApplication.getInstance().isAppKilledDuringCall()) {
			OncamApplication.getInstance().setAppKilledDuringCall(false);
			killAppForcefully();
		} 
		else if(OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
			UiUtils.logLn("PG: 3217: Connection is live, so we can send presence");
			// A send failure is only printed; the delayed available presence is still scheduled.
			try {
				Presence presence = new Presence(Presence.Type.unavailable);
				OncamXmppConnection.getInstance().getConnection().sendPacket(presence);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Restore availability shortly after announcing the user as unavailable
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						Presence presence = new Presence(Presence.Type.available);
						OncamXmppConnection.getInstance().getConnection().sendPacket(presence);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
		
	}
	
	

	Handler killHandler = new Handler();
	private void killAppForcefully() {
		killHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Ending this process's own pid stops the whole app; the 500 ms delay lets
					// onTaskRemoved return first.
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}
}
