package com.ixlavio.android.util;

/**
 * Delivers either a result with its context string or an error message.
 */
public interface Callback {
	void onResult3(Object result, String metaContext);
	void onError2(String error);
}
