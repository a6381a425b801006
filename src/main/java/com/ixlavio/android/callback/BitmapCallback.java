/*
 * Single-method callback that hands a loaded Bitmap back to its caller.
 */
package com.ixlavio.android.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onImageLoaded(Bitmap bitmap);
}
