/*
 * Drives the caller side of a dropin call screen owned by an OncamLiveChat activity. The
 * constructor reads the callee from the activity's intent extras and fills in the name and avatar
 * views. It then sends an XMPP IQ announcing the call under a fresh call id, asks the bound
 * service to start the dropin, registers a broadcast receiver and arms a 60-second timeout.
 * Broadcasts and activity callbacks (both users connected, first video frame, mic state) set
 * flags, and updateCallState maps them to a state and its layout. Ending goes through
 * endDropinCall, which sends a cancel IQ once and finishes the activity; releaseCall unregisters
 * the receiver and cancels the timeout.
 */
package com.ixlavio.android.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************
 * Class - DropinCallController
 * 
 * @description - handles the logic of the dropin call UI
 ******************************************************************************/
public class DropinCallController {
	private static final String LOG_TAG = DropinCallController.class
			.getSimpleName();
	/**
	 * Values of callState. The timeout ends the call only while the state is STATE_CONNECTING, and
	 * updateCallState moves between the other three once both users are connected.
	 */
	private static final int STATE_CONNECTING = 0;
	private static final int STATE_AUDIO_ONLY = 1;
	private static final int STATE_MIC_MUTED = 2;
	private static final int STATE_VIDEO = 3;

	/**
	 * One receiver instance is registered for four actions in registerReceivers and unregistered
	 * in releaseCall.
	 */
	private DropinStateReceiver stateReceiver = new DropinStateReceiver();
	private Handler timeoutHandler = null;
	/**
	 * Shared network thread looked up by the "_xmpp" key; both IQ senders post their send work to
	 * it rather than sending on the calling thread.
	 */
	private AsyncNetworkThread networkThread = AsyncNetworkThread
			.getInstance("_xmpp"); // uses for Dropin call event

	private OncamLiveChat liveChatActivity;

	/**
	 * Starts at STATE_CONNECTING and is changed only by updateCallState, which never sets it back
	 * to connecting.
	 */
	private int callState = STATE_CONNECTING;

	/**
	 * Set once by onBothUsersConnected; until then updateCallState and tryMinimizeCapture only
	 * log.
	 */
	private boolean bothUsersConnected = false;
	private boolean firstVideoReceived = false;
	/**
	 * Counts as on until a "dropinstate" broadcast reports otherwise.
	 */
	private boolean micOn = true;

	/**
	 * Makes endDropinCall run at most once, even if the cancel button, the timeout and a reject or
	 * no-answer broadcast all fire.
	 */
	private boolean endCallRequested = false;

	private ImageView cancelButton;

	private Typeface typeface;

	private String userId;
	private String username;
	private String firstName;
	private String lastName;

	private TextView nameTextView;
	private TextView callingTextView;
	private RelativeLayout audioOnlyLayout;
	private TextView audioOnlyNameText;
	private RoundedImageView audioOnlyPhoto;
	private TextView audioOnlyMicOff;

	private DisplayImageOptions displayOptions;

	/**
	 * Generated once in the constructor before any IQ is built, so the start and cancel messages
	 * carry the same id.
	 */
	private String callId;

	/**************************************************************************
	 * Default Constructor 
	 * 
	 * @desc - Registers stateReceiver as a Broadcast Receiver and Initializes
	 *       onClickListener for cancel button.
	 **************************************************************************/
	public DropinCallController(OncamLiveChat liveChatActivity, View parent) {
		this.liveChatActivity = liveChatActivity;

		typeface = Typeface.createFromAsset(this.liveChatActivity.getAssets(),
				"roboto_regular.ttf");

		cancelButton = (ImageView) parent
				.findViewById(R.id.call_cancel_button_capture);

		// Retrieve attributes of the user from the Bundle
		Bundle extras = this.liveChatActivity.getIntent().getExtras();
		// extras is used without a null check, so the launching intent must carry extras; userid
		// must also be non-null because it is split on "@" below.
		userId = extras.getString("userid");
		username = extras.getString("username");
		firstName = extras.getString("firstname");
		lastName = extras.getString("lastname");
		String userImage2 = extras.getString("userimage2");

		nameTextView = (TextView) parent.findViewById(R.id.calling_txt_name_capture);
		callingTextView = (TextView) parent.findViewById(R.id.calling_txt_capture);
		audioOnlyLayout = (RelativeLayout) parent.findViewById(R.id.audio_only_layout);
		audioOnlyNameText = (TextView) parent.findViewById(R.id.audio_only_name);
		audioOnlyPhoto = (RoundedImageView) parent.findViewById(R.id.audio_only_photo);
		audioOnlyMicOff = (TextView) parent.findViewById(R.id.audio_only_mic_off);

		// The avatar drawable is shown while loading, for an empty URI and on failure, so the
		// audio-only photo never stays blank.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// Name choice: first and last name gives the full name from UiUtils; first name alone
		// gives that name; anything else falls back to username. For example, firstName "Ann" with
		// lastName null shows "Ann...".
		if (firstName != null && lastName != null) {
			nameTextView.setText(UiUtils.getFullName(firstName + " " + lastName) + "...");
		} else if (firstName != null && lastName == null) {
			nameTextView.setText(firstName +  "...");
		} else {
			nameTextView.setText(username + "...");
		}

		nameTextView.setTypeface(typeface);
		// The audio-only screen reuses the same text, including the trailing "...".
		audioOnlyNameText.setText(nameTextView.getText().toString());

		ImageLoader.getInstance().displayImage(userImage2, audioOnlyPhoto,
				displayOptions);

		// Must come before sendStartDropinRequest, because the IQ body and attributes read callId.
		callId = CommonUtils.generateUniqueCallId(true);

		sendStartDropinRequest();

		// Start dropin
		try {
			// The part of userId before "@" must parse as an int, so "42@host" gives 42. A
			// non-numeric prefix throws NumberFormatException, which the RemoteException catch
			// below does not handle.
			OncamApplication
					.getInstance()
					.getService()
					.v4_startDropinCall(
							OncamApplication.getInstance().getSession(),
							Integer.parseInt((userId.split("@")[0])),
							new IOncamHTTPResponse.Stub() {
								// The response is only logged; call progress comes from broadcasts
								// and activity callbacks, not from this result.
								@Override
								public void onResult(boolean status,
										HTTPObject result, Bundle reqDetails)
										throws RemoteException {
									Log.INFO(LOG_TAG,
											"v4_startDropinCall : onResult");
								}

								@Override
								public void onBulkResult(boolean status,
										HTTPObject[] results, Bundle reqDetails)
										throws RemoteException {
								}

								@Override
								public void onError(ParcelableException ex)
										throws RemoteException {
									Log.ERROR(LOG_TAG,
											"v4_startDropinCall : onError");
									// Service-side failures are reported through exceptionTrap;
									// the screen stays in the connecting state, so the timeout
									// still applies.
									OncamApplication.exceptionTrap(ex
											.getException());
									onBulkResult(false, null, null);
								}
							});
		} catch (RemoteException e) {
			Log.ERROR(LOG_TAG, "v4_startDropinCall : RemoteException");
			OncamApplication.exceptionTrap(e);
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "user clicked to end outgoing dropin");
				endDropinCall(false);
			}
		});

		// Registered here so the unregister in releaseCall has a matching registration.
		registerReceivers();

		// The Handler binds to the constructing thread's looper, so the timeout runs on the UI
		// thread alongside the other state changes.
		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.TRACE(LOG_TAG, "");

				// timed out
				if (!DropinCallController.this.liveChatActivity.isFinishing()
						&& isConnecting()) {
					Log.WARNING(
							LOG_TAG,
							"60 seconds passed and the receiver didn't establish connection to the dropin");
					endDropinCall(true);
				}
			}
		}, 60000);
	}

	/**************************************************************************
	 * sendStartDropinRequest()
	 * 
	 * @desc sends xmpp message for incoming dropin call
	 **************************************************************************/
	private void sendStartDropinRequest() {

		// The payload describes the caller, taken from the session user, so the callee can show
		// who is dropping in. If a JSONException is trapped, the partly filled object is still
		// sent.
		final JSONObject json = new JSONObject();
		try {
			json.put("token", "onCalltoken");
			json.put("callType", "dropin");
			json.put("callId", callId);
			json.put("dropin", "true");
			json.put("userImage", OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());

			json.put("username", OncamApplication.getInstance().getSession().getUser().getUserName());
			json.put("firstname", OncamApplication.getInstance().getSession().getUser().getFirstName());
			json.put("lastname", OncamApplication.getInstance().getSession().getUser().getLastName());
		} catch (JSONException e) {
			OncamApplication.exceptionTrap(e);
		}

		// The IQ supplies its own child element: an ad-hoc command on node "checkdropincall"
		// wrapping a submitted data form whose one field holds the JSON text.
		final IQ iq = new IQ() {

			@Override
			public String getChildElementXML() {
				String jsonString = json.toString();

				StringBuilder sb = new StringBuilder();
				sb.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>");
				sb.append("<x xmlns='jabber:x:data' type='submit'>");
				sb.append("<field var='content' type='dropin' callid='");
				sb.append(callId);
				sb.append("'>");
				sb.append("<value>");
				// The JSON is character content inside the value element, so &, < and > are
				// escaped. For example, a<b becomes a&lt;b.
				sb.append(escapeXmlText(jsonString));
				sb.append("</value>");
				sb.append("</field>");
				sb.append("</x>");
				sb.append("</command>");
				return sb.toString();
			}
		};
		// The default namespace is static on IQ, so setting it here affects every IQ serialized
		// afterwards.
		IQ.setDefaultXmlns("jabber:client");
		// The recipient keeps only the part of userId before "@" and appends a fixed forwarding
		// domain.
		iq.setTo(userId.split("@")[0] + "@forward.chat.example");
		iq.setType(IQ.Type.SET);
		// toXML calls getChildElementXML here on the calling thread, so the logged text is the
		// same XML that is sent.
		Log.INFO(LOG_TAG, "IQ message is " + iq.toXML());
		networkThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Void call() throws Exception {

				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				// With no XMPP connection the packet is dropped and null is returned. Exceptions
				// from sendPacket reach onException, which only logs them.
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection()
							.sendPacket(iq);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(LOG_TAG,
						"Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});

	}

	/**************************************************************************
	 * sendEndCallRequest()
	 * 
	 * @desc sends xmpp message that cancels the dropin call
	 **************************************************************************/
	private void sendEndCallRequest() {
		// Uses the same envelope as the start request, but the token is "onCallCancel" and the
		// field is marked endcall with endaction hostend. callId ties it to the announced call.
		final JSONObject json = new JSONObject();
		try {
			json.put("token", "onCallCancel");
			json.put("callType", "private");
			json.put("callId", callId);
			json.put("dropin", "true");
		} catch (JSONException e) {
			OncamApplication.exceptionTrap(e);
		}

		final IQ iq = new IQ() {

			@Override
			public String getChildElementXML() {
				String jsonString = json.toString();
				StringBuilder sb = new StringBuilder();
				sb.append("<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>");
				sb.append("<x xmlns='jabber:x:data' type='submit'>");
				sb.append("<field var='content' type='endcall' endaction='hostend' callid='");
				sb.append(callId);
				sb.append("'>");
				sb.append("<value>");
				sb.append(jsonString);
				sb.append("</value>");
				sb.append("</field>");
				sb.append("</x>");
				sb.append("</command>");
				return sb.toString();
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId.split("@")[0] + "@forward.chat.example");
		iq.setType(IQ.Type.SET);
		Log.INFO(LOG_TAG, "IQ message is " + iq.toXML());
		networkThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Void call() throws Exception {

				return sendPacket();
			}

			public Void sendPacket() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection()
							.sendPacket(iq);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(LOG_TAG,
						"Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});

	}

	/**************************************************************************
	 * showVideoLayout()
	 *
	 * @desc hides the audio-only layout and shows the video layout
	 **************************************************************************/
	private void showVideoLayout() {
		audioOnlyLayout.setVisibility(View.GONE);
		// Showing the remote video view is left to the activity.
		liveChatActivity.showRemoteVideo();
	}

	/**************************************************************************
	 * showAudioOnlyLayout()
	 * 
	 * @desc hides the video layout and shows the audio-only layout
	 **************************************************************************/
	private void showAudioOnlyLayout() {
		audioOnlyLayout.setVisibility(View.VISIBLE);
		audioOnlyMicOff.setVisibility(View.INVISIBLE);
		// remoteVideoView may not exist yet, so it is hidden only when present.
		if (liveChatActivity.remoteVideoView != null) {
			liveChatActivity.remoteVideoView.setVisibility(View.INVISIBLE);
		}
	}

	/**************************************************************************
	 * showAudioOnlyMicMuted()
	 * 
	 * @desc same as showAudioOnlyLayout() but shows the "MIC OFF" label
	 **************************************************************************/
	private void showAudioOnlyMicMuted() {
		audioOnlyLayout.setVisibility(View.VISIBLE);
		audioOnlyMicOff.setVisibility(View.VISIBLE);
		if (liveChatActivity.remoteVideoView != null) {
			liveChatActivity.remoteVideoView.setVisibility(View.INVISIBLE);
		}
	}

	/**************************************************************************
	 * onMicStateReceived()
	 * 
	 * @desc notifies the controller that mic state was received
	 **************************************************************************/
	private void onMicStateReceived(boolean isMicEnabled) {
		Log.DEBUG(LOG_TAG, "onXmppMicStateReceived(" + isMicEnabled + ")");
		// Stored even before both users connect; updateCallState applies it only once they have.
		micOn = isMicEnabled;
		updateCallState();
	}

	public void onBothUsersConnected() {
		// Repeat notifications do nothing, so the calling views are hidden and the capture
		// minimized just once from here.
		if (!bothUsersConnected) {
			Log.DEBUG(LOG_TAG,
					"Both users established connection to the dropin");
			// Set before tryMinimizeCapture, because that method checks this flag.
			bothUsersConnected = true;
			hideCallingViews();
			tryMinimizeCapture();
			updateCallState();
		}
	}

	public void onFirstVideoFrame() {
		Log.DEBUG(LOG_TAG, "First video frame from receiver");
		// Not guarded, but repeat frames are harmless: updateCallState does nothing while already
		// in STATE_VIDEO.
		firstVideoReceived = true;
		updateCallState();
	}

	public void onSurfaceCreated() {
		Log.TRACE(LOG_TAG, "onSurfaceCreated");
		// The surface and the connection can arrive in either order. Both paths call
		// tryMinimizeCapture, so the capture is minimized once both have happened.
		tryMinimizeCapture();
	}

	public void tryMinimizeCapture() {
		Log.TRACE(LOG_TAG, "tryMinimizeCapture");
		if (bothUsersConnected) {
			Log.DEBUG(LOG_TAG, "resizing and repositioning video capture");
			liveChatActivity.minimizeCapture();
		} else {
			Log.DEBUG(LOG_TAG, "cant resize/reposition video capture yet.");
		}
	}

	/**************************************************************************
	 * hideCallingViews()
	 * 
	 * @desc hides the calling_txt and the calling receiver's name textviews
	 **************************************************************************/
	private void hideCallingViews() {
		callingTextView.setVisibility(View.GONE);
		nameTextView.setVisibility(View.GONE);
	}

	/**************************************************************************
	 * updateCallState()
	 * 
	 * @desc updates the call state between audio-only and video layouts
	 **************************************************************************/
	private void updateCallState() {
		// Priority runs: not connected does nothing; a video frame seen gives VIDEO; otherwise the
		// mic picks AUDIO_ONLY or MIC_MUTED. firstVideoReceived is never cleared, so later mic
		// changes leave VIDEO in place. Example: connected, no video and mic "off" gives
		// MIC_MUTED; a first frame then gives VIDEO; mic "on" afterwards keeps VIDEO. Each branch
		// compares against callState so the layout is redrawn only on a real transition.
		Log.DEBUG(LOG_TAG, "current state: " + callState);
		if (!bothUsersConnected) {
			Log.DEBUG(LOG_TAG, "no both users connected");
		} else if (firstVideoReceived) {
			// we have video
			if (callState != STATE_VIDEO) {
				callState = STATE_VIDEO;
				Log.DEBUG(LOG_TAG, "state changed to: " + callState);
				showVideoLayout();
			}
		} else {
			// we have no video
			if (micOn) {
				// mic on, show avatar + callername
				if (callState != STATE_AUDIO_ONLY) {
					callState = STATE_AUDIO_ONLY;
					Log.DEBUG(LOG_TAG, "state changed to: " + callState);
					showAudioOnlyLayout();
				}
			} else {
				// mic off, show avatar + callername + "Mic is off"
				if (callState != STATE_MIC_MUTED) {
					callState = STATE_MIC_MUTED;
					Log.DEBUG(LOG_TAG, "state changed to: " + callState);
					showAudioOnlyMicMuted();
				}
			}
		}
	}

	public boolean isVideoActive() {
		return callState == STATE_VIDEO;
	}

	private boolean isConnecting() {
		return callState == STATE_CONNECTING;
	}

	private static String escapeXmlText(String text) {
		// & is replaced first so the & inside the later &lt; and &gt; is not escaped again. For
		// example, <&> becomes &lt;&amp;&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	public void releaseCall() {
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// this must run once per controller.
		liveChatActivity.unregisterReceiver(stateReceiver);

		// A null token removes every pending callback and message, which cancels the 60-second
		// timeout.
		timeoutHandler.removeCallbacksAndMessages(null);
	}

	/**************************************************************************
	 * registerReceivers() 
	 * 
	 * @desc Registeres the stateReceiver for DropinStates.
	 **************************************************************************/
	public void registerReceivers() {
		// Each call adds another filter to the same receiver, so the single unregisterReceiver in
		// releaseCall removes all four.
		registerStateReceiver("dropinstate");
		registerStateReceiver("livecall_accept");
		registerStateReceiver("livecall_reject");
		registerStateReceiver("livecall_noanswer");
	}

	private void registerStateReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		// On API 33 and later the receiver is registered as not exported, so it gets only
		// broadcasts from within the app; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			liveChatActivity.registerReceiver(stateReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			liveChatActivity.registerReceiver(stateReceiver, filter);
		}
	}

	/**************************************************************************
	 * endDropinCall()
	 * 
	 * @param boolean
	 *            timeout (timedout == true ? dismiss activity, show dialog on
	 *            top of main activity) : we close the activity
	 * 
	 * @desc endDropinCall()- ends the ongoing call, by sending xmpp message
	 *       [onCallCancel]
	 * 
	 **************************************************************************/
	public void endDropinCall(boolean timeout) {
		// sendEndCallRequest only builds and posts work, so finishCall normally runs right away.
		// The catch makes sure the activity still finishes if building or posting throws.
		if (!endCallRequested) {
			endCallRequested = true;
			Log.TRACE(LOG_TAG, "endDropinCall timeout? " + timeout);
			try {
				sendEndCallRequest();
				finishCall(timeout);
			} catch (Exception e) {
				Log.ERROR(LOG_TAG, "endDropinCall - Exception");
				e.printStackTrace();
				finishCall(timeout);
			}
		}
	}

	private void finishCall(boolean timeout) {
		// On timeout the activity is finished and the alert is raised through the application
		// context; otherwise UiUtils.finishActivity closes the screen.
		if (timeout) {
			liveChatActivity.finish();
			UiUtils.popupAlertActivity(
					liveChatActivity.getApplicationContext(), R.string.alert,
					R.string.message_not_available_for_dropin);
		} else {
			UiUtils.finishActivity(liveChatActivity);
		}
	}

	/**************************************************************************
	 * showDropinFailedDialog() desc the dialog, shows up when the dropin can't
	 * be reached.
	 **************************************************************************/
	public static void showDropinFailedDialog(Context ctx, String userNameStr) {
		// Static and independent of any controller state; the message is the user name, a space,
		// then the not-available text.
		String message = userNameStr + " "
				+ ctx.getString(R.string.message_not_available_for_dropin);
		UiUtils.showInfoDialog(message, ctx.getString(R.string.dropin_failed),
				ctx, null);
	}

	/******************************************************************************
	 * Class - DropinStateReceiver
	 * 
	 * @description - Broadcast Receiver for receiving various Dropin states from
	 *              other services or activities and perform corresponding
	 *              action.
	 ******************************************************************************/
	private class DropinStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.INFO(LOG_TAG, "action is " + action);
			// "dropinstate" is matched ignoring case, while the other actions must match exactly.
			if (action.equalsIgnoreCase("dropinstate")) {
				Log.DEBUG(LOG_TAG, "dropinstate");
				String micState = "";
				String speakerState = "";
				// getString can return null for a missing key, hence the null checks below.
				if (intent.getExtras() != null) {
					Log.DEBUG(LOG_TAG, "non-null extras");
					micState = intent.getExtras().getString(
							"dropin_mic");
					speakerState = intent.getExtras().getString(
							"dropin_speaker");
				}
				Log.DEBUG(LOG_TAG, "mic:" + micState + ",speaker:"
						+ speakerState);

				boolean isSpeakerEnabled = false;

				// A speaker state that is missing or anything but "on" counts as off. That path
				// closes the screen directly, not through endDropinCall, so no cancel IQ is sent
				// from here.
				if (speakerState != null) {
					isSpeakerEnabled = speakerState.equals("on");
				}

				// check if the receiver could hear
				if (!isSpeakerEnabled) {
					Log.DEBUG(LOG_TAG, "receiver cant hear");
					liveChatActivity.finish();
					UiUtils.popupAlertActivity(
							liveChatActivity.getApplicationContext(),
							R.string.alert,
							R.string.message_not_available_for_dropin);
				} else {
					Log.DEBUG(LOG_TAG, "receiver can hear");
					// check if the receiver muted his mic
					boolean isMicEnabled = false;
					// As with the speaker, the mic counts as off unless the value is exactly "on".
					if (micState != null) {
						isMicEnabled = micState.equals("on");
					}
					onMicStateReceived(isMicEnabled);
				}
			} else if (action.equals("livecall_accept")) {
				// Acceptance is only logged; the connected state arrives through
				// onBothUsersConnected.
				Log.DEBUG(LOG_TAG, "LiveCall_Accept");
			} else if (action.equals("livecall_reject")) {
				Log.DEBUG(LOG_TAG, "LiveCall_Reject");

				// call rejected
				endDropinCall(false);
				String endcallmode = intent.getStringExtra("endcall_mode");
				// The constant is compared first, so a missing endcall_mode extra (null) gives
				// false rather than throwing.
				boolean isBusy = "endcall_busy"
						.equals(endcallmode);

				UiUtils.popupAlertActivityForReceiverState(liveChatActivity,
						firstName, lastName, isBusy);
			} else if (action.equals("livecall_noanswer")) {
				Log.DEBUG(LOG_TAG, "LiveCall_Noanswer");

				// call was not answered
				endDropinCall(false);

				// No answer always uses the non-busy form of the alert.
				UiUtils.popupAlertActivityForReceiverState(liveChatActivity,
						firstName, lastName, false);
			}
		}

	}
}
