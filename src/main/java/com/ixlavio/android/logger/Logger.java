/*
 * Contract shared by the loggers: each takes a numeric level, a tag and the message text.
 */
package com.ixlavio.android.logger;

public interface Logger {
	void write(int level, CharSequence tag, CharSequence text);
}
