/*
 * Binds a list of VideoInfo3 entries to rows showing the title, a Glide-loaded thumbnail, the
 * video's age and its view count. getView reuses recycled rows through a ViewHolder kept as the
 * row's tag. The backing list is the same reference passed to the constructor, so clear empties
 * the caller's list too.
 */
package com.ixlavio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.VideoInfo3;
import com.ixlavio.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListAdapter extends BaseAdapter {

	private Context context;
	private List<VideoInfo3> videos;
	private Map<View, YouTubeThumbnailLoader> thumbnailLoaders =
			new HashMap<View, YouTubeThumbnailLoader>();

	private ArrayList<VideoInfo3> items = new ArrayList<VideoInfo3>();

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public VideoListAdapter(Context context, List<VideoInfo3> videos) {
		items.addAll(videos);
		this.context = context;
		this.videos = videos;
	}

	public void clear() {
		videos.clear();
	}


	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id stays stable only while the list is unchanged.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout videoInfoView;
		VideoInfo3 video = (VideoInfo3) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflate = LayoutInflater.from(context);
			videoInfoView =
					(LinearLayout) inflate.inflate(R.layout.adapter_videolist, null);
			holder = new ViewHolder();
			holder.title = (TextView) videoInfoView.findViewById(R.id.videoTitle);
			holder.thumbnail = (ImageView) videoInfoView.findViewById(R.id.videoThumbnail);
			holder.date = (TextView) videoInfoView.findViewById(R.id.datetime);
			holder.count = (TextView) videoInfoView.findViewById(R.id.videoCount);
			// Keeping the holder on the row lets a recycled convertView skip the findViewById
			// lookups in the else branch.
			videoInfoView.setTag(holder);
		} else {
			videoInfoView = (LinearLayout) convertView;
			holder = (ViewHolder) videoInfoView.getTag();
		}
		holder.title.setText(video.Title);
		String url = video.ThumbnailURL;
		// Thumbnails are scaled to 120 by 96 and fall back to the app icon when the URL fails to
		// load.
		Glide.with(context)
				.load(url)
				.override(120, 96)
				.error(R.drawable.icon)
				.into(holder.thumbnail);
		Date now = new Date();
		// RFC 3339 "date T time.fraction" -> "date time"
		String[] parts = video.DateTime.toStringRfc3339().split("T");
		// Precondition: the time part must contain a fraction dot, because its index bounds the
		// substring. Text shaped like yyyy-MM-ddTHH:mm:ss.fffZ becomes yyyy-MM-dd HH:mm:ss, and
		// everything from the dot on, including any zone, is dropped.
		int dotIndex = parts[1].indexOf(".");
		String time = parts[1].substring(0, dotIndex);
		String date = parts[0];
		String dateTime = date + " "+ time;

		// The rebuilt string has the layout that DATE_PATTERN describes, and the pattern is passed
		// along with it and the current time.
		String value = CommonUtils.timeDiff(now, dateTime, DATE_PATTERN);

		holder.date.setText(value);
		holder.count.setText(video.Count+" "+context.getResources()
				.getString(R.string.views));
		return videoInfoView;
	}

	class ViewHolder {
		TextView title;
		ImageView thumbnail;
		TextView date;
		TextView count;
	}
}
