/*
 * Array adapter that shows one title per row from a list of VideoInfo3, inflating adapter_youtube
 * rows only when no recycled view is given. The row count comes from the list handed to the
 * superclass, while getView reads the items field, which setItems can replace on its own.
 */
package com.ixlavio.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.Youtube.VideoInfo3;
import com.ixlavio.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class YoutubeListAdapter extends ArrayAdapter<VideoInfo3> {

	private int maxTextLength;
	private String filter;
	private List<VideoInfo3> items = new ArrayList <VideoInfo3>();
	private Context context;
	private VideoInfo3 current;
	private static final int PADDING = 10;

	public YoutubeListAdapter(Context context, List<VideoInfo3> items,
							  String filter) {
		super(context, R.layout.adapter_youtube, items);
		this.context = context;
		this.setItems(items);
		this.setFilter(filter);
	}

	public void setFilter(String filt) {
		StringBuilder sb = new StringBuilder();
		sb.append(filt == null ? "" : filt);
		filter = sb.toString();
		// The limit is the filter length plus PADDING: a null filter becomes empty and gives 10,
		// and a filter of cat gives 13.
		maxTextLength = filter.length() + PADDING;
	}

	public void setItems(List<VideoInfo3> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_youtube, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.txtListitem);

		// With no items the row is returned unchanged, so it keeps any text left from a recycled
		// view.
		if	(items == null || items.isEmpty()) {
			return convertView;
		}

		current = items.get(position);
		tv.setText(orEmpty(current.Title));
		return convertView;
	}

	class TitleHolder {
		TextView title;
	}

	private String orEmpty(String s) {
		return ((CommonUtils.isEmptyString(s)) ? "" : s);
	}
}
