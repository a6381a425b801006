package com.ixlavio.android.Youtube;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlavio.android.OncamApplication;

/**
 * While this client publishes a playing video, the watchers are kept in step: every
 * REFRESH_INTERVAL_MILLIS the app-internal broadcast "youtube_sync_refresh" is sent on the main
 * thread, for the call screen to share its playback position again. One refresh runs at a time.
 */
public class YoutubeSyncManager {

	public static final String ACTION_SYNC_REFRESH = "youtube_sync_refresh";
	private static final long REFRESH_INTERVAL_MILLIS = 5000;

	private static YoutubeSyncManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean refreshing;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			synchronized (YoutubeSyncManager.this) {
				if (!refreshing) {
					return;
				}
				handler.postDelayed(this, REFRESH_INTERVAL_MILLIS);
			}
			OncamApplication.getContext().sendBroadcast(new Intent(ACTION_SYNC_REFRESH));
		}
	};

	public static synchronized YoutubeSyncManager getInstance() {
		if (instance == null) {
			instance = new YoutubeSyncManager();
		}
		return instance;
	}

	public synchronized void startRefresh() {
		if (!refreshing) {
			refreshing = true;
			handler.postDelayed(tick, REFRESH_INTERVAL_MILLIS);
		}
	}

	public synchronized void stopRefresh() {
		refreshing = false;
		handler.removeCallbacks(tick);
	}
}
