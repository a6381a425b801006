/*
 * Forwards messages to the app's Log.DEBUG, keeping only those whose level is below the verbosity
 * given at construction.
 */
package com.ixlavio.android.logger;

import com.ixlavio.android.util.Log;

/**
 * This logger writes through the application's Log utility
 *
 *
 */
public class NativeLogger implements Logger {

	final int verbosity;

	protected NativeLogger(int verbosity) {
		this.verbosity = verbosity;
	}

	@Override
	public void write(int level, CharSequence tag, CharSequence text) {
		// The comparison is strict, so with verbosity 3 levels 0 to 2 are written and 3 is
		// dropped; tag and text must be non-null because both are converted with toString.
		if (level < verbosity) {
			Log.DEBUG(tag.toString(), text.toString());
		}
	}

}
