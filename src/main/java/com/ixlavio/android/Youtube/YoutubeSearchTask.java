package com.ixlavio.android.Youtube;

import android.content.Context;

import com.google.api.client.util.DateTime;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The search of the China locale: Youku's catalogue through its open API (JSON over HTTP) in place
 * of YouTube's, at the server the oncam.youku.url setting names. Progress dialog and delivery are those of VideoSearchTask. In video id mode the
 * search term is a Youku video id and the list holds that one video (or nothing).
 */
public class YoutubeSearchTask extends VideoSearchTask
{
	private static final String TAG = YoutubeSearchTask.class.getSimpleName();

	/** The setting naming the server of Youku's open API (its v2 base URL). */
	private static final String API_URL_SETTING = "oncam.youku.url";
	public static final String CLIENT_ID = "YOUR_YOUKU_CLIENT_ID";
	private static final int MAX_RESULTS = 25;

	private final String searchTerm;
	private final Map<String, String> searchFilters;
	private boolean videoIdMode;

	public YoutubeSearchTask(Context context, boolean showProgress, ResultCallback callback, String searchTerm,
			boolean hasStatistics, Map<String, String> searchFilters)
	{
		super(context, showProgress, callback, searchTerm, hasStatistics, searchFilters);
		this.searchTerm = searchTerm;
		this.searchFilters = searchFilters;
	}

	public void setVideoIdMode(boolean videoIdMode)
	{
		this.videoIdMode = videoIdMode;
	}

	@Override
	protected List<VideoInfo3> doInBackground(Void... params)
	{
		List<VideoInfo3> videoInfos = new ArrayList<VideoInfo3>();
		try
		{
			if (videoIdMode)
			{
				JSONObject video = new JSONObject(get("videos/show_basic.json?client_id=" + CLIENT_ID
						+ "&video_id=" + URLEncoder.encode(searchTerm, "UTF-8")));
				if (video.has("id"))
				{
					videoInfos.add(toVideoInfo(video));
				}
			}
			else
			{
				StringBuilder path = new StringBuilder("searches/video/by_keyword.json?client_id=").append(CLIENT_ID)
						.append("&keyword=").append(URLEncoder.encode(searchTerm, "UTF-8"))
						.append("&count=").append(MAX_RESULTS);
				String order = orderBy();
				if (order != null)
				{
					path.append("&orderby=").append(order);
				}
				JSONArray videos = new JSONObject(get(path.toString())).optJSONArray("videos");
				for (int i = 0; videos != null && i < videos.length(); i++)
				{
					videoInfos.add(toVideoInfo(videos.getJSONObject(i)));
				}
			}
		}
		catch (Exception e)
		{
			// As with the YouTube search, a failure gives a shorter or empty list.
			Log.ERROR(TAG, "Youku search failed: " + e.getMessage());
		}
		return videoInfos;
	}

	/**
	 * Youku orders by publishing date or view count; relevance is its default.
	 */
	private String orderBy()
	{
		String relevance = searchFilters != null ? searchFilters.get("RELEVANCE_FILTER") : null;
		if ("YOUTUBE_SEARCH_FILTER_RELEVANCE_UPLOAD_DATE".equalsIgnoreCase(relevance))
		{
			return "published";
		}
		else if ("YOUTUBE_SEARCH_FILTER_RELEVANCE_VIEW_COUNT".equalsIgnoreCase(relevance))
		{
			return "view-count";
		}
		return null;
	}

	private static VideoInfo3 toVideoInfo(JSONObject video)
	{
		VideoInfo3 info = new VideoInfo3();
		info.VideoId = video.optString("id", null);
		info.Title = video.optString("title", null);
		info.ThumbnailURL = video.optString("thumbnail", null);
		info.Count = BigInteger.valueOf(video.optLong("view_count", 0));
		String published = video.optString("published", null);
		if (published != null)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				info.DateTime = new DateTime(format.parse(published));
			}
			catch (Exception e)
			{
				// Without a readable date the video is still listed.
			}
		}
		return info;
	}

	private static String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(CommonUtils.getConfig(API_URL_SETTING) + path).openConnection();
		try
		{
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}
}
