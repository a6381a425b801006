/*
 * An incoming-call panel that inflates a layout holding an avatar, the caller's name, a calling
 * text, and ignore and end-call buttons. setCaller and setClickListeners only store values;
 * bindContent pushes them into the views, so later changes appear only after bindContent is called
 * again. Separately, the view holds an optional CallInfo snapshot of call state. setCallInfo
 * replaces it, clearCallInfo sets it to null and getCallInfo returns it; bindContent never
 * displays it.
 */
package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.android.R;
import com.ixlavio.android.util.RoundedImageView;

public class IncomingCallView extends LinearLayout {

    /**
     * Kept from the constructor for inflating the layout and resolving string resources.
     */
    private Context context;

    private String name;
    private String avatarUrl;
    private String callingText;

    private RoundedImageView avatarView;
    private TextView ignoreButton;
    private TextView endCallButton;
    private View.OnClickListener ignoreListener;
    private View.OnClickListener endCallListener;

    private TextView nameView;
    private TextView callingTextView;

    private DisplayImageOptions imageOptions;

    public IncomingCallView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Stored only; applied to the buttons by bindContent. A null listener leaves that button
     * without a click handler.
     */
    public void setClickListeners(View.OnClickListener ignoreListener, View.OnClickListener endCallListener) {
        this.ignoreListener = ignoreListener;
        this.endCallListener = endCallListener;
    }

    /**
     * The resource id is resolved here, so it must name a string resource; the other two values
     * are applied later by bindContent.
     */
    public void setCaller(String avatarUrl, String name, final int callingTextResId) {
        this.avatarUrl = avatarUrl;
        this.name = name;
        callingText = context.getResources().getString(callingTextResId);
    }

    private CallInfo callInfo;

    /**
     * The four toggle flags are set after construction because the CallInfo constructor takes only
     * the identity and type fields.
     */
    public void setCallInfo(String callerId,
                            String callerName,
                            String callerAvatarUrl,
                            String roomId,
                            String roomName,
                            boolean isVideo,
                            boolean isIncoming,
                            int callType,
                            String extraData,
                            boolean isVideoEnabled,
                            boolean isAudioEnabled,
                            boolean isSpeakerOn,
                            boolean isMuted) {
        callInfo = new CallInfo(callerId, callerName, callerAvatarUrl, roomId, roomName, isVideo, isIncoming, callType, extraData);
        callInfo.isVideoEnabled = isVideoEnabled;
        callInfo.isAudioEnabled = isAudioEnabled;
        callInfo.isSpeakerOn = isSpeakerOn;
        callInfo.isMuted = isMuted;
    }

    public void clearCallInfo() {
        callInfo = null;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    /**
     * The context must be stored before inflateViews, which uses it for the inflater and later for
     * resources.
     */
    private void init(Context context) {
        this.context = context;
        inflateViews();
    }

    private void inflateViews() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(infService);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below find them.
        li.inflate(R.layout.v4_oncam_live_video_incoming_part, this);

        avatarView = (RoundedImageView) findViewById(R.id.rounded_userC);
        nameView = (TextView) findViewById(R.id.txt_name_userC);
        callingTextView = (TextView) findViewById(R.id.txt_calling_content);
        ignoreButton = (TextView) findViewById(R.id.txt_ignore);
        endCallButton = (TextView) findViewById(R.id.txt_endcall);

        // The default avatar drawable appears both for an empty URL and after a failed load;
        // images are cached in memory and on disc.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * Call after setCaller and setClickListeners; before setCaller, the name and calling text are
     * null.
     */
    public void bindContent() {
        ignoreButton.setOnClickListener(ignoreListener);
        endCallButton.setOnClickListener(endCallListener);

        callingTextView.setText(callingText);
        nameView.setText(name);
        // The image loads asynchronously, so the avatar may appear after this method returns.
        ImageLoader.getInstance().displayImage(avatarUrl, avatarView, imageOptions);

    }

    /**
     * An inner, non-static class with public mutable fields, so each instance holds a reference to
     * the enclosing view and callers may change fields directly.
     */
    public class CallInfo {
        public String callerId;
        public String callerName;
        public String callerAvatarUrl;
        public String roomId;
        public String roomName;
        public boolean isVideo;
        public boolean isIncoming;
        public boolean isVideoEnabled;
        public boolean isAudioEnabled;
        public boolean isSpeakerOn;
        public boolean isMuted;
        public int callType;
        public String extraData;

        public CallInfo(String callerId,
                        String callerName,
                        String callerAvatarUrl,
                        String roomId,
                        String roomName,
                        boolean isVideo,
                        boolean isIncoming,
                        int callType,
                        String extraData) {
            this.callerId = callerId;
            this.callerName = callerName;
            this.callerAvatarUrl = callerAvatarUrl;
            this.roomId = roomId;
            this.roomName = roomName;
            this.isVideo = isVideo;
            this.isIncoming = isIncoming;
            this.callType = callType;
            this.extraData = extraData;
        }
    }
}
