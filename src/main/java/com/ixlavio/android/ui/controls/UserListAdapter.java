/*
 * Drives the list of call participants shown in a live chat or a drop-in screen, either as a
 * horizontal strip or a vertical list, and lets a host make participants video chatters or remove
 * them. The owning activity pushes new lists through onUserListUpdated or setUsers. The adapter
 * keeps the full list in users and a sorted, search-filtered copy in filteredUsers, which backs
 * getView. Tapping an avatar in the horizontal strip shows a balloon and, when the layout has one,
 * an add-video popup; both ask the remote service whether the local user follows that participant
 * and offer follow or unfollow. Chatter changes go through addChatter and removeChatter, which
 * notify the client connection, update the chatter cache and re-sort before the views refresh.
 */
package com.ixlavio.android.ui.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

public class UserListAdapter extends BaseAdapter {
    private static final String TAG = UserListAdapter.class.getSimpleName();

    /**
     * Packed color ints passed to setTextColor by updateFollowButton: the first for the
     * not-yet-following label, the second for the following label.
     */
    private static final int FOLLOW_TEXT_COLOR = -15222211;
    private static final int FOLLOWING_TEXT_COLOR = -14830886;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. Horizontal
     * rows fill publisherCircle and removeButtonText, and vertical rows fill usernameText and
     * fullNameText. The other pair stays null, which is why getView checks publisherCircle for
     * null before scaling the avatar.
     */
    static class ViewHolder {
        ImageView removeButton;
        ImageView avatar;
        ImageView publisherCircle;
        ImageView actionButton;
        TextView removeButtonText; // only used on horizontal userlist
        TextView usernameText; // only used on vertical userlist
        TextView fullNameText; // only used on vertical userlist
    }

    /**
     * Views of the add-video popup, bound by initAddVideoView only when the list is horizontal and
     * the activity layout has addVideoContainer. Otherwise they stay null, so every use first
     * checks addVideoContainer.
     */
    private ImageView avatarImageView;
    private TextView addVideoFullNameText;
    private TextView addVideoUsernameText;
    private TextView statusDetailText;
    private ImageView cancelImageView;
    private View addVideoContainer;
    private ImageView followUnfollowImageView;
    private Button chatterButton;
    private View chatterProgressBar;

    /**
     * Created the first time the chatter cap is hit while hosting; later hits re-show the same
     * dialog instead of building a new one.
     */
    private AlertDialog maxChattersDialog;
    private DisplayImageOptions displayImageOptions;
    /**
     * Balloon views are looked up only for horizontal lists and remain null on vertical ones.
     */
    private RelativeLayout balloonTopLayout = null;
    private TextView balloonUsernameText = null;
    private TextView balloonFullNameText = null;
    private RelativeLayout balloonFollowLayout = null;
    private ProgressBar balloonFollowProgress = null;
    private TextView balloonFollowText = null;
    /**
     * Last follow state shown for the balloon user. The click handlers read it to decide whether a
     * tap means follow or unfollow.
     */
    private boolean following = false;
    /**
     * Id of the user whose balloon is open, or -1 when none is. Async replies compare against it
     * to drop results for a user no longer shown.
     */
    private int balloonUserId = -1;
    /**
     * Set by showBalloonTop and cleared by the layout listener after one centering shift, so the
     * balloon moves left only once per show.
     */
    private boolean balloonNeedsCentering = false;

    /**
     * Master list in the order it was received. Chatter positions passed to addChatter and
     * removeChatter index into this list, not into filteredUsers.
     */
    private List<UserInfo> users = new ArrayList<UserInfo>();
    /**
     * Ids of horizontal-strip users whose avatar was tapped. Their rows show the add/remove
     * control instead of the avatar until the popup's cancel or chatter button clears the list.
     */
    private List<Integer> clickedUserIds = new ArrayList<Integer>();
    /**
     * Users already given join points during this adapter's life, so re-inviting the same user
     * awards nothing more.
     */
    private List<Integer> pointsAwardedUserIds = new ArrayList<Integer>();
    /**
     * Sorted, search-filtered view that getCount, getItem and getView read. It holds the same
     * UserInfo objects as users, so a publishing flag set through either list shows in both.
     */
    private List<UserInfo> filteredUsers = new ArrayList<UserInfo>();
    /**
     * Stored lower-cased by applyFilter; setUsers does not re-apply it and shows every user again.
     */
    private String searchQuery = "";

    /**
     * Set only by the live-chat constructor; dropinActivity is set only by the drop-in one, and
     * isDropin picks between them.
     */
    private OncamLiveChat liveChat;
    private final LayoutInflater inflater;
    private final int localUserId;
    private final boolean isHost;
    private final boolean isDropin;
    private final boolean horizontal;

    private OncamDropinTransparentActivity dropinActivity;

    /**
     * Live-chat mode, where the caller chooses horizontal or vertical layout.
     */
    public UserListAdapter(OncamLiveChat chatActivity, int localUserId, boolean isHost, boolean horizontal, TwoWayView listview) {
        liveChat = chatActivity;
        inflater = LayoutInflater.from(liveChat);
        this.localUserId = localUserId;
        this.isHost = isHost;
        this.isDropin = false;
        this.horizontal = horizontal;
        // liveChat and horizontal must be assigned first, because initViews reaches the activity
        // through getActivity and branches on horizontal.
        initViews(listview);
        initAddVideoView();
    }

    /**
     * Drop-in mode is always a horizontal strip, and liveChat stays null.
     */
    public UserListAdapter(OncamDropinTransparentActivity dropinActivity, int localUserId, boolean isHost, TwoWayView listview) {
        this.dropinActivity = dropinActivity;
        inflater = LayoutInflater.from(dropinActivity);
        this.localUserId = localUserId;
        this.isHost = isHost;
        this.isDropin = true;
        this.horizontal = true;
        initViews(listview);
        initAddVideoView();
    }

    /**
     * Marks each user as publishing exactly when their id appears as a uid in the given list, and
     * clears the flag otherwise. For example, users 1, 2 and 3 against uids 2 and 5 leave only
     * user 2 publishing. Resorting and refreshing happen only if some flag actually flipped.
     */
    public void updatePublishingFromLmmd(ArrayList<LMMD> users){
        boolean haschanged = false;
        for(int i=0;i<this.users.size();i++){
            UserInfo userinfo = this.users.get(i);
            boolean found = false;
            for(int j=0;j<users.size();j++){
                if(users.get(j).uid == userinfo.getUserId())
                    found = true;
            }
            if(found){
               if(userinfo.getIsPublishing() == false){
                   userinfo.setIsPublishing(true);
                   haschanged = true;
               }
            }else{
                if(userinfo.getIsPublishing() == true) {
                    userinfo.setIsPublishing(false);
                    haschanged = true;
                }
            }
        }
        if(haschanged) {
            UiUtils.logLn("PM : 3615 : updateChatterUssingLLMD");
            // Only the displayed list is re-sorted; users keeps its order, so indexes from
            // indexOfUser stay valid.
            ListSorter.sortUsersByCurrentUser(filteredUsers, localUserId);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the avatar image options and, for horizontal lists, binds the balloon views and their
     * follow, layout and scroll listeners.
     */
    private void initViews(TwoWayView listview) {
        // Shows the avatar drawable while loading, for an empty URL and on failure, and caches in
        // memory and on disk; getView and the popup share these options.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        if (horizontal) {
            balloonTopLayout = (RelativeLayout) getActivity().findViewById(R.id.userlist_balloon);
            // The balloon is placed at the tapped avatar's center before its width is known. After
            // the next layout it is shifted left by half its width. For example, x = 300 and width
            // 200 end at x = 200, centered under the avatar.
            balloonTopLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (balloonNeedsCentering) {
                        Log.DEBUG(TAG, "centering the top userlist balloon below user " + balloonUserId);
                        balloonTopLayout.setX(balloonTopLayout.getX() - (balloonTopLayout.getWidth() / 2));
                        balloonNeedsCentering = false;
                    }
                }
            });
            balloonUsernameText = (TextView) getActivity().findViewById(R.id.userlist_balloon_username);
            balloonFullNameText = (TextView) getActivity().findViewById(R.id.userlist_balloon_fullname);
            balloonFollowLayout = (RelativeLayout) getActivity().findViewById(R.id.userlist_balloon_follow);
            balloonFollowProgress = (ProgressBar) getActivity().findViewById(R.id.userlist_balloon_follow_progress);
            balloonFollowText = (TextView) getActivity().findViewById(R.id.userlist_balloon_follow_text);
            // The balloon text only follows; when following is already true a tap does nothing.
            // Unfollowing is possible only from the popup icon.
            balloonFollowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!following) {
                        Log.DEBUG(TAG, "user clicked to follow userId " + balloonUserId);
                        // The callback later rewrites the label with the confirmed state.
                        updateFollowButton(true); // optimistically set before the result arrives
                        try {
                            OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getLocalUserId(),
                                    balloonUserId, true, createFollowCallback(balloonUserId, true));
                        } catch (RemoteException e) { // local service failure
                            // Passing false as the state puts the label back to Follow.
                            onFollowResult(false, e, balloonUserId);
                        }
                    }
                }
            });
            // Any scroll state change closes an open balloon, because it would no longer sit under
            // its avatar.
            listview.setOnScrollListener(new TwoWayView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(TwoWayView twoWayView, int scrollState) {
                    if (balloonUserId >= 0) {
                        hideBalloonTop(balloonUserId);
                    }
                }

                @Override
                public void onScroll(TwoWayView twoWayView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * Hides only if userId is the balloon currently open, so a late request for another user
     * leaves the current balloon alone.
     */
    private void hideBalloonTop(int userId) {
        Log.DEBUG(TAG, "hideUserlistBalloonTop("+userId+"), userIdBalloonTop: " + balloonUserId);
        if (userId == balloonUserId) {
            balloonUserId = -1;
            balloonNeedsCentering = false;
            balloonTopLayout.setVisibility(View.GONE);
        }
    }

    /**
     * xPos is the screen x of the avatar's center. The balloon is filled in and positioned, and
     * for another user a follow-status request is sent and the add-video popup is opened.
     */
    private void showBalloonTop(int xPos, int userId, String username, String fullName, UserInfo userInfo) {
        Log.DEBUG(TAG, "showUserlistBalloonTop("+xPos+", "+userId+", "+username+", "+fullName+"), userIdBalloonTop: " + balloonUserId);

        balloonUserId = userId;
        // Picked up by the layout listener to center the balloon once it has a width.
        balloonNeedsCentering = true;
        balloonUsernameText.setText("@" + username);
        UiUtils.setFullName(balloonFullNameText, fullName);
        balloonTopLayout.setX(xPos);
        // When the popup exists it replaces the balloon, so the balloon is positioned and filled
        // but left hidden.
        if(addVideoContainer == null){
            balloonTopLayout.setVisibility(View.VISIBLE);
        }
        // The local user cannot follow themself, so the follow area is hidden and no request or
        // popup follows.
        if (balloonUserId == OncamApplication.getInstance().getSession().getLocalUserId()) {
            Log.DEBUG(TAG, "local user's balloon");
            balloonFollowLayout.setVisibility(View.GONE);
        } else {
            Log.DEBUG(TAG, "not local user's balloon");
            balloonFollowLayout.setVisibility(View.VISIBLE);
            // The spinner stays up until onFollowStatusResult shows the answer for this same user.
            balloonFollowProgress.setVisibility(View.VISIBLE);
            balloonFollowText.setVisibility(View.INVISIBLE);
            if(addVideoContainer != null) {
                chatterProgressBar.setVisibility(View.VISIBLE);
                followUnfollowImageView.setVisibility(View.INVISIBLE);

            }
            try {
                // The reply's isGet flag is taken as the follow state: whether the local user
                // (A, first) follows the balloon user (B).
                OncamApplication.getInstance().getService().doesAFollowB(OncamApplication.getInstance()
                        .getSession().getLocalUserId(), balloonUserId, createFollowStatusCallback(balloonUserId));
            } catch (RemoteException e) {
                // Only logs; the spinner stays visible because no status arrived.
                onFollowStatusResult(false, false, e, balloonUserId);
            }
            showAddVideoView(userInfo);
        }
    }

    /**
     * Captures userId so the reply can be matched against the balloon still shown. Bulk results
     * are ignored.
     */
    private IOncamHTTPResponse.Stub createFollowStatusCallback(final int userId) {
        return new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(boolean isGet, HTTPObject httpObject, Bundle extras) throws RemoteException {
                onFollowStatusResult(true, isGet, null, userId);
            }

            @Override
            public void onBulkResult(boolean isGet, HTTPObject[] httpObjects, Bundle extras) throws RemoteException {
            }

            @Override
            public void onError(ParcelableException e) throws RemoteException {
                onFollowStatusResult(false, false, e.getException(), userId);
            }
        };
    }

    /**
     * Service callbacks arrive off the main thread, so all view changes are posted with
     * runOnUiThread.
     */
    private void onFollowStatusResult(final boolean success, final boolean isFollow, final Exception exception, final int userId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Log.DEBUG(TAG, "isFollow webservice for userId " + userId +
                            " returned " + isFollow + ". Current balloon userId is " + balloonUserId);
                    // For example, a reply for user 7 arriving after the balloon moved to user 9
                    // only logs and leaves user 9's spinner alone.
                    if (balloonUserId == userId) { // if still looking at same userId
                        balloonFollowProgress.setVisibility(View.INVISIBLE);
                        balloonFollowText.setVisibility(View.VISIBLE);
                        updateFollowButton(isFollow);
                        if(addVideoContainer != null) {
                            chatterProgressBar.setVisibility(View.INVISIBLE);
                            followUnfollowImageView.setVisibility(View.VISIBLE);

                        }
                    }
                } else {
                    Log.ERROR(TAG, "Error calling isFollow webservice for userId " + userId +
                            ". Current balloon userId is " + balloonUserId);
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * The single place that keeps the following flag, the balloon label, its color and the popup
     * icon in step.
     */
    private void updateFollowButton(boolean follows) {
        balloonFollowText.setText(follows ? R.string.livecall_balloontop_following : R.string.livecall_balloontop_follow);
        balloonFollowText.setTextColor(follows ? FOLLOWING_TEXT_COLOR : FOLLOW_TEXT_COLOR);
        following = follows;
        updateFollowIcon(follows);
    }

    /**
     * Turns the service outcome into the follow state to show. A successful follow or a failed
     * unfollow means following; a successful unfollow or a failed follow means not following.
     */
    private IOncamHTTPResponse.Stub createFollowCallback(final int userId, final boolean isFollowing) {
        return new IOncamHTTPResponse.Stub() {
            @Override
            public void onResult(boolean isGet, HTTPObject httpObject, Bundle extras) throws RemoteException {
                if (isFollowing) {
                    onFollowResult(true, null, userId);
                } else {
                    onFollowResult(false, null, userId);
                }
            }

            @Override
            public void onBulkResult(boolean isGet, HTTPObject[] httpObjects, Bundle extras) throws RemoteException {
            }

            @Override
            public void onError(ParcelableException e) throws RemoteException {
                if (isFollowing) {
                    onFollowResult(false, e.getException(), userId);
                } else {
                    onFollowResult(true, e.getException(), userId);
                }
            }
        };
    }

    /**
     * success is used as the follow state to display: updateFollowButton(success) runs for the
     * current balloon user. For example, a failed unfollow arrives with true, so the label returns
     * to Following.
     */
    private void onFollowResult(final boolean success, final Exception exception, final int userId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Log.DEBUG(TAG, "Success following userId " + userId + ". Current balloon userId is " + balloonUserId);
                } else {
                    Log.ERROR(TAG, "Error following userId: " + userId + ". Current balloon userId is " + balloonUserId);
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                }
                // Skips the label update when the balloon now shows someone else.
                if (balloonUserId == userId) { // if still looking at same userId
                    updateFollowButton(success);
                }
            }
        });
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * Reads liveChat directly; callers test isDropin first, so it is reached only in live-chat
     * mode.
     */
    private boolean isChatOpen(){
        return (liveChat.chatLayout.getVisibility() == View.VISIBLE || liveChat.isChatInputVisible() )? true : false;
    }

    public List<UserInfo> getUsers() {
        return users;
    }

    /**
     * Whichever activity owns the adapter, chosen by mode.
     */
    private Activity getActivity() {
        return isDropin ? dropinActivity : liveChat;
    }

    /**
     * The connection used to invite and remove chatters, taken from the owning activity.
     */
    private ClientConnection getClientConnection() {
        return isDropin ? dropinActivity.clientConnection : liveChat.clientConnection;
    }

    /**
     * Picks the row layout from orientation; the null-item layouts are chosen only when true is
     * passed.
     */
    private int getItemLayoutRes(boolean isNullItem) {
        return isNullItem
                ? horizontal ? R.layout.nulluserlistitemhoriz : R.layout.nulluserlistitem
                : horizontal ? R.layout.userlistitemhoriz : R.layout.userlistitem;
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so the views show only users matching the current search.
        return filteredUsers == null ? 0 : filteredUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not user ids, so they change whenever the list is re-sorted or
        // filtered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A position equal to the size, an empty list or a null list returns convertView
        // unchanged, which may be null.
        if (filteredUsers == null || filteredUsers.size() == 0 || filteredUsers.size() == position){
            return convertView;
        }

        final UserInfo user = filteredUsers.get(position);

        // Users without a username get no row content either.
        if (user == null || user.getUserName() == null) {
            return convertView;
        }

        ViewHolder holder;
        // A new row is inflated without a parent, and its views are cached in a ViewHolder stored
        // as the row tag.
        if (convertView == null) {
            convertView = inflater.inflate(getItemLayoutRes(false), null);
            holder = new ViewHolder();

            holder.removeButton = (ImageView) convertView.findViewById(R.id.removebtn);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

            if (horizontal) {
                holder.publisherCircle = (ImageView) convertView.findViewById(R.id.publishercircle);
                holder.removeButtonText = (TextView) convertView.findViewById(R.id.removebtntxt);
                holder.actionButton = (ImageView) convertView.findViewById(R.id.anchor);
            } else {
                holder.usernameText = (TextView) convertView.findViewById(R.id.username);
                holder.fullNameText = (TextView) convertView.findViewById(R.id.fullname);
                holder.actionButton = (ImageView) convertView.findViewById(R.id.itembtn);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // reset views
        holder.removeButton.setOnClickListener(null);
        // Every listener is cleared because a recycled row still holds closures bound to the user
        // it last showed; the branches below set only the ones that apply.
        holder.removeButton.setOnTouchListener(null);
        holder.avatar.setOnClickListener(null);
        holder.avatar.setOnTouchListener(null);
        holder.actionButton.setOnTouchListener(null);

        // The avatar's layout size is both the decode target and the final bitmap size.
        final int avatarWidth = holder.avatar.getLayoutParams().width;
        final int avatarHeight = holder.avatar.getLayoutParams().height;
        ImageSize imageSize = new ImageSize(avatarWidth, avatarHeight);
        // A synchronous load is tried first. When it yields a bitmap, it is scaled and set at the
        // end of this method.
        Bitmap avatarBitmap = ImageLoader.getInstance().loadImageSync(user.getProfilePictureUrl(), imageSize, displayImageOptions);
        // With no bitmap, the loader fills the view asynchronously using the placeholder options.
        if (avatarBitmap == null) {
            ImageLoader.getInstance().displayImage(user.getProfilePictureUrl(), holder.avatar, displayImageOptions);
        }

        if (!horizontal) {
            holder.usernameText.setText("@" + user.getUserName());
            UiUtils.setFullName(holder.fullNameText, user.getRealname());
        }

        // Self and chatter rows get the minus icon and remove text, and in the strip the publisher
        // circle; everyone else gets plus and add text.
        if (user.getIsPublishing() || localUserId == user.getUserId()) { // self or chatter (uplinking) user
            holder.removeButton.setBackgroundResource(horizontal ? R.drawable.ic_minus_userlist : R.drawable.ic_minus_selector);
            if (horizontal) {
                holder.removeButtonText.setText(R.string.livecall_userlist_remove);
                holder.publisherCircle.setVisibility(View.VISIBLE);
            }
        } else {
            holder.removeButton.setBackgroundResource(horizontal ? R.drawable.ic_plus_userlist : R.drawable.ic_plus_selector);
            if (horizontal) {
                holder.removeButtonText.setText(R.string.livecall_userlist_add);
                holder.publisherCircle.setVisibility(View.GONE);
            }
        }

        // Compared against the session's current id rather than the localUserId field given at
        // construction.
        final boolean isLocal = OncamApplication.getInstance().getSession().getLocalUserId() == user.getUserId();

        final View rowView = convertView;
        // Despite its name, canFollow gates the add/remove-chatter control: host, not the local
        // user, and not a one-to-one call.
        if (canFollow(isLocal)) {
            if (horizontal) {
                // A tapped user's row swaps its avatar and circle for the add/remove control until
                // the clicked list is cleared.
                if (clickedUserIds.contains(user.getUserId())) {
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.removeButtonText.setVisibility(View.VISIBLE);
                    holder.avatar.setVisibility(View.GONE);
                    holder.publisherCircle.setVisibility(View.GONE);

                } else {
                    holder.removeButton.setVisibility(View.INVISIBLE);
                    holder.removeButtonText.setVisibility(View.INVISIBLE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }
            } else {
                holder.removeButton.setVisibility(View.VISIBLE);
            }

            if (horizontal) {
                // The row position indexes filteredUsers, so indexOfUser looks up the same user's
                // index in users, which addChatter and removeChatter expect.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDropin || !isChatOpen()) {
                            onChatterToggle(user.getIsPublishing(), indexOfUser(user.getUserId()));
                        }
                    }
                });
            } else {
                // Vertical rows react on ACTION_DOWN and return false, so the touch is not
                // consumed and normal handling continues.
                holder.removeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(isDropin) {
                                    onChatterToggle(user.getIsPublishing(), indexOfUser(user.getUserId()));
                                } else if(!isChatOpen()){
                                    liveChat.userlistMenu.hide(rowView);
                                    onChatterToggle(user.getIsPublishing(), indexOfUser(user.getUserId()));

                                }
                                break;
                        }
                        return false;
                    }
                });
            }
        } else {
            if (horizontal) {
                holder.removeButtonText.setVisibility(View.INVISIBLE);
            }
            holder.removeButton.setVisibility(View.INVISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);
        }

        // In a live chat's vertical list, touching another user's avatar closes the row menu and
        // opens that user's profile.
        if (!horizontal && !isLocal && !isDropin) {
            holder.avatar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!isChatOpen()) {
                                Log.TRACE(TAG, "Avatar of user " + user.getUserName() + " (userId: " + user.getUserId() + ") clicked");
                                liveChat.userlistMenu.hide(rowView);
                                liveChat.showUserProfile(user);
                            }
                            break;
                    }
                    return false;
                }
            });
        } else if (horizontal) {
            // In the strip, the first tap on an avatar records the user, opens the balloon and
            // refreshes so the row switches to its add/remove state. Further taps only log.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDropin || !isChatOpen()){
                        Log.TRACE(TAG, "Avatar of user " + user.getUserName() + " (userId: " + user.getUserId() + ") clicked");
                        if (!clickedUserIds.contains(user.getUserId())) {
                            clickedUserIds.add(user.getUserId());
                            // getLocationOnScreen gives the left edge. For example, left 120 and
                            // width 60 place the balloon at x = 150.
                            int[] coords = new int[2];
                            v.getLocationOnScreen(coords);
                            showBalloonTop(coords[0] + (v.getWidth() / 2), user.getUserId(), user.getUserName(), user.getRealname(), user);
                            notifyDataSetChanged();
                        } else {
                            Log.TRACE(TAG, "already in clicked state");
                        }
                    }
                }
            });
        }

        // In a vertical live-chat list, touching the row button only closes the open row menu.
        if (!horizontal && !isDropin) {
            holder.actionButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if(!isChatOpen()) {
                                liveChat.userlistMenu.hide(rowView);
                            }
                            break;
                    }
                    return false;
                }
            });
        } else if (horizontal && !isDropin) {
            // In the live-chat strip, any touch on the anchor restores the top controls.
            holder.actionButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.TRACE(TAG, "user touched the top userlist");
                            liveChat.restoreTopControls();
                            break;
                    }
                    return false;
                }
            });
        }

        // The bitmap is scaled to the avatar's layout size, less the 2dp dimension when the
        // publisher circle shows. For example, 100x100 with that dimension at 4 pixels gives
        // 96x96.
        if (avatarBitmap != null) {
            int w = avatarWidth;
            int h = avatarHeight;
            // adjust dimensions so circle fits better around it
            if (holder.publisherCircle != null && holder.publisherCircle.getVisibility() == View.VISIBLE) {
                w -= getActivity().getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
                h -= getActivity().getResources().getDimensionPixelSize(R.dimen.dimen_2dp);
            }
            avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, w, h, false);
            holder.avatar.setImageBitmap(avatarBitmap);
            holder.avatar.invalidate();
        }
        return convertView;
    }

    /**
     * isChatter picks removal or invitation for the user at that index in users.
     */
    private void onChatterToggle(boolean isChatter, int position) {
        if (isChatter) {
            Log.DEBUG(TAG, "User clicked '-' to remove chatter. position: " + position);
            removeChatter(position);
        } else {
            Log.DEBUG(TAG, "User clicked '+' to invite chatter. position: " + position);
            addChatter(position);
        }
    }

    /**
     * position must be a valid index into users. Past the cap nothing changes, and a host gets the
     * max-chatters dialog.
     */
    private void addChatter(int position) {
        Log.DEBUG(TAG, "make chatter user " + users.get(position).getUserName() + " (id = " + users.get(position).getUserId() + ")");
        // The local user counts toward the cap. For example, self plus five chatters gives 6, so
        // the seventh is refused.
        if (countPublishing() < 6) { // limit of 6 uplinking users
            String roomId = "";
            if (isDropin && dropinActivity != null) {
                roomId = dropinActivity.callId;
            } else {
                roomId = liveChat.callId;
            }
            // The cache key is the current call id, read from whichever activity is active, with
            // the user id as a string.
            OncamApplication.getInstance().getSession().getCacheManager().updateChatterCache(roomId, users.get(position).getUserId() + "", true);
            getClientConnection().inviteUser(users.get(position).getUserName());
            users.get(position).setIsPublishing(true);
            ListSorter.sortUsersByCurrentUser(filteredUsers, localUserId);
            notifyDataSetChanged();

            // Points are best effort: any exception is only logged, and the invite above has
            // already taken effect.
            try {
                int otherId = users.get(position).getUserId();
                // Awards 5 points once per user per adapter and shows a +5 stream on the active
                // screen.
                if (!pointsAwardedUserIds.contains(otherId)) {
                    CommonUtils.updateStreamPoints(5, otherId, OncamApplication.getInstance().getSession().getLocalUserId(),
                            "POINTS_FOR_JOINING_THE_CALL");
                    pointsAwardedUserIds.add(otherId);
                    if (liveChat != null) {
                        liveChat.getHeartLayout().addStream("+5");
                    } else if (dropinActivity != null) {
                        dropinActivity.getHeartLayout().addStream("+5");
                    }
                }
            } catch (Exception e) {
                Log.ERROR(TAG, "Exception thrown while set point.");
            }
        } else {
            Log.DEBUG(TAG, "max number of chatters reached");
            // Showing a dialog on a finishing activity is skipped entirely.
            if(!getActivity().isFinishing()) {
                if (isHost) {
                    // The dialog is built once and then only re-shown if it is not already on
                    // screen.
                    if (maxChattersDialog == null) {
                        maxChattersDialog = UiUtils.showInfoDialog(getActivity().getString(R.string.max_chatters_reached), null, getActivity(), null);
                    } else {
                        try {
                            if (!maxChattersDialog.isShowing()) {
                                maxChattersDialog.show();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * position indexes users. The user is removed on the connection, unflagged, dropped from the
     * chatter cache of the active call, and the list is re-sorted.
     */
    public void removeChatter(int position) {
        Log.DEBUG(TAG, "remove chatter user " + users.get(position).getUserName() + " (id = " + users.get(position).getUserId() + ")");
        getClientConnection().removeUser(users.get(position).getUserName());
        users.get(position).setIsPublishing(false);
        if (liveChat != null) {
            OncamApplication.getInstance().getSession().getCacheManager().updateChatterCache(liveChat.callId, users.get(position).getUserId() + "", false);
        } else if (dropinActivity != null) {
            OncamApplication.getInstance().getSession().getCacheManager().updateChatterCache(dropinActivity.callId, users.get(position).getUserId() + "", false);
        }
        ListSorter.sortUsersByCurrentUser(filteredUsers, localUserId);
        notifyDataSetChanged();
    }

    /**
     * A blank query restores the full list. Otherwise the local user is always kept, and others
     * stay when the username or real name contains the query ignoring case.
     */
    public void applyFilter(String query) {
        searchQuery = query.toLowerCase(Locale.US);

        if (searchQuery == null || searchQuery.trim().length() == 0) {
            filteredUsers.clear();
            if (users != null && !users.isEmpty()) {
                filteredUsers.addAll(users);
            }
        } else {
            filteredUsers.clear();
            if (users != null && !users.isEmpty()) {
                for (UserInfo u : users) {
                    if (u.getUserId() == localUserId) {
                        filteredUsers.add(u);
                        continue;
                    }
                    // For example, query "An" becomes "an" and matches username "dan_99" or real
                    // name "Anna Ruiz".
                    if (u.getUserName().toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US))
                            || u.getRealname().toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US)))
                        filteredUsers.add(u);
                }
            }
        }

        // Sorting follows filtering so the local user's position rule applies to the narrowed list
        // as well.
        ListSorter.sortUsersByCurrentUser(filteredUsers, localUserId);
        notifyDataSetChanged();
    }

    /**
     * Linear scan of the full list, not the filtered one.
     */
    public boolean containsUser(int userId) {
        boolean contains = false;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Unknown ids report false, so new users start as non-publishers when their flags are carried
     * over.
     */
    private boolean isPublishing(int userId) {
        boolean isPublishing = false;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                isPublishing = users.get(i).getIsPublishing();
                break;
            }
        }
        return isPublishing;
    }

    /**
     * Counts publishers plus the local user; addChatter compares this with its cap of 6.
     */
    private int countPublishing() {
        int count = 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getIsPublishing() || localUserId == users.get(i).getUserId()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first match in the full list, or null if absent.
     */
    public UserInfo getUserById(int userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                return users.get(i);
            }
        }
        return null;
    }

    /**
     * Index in users, not filteredUsers; -1 when absent.
     */
    public int indexOfUser(int userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true whenever the user is in the list, whether or not they were promoted. Promotion
     * still goes through addChatter's cap.
     */
    public boolean autoPromoteUser(int userId) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() == userId) {
                if (!users.get(i).getIsPublishing()) {
                    Log.DEBUG(TAG, "automatically making user " + userId + " a chatter");
                    addChatter(i);
                } else {
                    Log.DEBUG(TAG, "user " + userId + " is already chatter");
                }
                return true;
            }
        }
        Log.DEBUG(TAG, "user " + userId + " is not in userlist");
        return false;
    }

    /**
     * Replaces the list with a fresh server copy, then refreshes the watching count, recent
     * contacts and, for a selected-users drop-in, chatter promotions.
     */
    public void onUserListUpdated(ArrayList<UserInfo> userList) {
        Log.TRACE(TAG, "onUserListUpdated");
        if (userList == null) {
            Log.ERROR(TAG, "null userlist");
            return;
        }

        // A live-chat host going from at most one user to several, before the first guest is
        // flagged, may get the user menu shown.
        if (isHost && !isDropin && users.size() <= 1 && userList.size() > 1 && !liveChat.firstGuestEntered) {
            Log.DEBUG(TAG, "First guest entered.");
            if (liveChat.shouldShowUserlistMenu()) {
                liveChat.userlistMenu.show();
            }
        }

        // For hosts, the incoming objects take their publishing flags from the current list by
        // user id, so chatter state survives the refresh.
        if (isHost) {
            for (int i = 0; i < userList.size(); i++) {
                userList.get(i).setIsPublishing(isPublishing(userList.get(i).getUserId()));
            }
        }
        // Must follow the flag carry-over, since setUsers discards the old objects.
        setUsers(userList);

        if (isDropin) {
            dropinActivity.updateWatchingCount();
        } else {
            liveChat.updateWatchingCount();
        }

        // Runs after setUsers so the first entries of the new list are stored.
        addRecentContacts();
        Log.TRACE(TAG, "onUserListUpdated return");

        // Only a drop-in started for selected users promotes everyone automatically.
        if(dropinActivity != null && dropinActivity.isSelectedUsersDropin()){
            autoPromoteAll();
        }
    }

    /**
     * The given list is copied into both lists, so later changes to the caller's list do not reach
     * the adapter, and any search filter is dropped.
     */
    public void setUsers(List<UserInfo> users) {
        this.users.clear();
        this.users.addAll(users);

        filteredUsers.clear();
        filteredUsers.addAll(users);

        ListSorter.sortUsersByCurrentUser(filteredUsers, localUserId);
        notifyDataSetChanged();
    }

    /**
     * Stores at most the first five users: the loop stops at i == 5, so eight users store indexes
     * 0 to 4.
     */
    private void addRecentContacts() {
        for (int i = 0; i < users.size() && i != 5; i++) {
            OncamApplication.getInstance().getSession().getCacheManager().addNewRecentContact(users.get(i));
        }
    }
    /**
     * First user whose id differs from the session's local id, or -1 when no one else is present.
     */
    public int getFirstOtherUserId() {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() != OncamApplication.getInstance().getSession().getLocalUserId()) {
                return users.get(i).getUserId();
            }
        }
        return -1;
    }
    /**
     * Same scan as getFirstOtherUserId, returning that user's picture URL or an empty string.
     */
    public String getFirstOtherProfilePictureUrl() {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() != OncamApplication.getInstance().getSession().getLocalUserId()) {
                return users.get(i).getProfilePictureUrl();
            }
        }
        return "";
    }

    /**
     * Tries, in order, the stored local user's real name when hosting, then the list entry
     * matching localUserId (real name, else first plus last name, else username), then the
     * host_userName intent extra.
     */
    public String getHostName() {
        String host = "";
        if (isHost) { // try local stored user
            try {
                host = OncamApplication.getInstance().getSession().getLocalUser().getRealname();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNotEmpty(host)) {
                Log.DEBUG(TAG, "host name: " + host);
                return host;
            }
        }
        // check user list next
        for (int i = 0; i < users.size(); i++) {
            if (localUserId == users.get(i).getUserId()) {
                host = users.get(i).getRealname();

                // For example, first "Ana" and last "Lee" give "Ana Lee"; a missing first name
                // falls straight to the username.
                if (!isNotEmpty(host)) { // try first+last
                    host = users.get(i).getFirstName();
                    if (isNotEmpty(host)) {
                        String last = users.get(i).getLastName();
                        if (isNotEmpty(last)) {
                            host += " " + last;
                        }
                    } else {
                        host = users.get(i).getUserName();
                    }
                }
                break;
            }
        }
        // Ends as an empty string when the intent extra is also missing.
        if (!isNotEmpty(host)) {
            host = getActivity().getIntent().getStringExtra("host_userName");
            if (!isNotEmpty(host)) {
                host = "";
            }
        }
        Log.DEBUG(TAG, "host name: " + host);
        return host;
    }

    /**
     * Tries, in order, the stored local user's username when hosting, then the host_userName
     * intent extra, then the list entry matching localUserId.
     */
    public String getHostUserName() {
        String uname = "";
        if (isHost) { // try local stored user
            try {
                uname = OncamApplication.getInstance().getSession().getLocalUser().getUserName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNotEmpty(uname)) {
                Log.DEBUG(TAG, "host username: " + uname);
                return uname;
            }
        }
        // check intent next
        uname = getActivity().getIntent().getStringExtra("host_userName");
        // The list is searched only when the intent extra is null or empty.
        if (!isNotEmpty(uname)) {
            // check user list last
            for (int i = 0; i < users.size(); i++) {
                if (localUserId == users.get(i).getUserId()) {
                    uname = users.get(i).getUserName();
                    break;
                }
            }
            if (!isNotEmpty(uname)) {
                uname = "";
            }
        }
        Log.DEBUG(TAG, "host username: " + uname);
        return uname;
    }

    /**
     * True only for a non-null string of at least one character; whitespace counts as content.
     */
    private boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Collects ids other than the session's local id in list order, then copies them into a
     * primitive array.
     */
    public int[] getOtherUserIds() {
        List<Integer> otherIds = new ArrayList<Integer>();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getUserId() != OncamApplication.getInstance().getSession().getLocalUserId()) {
                otherIds.add(users.get(i).getUserId());
            }
        }
        int[] otherIdArr = new int[otherIds.size()];
        for (int i = 0; i < otherIds.size(); i++) {
            otherIdArr[i] = otherIds.get(i);
        }
        return otherIdArr;
    }

    /**
     * Requires the host, a user other than the local one, and that neither the live chat nor the
     * drop-in call is one-to-one.
     */
    private boolean canFollow(boolean isLocal) {
        return isHost && !isLocal && (isDropin || !liveChat.isOneToOne())
                && (dropinActivity == null || !dropinActivity.isOneToOne());
    }

    /**
     * Each user goes through autoPromoteUser, so those already publishing are skipped and
     * addChatter's cap still applies.
     */
    private void autoPromoteAll() {
        for (UserInfo user : users) {
            autoPromoteUser(user.getUserId());
        }
    }

    /**
     * Binds the popup's views and click handlers once, only for horizontal lists whose activity
     * layout contains addVideoContainer.
     */
    private void initAddVideoView(){

        if(horizontal && (liveChat != null || dropinActivity != null)) {

            if(liveChat != null){
                addVideoContainer = liveChat.findViewById(R.id.addVideoContainer);
            }else if(dropinActivity != null){
                addVideoContainer = dropinActivity.findViewById(R.id.addVideoContainer);
            }


            if(addVideoContainer != null){


                avatarImageView = (ImageView)addVideoContainer.findViewById(R.id.userAvatarRoundedImageView);
                addVideoFullNameText = (TextView)addVideoContainer.findViewById(R.id.addVideoUserFullNameTextView);
                addVideoUsernameText = (TextView)addVideoContainer.findViewById(R.id.addVideoUsernameTextView);
                statusDetailText = (TextView)addVideoContainer.findViewById(R.id.statusDetailTextView);
                followUnfollowImageView = (ImageView)addVideoContainer.findViewById(R.id.addVideoFollowUnfollow);
                chatterButton = (Button)addVideoContainer.findViewById(R.id.addVideoChatterButton);
                cancelImageView = (ImageView)addVideoContainer.findViewById(R.id.addVideoCancelButton);
                avatarImageView = (ImageView)addVideoContainer.findViewById(R.id.userAvatarRoundedImageView);
                chatterProgressBar = addVideoContainer.findViewById(R.id.addVideoChatteProgressBar);



                // The icon toggles: when following it unfollows, otherwise it follows. In both
                // cases the state flips before the request, and the callback settles it.
                followUnfollowImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (following) {
                            Log.DEBUG(TAG, "user clicked to follow userId " + balloonUserId);
                            updateFollowButton(false); // optimistically set before the result arrives
                            try {
                                OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getLocalUserId(),
                                        balloonUserId, false, createFollowCallback(balloonUserId, false));
                            } catch (RemoteException e) { // local service failure
                                // true restores the Following state, because the unfollow never
                                // reached the service.
                                onFollowResult(true, e, balloonUserId);
                            }
                        } else {
                            Log.DEBUG(TAG, "user clicked to follow userId " + balloonUserId);
                            updateFollowButton(true); // optimistically set before the result arrives
                            try {
                                OncamApplication.getInstance().getService().setFollowState(OncamApplication.getInstance().getSession().getLocalUserId(),
                                        balloonUserId, true, createFollowCallback(balloonUserId, true));
                            } catch (RemoteException e) { // local service failure
                                onFollowResult(false, e, balloonUserId);
                            }
                        }
                    }
                });


                // The tag is the user the popup was opened for. All clicked states are cleared,
                // that balloon is hidden and the popup closed.
                cancelImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag() instanceof UserInfo){
                            UserInfo userInfo = (UserInfo)v.getTag();
                            clickedUserIds.clear();
                            hideBalloonTop(userInfo.getUserId());
                            notifyDataSetChanged();
                        }

                        // The popup is hidden and the top controls restored even when no user is
                        // tagged.
                        AddVideoPopupManager.getInstance().hide();
                        if(liveChat != null){
                            liveChat.restoreTopControls();
                        }

                    }
                });

                // Hides the popup, then toggles the tagged user's chatter state and resets the
                // strip's clicked state.
                chatterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(addVideoContainer != null) {
                            if(liveChat != null){
                                liveChat.restoreTopControls();
                            }
                            AddVideoPopupManager.getInstance().hide();
                            if (v.getTag() instanceof UserInfo) {
                                UserInfo userInfo = (UserInfo) v.getTag();
                                if (isDropin && dropinActivity != null) {
                                    // Without internet or an active connection, the cancel
                                    // handler's cleanup is reused through performClick before the
                                    // toast, and no toggle happens.
                                    if (!(CommonUtils.isConnectingToInternet(dropinActivity)
                                            && dropinActivity.connected && !dropinActivity.disconnecting)) {
                                        cancelImageView.performClick();
                                        Toast.makeText(dropinActivity.getApplicationContext(),
                                                dropinActivity.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else if(liveChat != null){
                                    if (!(CommonUtils.isConnectingToInternet(liveChat) && liveChat.connected && !liveChat.disconnecting)) {
                                        cancelImageView.performClick();
                                        Toast.makeText(liveChat.getApplicationContext(),
                                                liveChat.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                // Looks up the tagged object in users; -1 skips the toggle, but
                                // the clicked state is still cleared below.
                                int index = users.indexOf(userInfo);
                                if (index != -1
                                        ) {
                                    if(isDropin || !isChatOpen()) {
                                        onChatterToggle(users.get(index).getIsPublishing(), index);
                                    }
                                }
                                // Clearing all clicked ids returns every strip row to showing its
                                // avatar.
                                clickedUserIds.clear();
                                hideBalloonTop(userInfo.getUserId());
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

            }
        }

    }

    /**
     * While following, the icon offers unfollow; otherwise it offers follow.
     */
    private void updateFollowIcon(boolean follow) {
        if(addVideoContainer != null){
            followUnfollowImageView.setImageResource(follow ? R.drawable.add_video_chatter_unfollow_icon : R.drawable.add_video_chatter_follow_icon);
        }
    }

    /**
     * Fills and shows the popup for a host in a call that is not one-to-one; in other cases it
     * returns without showing anything.
     */
    private void showAddVideoView(UserInfo userInfo) {

        if(addVideoContainer != null  && (liveChat != null || dropinActivity != null)){
            if(liveChat != null){
                // In live chat the top controls are hidden while the popup is open; the cancel and
                // chatter buttons restore them.
                if (!liveChat.isHostMode() || liveChat.isOneToOne()) {
                    return;
                }
                liveChat.hideTopControls();
            }else if(dropinActivity != null){
                if (!dropinActivity.isHostMode() || dropinActivity.isOneToOne()) {
                    return;
                }
            }



            // The keyboard is closed so it does not cover the popup.
            UiUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            AddVideoPopupManager.getInstance().show();

            UiUtils.setFullName(addVideoFullNameText, userInfo.getRealname());
            addVideoUsernameText.setText("@" + userInfo.getUserName());
            statusDetailText.setText("");
            ImageLoader.getInstance().displayImage(userInfo.getProfilePictureUrl(), avatarImageView, displayImageOptions);
            // Both buttons carry the user so their click handlers know whom to toggle or cancel.
            chatterButton.setTag(userInfo);
            cancelImageView.setTag(userInfo);

            // A current chatter gets the remove style and text; anyone else gets the add style.
            if (userInfo.getIsPublishing()) {
                chatterButton.setBackgroundResource(R.drawable.remove_video_button);
                chatterButton.setTextColor(Color.WHITE);
                chatterButton.setText(R.string.remove_video);
            } else {
                chatterButton.setBackgroundResource(R.drawable.add_video_button);
                chatterButton.setTextColor(getActivity().getResources().getColor(R.color.header_blue));
                chatterButton.setText(R.string.add_video);
            }
        }
    }
}
