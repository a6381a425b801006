package com.ixlavio.android.util;

/**
 * Delivers either a result with its context string or an error message.
 */
public interface Callback {
	void onResult(Object result, String metaContext);
	void onError(String error);
}
