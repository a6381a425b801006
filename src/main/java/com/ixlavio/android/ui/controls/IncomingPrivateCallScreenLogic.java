/*
 * Runs the incoming-call screen. On construction it fills in the caller's name and the call
 * message, starts a looping ringtone and a 60-second countdown, and wires up the mute, answer and
 * decline buttons. Answering sends an accept IQ over the shared XMPP connection and passes control
 * to the activity's startAcceptedCall. Declining or timing out sends a decline IQ and asks the
 * activity to close the call UI. The accepted and rejected flags let each path run only once, and
 * release cancels the timer and frees the ringtone player.
 */
package com.ixlavio.android.ui.controls;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import org.jivesoftware.smack.packet.IQ;

public class IncomingPrivateCallScreenLogic extends IncomingCallLogic {

    private static final String TAG = IncomingPrivateCallScreenLogic.class.getSimpleName();
    
    private ImageView muteButton;
    private ImageView declineButton;
    private ImageView answerButton;
    private TextView callerNameText;
    private TextView callerMessageText;
    
    private MediaPlayer ringtonePlayer;

    private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");  
    /**
     * Counts down the ringing period and forwards each tick to the activity; when it finishes, the
     * call is treated as unanswered.
     */
    private CountDownTimer timeoutTimer;
    
    /**
     * Set on the first acceptCall so that later clicks or calls do not send a second accept IQ.
     */
    private boolean accepted = false;
    /**
     * Set on the first rejectCall, whatever its arguments, so that the decline IQ and the UI close
     * happen at most once.
     */
    private boolean rejected = false;
    
    public IncomingPrivateCallScreenLogic(OncamLiveChat callingActivity, View rootView) {
        super(callingActivity, rootView);
        Log.TRACE(TAG, "");
        
        muteButton = (ImageView)rootView.findViewById(R.id.img_mute);
        declineButton = (ImageView)rootView.findViewById(R.id.decline_button);
        answerButton = (ImageView)rootView.findViewById(R.id.answer_button);
        
        callerNameText = (TextView) rootView.findViewById(R.id.text_caller_name);
        callerMessageText = (TextView) rootView.findViewById(R.id.text_caller_message);
        
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to mute volume");
                // Passing false makes toggleMute switch between pause and resume instead of
                // stopping the player for good.
                toggleMute(false);
            }
        });
        
        // The caller name is resolved in this order: firstname plus lastname from callJson, else
        // username, then the intent's fullname extra, then host_userName. For example, firstname
        // "Ana" and lastname "Lee" reach getFullName as "Ana Lee". A JSON read error leaves the
        // name null, so the intent extras are tried next.
        String firstandlastname = null;
        if (callJson != null) {
            try {
                if (callJson.has("firstname") && callJson.has("lastname")) {
                    firstandlastname = UiUtils.getFullName(callJson.getString("firstname") + " " + callJson.getString("lastname"));
                } else if (callJson.has("username")){
                    firstandlastname = callJson.getString("username");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        // Only one branch applies, in the order group, friends, join, then plain call. In each
        // branch an invite overwrites the message that was just set.
        if (liveChat.isGroupCall) {
            // Shows the group name followed by the group suffix
            Intent intent = liveChat.getIntent();
            String groupId = intent.getExtras().getString("groupid",null);
            String groupName = CommonUtils.getPreexistingGroupNameById(liveChat, groupId, true);
            String string = liveChat.getResources().getString(R.string.group_suffix);
            // A group name equal to the suffix is blanked so the suffix is not shown twice in the
            // message.
            if (groupName != null && groupName.equalsIgnoreCase(string))
            	groupName = "";
            callerMessageText.setText(liveChat.getResources().getString(R.string.is_calling) + " " + groupName + " " + string);
            if (liveChat.isInvite) {
                callerMessageText.setText(liveChat.getResources().getString(R.string.is_invitingyouto) + " " + groupName + " " + string);
            }
        } else if (liveChat.isFriendsCall) {
            callerMessageText.setText(liveChat.getResources().getString(R.string.is_calling_favorites));
        	if (liveChat.isInvite) {
            	callerMessageText.setText(liveChat.getResources().getString(R.string.is_invitingyouto_friendscall));
        	}
        } else if (liveChat.isJoinCall) {
            callerMessageText.setText(liveChat.getResources().getString(R.string.is_groupcalling_you));
        	if (liveChat.isInvite) {
            	callerMessageText.setText(liveChat.getResources().getString(R.string.is_invitingyouto) + " a " + liveChat.getResources().getString(R.string.groupcall_suffix));
        	}
        } else {
        	callerMessageText.setText(liveChat.getResources().getString(R.string.is_calling_you));
        	if (liveChat.isInvite) {
            	callerMessageText.setText(liveChat.getResources().getString(R.string.is_invitingyouto) + " a " + liveChat.getResources().getString(R.string.groupcall_suffix));
        	}
        }

        if (firstandlastname == null) {
            if (liveChat.getIntent().hasExtra("fullname")) {
                firstandlastname = UiUtils.getFullName(liveChat.getIntent().getStringExtra("fullname"));
            }
        }
        // An empty name is treated like a missing one, so host_userName can replace an empty
        // username or fullname.
        if (firstandlastname == null || firstandlastname.equals("")) {
            if (liveChat.getIntent().hasExtra("host_userName")) {
            	firstandlastname = liveChat.getIntent().getStringExtra("host_userName");
            }
        }
        // If no source gave a name, the name view keeps whatever text the layout gave it.
        if (firstandlastname != null) {
            callerNameText.setText(firstandlastname);
        }
        // in paid call mode the allow-group-calls checkbox is hidden
        if (liveChat.isPaidUserForCallMode()) {
            rootView.findViewById(R.id.txt_call_start_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.chk).setVisibility(View.GONE);
        } else if (!liveChat.isAllowGroupCall()) {
            String allow_label = liveChat.getString(R.string.allow_group_calls_from) + " " + firstandlastname;
            ((TextView) rootView.findViewById(R.id.txt_call_start_label)).setText(allow_label);
        }

        ringtonePlayer = MediaPlayer.create(liveChat, R.raw.ring4d);
        // The ringtone loops until it is paused, stopped or released, because the countdown is
        // what ends the ringing period.
        ringtonePlayer.setLooping(true);
        
        // 60000 ms with a 50 ms interval gives roughly 1200 onTick calls to the activity. onFinish
        // calls rejectCall(true, true), so a timeout sends a decline IQ marked as timed out.
        timeoutTimer = new CountDownTimer(60000, 50) {
                      public void onTick(long millisUntilFinished) {
                    	  liveChat.onIncomingCallTick();
                      }

                      public void onFinish() {
                          Log.DEBUG(TAG ,"Timeout reached");
                          rejectCall(true, true);
                      }
                  };
        timeoutTimer.start();

        // The ringtone plays on the music stream, so the voice-call volume that toggleMute sets to
        // zero does not silence it.
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringtonePlayer.start();

        bindButtonListeners();
        
    }

    private void bindButtonListeners() {
        Log.INFO(TAG ,"");
        
        answerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to accept incoming call");
                acceptCall();
            }
        });
        
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to reject incoming call");
                // A user decline passes isTimeout false and calendbyuser true, which takes the
                // path in rejectCall that sends the decline IQ.
                rejectCall(false, true);
                // The call-history status update runs on the database executor rather than on the
                // UI thread that handles the click.
                DbTaskExecutor.getInstance().submit(new Runnable() {
                    @Override public void run() {
                    	CallHistoryDto.CallHistoryDtoHelper.updateCallStatus(liveChat.callRecordId, "incoming");
                    }
                });
            }
        });

    }
    
    public void acceptCall(){
    	Log.INFO(TAG, "");
        // The accepted flag is set before sending, so a repeat call does nothing even if this
        // first send fails.
        if (!accepted) {
            accepted = true;
            try {
            	// A failure to send is only logged, and the activity still moves on to the
            	// accepted call.
            	sendAcceptPacket();
            } catch (Exception e) {
                Log.ERROR(TAG, "onAccept : Exception");
                e.printStackTrace();
            }
            liveChat.startAcceptedCall();
        }
    }
   
    public void clearCallerImageBackground() {
    	Log.INFO(TAG ,"");
    	// A color value of 0 is fully transparent, which clears the caller image background.
    	callerImage.setBackgroundColor(0);
    }
    
    
    /**
     * With isMuted false the ringtone toggles between paused and playing and the icon changes to
     * match. With isMuted true the player is stopped, and a stopped MediaPlayer cannot simply be
     * started again. Each call, including from release and rejectCall, also sets the voice-call
     * stream volume to zero.
     */
    private void toggleMute(boolean isMuted) {
        Log.TRACE(TAG, "");
        
        AudioManager audioManager = (AudioManager) liveChat.getSystemService(liveChat.AUDIO_SERVICE);
                   
        if(ringtonePlayer != null && !isMuted) {
            if(ringtonePlayer.isPlaying()) {
                ringtonePlayer.pause();
                muteButton.setImageResource(R.drawable.ic_volume_off);
            } else {
            	ringtonePlayer.start();
                muteButton.setImageResource(R.drawable.ic_volume_up);
            }
             
        } else if(ringtonePlayer != null && isMuted) {
            ringtonePlayer.stop();
        }
            
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
    }
                
    
    /**
     * Sends the accept IQ to the caller.
     */
    private void sendAcceptPacket() {
    	Log.INFO(TAG ,"");
        // The call id is converted to a string for the IQ builder, which also receives this user's
        // id.
        IQ ackIq = IncomingCallPanel.buildAcceptIq(String.valueOf(privateCallId),
                            userId);
        
        Log.INFO(TAG, "IQ message is "+ackIq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + ackIq.toXML());
	               
	        try {
	            // When there is no XMPP connection the IQ is built and logged but never sent, and
	            // no error is raised.
	            if (OncamXmppConnection.getInstance().getConnection() != null) {
	            	OncamXmppConnection.getInstance().getConnection().sendPacket(ackIq);
	            	UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + ackIq.toXML());
	            }
	        } catch (Exception ex) {
	            Log.ERROR(TAG , "Exception thrown while sending xmpp packet to " + ackIq.getTo());
	            ex.printStackTrace();
	        }
    }
    
    /**
     * Sends a rejection message to the caller. 
     */
    private void sendRejectPacket(boolean isTimeout, boolean calendbyuser) {
    	Log.INFO(TAG ,"");
        // The decline IQ carries the timeout flag, the user-ended flag, and whether group calls
        // from this caller are allowed, which is taken from the activity's setting.
        IQ ackIq = IncomingCallPanel.buildDeclineIq(String.valueOf(privateCallId), userId, isTimeout, calendbyuser, liveChat.isAllowGroupCall());
            
        Log.INFO(TAG, "IQ message is "+ackIq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + ackIq.toXML());
               
        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
            	OncamXmppConnection.getInstance().getConnection().sendPacket(ackIq);
            	UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + ackIq.toXML());
            }
        } catch (Exception ex) {
            Log.ERROR(TAG , "Exception thrown while sending xmpp packet to " + ackIq.getTo());
            ex.printStackTrace();
        }
    }
    
    /**
     * Frees resources that may be hogged like the ringtone.
     */
    public void release() {
    	Log.TRACE(TAG, "");
    	// Stopping the player first means the isPlaying check below is normally false, so the
    	// player goes straight to release.
    	toggleMute(true);
        if (timeoutTimer != null) {
            // Cancelling the timer keeps onFinish from calling rejectCall after the screen has
            // been released.
            timeoutTimer.cancel();  
        }
        if (ringtonePlayer != null) {
            if(ringtonePlayer.isPlaying()){
                ringtonePlayer.stop();  
            }
            ringtonePlayer.release();
            // Setting the field to null makes later toggleMute calls skip the player but still
            // zero the voice-call volume.
            ringtonePlayer = null;
        }
    }
    
    public void rejectCall(boolean isTimeout, boolean calendbyuser) {
    	UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: rejectCall: isMissed: " + isTimeout + " isDeclined: " + calendbyuser);
    	// The ringtone is stopped on every call, even when a reject was already handled.
    	toggleMute(true);
        //this flag will ensure that the reject packet is sent only once
    	UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: mIsRejected: " + rejected);
        if (!rejected) {
            Log.TRACE(TAG, "rejectCall("+isTimeout+", "+calendbyuser+")");
            // The flag is set before the arguments are checked, so a (false, false) call, meaning
            // the caller ended the call, also blocks any later decline or timeout packet.
            rejected = true;
            // A timeout arrives as (true, true) and a user decline as (false, true). Only these
            // cases send the IQ and close the call UI.
            if ((isTimeout) || (calendbyuser)) {
            	Log.DEBUG(TAG, "call not answered and/or declined");
            	try {
            		sendRejectPacket(isTimeout, calendbyuser);
        	    } catch (Exception e) {
        	        Log.ERROR(TAG, "rejectCall : Exception");
        	        e.printStackTrace();
        	    }
            	UiUtils.logLn("PG: 2741: IncomingPrivateCallScreenLogic: prepareToCloseCallUI: calling...");
            	 liveChat.prepareToCloseCallUI(false);
            } else {
            	Log.DEBUG(TAG, "call ended from caller side and/or not declined from receiver side: dont send reject/noanswer packets"); 
            }
            
        }
    }
}
