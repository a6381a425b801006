/*
 * Runs the caller's "calling" screen for a one-to-one private call and the signalling around it.
 * The constructor binds the views, shows both users' names and avatars, starts the calling
 * animation, wires both cancel buttons and arms a 60-second no-answer timer. The start IQ is sent
 * either by tryNotifyReceiver, once the activity is connected and callerReady, or at once by
 * startCallNow. Accept broadcasts mark the call connected once; reject, no-answer and the timer
 * end it through endPrivateCall, which the canceled flag limits to one run.
 */
package com.ixlavio.android.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CircularImageView;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.xmpp.PacketEntry;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateCallController
{
    private static final String TAG = PrivateCallController.class.getSimpleName();

    private OncamLiveChat activity;
    private Typeface typeface;

    // Intent extras
    private String userId;
    private String username;
    private String userImage2;
    private String firstName;
    private String lastName;

    private CircularImageView myAvatar;
    private CircularImageView callingAvatar;

    private ImageView cancelButton;
    private ImageView cancelCaptureButton;
    private TextView avatarNameView;
    private TextView avatarCallerNameView;

    private TextView callingCaptureView;
    private TextView callingNameCaptureView;
    private TextView callingView;
    private ImageView callingIconView;

    private PrivateCallReceiver receiver = new PrivateCallReceiver();

    private Handler handler;
    private static final int TIMEOUT_MS = 60000; // 60 seconds until no-answer

    /**
     * Shows the default avatar while loading, for a null or empty URI and on failure, and caches
     * images in memory and on disk.
     */
    private DisplayImageOptions imageOptions;

    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Guards onBothConnected, so the activity hears onCallConnected at most once.
     */
    private boolean bothConnected = false; // both users connected to the call
    /**
     * Set by the first endPrivateCall. It makes later ends, tryNotifyReceiver and startCallNow do
     * nothing.
     */
    private boolean canceled = false;

    /**
     * Every looked-up view id must exist in contentView and the activity's intent must carry
     * extras; otherwise a NullPointerException is thrown here. The no-argument Handler needs a
     * Looper on this thread.
     */
    public PrivateCallController(final OncamLiveChat activity, View contentView)
    {
        this.activity = activity;

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true).build();

        typeface = Typeface.createFromAsset(this.activity.getAssets(), "roboto_regular.ttf");

        cancelButton = (ImageView)contentView.findViewById(R.id.call_cancel_button);
        cancelCaptureButton = (ImageView)contentView.findViewById(R.id.call_cancel_button_capture);

        Intent intent = this.activity.getIntent();
        Bundle bundle = intent.getExtras();

        userId = bundle.getString("userid");
        username = bundle.getString("username");
        userImage2 = bundle.getString("userimage2");
        firstName = bundle.getString("firstname");
        lastName = bundle.getString("lastname");

        myAvatar = (CircularImageView)contentView.findViewById(R.id.v4_oncam_profile_my_avatar);
        callingAvatar = (CircularImageView)contentView.findViewById(R.id.v4_oncam_profile_calling_avatar);

        avatarNameView = (TextView)contentView.findViewById(R.id.avatar_name);
        avatarCallerNameView = (TextView)contentView.findViewById(R.id.avatar_caller_name);

        callingCaptureView = (TextView)contentView.findViewById(R.id.calling_txt_capture);
        callingCaptureView.setShadowLayer(10, 0, 0, Color.BLACK);

        callingNameCaptureView = (TextView)contentView.findViewById(R.id.calling_txt_name_capture);
        callingNameCaptureView.setShadowLayer(10, 0, 0, Color.BLACK);

        callingView  = (TextView)contentView.findViewById(R.id.calling);
        callingView.setTypeface(typeface);

        callingIconView = (ImageView)contentView.findViewById(R.id.text_calling);
        // The icon's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        final AnimationDrawable callingAnim = (AnimationDrawable)callingIconView.getDrawable();

        // Posting defers start() to the view's message queue instead of starting the animation
        // during construction.
        callingIconView.post(new Runnable() {
            @Override
            public void run() {
                callingAnim.start();
            }
        });

        // The capture view gets "..." appended when only one name is shown. Example: firstName
        // "Ana" with lastName null gives "Ana" and "Ana...". A last name without a first name
        // falls back to username.
        if (firstName != null && lastName != null) {
            UiUtils.setFullName(avatarCallerNameView, firstName, lastName);
            UiUtils.setFullName(callingNameCaptureView, firstName, lastName);
        }
        else if (firstName != null && lastName == null) {
        	avatarCallerNameView.setText(firstName);
            callingNameCaptureView.setText(firstName+ "...");
        }
        else {
        	
        	avatarCallerNameView.setText(username);
            callingNameCaptureView.setText(username + "...");
        }

        UiUtils.setFullName(avatarNameView, OncamApplication.getInstance().getSession().getUser().getFirstName(),OncamApplication.getInstance().getSession().getUser().getLastName());

        avatarNameView.setTypeface(typeface);

        avatarCallerNameView.setTypeface(typeface);
        callingNameCaptureView.setTypeface(typeface);
         
        loadMyAvatar();
        loadCallingAvatar();

        activity.callerReady = true; // Consider caller to be ready while in the "calling" UI

        View.OnClickListener cancelClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                Log.DEBUG(TAG, "User clicked to end outgoing call");
                // true means the peer is sent the end IQ before the activity ends the call.
                endPrivateCall(true);
            }
        };

        cancelButton.setOnClickListener(cancelClickListener);
        cancelCaptureButton.setOnClickListener(cancelClickListener);

        // Prepare NO ANSWER timeout
        handler = new Handler();
        // timeoutTask is declared further down, but field initializers run before the constructor
        // body, so it is already non-null here.
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    /**
     * The activity is always asked to cache the peer's profile by the numeric part of userId, and
     * failures such as a null userId are swallowed. The constructor sets callerReady true, so the
     * send then hinges on activity.connected unless other code clears it. No flag stops repeated
     * calls from sending again.
     */
    public void tryNotifyReceiver()
    {
        if (canceled) {
            Log.DEBUG(TAG,"already canceled");
        }
        else if (activity.isFinishing()) {
            Log.DEBUG(TAG,"already finished");
        }
        else {

            try {
                String host = userId.split("@")[0];
                activity.cacheUserProfile(host);
            }
            catch (Exception e) {
                // ignore error
            }

            if (activity.connected && activity.callerReady) {
                Log.DEBUG(TAG,"Both conditions met, notifying receiver now.");

                activity.enterCallMode();

                // Send XMPP notification to other party
                sendStartCallIq();
            }
            else {
                Log.DEBUG(TAG,"Cant notify receiver now. Will notify once both conditions are valid.");
            }
        }
    }

    /**
     * Same guards as tryNotifyReceiver, but without the connection check. Here call mode is
     * entered before the profile is cached.
     */
    public void startCallNow()
    {
        if (canceled) {
            Log.DEBUG(TAG,"already canceled");
        }
        else if (activity.isFinishing()) {
            Log.DEBUG(TAG,"already finished");
        }
        else {
            activity.enterCallMode();

            try {
                String host = userId.split("@")[0];
                activity.cacheUserProfile(host);
            }
            catch (Exception e) {
                // ignore error
            }

            sendStartCallIq();
        }
    }

    private void sendStartCallIq()
    {
        // Create XMPP packet to notify other party
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("token", "onCalltoken");
            jObject.put("callType", "private");
            // The call id comes from the activity, so it must be set before this runs.
            jObject.put("callId", activity.callId);

            jObject.put("userImage", OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());
            jObject.put("username", OncamApplication.getInstance().getSession().getUser().getUserName());
            jObject.put("firstname", OncamApplication.getInstance().getSession().getUser().getFirstName());
            jObject.put("lastname", OncamApplication.getInstance().getSession().getUser().getLastName());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject json = jObject;

        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
            	String jsonvalue=StringUtils.escapeForXML(json.toString());
                // The call and media attribute strings follow the callid attribute's closing quote
                // directly, so each non-empty one needs its own leading space to keep the XML well
                // formed.
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'>" +
                "<field var='content' type='call' callid='"+ activity.callId +"'" +
                        activity.getCallAttributes() + activity.getMediaAttributes() +
                "><value>"+jsonvalue+"</value></field>" +
                "</x></command>";
            }
        };
        

        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId.split("@")[0] + "@forward.chatweb.ixlavio.com");
        iq.setType(IQ.Type.SET);
        iq.setPriority(1);
        // Gives the packet an explicit id before it is wrapped in the tracked PacketEntry.
        iq.setPacketID(Packet.nextID());

        Log.INFO(TAG, "IQ message is " + iq.toXML());
        
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

        try {
            PacketEntry pe = new PacketEntry(iq);

            boolean sent =  OncamXmppConnection.getInstance().sendStartCallXmpp(iq);

            if (sent) {
                // The entry is marked sent only when sendStartCallXmpp returns true. It is tracked
                // and onStartCallSent is called either way, so the activity also sees unsent
                // packets. An exception skips both.
                pe.setStatus(PacketEntry.STATUS_SENT);

                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }

            activity.trackPacket(pe);

            activity.onStartCallSent();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the start IQ, this send runs on the caller's thread and is not tracked. A missing
     * connection means nothing is sent.
     */
    private void sendEndCallIq()
    {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("token", "onCallCancel");
            jObject.put("callType", "private");
            jObject.put("callId", activity.callId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject json = jObject;

        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
                String jsonvalue =json.toString();
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'><x xmlns='jabber:x:data' type='submit'>" +
                            "<field var='content' type='endcall' endaction='hostend' callid='"+ activity.callId +"'><value>"+jsonvalue+"</value></field>" +
                        "</x></command>";
            }
        };

        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId.split("@")[0] + "@forward.chatweb.ixlavio.com");
        iq.setType(IQ.Type.SET);
        iq.setPriority(1);

        Log.INFO(TAG, "IQ message is " + iq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq, 0);
                UiUtils.logLn("PG: NO_INCOMING: sent: XML: " + iq.toXML());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMyAvatar()
    {
        Log.INFO(TAG,"");

        // Load my own avatar
        myAvatar.setImageResource(R.drawable.avatar);
        ImageLoader.getInstance().displayImage(OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl(), 
        		myAvatar, imageOptions);
    }

    private void loadCallingAvatar()
    {
        Log.INFO(TAG,"");

        // Load the other party's avatar
        callingAvatar.setImageResource(R.drawable.avatar);
        // A null userImage2 falls under showImageForEmptyUri and keeps the default avatar.
        ImageLoader.getInstance().displayImage(userImage2, callingAvatar, imageOptions);
    }

    public void onBothConnected()
    {
        if (!bothConnected) {
            Log.DEBUG(TAG,"Both users established connection to the 1:1 private call");

            bothConnected = true;
            activity.onCallConnected();
        }
    }

    /**
     * unregisterReceiver runs first; if the receiver was never registered it throws, and the
     * timeout removal below is skipped.
     */
    public void unregisterReceivers()
    {
        activity.unregisterReceiver(receiver);
        handler.removeCallbacks(timeoutTask);
    }

    public void registerReceivers()
    {
        registerAppReceiver(new IntentFilter("livecall_accept")); // LiveChat broadcast (accept)
        registerAppReceiver(new IntentFilter("livecall_reject")); // LiveChat broadcast (reject)
        registerAppReceiver(new IntentFilter("livecall_noanswer")); // LiveChat broadcast (no ans)
    }

    private void registerAppReceiver(IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Runs once; later calls return at the first check. Every caller in this class passes true, so
     * each end sends the end IQ before activity.endCall(false).
     */
    public void endPrivateCall(boolean localUserCanceled)
    {      
        if (!canceled) {

            Log.DEBUG(TAG, "endPrivateCall(" + localUserCanceled +")");

            canceled = true;

            // end private call
            try  {
                if (localUserCanceled) {
                    sendEndCallIq();
                }
                activity.endCall(false);
            }
            catch (Exception e)  {
                // If sending the end IQ throws, the activity still ends the call.
                Log.ERROR(TAG, "endPrivateCall Exception");

                e.printStackTrace();
                activity.endCall(false);
            }
        }
    }

    private class PrivateCallReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.INFO(TAG, "action is "+action);

            if (action.equals("livecall_accept")) {
                Log.DEBUG(TAG, "LiveCall_Accept");
                onBothConnected();
            }
            else if (action.equals("livecall_reject")) {

                Log.DEBUG(TAG, "LiveCall_Reject");

                // The call ends before the popup. endcall_mode must be present, or equals throws.
                // The popup's flag is true only for "endcall_busy".
                endPrivateCall(true);
                String endCallMode = intent.getStringExtra("endcall_mode");
                boolean isBusy = endCallMode.equals("endcall_busy");
                UiUtils.popupAlertActivityForReceiverState(activity, firstName, lastName, isBusy);
            }
            else if (action.equals("livecall_noanswer")) {
                // The no-answer broadcast and the timer share onNoAnswerTimeout, so both end the
                // same way.
                onNoAnswerTimeout();
            }
        }
    }

    /**
     * Ends the call and shows the not-busy form of the peer-state popup. The popup is shown even
     * when the call was already canceled.
     */
    private void onNoAnswerTimeout()
    {
        Log.DEBUG(TAG, "LiveCall_Noanswer");
        endPrivateCall(true);
        UiUtils.popupAlertActivityForReceiverState(activity, firstName, lastName, false);
    }

    /**
     * Posted by the constructor and removed only by unregisterReceivers.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onNoAnswerTimeout();
        }
    };
}
