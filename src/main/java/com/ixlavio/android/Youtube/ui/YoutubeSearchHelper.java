/*
 * Wraps one YoutubeSearchLayout built from either of two activity types, and passes show, close,
 * visibility and height calls through to it. showDuringCall opens the layout in its during-call
 * mode.
 */
package com.ixlavio.android.Youtube.ui;

import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.Log;

public class YoutubeSearchHelper {
	private static final String TAG = YoutubeSearchHelper.class.getSimpleName();
	private YoutubeSearchLayout youtubeSearchLayout;

	/**
	 * The layout looks up and wires its views in the given activity when it is built, so that
	 * activity's content view must already contain the search views.
	 */
	public YoutubeSearchHelper(OncamLiveChat oncamLiveChat) {
		Log.TRACE(TAG, "");
		youtubeSearchLayout = new YoutubeSearchLayout(oncamLiveChat);
	}

	public YoutubeSearchHelper(OncamDropinTransparentActivity oncamDropinTransparentActivity) {
		Log.TRACE(TAG, "");
		youtubeSearchLayout = new YoutubeSearchLayout(oncamDropinTransparentActivity);
	}

	public boolean isShowing() {
		return youtubeSearchLayout.isShowing();
	}

	public void showDuringCall() {
		Log.TRACE(TAG, "");
		// This string must match the mode that show compares against, or the reset and the
		// during-call click handling are skipped.
		youtubeSearchLayout.show("play youtube during call");
	}

	public void close() {
		Log.TRACE(TAG, "");
		youtubeSearchLayout.close();
	}

	public void setSearchLayoutHeight(int height) {
		Log.DEBUG(TAG, "setYoutubeSearchLayoutHeight(" + height + ")");
		youtubeSearchLayout.setSearchLayoutHeight(height);
	}

	public YoutubeSearchLayout getYoutubeSearchLayout() {
		return youtubeSearchLayout;
	}
}
