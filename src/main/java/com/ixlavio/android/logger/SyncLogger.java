/*
 * Sends messages to android.util.Log at debug level under the application TAG, keeping only those
 * whose level is below the stored verbosity.
 */
package com.ixlavio.android.logger;

import android.util.Log;

import com.ixlavio.android.OncamApplication;

/**
 * This logger writes to the Android log under the application tag
 * 
 */
public class SyncLogger implements Logger {

	final int verbosity;

	protected SyncLogger(int verbosity) {
		this.verbosity = verbosity;
	}

	@Override
	public void write(int level, CharSequence tag, CharSequence text) {
		// A tag such as "Net" is appended as TAG + "/Net"; a null tag leaves just TAG, and null
		// text is logged as "(null)".
		if (level < verbosity) {
			Log.d(
					new StringBuilder().append(OncamApplication.TAG).append(
							tag != null ? "/" + tag.toString() : "")
							.toString(),
					text != null ? text.toString() : "(null)");
		}
	}

}
