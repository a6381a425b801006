/*
 * Lists the current user's groups from the local contact cache and opens the chat room for the one
 * tapped. onResume reloads the rooms with an empty filter and registers a receiver that reloads
 * them on each "RefreshRecentList" broadcast until onPause. loadRooms refills the shared rooms
 * list, sorts it by name and notifies RoomListAdapter. The adapter binds each entry into a reused
 * contact row with most of its widgets hidden. RoomClickListener reads the tapped entry from the
 * adapter and starts OncamChatRoomActivity with its id, name, avatar URL and moderator id.
 */
package com.ixlavio.android.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class OncamGroupListActivity extends OncamFragmentBaseActivity {
    private final String logTag = OncamGroupListActivity.class.getSimpleName();
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

	/**
	 * The adapter's only backing list. It is cleared and refilled in place, never replaced, so
	 * adapter positions always index into this list.
	 */
	private final ArrayList<PrivateRoomInfo> rooms = new ArrayList<PrivateRoomInfo>();
    private ListView roomList;
    private DisplayImageOptions imageOptions;
    private RoomListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        setContentView(R.layout.v4_base_listview);
        roomList = (ListView)findViewById(R.id.list);
        roomList.setDivider(null);
        roomList.setDividerHeight(0);

        // The same avatar drawable covers loading, an empty URI and a failed load; images are
        // cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();


        adapter = new RoomListAdapter();
        // fill list content
        roomList.setAdapter(adapter);
        // set item click listener
        roomList.setOnItemClickListener(new RoomClickListener());
	}

    @Override
    protected void onResume() {
        super.onResume();

        OncamApplication app = (OncamApplication) getApplication();
        // In the null app state the activity closes without loading or registering, so onPause
        // must tolerate an unregistered receiver.
        if (app.isAppNullState()) {
            finish();
        } else {

            // Reloading on every resume picks up groups added or removed while another screen was
            // in front.
            loadRooms("");
            registerReceiver(refreshReceiver, new IntentFilter("RefreshRecentList"));
        }
    }

    @Override
    protected void onPause() {
        // The receiver is not registered when onResume finished early, so the failure is ignored.
        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {

        }

        super.onPause();
    }

    @Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.select_a_group));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.group_list_menu, menu);
		// Returning true makes the inflated group menu visible.
		return true;
	}

	/**
	 * The filter is wrapped as "%filter%" for SQL LIKE, so % and _ in it act as wildcards. Every
	 * shown caller passes an empty string, giving "%%", which matches any non-null name.
	 */
	public void loadRooms(final String filter) {
		Log.TRACE(logTag, "performFilter(" + filter + ")");

        rooms.clear();

        // Rows must be in the group section and owned by the current user, whose id is compared as
        // a string, for example 42 as "42".
        List<UserContact> roomInfos = CacheHelper.getInstance(this).getUserContactDao().queryBuilder()
                .where(UserContactDao.Properties.Section.eq(CacheHelper.GROUPSECTION)
                        , UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getCurrentUser().getUserId()))
                        , UserContactDao.Properties.FullName.like("%" + filter + "%")
                ).list();

        if (roomInfos != null) {
            for (UserContact roomInfo : roomInfos) {
                rooms.add(new PrivateRoomInfo(roomInfo));
            }
        } else {
            Log.DEBUG(logTag, "null peopleInfos");
        }


        // Sorting before notifying makes list positions follow name order, which RoomClickListener
        // relies on when it looks up the tapped item.
        ListSorter.sortRoomsByName(rooms);
        adapter.notifyDataSetChanged();

	}

    // adapter holding the room list content
     class RoomListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int index) {
            return rooms.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The id is just the position, so it is not stable across reloads.
            return index;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.v4_basic_recent_contact_list_element, null);
                holder = new ViewHolder();

                holder.title = ((TextView) view.findViewById(R.id.list_item_title));
                holder.contactParent = ((LinearLayout) view.findViewById(R.id.list_contact_parent));
                holder.titleLayout = (RelativeLayout) view.findViewById(R.id.rel_item_title);
                holder.avatar = ((RoundedImageView) view.findViewById(R.id.list_item_avatar));
                holder.popupMsg = ((TextView) view.findViewById(R.id.txt_popup_msg));
                holder.text = ((TextView) view.findViewById(R.id.list_item_text));
                holder.activityMark = ((ImageView) view.findViewById(R.id.list_item_activity_mark));
                holder.videoButton = ((ImageView) view.findViewById(R.id.button_vedio));
                holder.dropInButton = ((ImageView) view.findViewById(R.id.button_dropin));
                holder.titleIcon = (ImageView) view.findViewById(R.id.title_icon);
                holder.adminTitle = (TextView) view.findViewById(R.id.txt_admin_title);
                holder.notificationCount = (TextView) view.findViewById(R.id.notificationCountTextView);
                holder.duration = (TextView) view.findViewById(R.id.txt_duration);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_loading);
                holder.timeText = (TextView) view.findViewById(R.id.timeTextView);
                holder.notiLayout = view.findViewById(R.id.msgNotiLayout);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A recycled row may still show another room's state, so these widgets are reset
            // before binding.
            holder.notiLayout.setVisibility(View.GONE);
            holder.notificationCount.setText("");
            holder.adminTitle.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.duration.setOnClickListener(null);
            PrivateRoomInfo item = (PrivateRoomInfo) getItem(i);

            bindRoom(holder, item);

            return view;
        }

        private void bindRoom(final ViewHolder holder, PrivateRoomInfo item) {
            holder.contactParent.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
            holder.titleLayout.setVisibility(View.GONE);
            holder.popupMsg.setVisibility(View.GONE);
            holder.dropInButton.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.INVISIBLE);
            holder.videoButton.setTag(item);
            holder.activityMark.setVisibility(View.INVISIBLE);
            // The admin label appears when the room's moderator id equals the session user id as
            // text, for example moderatorId "42" for user 42.
            if (item.moderatorId != null &&  item.moderatorId.equals("" + OncamApplication.getInstance().getSession().getUserId())) {
                holder.adminTitle.setVisibility(View.VISIBLE);
            } else {
                holder.adminTitle.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(item.url, holder.avatar, imageOptions);
            // A room with an empty name shows its id instead, so the row is never blank.
            if (item.name.equals("")) {
                holder.text.setText(item.roomId);
            } else {
                holder.text.setText(item.name);
            }
            holder.avatar.setOnClickListener(null);
        }

        // view holder reduces call of findViewById
        private class ViewHolder {
            TextView duration;
            ProgressBar progressBar;
            TextView title;
            LinearLayout contactParent;
            RelativeLayout titleLayout;
            RoundedImageView avatar;
            TextView popupMsg;
            TextView text;
            ImageView activityMark;
            ImageView videoButton;
            ImageView dropInButton;
            ImageView titleIcon;
            TextView adminTitle;
            TextView notificationCount;
            TextView timeText;
            View notiLayout;
        }
    }

    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast received here triggers a full reload without a filter.
            loadRooms("");
        }
    }

    // click listener to handle selection of an item
    private class RoomClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.TRACE(logTag, "onItemClick");
            // The position indexes the same sorted rooms list that the adapter displays.
            PrivateRoomInfo item = (PrivateRoomInfo) adapter.getItem(position);
            startActivity(new Intent(OncamGroupListActivity.this, OncamChatRoomActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", item.roomId)
                    .putExtra("username", item.name)
                    .putExtra("roomavatar", item.url)
                    .putExtra("moderatorId", item.moderatorId)
            );
        }

    }
}
