package com.ixlavio.android.logger;

/**
 * Null logger, all log messages will be ignored
 * 
 */
public class NullLogger implements Logger {
	/**
	 * Drops every message whatever its level, tag or text.
	 */
	@Override
	public void write(int level, CharSequence tag, CharSequence text) {
		// NO-OP
	}
}
