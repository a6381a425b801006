/*
 * Shows daily points as a list: an optional header row at the top, then for each day a date title
 * followed by that day's users. All rows live in one mixed list of objects, and the adapter and
 * click handler draw or handle each row by its type. setPoints rebuilds the days and keeps the
 * header; setHeaderText replaces the header. A downward swipe while the list is at the top calls
 * onRefresh. Tapping the header's guide area swaps the list for a guide panel, and its back button
 * swaps them back. Tapping a user opens their profile.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PointsUserData;
import com.ixlavio.android.model.PointsUserInfo;
import com.ixlavio.android.ui.controls.SwipeTouchListener;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StreamScoreView extends LinearLayout implements View.OnClickListener {
	private ListView listView;
	private ScoreAdapter adapter;
	/**
	 * Holds HeaderItem, String day titles and PointsUserInfo entries. List positions equal adapter
	 * positions.
	 */
	private final List<Object> items = new ArrayList<Object>();
	private OnEventListener eventListener;
	private View guideLayout, guideBack;
	/**
	 * Written by the scroll listener and read by the swipe-down handler.
	 */
	boolean listAtTop = false;
	private Context context;
	
	/**
	 * Marks the header row. It is told apart from day titles, which are plain Strings, by type.
	 */
	public class HeaderItem {
		public String text;

		public HeaderItem(String text) {
			this.text = text;
		}
		
	}
	
	public StreamScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StreamScoreView(Context context) {
		super(context);
		init(context);
	}
	
	public void setOnEventListener(OnEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.streamGuideBack:
			hideGuide();
			break;

		default:
			break;
		}
	}
	
	public void setPoints(List<PointsUserData> pointsUserData) {
		HeaderItem headerItem = null;
		for (final Object item : items) {
			// Keeps the last HeaderItem found, so it survives the clear below.
			headerItem = item instanceof HeaderItem ? (HeaderItem)item : headerItem; 
		}
		items.clear();
		if (headerItem != null) {
			items.add(headerItem);
		}
		final Date today = new Date();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		// The date one calendar day before now, so "yesterday" is right across month ends too.
		final Date yesterday = calendar.getTime();
		for (PointsUserData pointsData : pointsUserData) {
			// Days without a user list are skipped completely, with no title row either.
			if (pointsData.pointsuserinfo != null) {
				final Resources res = context.getResources();
				String title = "";
				// A date string equal to today's "yyyy-MM-dd" text gets the today label, and one
				// equal to yesterday's gets the yesterday label. Any other date is reformatted as
				// "MMM dd, yyyy", and the raw string is kept if it can't be parsed.
				if (isoDateFormat.format(today).equalsIgnoreCase(pointsData.date)) {
					title += res.getString(R.string.today);
				} else if (isoDateFormat.format(yesterday).equalsIgnoreCase(pointsData.date)) {
					title += res.getString(R.string.yesterday);
				} else {
					String value = pointsData.date;
					try {
						Date date = isoDateFormat.parse(pointsData.date);
						value = displayDateFormat.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					title += value;
				}
				// The total views and the day title become the two arguments of the
				// stream_view_new format string.
				final String header = String.format(res.getString(R.string.stream_view_new), ""+pointsData.total_views, ""+title);					
				items.add(header);
				for (PointsUserInfo pointUser : pointsData.pointsuserinfo) {
					items.add(pointUser);
				}
			}
		}
		adapter.notifyDataSetInvalidated();
		
	}
	
	DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy");
	
	/**
	 * Called by both constructors. It inflates the layout into this view and wires up the adapter,
	 * the list listeners and the guide back button.
	 */
	private void init(Context context) {
		this.context = context;
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.v4_oncam_stream_score_layout, this, true);
		listView = (ListView) findViewById(R.id.streamListView);
		guideLayout = findViewById(R.id.streamGuideRelativeLayout);
		guideBack = findViewById(R.id.streamGuideBack);
		
		adapter = new ScoreAdapter();
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes items directly. Only user rows react; taps on header or
				// title rows do nothing.
				final Object item =items.get(position);
				if (item instanceof PointsUserInfo) {
					final PointsUserInfo info = (PointsUserInfo)item;
					openProfile(info);
				}
			}
			
		});
		
		guideBack.setOnClickListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The list counts as at the top whenever its first row is the first visible one,
				// even if that row is partly scrolled away.
				if (firstVisibleItem == 0)
					listAtTop = true;
				else
					listAtTop = false;
			}
		});

		listView.setOnTouchListener(new SwipeTouchListener(getContext()) {

			@Override
			public void onSwipeDown() {
				super.onSwipeDown();
				// A refresh needs both a registered listener and the list at the top; downward
				// swipes anywhere else are ignored.
				if (eventListener != null && listAtTop)
					eventListener.onRefresh();
			}
		});

	}
	
	/**
	 * Puts the given text in a header item at the top of the list and shows the list.
	 */
	public void setHeaderText(String headerText) {
		// With null text the header stays as it is, but the list is still refreshed and shown.
		if (headerText != null) {
			// Remove previous header
			int headerIndex = -1;
			// Only the first HeaderItem is removed, and the new one always goes to position 0.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) instanceof HeaderItem) {
					headerIndex = i;
					break;
				}
			}
			if (headerIndex != -1) {
				items.remove(headerIndex);
			}
			items.add(0, new HeaderItem(headerText));
		}			
		adapter.notifyDataSetInvalidated();

		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Passes the user's id, name parts and photo URL as extras. Any exception while building or
	 * starting the intent is printed and swallowed.
	 */
	private void openProfile(PointsUserInfo user) {
		try {
			Intent i = new Intent(context, OncamProfileActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("userid", user.user_id)
			.putExtra("username", user.username)
			.putExtra("firstname", user.firstName)
			.putExtra("lastname", user.lastName)
			.putExtra("photourl", user.image_url);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnEventListener {
		void onRefresh();
	}
		
	/**
	 * Every row uses one layout with three sections: header info, user and day title. Each item
	 * type makes only its own section visible.
	 */
	class ScoreAdapter extends BaseAdapter {
		private DisplayImageOptions imageOptions;
	
		public ScoreAdapter() {
			// The avatar drawable stands in while an image loads, for an empty URI and on failure.
			// Loaded images are cached in memory and on disk.
			imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar)
			.showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		}
	
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.v4_streampoints_noviewers, null);
				holder = new ItemViewHolder();
				holder.userInfoLayout = convertView.findViewById(R.id.streamUserInfoRelativeLayout);
				holder.itemUserLayout = convertView.findViewById(R.id.itemUserLinearLayout);
				holder.dayTextView = (TextView)convertView.findViewById(R.id.dayStreamViewTextView);
				holder.guideArea = convertView.findViewById(R.id.stream_guide_area);
				holder.nameTextView = (TextView)convertView.findViewById(R.id.name_of_user_textView);
				holder.avatarImage = (RoundedImageView)convertView.findViewById(R.id.v4_control_panel_avatar);
				holder.pointsTextView = (TextView) convertView.findViewById(R.id.stream_points_txt);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			// Recycled rows may still show another type's section or click handler, so everything
			// is hidden and cleared before binding.
			holder.reset();
			
			final Object item = getItem(position);
			if (item instanceof HeaderItem) {
				final HeaderItem headerItem = (HeaderItem) item;
				holder.pointsTextView.setText(headerItem.text);
				holder.userInfoLayout.setVisibility(View.VISIBLE);
				holder.guideArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showGuide();
						
					}
				});
			} else if (item instanceof PointsUserInfo) {
				final PointsUserInfo userInfo = (PointsUserInfo) item;
				holder.itemUserLayout.setVisibility(View.VISIBLE);
				UiUtils.setFullName(holder.nameTextView, userInfo.firstName, userInfo.lastName);
				ImageLoader.getInstance().displayImage(userInfo.image_url,  holder.avatarImage, imageOptions);
			} else if (item instanceof String) {
				final String dateTitle = (String) item;
				holder.dayTextView.setVisibility(View.VISIBLE);
				holder.dayTextView.setText(dateTitle);
				// The title at position 1 gets no background and later titles get a top stroke.
				// For example, in [header, "Today", user, "Yesterday"], "Today" is plain and
				// "Yesterday" has the stroke. Without a header, the first title sits at position 0
				// and also gets the stroke.
				if (position == 1) {
					holder.dayTextView.setBackgroundColor(0);
				} else {
					holder.dayTextView.setBackgroundResource(R.drawable.chat_item_top_stroke);
				}
			}
			
			return convertView;
		}
	
	}
	
	static class ItemViewHolder {
		View userInfoLayout;
		View itemUserLayout;
		View guideArea;
		TextView nameTextView;
		RoundedImageView avatarImage;
		TextView pointsTextView;
		TextView dayTextView;
		
		public void reset() {
			userInfoLayout.setVisibility(View.GONE);
			itemUserLayout.setVisibility(View.GONE);
			dayTextView.setVisibility(View.GONE);
			guideArea.setOnClickListener(null);
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches this view and that no child handled, so it never goes
		// on to parent views.
		return true;
	}

	/**
	 * Swaps the list for the guide panel; hideGuide does the reverse when the back button is
	 * tapped.
	 */
	private void showGuide() {
		listView.setVisibility(View.GONE);
		guideLayout.setVisibility(View.VISIBLE);
	}

	private void hideGuide() {
		guideLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	
}
