/*
 * Callback that receives a success flag, a message and an optional Bundle of data.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.os.Bundle;

public interface ActivityResultListener {
	
	void onResult(boolean status, String message, Bundle data) ;

}
