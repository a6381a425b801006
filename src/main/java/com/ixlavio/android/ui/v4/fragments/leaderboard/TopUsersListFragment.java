/*
 * Shows the users returned for a top-users query, with one ranked row per user. The rows are built
 * the same way as the base list's: an IQ GET request, items read from the connection singleton,
 * and recycled view holders. Each row shows its rank, avatar, name, view count and a follow
 * toggle. Tapping the avatar, the name or the view count opens that user's profile. The follow
 * toggle flips the local state and redraws at once, then sends the new state to the service, and
 * it flips the state back if the service reports an error or the call throws.
 */
package com.ixlavio.android.ui.v4.fragments.leaderboard;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.text.NumberFormat;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.TopUsers;

public class TopUsersListFragment extends BaseListFragment<TopUsers.Item> {

    private static final String TAG = TopUsersListFragment.class.getSimpleName();

    @Override
    protected Packet createRequest() {
        // Same as the rooms request except for the users query namespace.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<query xmlns=\"oncam:top100:users\"/> ";
            }
        };
        iq.setTo("chatweb.example");
        iq.setType(IQ.Type.GET);
        return iq;
    }

    @Override
    protected List<TopUsers.Item> fetchItems() {
        return OncamXmppConnection.getInstance().getTopUsersList();
    }

    @Override
    protected BaseListFragment<TopUsers.Item>.ItemAdapter createAdapter() {
        return new TopUserAdapter();
    }

    private class TopUserAdapter extends ItemAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TopUsers.Item item = (TopUsers.Item) getItem(position);
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.v4_oncam_leaderboard_list_item, parent, false);
                UserViewHolder holder = new UserViewHolder();
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.rimg_profile_avatar);
                holder.fullName = (TextView) convertView.findViewById(R.id.txt_fullname);
                holder.views = (TextView) convertView.findViewById(R.id.txt_views);
                holder.followButton = (TextView) convertView.findViewById(R.id.follow_unfollow);
                holder.place = (TextView) convertView.findViewById(R.id.txt_place);
                convertView.setTag(holder);
            }
            UserViewHolder holder = (UserViewHolder) convertView.getTag();
            holder.bind(item);
            // The rank comes from the adapter position, so the first item shows "1"; the order of
            // the list as fetched therefore decides each rank.
            holder.place.setText(String.valueOf(position + 1));
            // All listeners are recreated on every bind so a recycled row acts on the item it now
            // shows.
            holder.followButton.setOnClickListener(new FollowClickListener(item));
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(item);
                }
            });
            holder.fullName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(item);
                }
            });
            holder.views.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(item);
                }
            });
            return convertView;
        }

        private class FollowClickListener implements View.OnClickListener {

            private TopUsers.Item item;

            private FollowClickListener(TopUsers.Item item) {
                this.item = item;
            }

            @Override
            public void onClick(View view) {
                // The flag is flipped before the request is sent, so sendFollowState reads
                // isFollowing after the flip and sends the new state; for example, a user not yet
                // followed is sent as true.
                item.setFollow(!item.isFollowing());
                notifyDataSetChanged();
                sendFollowState(item);
            }
        }

        public void openProfile(TopUsers.Item item) {
            // CLEAR_TOP removes activities above an existing profile activity; the photo extra
            // prefers url2 and falls back to url1 only when url2 is null.
            Intent profileIntent = new Intent(getActivity(), OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("userid", item.getUserId())
                    .putExtra("username", item.getUserName())
                    .putExtra("firstname", item.getFirstName())
                    .putExtra("lastname", item.getLastName())
                    .putExtra("photourl", item.getUrl2() != null ? item.getUrl2() : item.getUrl1());
            startActivity(profileIntent);
        }

        private void sendFollowState(final TopUsers.Item item) {
            Log.INFO(TAG, "");
            try {
                // Sends the signed-in user's id from the session, the target user's id and the new
                // follow flag; the results come back through the binder stub.
                OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getUserId(), item.getUserId(),
                        item.isFollowing(), new IOncamHTTPResponse.Stub() {

                    @Override
                    public void onResult(boolean status, HTTPObject result, Bundle data) throws RemoteException {
                        Log.INFO(TAG, "sendWebServiceForSetFollowState : onResult");
                        // On success, broadcasts "RefreshRecentList" with message "rosterquery";
                        // if the fragment is detached and getActivity returns null, the exception
                        // is swallowed.
                        Intent intent = new Intent("RefreshRecentList");
                        intent.putExtra("message", "rosterquery");
                        try {
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(ParcelableException status) throws RemoteException {
                        Log.ERROR(TAG, "sendWebServiceForSetFollowState : onError");
                        // Revert the follow state that was toggled before the request
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                // Flips whatever state is current, so if the user tapped again
                                // before the error arrived, the revert undoes that later tap.
                                item.setFollow(!item.isFollowing());
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onBulkResult(boolean status, HTTPObject[] result, Bundle data) throws RemoteException {
                        // Bulk results are only logged; they change no state.
                        Log.INFO(TAG, "sendWebServiceForSetFollowState : onBulkResult");
                    }
                });
            } catch (RemoteException re) {
                Log.ERROR(TAG, "");
                re.printStackTrace();
                // A failure of the service call itself also undoes the optimistic flip, in the
                // same way as onError.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        item.setFollow(!item.isFollowing());
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private class UserViewHolder {

        RoundedImageView avatar;

        TextView fullName;

        TextView views;

        TextView followButton;

        TextView place;

        public void bind(TopUsers.Item item) {
            String url = item.getUrl1();
            // url1 is used unless it is null or empty, and otherwise url2 is used.
            url = url == null || url.isEmpty() || url.equals("") ? item.getUrl2() : url;
            ImageLoader.getInstance().displayImage(url, avatar, imageOptions);
            UiUtils.setFullName(fullName, item.getFirstName(), item.getLastName());

            String count = "0";
            try {
                count = NumberFormat.getIntegerInstance().format(Long.valueOf(item.getViews()));
            } catch (Exception e) {
            }
            Spannable viewCount = new SpannableString(count + " " + getString(R.string.views));
            viewCount.setSpan(new StyleSpan(Typeface.BOLD), count.length(), viewCount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.setText(viewCount);

            // The selected state, label and text color all follow isFollowing; a followed user
            // shows the unfollow label in gray, and an unfollowed user shows the follow label in
            // white.
            followButton.setSelected(item.isFollowing());
            followButton.setText(item.isFollowing() ? R.string.unfollow : R.string.follow);
            followButton.setTextColor(getResources().getColor(item.isFollowing() ? R.color.text_gray : R.color.white));
            // The background is set on every bind so recycled rows draw the same selector.
            followButton.setBackgroundResource(R.drawable.bg_follow_selector);
        }
    }
}
