package com.ixlavio.android.Youtube;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.usercache.YoutubeVideoDao;

import java.util.List;

/**
 * Loads the videos the signed-in user picked before (newest first) off the main thread and hands
 * them to the callback as a List of VideoInfo3. Starts on construction.
 */
public class SavedVideoLoader extends AsyncTask<Void, Void, List<VideoInfo3>> {

	private final Activity activity;
	private final ResultCallback callback;
	private final int userId;

	public SavedVideoLoader(Activity activity, ResultCallback callback) {
		this.activity = activity;
		this.callback = callback;
		this.userId = OncamApplication.getInstance().getSession().getUserId();
		execute();
	}

	@Override
	protected List<VideoInfo3> doInBackground(Void... params) {
		return YoutubeVideoDao.getInstance(activity.getApplicationContext()).getAllSavedVideoMetadata(userId);
	}

	@Override
	protected void onPostExecute(List<VideoInfo3> videos) {
		// Only delivered while the screen is still there.
		if (!activity.isFinishing()) {
			callback.onResult(videos);
		}
	}
}
