/*
 * Shows the live rooms returned for a top-rooms query, with one row per room. The request is an IQ
 * GET carrying a fixed query element, and the items are read from the connection singleton's
 * top-rooms list. Each row shows the host's avatar, full name, a call-type icon and the member
 * count, plus a join button. The join button starts a live call through the hosting activity. Rows
 * are recycled through a view holder kept in the row's tag.
 */
package com.ixlavio.android.ui.v4.fragments.leaderboard;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.AppConstants;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.text.NumberFormat;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.TopRoom;

public class LiveRoomsListFragment extends BaseListFragment<TopRoom.Item> {

    private static final String TAG = LiveRoomsListFragment.class.getSimpleName();

    @Override
    protected Packet createRequest() {
        // An anonymous IQ whose only child element is the fixed top-rooms query; the trailing
        // space is part of the returned XML string.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"oncam:top100:rooms\"/> ";
            }
        };
        iq.setTo("chatweb.example");
        iq.setType(IQ.Type.GET);
        return iq;
    }

    @Override
    protected List<TopRoom.Item> fetchItems() {
        return OncamXmppConnection.getInstance().getTopRoomsList();
    }

    @Override
    protected BaseListFragment<TopRoom.Item>.ItemAdapter createAdapter() {
        return new LiveRoomAdapter();
    }

    private class LiveRoomAdapter extends ItemAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TopRoom.Item item = (TopRoom.Item) getItem(position);
            // A holder is built only when a new row is inflated; recycled rows reuse the holder
            // from their tag, so bind must reset every view it touches.
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.v4_oncam_livenow_list_item, parent, false);
                LiveRoomViewHolder holder = new LiveRoomViewHolder();
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
                holder.fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
                holder.hashtag = (TextView) convertView.findViewById(R.id.txt_hashtag);
                holder.members = (TextView) convertView.findViewById(R.id.txt_members);
                holder.callType = (ImageView) convertView.findViewById(R.id.calltype);
                holder.joinButton = (ImageView) convertView.findViewById(R.id.btn_join);
                convertView.setTag(holder);
            }
            LiveRoomViewHolder holder = (LiveRoomViewHolder) convertView.getTag();
            holder.bind(item);
            // A new listener is set on every bind, so a recycled row's button joins the room it
            // now shows and not the room it showed before.
            holder.joinButton.setOnClickListener(new JoinClickListener(item));
            return convertView;
        }

        private class JoinClickListener implements View.OnClickListener {

            private TopRoom.Item room;

            private JoinClickListener(TopRoom.Item room) {
                this.room = room;
            }

            @Override
            public void onClick(View view) {
                // A non-numeric host id makes Integer.valueOf throw NumberFormatException, and a
                // host activity that is not OncamMainActivity makes the cast throw; either way the
                // exception is only printed and no call starts.
                try {
                    Log.INFO(TAG, room.getCallType());
                    ((OncamMainActivity) getActivity()).startLiveCallFromPopup(Integer.valueOf(room.getHostId()), room.getCallId(),
                            room.getUserName(), "", room.getCallType(), (room.getFirstName() + " " + room.getLastName()), null);
                } catch (Exception e) {
                    CommonUtils.printStackTrace(e);
                }
            }
        }
    }

    private class LiveRoomViewHolder {

        RoundedImageView avatar;

        TextView fullName;

        TextView hashtag;

        TextView members;

        ImageView callType;

        ImageView joinButton;

        public void bind(TopRoom.Item item) {
            // Uses the fragment's imageOptions, so the placeholder avatar appears while the image
            // loads or if it fails.
            ImageLoader.getInstance().displayImage(item.getUrl(), avatar, imageOptions);
            UiUtils.setFullName(fullName, item.getFirstName(), item.getLastName());

            // Call types with no entry in callTypeIcons show no image.
            Integer id = AppConstants.callTypeIcons.get(item.getCallType());
            if (id != null) {
                // The icon is cleared when there is no mapping, so a recycled row never keeps the
                // previous room's icon.
                callType.setImageResource(id);
            } else {
                callType.setImageDrawable(null);
            }

            // If the member value cannot be converted to a long, the exception is swallowed and
            // "0" is shown; in an English locale, 12345 is formatted as "12,345".
            String count = "0";
            try {
                count = NumberFormat.getIntegerInstance().format(Long.valueOf(item.getMembers()));
            } catch (Exception e) {
            }
            Spannable liveUsers = new SpannableString(count + " " + getString(R.string.live_users));
            // Both spans start at count.length(), so the bold medium font covers the space and the
            // label but not the number; for "1,204 " plus the label, styling begins at index 5.
            liveUsers.setSpan(new StyleSpan(Typeface.BOLD), count.length(), liveUsers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            liveUsers.setSpan(new TypefaceSpan("sans-serif-medium"), count.length(), liveUsers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            members.setText(liveUsers);
        }
    }

}
