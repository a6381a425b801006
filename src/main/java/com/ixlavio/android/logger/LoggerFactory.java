/*
 * Chooses a logger from a verbosity: zero or below discards every message, and higher values log
 * through NativeLogger.
 */
package com.ixlavio.android.logger;

public class LoggerFactory {

	public static Logger forVerbosity(int verbosity) {
		if (verbosity <= 0) {
			return new NullLogger();
		}

		return new NativeLogger(verbosity);
	}

}
