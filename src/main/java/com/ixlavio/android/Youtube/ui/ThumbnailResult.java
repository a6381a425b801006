/*
 * Carries the result of YoutubePlayerFragment.fetchThumbnail back to its caller. fetchThumbnail
 * fills in either a remote image URL or a bitmap captured from the web view, and then calls
 * onFinished.
 */
package com.ixlavio.android.Youtube.ui;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

public class ThumbnailResult {

	private String thumbnailUrl;
	private Bitmap thumbnail;
	private RelativeLayout.LayoutParams layoutParams;
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	public RelativeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}
	public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
	}
}
