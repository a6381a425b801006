package com.ixlavio.android.util;

import com.ixlavio.android.download.DownloadManager;

public class ServiceManager {
	
	private static ServiceManager instance = null;
	
	public static ServiceManager getInstance() {
		if (instance == null) {
			synchronized (ServiceManager.class) {
				instance = new ServiceManager();
			}
		}
		return instance;
	}
	
	private ServiceManager() {
		
	}

	/**
	 * Starting this service pauses downloads, and stopping it resumes them.
	 */
	public void start() {
        DownloadManager.getInstance().pauseDownloading();
	};
	
	public void stop() {
        DownloadManager.getInstance().resumeDownloading();
	}

	/**
	 * These handlers are deliberately empty.
	 */
	public void onMessage(final String message) {
	}
	public void onWarning(final String message) {
	}
	public void onResume() {
	}
	public void onPause() {
	}


}
