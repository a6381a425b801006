/*
 * Resolves who is calling for an incoming call screen and shows the caller's picture. The
 * constructor reads the launching intent's extras into userId, privateCallId, forwarderId, message
 * and userImageUrl. It then parses message as JSON, and a userImage entry there replaces any URL
 * found earlier. The URL comes from the first source that gives one: the extras, the forwarder's
 * profile, a cached live group contact, or the profile of the numeric part of userId.
 * showCallerImage draws only while video is not showing. It either hands the URL to ImageLoader or
 * starts two worker threads that post their results back.
 */
package com.ixlavio.android.ui.controls;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.List;

import org.json.JSONObject;

public abstract class IncomingCallLogic {

    private static final String TAG = IncomingCallLogic.class.getSimpleName();

    protected ImageView callerImage;
    protected OncamLiveChat liveChat;
    protected int forwarderId;

    protected String userId;
    protected String privateCallId;
    protected String message;

    /**
     * This stays null when message is not valid JSON. That includes the no-extras case, where
     * message is an empty string and the JSONObject constructor throws.
     */
    protected JSONObject callJson = null;
    protected String userImageUrl;


    protected DisplayImageOptions imageOptions;

    /**
     * The order matters: loadCallExtras must run before the JSON parse because it supplies
     * message. The JSON's userImage may then override userImageUrl, and the image is shown only
     * after both steps.
     */
    public IncomingCallLogic(final OncamLiveChat liveChat, View rootView) {
        Log.TRACE(TAG, "");

        this.liveChat = liveChat;
        callerImage = (ImageView) rootView.findViewById(R.id.caller_image);

        imageOptions = CommonUtils.getStandartAvatarOptions();

        // With no extras, only message and userId are given values (empty strings), so the parse
        // below fails and no image is shown.
        if (this.liveChat.getIntent().getExtras() != null) {
            loadCallExtras();
        } else {
            this.message = "";
            this.userId = "";
        }

        // Any parse failure is caught and only printed; userImageUrl then keeps whatever
        // loadCallExtras resolved.
        try {
            callJson = new JSONObject(message);
            if (callJson.has("userImage")) {
                userImageUrl = callJson.getString("userImage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (userImageUrl != null){
            showCallerImage(userImageUrl);
        }
    }

    /**
     * Queries the local contact cache for live group contacts in section 0 that are owned by the
     * signed-in user and whose moderator id is the part of userId before '@'. It returns the first
     * match, or null when nothing matches. For example, userId '42@x' matches moderator '42'.
     */
    private UserContact findCallerContact() {
        UserContact contact = null;

        try {
            List<UserContact> matches = CacheHelper.getInstance(liveChat).getUserContactDao().queryBuilder()
                    .where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactType.eq("group"),
                            UserContactDao.Properties.ModeratorId.eq(userId.split("@")[0]), UserContactDao.Properties.IsLive.eq(1),
                            UserContactDao.Properties.ContactOwner.eq((String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))).list();

            if (matches != null && !matches.isEmpty()){
                contact = matches.get(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return contact;
    }

    private void loadCallExtras() {
        // A missing key defaults to "0", and an explicitly empty value is mapped to "0" below as
        // well.
        String tempPrivateCallId = liveChat.getIntent().getExtras().getString("private_call_id", "0");
        try {
            if (tempPrivateCallId.equals("")) {
                this.privateCallId = "0";
            } else {
                this.privateCallId = tempPrivateCallId;
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception parsing call id");
            e.printStackTrace();
            liveChat.finishCall(false);
            return;
        }

        // forwarderId is parsed only for forwarded calls. If the extra is missing or not numeric,
        // the field keeps its previous value, which is 0 on a fresh object.
        if (liveChat.isForwarded) {
            String forwarderId = liveChat.getIntent().getExtras().getString("forwarder_id");
            try {
                this.forwarderId = Integer.parseInt(forwarderId);
                Log.DEBUG(TAG, "forwarderId: " + this.forwarderId);
            } catch (Exception e) {
                Log.ERROR(TAG, "could not get forwarderId");
                e.printStackTrace();
            }
        }

        // The same "0" rule applies to userId: a missing key or an empty value both become "0".
        String tempUserId = liveChat.getIntent().getExtras().getString("userid", "0");
        if (tempUserId.equals("")) {
            this.userId = "0";
        } else {
            this.userId = tempUserId;
        }

        userImageUrl = liveChat.getIntent().getExtras().getString("userImage", null);

        // Fallbacks run only when the extras carry no userImage. Forwarded calls use the
        // forwarder's profile; other calls use the cached contact's URL, or else the profile for
        // userId.
        if (userImageUrl == null){
            if (liveChat.isForwarded) {
                userImageUrl = UiUtils.getProfileImageUrl(forwarderId);
            } else {
                UserContact contact = findCallerContact();

                if (contact != null) {
                    userImageUrl = contact.getUrl2();
                } else {
                    // This needs a numeric prefix before '@'; for example, '42@x' gives the
                    // profile URL for id 42.
                    userImageUrl = UiUtils.getProfileImageUrl(Integer.parseInt(userId.split("@")[0]));
                }
            }
        }

        // message is read last and is null when the extra is absent.
        message = liveChat.getIntent().getExtras().getString("message");
    }

    private void showCallerImage(final String imageUrl) {
        Log.INFO(TAG, "Caller image:" + imageUrl);
        // The placeholder avatar is set first, so the view has a picture while any load is still
        // running.
        if (!liveChat.isVideoShowing()) {
            Log.INFO(TAG, "showing avatar");
            callerImage.setImageResource(R.drawable.avatar);

            // Two independent threads both write to callerImage: one uses the cached contact's 128
            // URL, the other loads imageUrl synchronously. Whichever completes later decides what
            // is shown.
            if (liveChat.loadAvatarInBackground) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserContact contact = findCallerContact();

                        if (contact != null) {
                            final String s = CommonUtils.get128URL(contact.getUrl2());

                            if (s != null) {
                                // The display call is posted to the AsyncNetworkThread named by
                                // MAIN_THREAD_NAME instead of running on this worker thread.
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageLoader.getInstance().displayImage(s, callerImage, imageOptions);
                                    }
                                });
                            }
                        }
                    }
                }).start();

                // Memory and disk caching let the repeated attempts below, and later loads, reuse
                // a bitmap that was already fetched.
                final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        int noOfAttempts = 0;
                        Bitmap bitmap = null;

                        // up to three attempts, pausing after each one
                        while (bitmap == null && noOfAttempts < 3) {
                            bitmap = ImageLoader.getInstance().loadImageSync(imageUrl, options);
                            noOfAttempts++;

                            UiUtils.logLn("PG: NO_OSP_LM: IncomingCallScreenLogic: showAvatarIfNeeded: noOfAttempts: " + noOfAttempts);

                            try {
                                Thread.sleep(750);
                            } catch (Exception e) {}
                        }

                        UiUtils.logLn("PG: NO_OSP_LM: IncomingCallScreenLogic: showAvatarIfNeeded: " + imageUrl);
                        UiUtils.logLn("PG: NO_OSP_LM: IncomingCallScreenLogic: showAvatarIfNeeded: bitmap: " + bitmap);

                        if (bitmap != null) {
                            // The bitmap is copied to a final local because bitmap is reassigned
                            // in the loop and so cannot be captured by the inner Runnable.
                            final Bitmap bitmap1 = bitmap;

                            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                                public void run() {
                                    callerImage.setImageBitmap(bitmap1);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Without background loading, ImageLoader fetches and displays the image
                // asynchronously with the standard avatar options.
                ImageLoader.getInstance().displayImage(imageUrl, callerImage, imageOptions);
            }
        }
    }

}
