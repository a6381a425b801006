/*
 * Shows an invite or ringing overlay on the call screen (avatar, username, status text, ripple
 * animation) and, once a video layout arrives, draws usernames over the video tiles instead. The
 * hosting context is cast to the live-chat activity, whose caller role, call kind, member count
 * and call-ended flag decide when the overlay is hidden. Most state changes end in invalidate(),
 * so onDraw decides again which mode applies. Invite tiles come from addUserWithoutLmmd and
 * collage tiles from updateCollageTiles. Avatars load on background threads and are posted to the
 * main thread into a shared bitmap map, and a broadcast receiver registered on attach hides the
 * overlay when the matching private call is accepted.
 */
package com.ixlavio.android.ui.v4.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.components.RippleBackground;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.ImageCollage;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

public class CustomTextDrawView extends RelativeLayout {

    private Canvas drawCanvas;

    /**
     * Set only by requestRedraw; while it is true, each onDraw that shows the invite avatar calls
     * rippleBackground.start() again.
     */
    private boolean forcedRedraw = false;

    /**
     * User id mapped to an expiry time in milliseconds, compared with System.currentTimeMillis()
     * in removeExpiredPending. Iteration happens inside synchronized(pendingUserTimes) because the
     * synchronized wrapper does not lock its key set during iteration.
     */
    private Map<String, Long> pendingUserTimes = Collections
            .synchronizedMap(new HashMap<String, Long>());

    private String membersName;

    /**
     * The hosting context cast in initViews, so this view can only be created from that activity.
     * release() sets it to null, so methods that read it must not run after detach.
     */
    private OncamLiveChat liveChat;
    /**
     * Can only become true: setIsChatter(false) leaves it unchanged.
     */
    private boolean chatter;

    private TextView messageView;
    private TextView usernameView;

    // Touch Gesture
    private GestureDetectorCompat gestureDetector;

    private RippleBackground rippleBackground;
    private RelativeLayout collageBaseView;
    private RelativeLayout videosTextLayout;
    private ImageView collageImageView;
    private ProgressBar loadingProgress;
    private RelativeLayout inviteBase;
    private ImageView inviteCollageImage;
    private TextView inviteStatus;

    /**
     * Video layout tiles copied in updateCollageTiles; onDraw labels only the tiles whose index is
     * 1.
     */
    private List<UserTile> collageTiles = new ArrayList<UserTile>();
    /**
     * Tiles added by addUserWithoutLmmd. onDraw shows the invite only when exactly one is present,
     * and every path that hides the invite clears this list.
     */
    private List<UserTile> inviteTiles = new ArrayList<UserTile>();

    /**
     * Keyed by user id (downloadAvatar, setAvatarBitmap) or by chat id (private-call branch of
     * addUserWithoutLmmd). onDraw looks up the invite tile's user id and uses defaultBitmap when
     * nothing is stored.
     */
    private Map<Integer, Bitmap> avatarBitmaps = new HashMap<Integer, Bitmap>();

    private Paint largeTextPaint = new Paint();
    private Paint smallTextPaint = new Paint();

    private float largeTextSize;
    private float smallTextSize;

    private boolean callStarted;
    private boolean firstVideoFrameReceived;
    private String loadingText;

    /**
     * Set by the first updateCollageTiles call that changes the layout. Together with a first
     * video frame or chatter state, it switches onDraw from invite mode to label mode.
     */
    private boolean lmmdReceived;
    /**
     * Its only effect in onDraw is to hide the callee's connecting message.
     */
    private boolean ospReceived;

    private Context context;

    private String connectingText;
    private String callingText;

    private int avatarSize;
    private int largeAvatarSize;
    private Bitmap defaultBitmap, cachedBitmap;

    private DisplayImageOptions imageOptions;
    private ImageSize imageSize;

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow.
     */
    private CallAcceptReceiver callAcceptReceiver = new CallAcceptReceiver();

    public CustomTextDrawView(Context context) {
        super(context);
        initViews(context);
    }

    public CustomTextDrawView(Context context, AttributeSet set) {
        super(context, set);
        initViews(context);
    }

    public CustomTextDrawView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void requestRedraw() {
        forcedRedraw = true;
        invalidate();
    }

    public boolean isForcedRedraw() {
        return forcedRedraw;
    }

    public boolean isFirstVideoFrameReceived() {
        return firstVideoFrameReceived;
    }

    /**
     * Passing true hides the invite. A caller goes through the readiness check, so in private or
     * group calls the overlay stays until more than one member is present. Passing false only
     * records the flag.
     */
    public void setFirstVideoFrameReceived(boolean firstVideoFrameReceived) {

        this.firstVideoFrameReceived = firstVideoFrameReceived;
        if (firstVideoFrameReceived) {
            if (liveChat.isCaller()) {
                hideInviteViewIfReady();
            } else {
                hideInviteView();
            }
        }
    }

    public boolean isChatter() {
        return chatter;
    }

    /**
     * Ignores false. A true value is stored and then triggers the same role-dependent hiding as a
     * first video frame.
     */
    public void setIsChatter(boolean chatter) {
        if (chatter) {
            this.chatter = chatter;
            if (liveChat.isCaller()) {
                hideInviteViewIfReady();
            } else {
                hideInviteView();
            }
        }
    }

    /**
     * Does nothing unless the collage base is visible, so repeated calls fire
     * liveChat.onInviteViewHidden() only once per showing.
     */
    private void hideInviteView() {
        if (collageBaseView.getVisibility() == View.VISIBLE) {
            rippleBackground.stop();
            collageBaseView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            usernameView.setVisibility(View.GONE);
            invalidate();
            inviteTiles.clear();
            liveChat.onInviteViewHidden();
        }
    }

    /**
     * For private or group calls, the invite is hidden only once chatMembers reports more than one
     * member. Other calls hide at once, exactly as hideInviteView does.
     */
    private void hideInviteViewIfReady() {
        if (liveChat.privateCall || liveChat.groupCall) {
            if (liveChat.chatMembers != null
                    && liveChat.chatMembers.getCount() > 1) {
                if (collageBaseView.getVisibility() == View.VISIBLE) {
                    rippleBackground.stop();
                    collageBaseView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    usernameView.setVisibility(View.GONE);
                    // The base view is already GONE at this point, so the nested setIsChatter →
                    // hideInviteViewIfReady call finds it not visible and returns without
                    // recursing further.
                    setIsChatter(true);
                    invalidate();
                    inviteTiles.clear();
                    liveChat.onInviteViewHidden();
                }
            }
        } else {
            if (collageBaseView.getVisibility() == View.VISIBLE) {
                rippleBackground.stop();
                collageBaseView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                usernameView.setVisibility(View.GONE);
                invalidate();
                inviteTiles.clear();
                liveChat.onInviteViewHidden();
            }
        }
    }

    public boolean isCallStarted() {
        return callStarted;
    }

    /**
     * On the caller side, onDraw fills and shows the invite view only after this is true.
     */
    public void setCallStarted(boolean callStarted) {
        this.callStarted = callStarted;
        invalidate();
    }

    public RippleBackground getRippleBackground() {
        return rippleBackground;
    }

    private void initViews(Context context) {
        this.context = context;
        // Throws ClassCastException if the view is inflated from any other context.
        liveChat = (OncamLiveChat) context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the inflated layout to this view, so the findViewById lookups below search its
        // children.
        inflater.inflate(R.layout.live_call_chatter_invite_layout, this, true);

        rippleBackground = (RippleBackground) findViewById(R.id.content);
        collageBaseView = (RelativeLayout) findViewById(R.id.collage_base_view);

        videosTextLayout = (RelativeLayout) findViewById(R.id.videos_text_layout_base);

        collageImageView = (ImageView) findViewById(R.id.collage_image_view);

        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);

        inviteBase = (RelativeLayout) findViewById(R.id.invite_base);
        usernameView = (TextView) findViewById(R.id.username);
        usernameView.setShadowLayer(10, 0, 0, Color.BLACK);
        usernameView.setTextColor(Color.WHITE);

        messageView = (TextView) findViewById(R.id.msg);
        messageView.setShadowLayer(10, 0, 0, Color.WHITE);
        messageView.setTextColor(Color.RED);

        inviteCollageImage = (ImageView) findViewById(R.id.invite_collage_imageview);
        inviteStatus = (TextView) findViewById(R.id.invite_status);
        inviteStatus.setShadowLayer(10, 0, 0, Color.BLACK);

        // The floating invite box can be dragged around and double-tapped through
        // DragTouchListener.
        inviteBase.setOnTouchListener(new DragTouchListener());

        largeTextSize = getResources().getDimension(R.dimen.text_15sp);
        largeTextPaint.setTextSize(largeTextSize);
        largeTextPaint.setTextAlign(Align.CENTER);
        largeTextPaint.setAntiAlias(true);
        largeTextPaint.setColor(Color.WHITE);
        largeTextPaint.setShadowLayer(10, 0, 0, Color.BLACK);

        smallTextSize = getResources().getDimension(R.dimen.text_13sp);
        smallTextPaint.setTextSize(smallTextSize);
        smallTextPaint.setTextAlign(Align.CENTER);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setColor(Color.RED);
        smallTextPaint.setShadowLayer(10, 0, 0, Color.BLACK);

        avatarSize = (int) getResources().getDimension(R.dimen.dimen_100dp);
        largeAvatarSize = (int) getResources()
                .getDimension(R.dimen.dimen_140dp);
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_contacts_pressed);
        // The placeholder avatar is decoded once and scaled to an avatarSize square, the same size
        // every downloaded avatar is scaled to, so onDraw shows a uniform size.
        defaultBitmap = Bitmap.createScaledBitmap(defaultBitmap,
                avatarSize, avatarSize, false);
        connectingText = getResources().getString(R.string.connecting);
        callingText = getResources().getString(R.string.calling_);
        loadingText = getResources().getString(R.string.loading);

        // The contacts icon is shown while loading, for an empty URI and on failure; results are
        // cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_tab_contacts_pressed).showImageForEmptyUri(R.drawable.ic_tab_contacts_pressed)
                .showImageOnFail(R.drawable.ic_tab_contacts_pressed).cacheInMemory(true)
                .cacheOnDisc(true).build();

        imageSize = new ImageSize(avatarSize, avatarSize);

        // onDown must return true, or the detector stops receiving the rest of the gesture and
        // cannot recognise a double tap.
        gestureDetector = new GestureDetectorCompat(this.context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Toggles the invite image and status between VISIBLE and INVISIBLE. INVISIBLE
                // keeps their layout space, so the draggable box keeps its size.
                if (inviteCollageImage.getVisibility() == View.VISIBLE) {
                    inviteCollageImage.setVisibility(View.INVISIBLE);
                    inviteStatus.setVisibility(View.INVISIBLE);
                } else {
                    inviteCollageImage.setVisibility(View.VISIBLE);
                    inviteStatus.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Drops the activity and context references and the cached bitmaps, and stops the ripple
     * resources. It is called from onDetachedFromWindow.
     */
    public void release() {
        liveChat = null;
        context = null;
        avatarBitmaps.clear();
        pendingUserTimes.clear();
        rippleBackground.release();
    }

    public boolean isLmmdReceived() {
        return lmmdReceived;
    }

    public void setLmmdReceived(boolean lmmdReceived) {
        this.lmmdReceived = lmmdReceived;
    }

    public boolean isOspReceived() {
        return ospReceived;
    }

    public void setOspReceived(boolean ospReceived) {
        this.ospReceived = ospReceived;
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi, not the logical density. For example, xdpi 320 gives
        // 320/160 = 2, so 10 dp becomes 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Label mode needs the layout update plus either a first video frame or chatter state.
        // Otherwise the invite branch below may run.
        if (isLmmdReceived() && (isFirstVideoFrameReceived() || isChatter())) {
            if (!collageTiles.isEmpty()) {
                // The callee hides the invite as soon as any tile exists. The caller hides it only
                // when there is more than one tile, so a single tile keeps the ringing view up.
                if (!liveChat.isCaller()) {
                    if (collageBaseView.getVisibility() == View.VISIBLE) {
                        if (!inviteTiles.isEmpty()) {
                            inviteTiles.clear();
                        }
                        rippleBackground.stop();
                        collageBaseView.setVisibility(View.GONE);
                        messageView.setVisibility(View.GONE);
                        usernameView.setVisibility(View.GONE);
                    }
                } else if (collageBaseView.getVisibility() == View.VISIBLE && collageTiles
                        .size() > 1) {
                    if (!inviteTiles.isEmpty()) {
                        inviteTiles.clear();
                    }
                    rippleBackground.stop();
                    collageBaseView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    usernameView.setVisibility(View.GONE);
                }
                // Transparent, so the video under this overlay shows through the labels.
                setBackgroundColor(Color.TRANSPARENT);

                if (collageTiles.size() == 1) {
                    UserTile userTile = collageTiles.get(0);
                    if (userTile.getIndex() == 1) {
                        // Align.CENTER makes x the horizontal centre of the tile. The baseline
                        // sits 30% of the tile height above its bottom, e.g. marginTop 0 and
                        // height 1000 give y = 700.
                        int x = userTile.getMarginLeft() + userTile.getWidth() / 2;
                        int y = userTile.getMarginTop() + userTile.getHeight() - (int) (userTile
                                .getHeight() * 0.3);
                        canvas.drawText(userTile.getUser() != null && userTile.getUser().getUserName() != null ? "@" + userTile.getUser()
                                .getUserName() : loadingText, x, y, largeTextPaint);
                    }
                } else {
                    for (UserTile userTile : collageTiles) {
                        if (userTile.getIndex() == 1) {
                            int x = userTile.getMarginLeft() + userTile.getWidth() / 2;
                            // With several tiles, the baseline sits half the large text size above
                            // the tile bottom, e.g. a size of 40 puts it 20 px up.
                            int y = userTile.getMarginTop() + userTile.getHeight() - (int) (largeTextSize / 2);
                            canvas.drawText(userTile.getUser() != null && userTile.getUser().getUserName() != null ? "@" + userTile.getUser()
                                    .getUserName() : loadingText, x, y, largeTextPaint);
                        }
                    }
                }
            }
        } else if (!liveChat.callEnded && !inviteTiles.isEmpty() && inviteTiles.size() == 1) {
            UserTile userTile = inviteTiles.get(0);
            if (userTile.getIndex() == 1) {
                Bitmap avatarBitmap = avatarBitmaps.get(userTile.getUser().getUserId());

                if (avatarBitmap == null) {
                    avatarBitmap = defaultBitmap;
                }
                String username = userTile.getUser() != null && userTile.getUser().getUserName() != null ? "@" + userTile.getUser()
                        .getUserName() : loadingText;

                // The caller gets a transparent background and sees the calling text only after
                // setCallStarted(true). The callee gets a white background right away.
                if (liveChat.isCaller()) {
                    setBackgroundColor(Color.TRANSPARENT);
                    if (isCallStarted()) {
                        if (isForcedRedraw()) {
                            rippleBackground.start();
                        }
                        collageImageView.setImageBitmap(avatarBitmap);
                        usernameView.setText(username);
                        messageView.setText(callingText);

                        collageBaseView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.VISIBLE);
                        usernameView.setVisibility(View.VISIBLE);
                    }
                } else {
                    setBackgroundColor(Color.WHITE);
                    if (isForcedRedraw()) {
                        rippleBackground.start();
                    }
                    collageImageView.setImageBitmap(avatarBitmap);
                    usernameView.setText(username);
                    messageView.setText(connectingText);

                    collageBaseView.setVisibility(View.VISIBLE);

                    // The callee's connecting message disappears once either the layout update or
                    // the osp flag has arrived, while the avatar and name stay.
                    if (isLmmdReceived() || isOspReceived()) {
                        messageView.setVisibility(View.GONE);
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                    }
                    usernameView.setVisibility(View.VISIBLE);
                }

                if (liveChat.isCaller()) {
                }
            }
        }
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Layout updates identical to the current tiles in layout and index are ignored, so no redraw
     * happens. Tiles are copied into this view's own list, so later changes to the argument do not
     * affect drawing.
     */
    public void updateCollageTiles(final List<UserTile> collageTiles) {
        if (!UserTile.sameLayoutsAndIndex(this.collageTiles, collageTiles)) {

            if (!isLmmdReceived()) {
                setLmmdReceived(true);
            }
            this.collageTiles.clear();
            if (!collageTiles.isEmpty()) {
                this.collageTiles.addAll(collageTiles);
            }
            // Mirrors onCallAccepted: a caller in a private or group call hides the invite once
            // more than one tile exists and becomes a chatter. The view is GONE before
            // setIsChatter runs, so that nested call does nothing further.
            if (liveChat.isCaller() && (liveChat.privateCall || liveChat.groupCall)) {
                if (collageBaseView.getVisibility() == View.VISIBLE && this.collageTiles
                        .size() > 1) {
                    if (!inviteTiles.isEmpty()) {
                        inviteTiles.clear();
                    }
                    rippleBackground.stop();
                    collageBaseView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    usernameView.setVisibility(View.GONE);
                    setIsChatter(true);
                }
            }
            invalidate();
        }
    }

    /**
     * Removes entries whose expiry time has passed, iterating a copy of the keys so removal does
     * not disturb the key set being walked. pendingSet is empty only when the map had no entries
     * on entry, so entries that expire in this pass hide the invite only on a later call.
     */
    private void removeExpiredPending() {
        Set<String> pendingSet = new HashSet<String>();
        synchronized (pendingUserTimes) {
            if (!pendingUserTimes.isEmpty()) {
                pendingSet.addAll(pendingUserTimes.keySet());
                for (String userId : pendingSet) {
                    long timeout = pendingUserTimes.get(userId);
                    if (System.currentTimeMillis() > timeout) {
                        pendingUserTimes.remove(userId);
                    }
                }
            }
        }
        if (pendingSet.isEmpty()) {
            hideInvite();
        }
    }

    /**
     * Builds one full-screen invite tile (index 1) for a user who arrived before any layout
     * update, and starts loading their avatar.
     */
    public void addUserWithoutLmmd(final UserInfo user) {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Swaps so width is the longer side, making the tile landscape whatever the current
        // orientation.
        if (width <= height) {
            int temp = width;
            width = height;
            height = temp;
        }
        float widthRatio = (float) width / 640;
        float heightRatio = (float) height / 480;

        // The 640×480 base cancels out: on a 1920×1080 screen the ratios are 3 and 2.25, so w =
        // 1920, h = 1080 and x = y = 0. The tile always fills the landscape screen.
        int w = Math.round(640 * widthRatio);
        int h = Math.round(480 * heightRatio);

        int x = Math.round(0 * widthRatio);
        int y = Math.round(0 * heightRatio);

        final int chatId = liveChat.getChatId();

        // Private calls load an avatar stored under the chat id. The caller uses the user's own
        // picture URL, and the callee looks up the cached contact whose user id equals the chat
        // id. Any failure in this thread is swallowed.
        if (liveChat.privateCall) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = null;
                        if (liveChat.isCaller()) {
                            url = user.getProfilePictureUrl();
                        } else {
                            UserContact userContact = queryUserContact("" + chatId);
                            if (userContact != null) {
                                url = userContact.getUrl1();
                            }
                        }
                        if (url != null) {
                            final String imageUrl = CommonUtils.get128URL(url);
                            Bitmap tempBitmap = ImageLoader.getInstance().loadImageSync(imageUrl, imageOptions);
                            if (tempBitmap != null) {
                                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, avatarSize, avatarSize, false);
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Keeps the first avatar stored under the chat id and
                                        // drops later ones.
                                        if (avatarBitmaps.get(chatId) == null) {
                                            avatarBitmaps.put(chatId, scaledBitmap);
                                            invalidate();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
        UserTile userTile = new UserTile(user, w, h, x, y, 1);
        inviteTiles.add(userTile);
        UiUtils.logLn("PG: NO_OSP_LM: updateWithoutLmmd: userId: " + user.getUserId() + ", url: " + user.getProfileUrl());
        // A private-call caller relies on the chat-id avatar above. Everyone else downloads by
        // user id from the profile URL.
        if (liveChat.privateCall && liveChat.isCaller()) {
            invalidate();
        } else {
            downloadAvatar(user.getUserId().intValue(), user.getProfileUrl());
        }
    }

    /**
     * Returns the first cached contact in section "1", owned by the session user, with the given
     * user id. It returns null when there is no match or the query throws.
     */
    private UserContact queryUserContact(String userId) {
        UserContact userContact = null;
        try {
            CacheHelper cacheHelper = CacheHelper.getInstance(context);
            List<UserContact> userContactList =
                    cacheHelper.getUserContactDao().queryBuilder()
                            .where(UserContactDao.Properties.Section.eq("1"),
                                    UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                                    UserContactDao.Properties.UserId.eq(userId))
                            .list();

            if (userContactList != null && !userContactList.isEmpty()) {
                userContact = userContactList.get(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userContact;
    }

    /**
     * A zero user id or a blank or null URL skips the download. Otherwise the 128-pixel URL is
     * tried up to 5 times with a 500 ms pause after each attempt, so a failing image costs at
     * least 2.5 s of sleep.
     */
    private void downloadAvatar(final int userId, final String url) {
        if (userId != 0 && url != null && url.trim().length() != 0) {
            final String imageUrl = CommonUtils.get128URL(url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UiUtils.logLn("PG: NO_OSP_LM: downloadImage: userId: " + userId + ", imageUrl: " + imageUrl);
                    int noOfAttempts = 0;
                    Bitmap tempBitmap = null;
                    while (tempBitmap == null && noOfAttempts < 5) {
                        tempBitmap = ImageLoader.getInstance().loadImageSync(imageUrl, imageOptions);
                        noOfAttempts++;
                        UiUtils.logLn("PG: NO_OSP_LM: downloadImage: noOfAttempts: " + noOfAttempts);
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        // The invite is hidden once video arrives, so further attempts would be
                        // wasted.
                        if (isFirstVideoFrameReceived()) {
                            // Stop retrying once the first remote video frame has arrived.
                            break;
                        }
                    }

                    UiUtils.logLn("PG: NO_OSP_LM: downloadImage: collage image downloaded: tempBitmap: " + tempBitmap);
                    if (tempBitmap != null) {
                        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, avatarSize, avatarSize, false);
                        // The map write and invalidate run on the main thread, where onDraw reads
                        // avatarBitmaps.
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.logLn("PG: NO_OSP_LM: downloadImage: collage image scaled");
                                synchronized (avatarBitmaps) {
                                    avatarBitmaps.put(userId, scaledBitmap);
                                }
                                invalidate();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Scales on the calling thread and replaces any avatar stored for the same id. A null bitmap
     * is ignored and does not trigger a redraw.
     */
    public void setAvatarBitmap(final int userId, Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(avatarBitmap, avatarSize, avatarSize, false);
            synchronized (avatarBitmaps) {
                avatarBitmaps.put(userId, scaledBitmap);
            }
            invalidate();
        }
    }

    public void setMembersName(String membersName) {
        this.membersName = membersName;
        invalidate();
    }

    public String getMembersName() {
        return membersName;
    }

    public void onLevelsChanged(int[] levels) {

    }

    public void refreshInviteState() {
        // A caller re-checks whether the invite can be hidden. A callee with the invite showing is
        // marked as having osp, so the next draw drops the connecting message.
        if (liveChat.isCaller()) {
            hideInviteViewIfReady();
        } else if (collageBaseView.getVisibility() == View.VISIBLE) {
            setOspReceived(true);
            invalidate();
        }
    }

    /**
     * Triggered by CallAcceptReceiver. It acts only for a caller in a private or group call whose
     * invite is visible. The view is GONE before setIsChatter(true), so the nested readiness check
     * does nothing more.
     */
    public void onCallAccepted() {
        if (liveChat.isCaller() && (liveChat.privateCall || liveChat.groupCall)) {
            if (collageBaseView.getVisibility() == View.VISIBLE) {
                if (!inviteTiles.isEmpty()) {
                    inviteTiles.clear();
                }
                rippleBackground.stop();
                collageBaseView.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                usernameView.setVisibility(View.GONE);
                setIsChatter(true);
                invalidate();
            }
        }
    }

    /**
     * Keeps the grabbed point under the finger. On DOWN it records the offset between the view
     * position and the raw screen touch, and on MOVE it places the view at touch + offset.
     */
    class DragTouchListener implements View.OnTouchListener {

        private float touchOffsetX;
        private float touchOffsetY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every event goes to the gesture detector first, so double taps are recognised even
            // while dragging.
            gestureDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = view.getX() - event.getRawX();
                    touchOffsetY = view.getY() - event.getRawY();
                    // DOWN must return true, or MOVE events for this gesture are not delivered.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    ViewPropertyAnimator viewPropertyAnimator = view.animate();
                    // A zero-duration animation sets x and y immediately, with no visible easing.
                    viewPropertyAnimator.x(event.getRawX() + touchOffsetX).y(event.getRawY() + touchOffsetY)
                            .setDuration(0)
                            .start();
                    return true;
                default:
                    return false;
            }
        }
    }


    /**
     * The URL list is not read; only the role-dependent invite refresh runs, the same as
     * refreshInviteState.
     */
    public void onUrlsUpdated(List<String> profileUrls) {
        if (liveChat.isCaller()) {
            hideInviteViewIfReady();
        } else if (collageBaseView.getVisibility() == View.VISIBLE) {
            setOspReceived(true);
            invalidate();
        }
    }

    private void showInvite() {
        if (inviteBase != null) {
            // Resets the box to the placeholder icon as background until showInviteImage replaces
            // it.
            inviteCollageImage.setBackgroundResource(R.drawable.ic_tab_contacts_pressed);
            inviteBase.setVisibility(View.VISIBLE);
            inviteCollageImage.setVisibility(View.VISIBLE);
            inviteStatus.setVisibility(View.VISIBLE);
        }
    }

    private void hideInvite() {
        if (inviteBase != null && inviteBase.getVisibility() == View.VISIBLE) {
            inviteBase.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the floating invite box for pending users and fills it with their avatars from a
     * database task. One URL is loaded directly, and several are loaded in parallel and combined
     * into a grid. An empty pending map hides the box instead.
     */
    private void loadInviteAvatars() {
        int noOfUsers = 0;
        synchronized (pendingUserTimes) {
            noOfUsers = pendingUserTimes.size();
        }
        if (noOfUsers == 0) {
            hideInvite();
        } else {
            showInvite();
            // At most 6 users are shown, e.g. 9 pending entries give uc = 6, and the loop below
            // stops after the sixth key.
            final int uc = noOfUsers > 6 ? 6 : noOfUsers;
            final CopyOnWriteArraySet<String> userIdSet = new CopyOnWriteArraySet<String>();
            synchronized (pendingUserTimes) {
                int x = 0;
                for (String key : pendingUserTimes.keySet()) {
                    x++;
                    userIdSet.add(key);
                    if (x == uc) {
                        break;
                    }
                }
            }

            DbTaskExecutor.getInstance().submit(new DbTaskExecutor.DbTask() {

                @Override
                public void run() {

                    CacheHelper cacheHelper = CacheHelper.getInstance(context);
                    List<UserContact> userContactList =
                            cacheHelper.getUserContactDao().queryBuilder()
                                    .where(UserContactDao.Properties.Section.eq("1"),
                                            UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
                                            UserContactDao.Properties.UserId.in(userIdSet))
                                    .list();

                    List<String> urlList = new ArrayList<String>();
                    if (userContactList != null && !userContactList.isEmpty()) {
                        for (UserContact userContact : userContactList) {
                            String url = userContact.getUrl1();
                            if (url != null) {
                                urlList.add(url);
                            }
                        }
                    }
                    // No stored URLs hides the box. A single URL is loaded as is, without the
                    // 128x128 substitution used for several URLs.
                    if (urlList.isEmpty()) {
                        hideInvite();
                    } else if (urlList.size() == 1) {
                        String url = urlList.get(0);
                        Bitmap b = ImageLoader.getInstance().loadImageSync(url, imageOptions);
                        showInviteImage(b);
                    } else {
                        UiUtils.logLn("PG: NO_OSP_LM: urlList: " + urlList);
                        // One count per URL. Each loader counts down even when its load fails, so
                        // await returns once every thread has finished.
                        final CountDownLatch countDownLatch = new CountDownLatch(urlList.size());
                        final Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
                        for (int i = 0; i < urlList.size(); i++) {
                            final String url = urlList.get(i).replace("48x48", "128x128");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap temp = ImageLoader.getInstance().loadImageSync(url, imageOptions);
                                    if (temp != null) {
                                        UiUtils.logLn("PG: NO_OSP_LM: bitmap received for: " + url);
                                        bitmapMap.put(url, temp);
                                    }
                                    countDownLatch.countDown();
                                }
                            }).start();
                        }
                        try {
                            countDownLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!bitmapMap.isEmpty()) {
                            try {
                                // The grid order follows the map's values, not urlList, and URLs
                                // that failed to load are simply left out.
                                final Bitmap b = ImageCollage.drawGrid(new ArrayList<Bitmap>(bitmapMap.values()));
                                showInviteImage(b);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * May be called from any thread: the UI change is posted to the main thread. A null bitmap
     * hides the box, and a loaded one replaces the placeholder background.
     */
    public void showInviteImage(final Bitmap b) {
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                if (b == null) {
                    hideInvite();
                } else {
                    inviteCollageImage.setBackgroundColor(Color.TRANSPARENT);
                    inviteCollageImage.setImageBitmap(b);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skips registration when the activity is already finishing.
        if (!liveChat.isFinishing()) {
            liveChat.registerReceiver(callAcceptReceiver, new IntentFilter(
                    "livecall_accept"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An unregister failure is printed, and release() still runs in finally.
        try {
            liveChat.unregisterReceiver(callAcceptReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }


    /**
     * Hides the invite only for a "livecall_accept" broadcast whose private_call_id extra equals
     * the current private call id. Broadcasts for other calls are ignored.
     */
    class CallAcceptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context fromClass, Intent receiverIntent) {
            if (receiverIntent.getAction() != null && receiverIntent.getAction()
                    .equals("livecall_accept")) {
                String privateCallId = receiverIntent.getStringExtra("private_call_id");
                if (privateCallId != null && privateCallId.equals(liveChat.privateCallId)) {
                    onCallAccepted();
                }
            }
        }
    }
}
