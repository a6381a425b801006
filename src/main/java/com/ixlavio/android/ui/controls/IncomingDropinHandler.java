/*
 * Holds the identity of an incoming drop-in call and accepts or declines it over XMPP. The
 * constructor derives privateCallId, hostUserId, callerXmppId and hostUserName from intent extras,
 * each with fallbacks. Static helpers build the image URL and display name from the same extras.
 * The context is either the drop-in activity or the background service, and finishing casts to
 * whichever one it is. finishIncomingDropin's body runs at most once per instance, guarded by
 * finished, and sends a decline IQ unless the context is already disconnecting.
 */
package com.ixlavio.android.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingDropinHandler {

	private static final String TAG = IncomingDropinHandler.class.getSimpleName();

	/**
	 * Both IQ sends are posted to this shared worker thread, so the network I/O runs off the
	 * caller's thread.
	 */
	private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

	private final Context context;
	private final String callerXmppId;
	public final String privateCallId;
	public final int hostUserId;
	public final String hostUserName;

	private CallEndReceiver endReceiver = new CallEndReceiver();
	/**
	 * This becomes true once finishing starts, or when destroy runs from outside the activity;
	 * after that, finishIncomingDropin does nothing.
	 */
	private boolean finished = false;

	/**
	 * Sentinel for an unknown host user id; buildCallerXmppId treats it as having no id.
	 */
	private static final int NO_VALUE = -1;

	public IncomingDropinHandler(Context context, Bundle extras) {
		this.context = context;
		this.privateCallId = parsePrivateCallId(extras);
		Log.DEBUG(TAG, "private_call_id: " + privateCallId);

		// hostUserId must be parsed before callerXmppId, because callerXmppId is built from it.
		this.hostUserId = parseHostUserId(extras);
		Log.DEBUG(TAG, "hostUserId: " + hostUserId);

		this.callerXmppId = buildCallerXmppId(hostUserId, extras);
		Log.DEBUG(TAG, "callerXmppId: " + callerXmppId);

		this.hostUserName = parseHostUserName(extras);
		Log.DEBUG(TAG, "hostUserName: " + hostUserName);
	}

	/**
	 * Returns "-1" without extras. Otherwise it returns the private_call_id extra, or, when that
	 * is missing or "-1", the callId field of the JSON message extra. For example, no key plus
	 * message {"callId":"7"} gives "7". The result is null when the key is missing and message
	 * yields nothing.
	 */
	private static String parsePrivateCallId(Bundle extras) {
		String value = "-1";

		if (extras != null) {
			value = extras.getString("private_call_id");
			if (value == null || value.equals("-1")) {
				String callId = extras.getString("private_call_id");
				if (callId != null) {
					value = callId;
				}

				if (value == null || value.equals("-1")) {
					String message = extras.getString("message");

					try {
						JSONObject callJson = new JSONObject(message);
						if (callJson.has("callId")) {
							value = callJson.getString("callId");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

		return value;
	}

	/**
	 * Tries the int extra first, then the same key as a string parsed to int, then the digits
	 * before '@' in the userid extra. For example, with host_userId absent and userid "42@x", the
	 * result is 42. It stays -1 when every attempt fails or extras is null.
	 */
	private static int parseHostUserId(Bundle extras) {
		int hostUserId = NO_VALUE;

		if (extras == null) {

		} else {
			hostUserId = extras.getInt("host_userId", NO_VALUE);
			if (hostUserId == NO_VALUE) {
				String hostUserIdString = extras.getString("host_userId");

				if (hostUserIdString != null) {
					try {
						hostUserId = Integer.parseInt(hostUserIdString);
					} catch (Exception e) {
					}
				}

				if (hostUserId == NO_VALUE) {
					// With NO_VALUE as the id, buildCallerXmppId returns the raw userid extra,
					// which is what gets split here.
					String oldXmppId = buildCallerXmppId(hostUserId, extras);

					if (oldXmppId != null) {
						try {
							hostUserId = Integer.parseInt(oldXmppId.split("@")[0]);
						} catch (Exception e) {
							Log.ERROR(TAG, "error splitting String");
							OncamApplication.exceptionTrap(e);
						}
					}

				}
			}
		}

		return hostUserId;
	}

	private static String parseHostUserName(Bundle extras) {
		String hostUserName = null;

		if (extras == null) {

		} else {
			hostUserName = extras.getString("host_userName");
		}

		return hostUserName;
	}

	private static String buildCallerXmppId(int hostUserId, Bundle extras) {
		String callerXmppId = null;

		// A known id is joined to the fixed chat domain; otherwise the userid extra is used as it
		// is, or null when extras is null.
		if (hostUserId != NO_VALUE){
			callerXmppId = hostUserId + "@chat.example";
		} else if (extras != null) {
			callerXmppId = extras.getString("userid");
		}

		return callerXmppId;
	}

	/**
	 * photourl wins. Otherwise the message JSON's userImage is used, and the result is an empty
	 * string when neither is present or the JSON fails to parse.
	 */
	public static String getCallerImageUrl(Bundle extras) {
		String callerImageUrl = "";

		if (extras != null) {
			String photoUrl = extras.getString("photourl");

			if (photoUrl != null) {
				callerImageUrl = photoUrl;
			} else {
				String message = extras.getString("message");

				try {
					JSONObject callJson = new JSONObject(message);
					if (callJson.has("userImage")) {
						callerImageUrl = callJson.getString("userImage");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return callerImageUrl;
	}

	/**
	 * Picks first and last name joined by a space, or the first name alone, or host_userName, or
	 * else an empty string. A last name without a first name is ignored; for example, firstname
	 * "Ann" with no lastname gives "Ann".
	 */
	public static String getCallerDisplayName(Bundle extras){
		String callerDisplayName = "";

		if (extras == null){
			return callerDisplayName;
		}

		callerDisplayName = parseHostUserName(extras);
		String firstname = extras.getString("firstname");
		String lastname = extras.getString("lastname");

		if (firstname != null && lastname != null) {
			callerDisplayName = firstname + " " + lastname;
		} else if (firstname != null && lastname == null) {
			callerDisplayName = firstname;
		} else if (callerDisplayName == null){
			callerDisplayName = "";
		}

		return callerDisplayName;
	}

	public void registerEndReceiver() {
		Log.TRACE(TAG, "");
		// This must run before destroy, which unregisters the receiver unconditionally;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		context.registerReceiver(endReceiver, new IntentFilter("livecall_end"));
	}

	public void destroy(boolean fromActivity) {
		Log.DEBUG(TAG, "destroy(" + fromActivity + ")");
		context.unregisterReceiver(endReceiver);

		// When called from the activity, the call is finished normally. Otherwise only the flag is
		// set, so later finish requests do nothing and no decline is sent.
		if (fromActivity) {
			finishIncomingDropin(false);
		} else {
			finished = true;
		}
	}
	
	public void finishIncomingDropin(boolean dragAction) {
		if(finished == false) {
			
			// The flag is set before any work, so any later call, including one triggered while
			// finishing, returns at once.
			finished = true;
			boolean disconnecting = false;

			// The context must be one of these two types; anything that is not the activity is
			// cast to the service.
			if (context instanceof OncamDropinTransparentActivity) {
				disconnecting = ((OncamDropinTransparentActivity) context).disconnecting;
			} else {
				disconnecting = ((OncamBackgroundDropinService) context).isDisconnection;	
			}
			
			Log.TRACE(TAG, "finishIncomingDropin(); Disconnection? " + disconnecting);
			
			try {
				if (disconnecting == false){
					sendDeclineCommand();
				}
				
				// The context is finished whether or not sending the decline throws; the catch
				// repeats finishContext so that a failure still closes the call.
				finishContext(dragAction);
			} catch (Exception e) {
				Log.ERROR(TAG, "finishIncomingDropin - Exception");
				e.printStackTrace();
				finishContext(dragAction);
			}
		}
	}

	private void finishContext(boolean dragAction) {
		Log.DEBUG(TAG, "finishContext(" + dragAction + ")");

		if (context instanceof OncamDropinTransparentActivity) {
			if (dragAction) {
				((OncamDropinTransparentActivity) context).endCallFromDrag();
			} else {
				((OncamDropinTransparentActivity) context).finishCall(true);
			}
		} else {
			((OncamBackgroundDropinService) context).stopSelf();
		}
	}

	/**
	 * Builds an ad-hoc command IQ whose field carries the call id and the XML-escaped JSON
	 * payload. It is addressed to the numeric part of callerXmppId on the forward domain.
	 */
	private void sendDeclineCommand() {
		Log.INFO(TAG, "");

		final JSONObject payload = new JSONObject();
		try {
			payload.put("token", "onCallDecline");
			payload.put("callType", "private");
			payload.put("callId", privateCallId);
			payload.put("dropin", "true");
		} catch (JSONException e) {
			OncamApplication.exceptionTrap(e);
		}

		final IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>"
						+ "<x xmlns='jabber:x:data' type='submit'>"
						+ "<field var='content' type='endcall' calltype='end' callid='" + StringUtils.escapeForXML(privateCallId) + "'>"
						+ "<value>" + StringUtils.escapeForXML(payload.toString())
						+ "</value>"
						+ "</field>"
						+ "</x>"
						+ "</command>";
			}
		};

		// setDefaultXmlns is called on the IQ class, not on this packet.
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(callerXmppId.split("@")[0] + "@forward.chat.example");
		iq.setType(IQ.Type.SET);

		Log.INFO(TAG, "IQ message is " + iq.toXML());

		// The send runs later on xmppThread, so this method returns before the packet goes out;
		// when there is no connection, nothing is sent.
		xmppThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Object call() throws Exception {
				return sendInBackground();
			}

			public Void sendInBackground() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}

				return null;
			}
			
			@Override
	        public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Only logs; no message is sent.
	 */
	public void sendMicSpeakerMessage(boolean mic, boolean speaker) {
		Log.DEBUG(TAG, "sendXmppMessageForMicSpeaker(" + mic + ", " + speaker + ")");
	}

	public void sendAcceptIq() {
		Log.INFO(TAG, "");
		
		// privateCallId is already a String; String.valueOf returns it unchanged, except that a
		// null id becomes the text "null".
		final IQ iq = IncomingCallPanel.buildAcceptIq(String.valueOf(privateCallId), callerXmppId);

		Log.INFO(TAG, "IQ message is " + iq.toXML());
		xmppThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Object call() throws Exception {
				return sendInBackground();
			}

			public Void sendInBackground() throws Exception {
				if (OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}

				return null;
			}

			@Override
	        public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Finishes the drop-in only when isMatchingLiveCallEnd matches the broadcast to this call's
	 * privateCallId, so end broadcasts for other calls are ignored.
	 */
	private class CallEndReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.TRACE(TAG, "onReceive");

			if (intent.getAction().equals("livecall_end")) {
				Log.DEBUG(TAG, "LiveCall_End");
				if (OncamDropinTransparentActivity.isMatchingLiveCallEnd(privateCallId, intent)) {
					finishIncomingDropin(false);
				}
			}
		}
	}
}
