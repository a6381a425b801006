package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.OncamCallAction;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import org.jivesoftware.smackx.ping.PingListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses call-action IQ XML into OncamCallAction and routes incoming private, public and drop-in
 * calls to a call screen or a broadcast, depending on whether the user is already in a call.
 */
public class OncamXmppConnection {

	private static final String TAG = OncamXmppConnection.class.getSimpleName();

	/**
	 * Keyed by call id. performPrivateCall reads it after the background bind wait and skips the
	 * call screen for any call id that has an entry.
	 */
	public static final Map<String, Object> Call_End_Presence_Packet = new HashMap<String, Object>();
	/**
	 * Shared by the static and instance methods. Every broadcast and every call screen launch here
	 * goes through it.
	 */
	private static Context mContext;

	/**
	 * Only successful pings are reported, as an "xmpp_socket_ping" broadcast. Failed pings send
	 * nothing.
	 */
	private class PingResponseListener implements PingListener {

		public void pingFailed(long arg0) {

		}

		public void pingSuccess(long arg0) {
			// The success broadcast is posted to the main-thread AsyncNetworkThread rather than
			// sent from the ping callback.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				public void run() {
					Intent socket_ping_success = new Intent("xmpp_socket_ping");
					socket_ping_success.putExtra("ping_response", "success");
					mContext.sendBroadcast(socket_ping_success);
				}
			});
		}
	}

	private class PingTimerTask extends TimerTask {
		@Override
		public void run() {
			UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
			// A timer tick does nothing while the command queue has an active command.
			if (!CommandQueueManager.getInstance2(mContext).hasActiveCommand()) {
				UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
				ping();
			}
		}
	};

	private void parseOncamIq(OncamCallAction result) {
		// a "drop-in-call value has been updated" message needs no further handling
		if (result.getType() == null && result.getMessage() != null && result.getMessage().equals("drop-in-call value has been updated")) {
		}
		Log.DEBUG(TAG, "End document");
	}

	/**
	 * Reads iq attributes, field attributes and the field text into one OncamCallAction. It also
	 * broadcasts a payment result when an applestatus field is seen.
	 */
	private OncamCallAction doParseCallAction(String xmlString) {
		Log.INFO(TAG, "");

		// to contain the call action data
		OncamCallAction callAction = new OncamCallAction();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlString));

			// local storage
			String term = "";

			// event type of the parser
			int eventType = xpp.getEventType();

			// parser goes through the xml
			// it stops when we reach the end
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// each case is a "tag" within the xml code.
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// start parsing
				} else if (eventType == XmlPullParser.START_TAG) {
					// we found a start tag
					String tagname = xpp.getName();

					// attributes of the "iq" tag
					if (tagname.equalsIgnoreCase("iq")) {
						String callId = xpp.getAttributeValue("", "id");
						String to = xpp.getAttributeValue("", "to");
						String callerId = xpp.getAttributeValue("", "from");
						String msgType = xpp.getAttributeValue("", "type");

						// set values in callAction
						callAction.setId(callId);
						callAction.setTo(to);
						callAction.setFrom(callerId);
						callAction.setMsgType(msgType);
					}
					// all variables
					else if (tagname.equalsIgnoreCase("field")) {
						int attribCount = xpp.getAttributeCount();
						if (attribCount > 0) {
							// variable name
							String attribName = xpp.getAttributeValue("", "var");

							if (attribName.equalsIgnoreCase("content")) {
								term = "content";

								String type = xpp.getAttributeValue("", "type");
								String callType = xpp.getAttributeValue("", "calltype");
								String hostid = xpp.getAttributeValue("", "hostid");
								String callid = xpp.getAttributeValue("", "callid");
								String invitetype = xpp.getAttributeValue("", "invitetype");
								String endaction = xpp.getAttributeValue("", "endaction");
								String forward = xpp.getAttributeValue("", "forward");
								String yt_video_id = xpp.getAttributeValue("", "yt_video_id"); // YOUTUBE
								String pn_text = xpp.getAttributeValue("", "pn_text");
								
								callAction.setType(type);
								callAction.setCallType(callType);
								callAction.setInviteType(invitetype);
								callAction.setHostId(hostid);
								callAction.setCallId(callid);
								callAction.setEndAction(endaction);
								callAction.setForward(forward);
								callAction.setYoutubeVideoId(yt_video_id);
								callAction.setPnText(pn_text);
							} else {
								term = xpp.getAttributeValue("", "var");
							}
						}
					}
					// values
					else if (tagname.equalsIgnoreCase("value")) {
						String term_value = xpp.getText();
					}
					// token
					else if (tagname.equalsIgnoreCase("token")) {
						final String token = xpp.getText();
						callAction.setToken(token);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// end tag
				} else if (eventType == XmlPullParser.TEXT) {
					final String value = xpp.getText();
					// term holds the var of the latest field tag. Every TEXT event after it, until
					// the next field tag, goes to the setter that name selects.
					if (term.equalsIgnoreCase("content")) {
						callAction.setMessage(value);
					} else if (term.equalsIgnoreCase("start_time")) {
						// Long.parseLong and Integer.parseInt throw on non-numeric text. The catch
						// below then ends parsing, leaving only the values set so far.
						long ppvStartTime = Long.parseLong(value);
						callAction.setPPVStartTime(ppvStartTime);
					} else if (term.equalsIgnoreCase("duration")) {
						int ppvDuration = Integer.parseInt(value);
						callAction.setPPVDuration(ppvDuration);
					} else if (term.equalsIgnoreCase("description")) {
						String ppvDescription = value;
						callAction.setPPVDescription(ppvDescription);
					} else if (term.equalsIgnoreCase("grant_permission")) {
						String ppvPermission = value;
						callAction.setPPVPermission(ppvPermission);
					} else if (term.equalsIgnoreCase("applestatus")) {
						Log.DEBUG(TAG, "received payment response, value=" + value);
						Intent payment_intent = new Intent("payment_response");
						// Only the exact text "1" marks the payment as successful. Any other value
						// still sends the broadcast, but without the extra.
						if (value.equals("1")) {
							payment_intent.putExtra("is_ppv_payment_successful", true);
						}
						mContext.sendBroadcast(payment_intent);
					}
				}

				// next event type of the parser
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.ERROR(TAG, "xml parsing error");
		}

		// return the structured call action so it can be used elsewhere
		return callAction;
	}

	// call type codes: 2001 live chat, 2002 pre-existing group, 2004 all favorites, 2005 selected favorites
	private synchronized void performPrivateCall(int callTypeCode, OncamCallAction callAction, boolean is_invite_call) throws JSONException {
		// Synchronized, so incoming private calls are handled one at a time, including the
		// background wait below.
		Log.DEBUG(TAG, "callTypeCode: " + callTypeCode + ", isInvite: " + is_invite_call);

		// The caller id is the part of from before "@": a from of "42@host" gives 42. A
		// non-numeric part throws NumberFormatException before anything is shown.
		final String callerIdStr = callAction.getFrom().split("@")[0];
		final int callerIdInt = Integer.parseInt(callerIdStr);

		String message = callAction.getMessage();
		String callerId = callAction.getFrom();
		String groupId = null;
		String callId = callAction.getCallId();
		String inviteType = callAction.getInviteType();
		String userImage = null;
		String username = "";

		// The message must be a JSON object. Otherwise JSONException reaches the caller, and no
		// screen is launched and no broadcast is sent.
		JSONObject json = new JSONObject(message);

		if (json.has("groupid")) {
			groupId = json.getString("groupid");
		}
		if (json.has("userImage")) {
			userImage = json.getString("userImage");
		}
		if (json.has("username")) {
			Log.DEBUG(TAG, "has username");
			username = json.getString("username");
		}
		Log.DEBUG(TAG, "username: " + username);

		// go to the call screen (OncamLiveChat) if the user isn't inside another call
		if (!CommonUtils.isScreenLocked(mContext)) {
			if (!CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName())
			&& !OncamApplication.getInstance().isInOncamLiveCall()) {
				UiUtils.logLn("PG: 3278: No need to check call for auto join");
				Log.DEBUG(TAG, "user isnt inside another call");

				final String capturedCallId = callId;
				final String capturedUsername = username;
				final String capturedGroupId = groupId;

				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (callTypeCode == 2001) {
							// A missing call id is passed as "-1", so the call screen always gets
							// a non-null id.
							OncamLiveChat.startPrivateCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, false, is_invite_call, true, callAction.getYoutubeVideoId()); // YOUTUBE

						} else if (callTypeCode == 2005) {
							OncamLiveChat.startSelectedFavoritesCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, capturedGroupId, false, is_invite_call, callTypeCode, callAction.getYoutubeVideoId());

						} else {
							OncamLiveChat.startGroupCall(mContext, capturedCallId == null ? "-1" : capturedCallId, capturedUsername, message, callerId, capturedGroupId, false, is_invite_call, callTypeCode, callAction.getYoutubeVideoId());

						}

					}
				};

				UiUtils.logLn("PM : 3576 : State_BindService_From_Background " + OncamApplication.getInstance().getService());
				UserInfo user = UiUtils.loadUserInfo(mContext);
				// A registered user whose service is not bound yet takes this path. Binding is
				// requested on the main looper, then this thread polls for the service and the
				// main activity, and the call screen is launched only if both appear in time.
				if (user != null // if we have a registered user
						&& user.getUserId() != 0
						&& OncamApplication.getInstance().getService() == null // and our service is not running
				) {

					UiUtils.logLn("PM : 3576 : State_BindService_From_Background " + user);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.bindServiceOnlyState);
						}
					});

					// Each wait loop runs at most 20 × 250 ms = 5 s, so this branch can block the
					// calling thread, and hold this object's lock, for about 10 s in all.
					int waitCount = 20;
					int c = 0;
					for (; c < waitCount; c++) {
						Object service = OncamApplication.getInstance().getService();
						if (service != null) {
							// The elapsed time is counted in whole passes: a service found on pass
							// c = 3 logs 750 ms.
							int timeTaken = 250 * c;
							UiUtils.logLn("PM : 3576 : State_BindService_From_Background service started in " + timeTaken + "ms " + OncamApplication.getInstance().getService());
							break;
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The second wait checks after each sleep for a bound service, a non-empty
					// activity stack and an open OncamMainActivity. If these never hold together
					// within 5 s, no call screen is launched and nothing is broadcast.
					c = 0;
					for (; c < waitCount; c++) {

						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (OncamApplication.getInstance().getService() != null
								&& OncamApplication.getInstance().getNoOfActivityInStack() > 0
								&& CommonUtils.isActivityOpened(mContext, OncamMainActivity.class.getSimpleName())) {

							// A non-null entry for this call id means an end presence was recorded
							// for the call, so the call screen is not launched.
							Object presence_reject = Call_End_Presence_Packet.get(callId);

							if (presence_reject == null) {
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(r);

								UiUtils.logLn("PM : 3576 : State_BindService_From_Background Incoming call screen");
							} else {
								UiUtils.logLn("PM : 3576 : State_BindService_From_Background Incoming call screen will not launtch " + presence_reject);
							}

							break;
						}
					}

				} else {
					// This branch is also reached when no registered user is loaded. The call
					// screen is posted at once, without waiting for the service.
					UiUtils.logLn("PM : 3576 : State_BindService_From_Background service started");
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(r);
				}

			} else {
				Log.DEBUG(TAG, "user is inside another call");

				Intent incomingCallIntent = new Intent("livecall_incoming");
				// The call state is recorded before the broadcast is posted.
				OncamApplication.getInstance().setCallStateMapFor(callId, "livecall_incoming");

				incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				incomingCallIntent.putExtra("liveVideoIncoming", true);
				incomingCallIntent.putExtra("host_userId", CommonUtils.toInt(callerIdStr));
				incomingCallIntent.putExtra("message", message);
				incomingCallIntent.putExtra("userid", callerId);

				if (userImage != null) {
					incomingCallIntent.putExtra("userImage", userImage);
				}

				incomingCallIntent.putExtra("username", username);
				incomingCallIntent.putExtra("private_call_id", (callId == null) ? "-1" : callId);

				incomingCallIntent.putExtra("groupid", groupId);
				incomingCallIntent.putExtra("invite_call", is_invite_call);
				incomingCallIntent.putExtra("invite_type", inviteType);

				// At most one extra marks the group call kind. 2001 adds none and goes through the
				// auto-join check instead.
				if (2002 == callTypeCode) {
					incomingCallIntent.putExtra("preexisting_group_call", true);
				} else if (2004 == callTypeCode) {
					incomingCallIntent.putExtra("public_allfavorite_call", true);
				} else if (2005 == callTypeCode) {
					incomingCallIntent.putExtra("public_selectedfavorite_call", true);
				} else if (2001 == callTypeCode) {

					UiUtils.logLn("PG: 3278: We need to check call for auto join");
					UiUtils.logLn("PG: 3278: callType    : " + OncamApplication.getInstance().getLiveCallType());
					UiUtils.logLn("PG: 3278: my Id       : " + CommonUtils.getCurrentUserIdInt());
					UiUtils.logLn("PG: 3278: callerIdInt : " + callerIdInt);

					// A new 2001 call from the peer of the current 2001 call goes to the open chat
					// as LIVE_CALL_AUTO_JOIN. The early return means firstname and lastname are
					// never added to it.
					if (OncamApplication.getInstance().getLiveCallType() == 2001 && OncamApplication.getInstance().getPeerUserId() == callerIdInt) {
						UiUtils.logLn("PG: 3278: Info forwarded to OncamLiveChat");
						// send a broadcast to the OncamLiveChatActivity
						incomingCallIntent.setAction("LIVE_CALL_AUTO_JOIN");
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
							public void run() {
								mContext.sendBroadcast(incomingCallIntent);
							}
						});
						return;
					}
				}

				if (json.has("firstname")) {
					String firstname = json.getString("firstname");
					incomingCallIntent.putExtra("firstname", firstname);
				}

				if (json.has("lastname")) {
					String lastname = json.getString("lastname");
					incomingCallIntent.putExtra("lastname", lastname);
				}

				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					public void run() {
						mContext.sendBroadcast(incomingCallIntent);
					}
				});
			}

		} else {
			Log.DEBUG(TAG, "screen is locked");

		}
	}

	/**
	 * Checks for / handles official messages regarding favorites.
	 */
	private void checkFavoritesCallMessage(OncamCallAction callAction, String callerId, String messageType, boolean is_invite_call) {
		Log.TRACE(TAG, "");

		// check for error cases:
		if (callerId == null) {
			Log.ERROR(TAG, "null callerId");
			return;
		}

		performFavoritesCallMessage(callAction, callerId, messageType, is_invite_call);

	}

	private void performFavoritesCallMessage(OncamCallAction callAction, String callerId, String messageType, boolean is_invite_call) {
		Log.TRACE(TAG, "");

		try {
			// Favorites calls always use type code 2004. Any exception, including a bad caller id
			// or bad JSON, is logged here and dropped.
			performPrivateCall(2004, callAction, is_invite_call);
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception trying to perform incoming favorites call");
			e.printStackTrace();
		}
	}

	/**
	 * Checks for / handles official messages regarding public.
	 */
	public static void checkPublicCallMessage(String message, String callerId, String hostId, String callId, String username, boolean is_invite_call, boolean is_forward_call, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		Log.TRACE(TAG, "");

		// check for error cases:
		if (hostId == null) {
			Log.ERROR(TAG, "null callerId");
			return;
		}

		try {
			performPublicCallMessage(message, callerId, hostId, callId, username, is_invite_call, is_forward_call, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);
		}

		catch (NumberFormatException e) {
			Log.ERROR(TAG, "NumberFormatException");
			e.printStackTrace();
		}

		catch (Exception e) {
			Log.ERROR(TAG, "Exception");
			e.printStackTrace();
		}
	}

	private static void performPublicCallMessage(String message, String callerId, String hostId, String callId, String username, boolean is_invite_call, boolean is_forward_call, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		Log.TRACE(TAG, "");

		// we have the callerId,
		// get user info to display on incomingCall
		goOncamIncomingPublicCallActivity(message, callerId, callId, username, is_invite_call, is_forward_call, hostId, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);

	}

	private static void goOncamIncomingPublicCallActivity(String message, String callerId, String callId, String username, boolean is_invite_call, boolean is_forward, String forwarder_id, boolean isPPVCall, String ppvTopic, int ppvTime, String permission, String youtube_video_id) {
		try {

			// A non-empty username argument wins over the message JSON. Otherwise forwarded calls
			// read value_hostUsername and other calls read username.
			if (null != username && username.length() > 0) {
				// username passed as param. ignore one from "message"
				Log.DEBUG(TAG, "GCMusername passed");
			} else {
				JSONObject json = new JSONObject(message);

				if (is_forward) {
					if (json.has("value_hostUsername")) {
						Log.DEBUG(TAG, "has Value_hostUsername");
						username = json.getString("value_hostUsername");
					}
				} else {
					if (json.has("username")) {
						Log.DEBUG(TAG, "has username");
						username = json.getString("username");
					}
				}
			}
			// username is never null past this point, so the extra and the call screen argument
			// get "" rather than null.
			if (null == username) {
				username = "";
			}
			Log.DEBUG(TAG, "username: " + username);

			// go to the call screen if the user isn't inside another call

			if (!CommonUtils.isScreenLocked(mContext)) {
				if (!CommonUtils.isActivityOpened(mContext, OncamLiveChat.class.getSimpleName()) && !OncamApplication.getInstance().isInOncamLiveCall()) {
					// When not in a call, the public call screen opens only if the app is open.
					// Otherwise the return drops the call without a broadcast.
					if (CommonUtils.isAppOpened() && !OncamApplication.getInstance().isInOncamLiveCall()) {
						OncamLiveChat.startPublicCall(mContext, callId, message, callerId, username, false, is_invite_call, is_forward, forwarder_id, isPPVCall, ppvTopic, ppvTime, permission, youtube_video_id);
					}
					return;
				}

				String userImage = null;

				JSONObject json = new JSONObject(message);

				if (json.has("userImage")) {
					userImage = json.getString("userImage");
				}

				Intent incomingCallIntent = new Intent("livecall_incoming");

				// indicate this is a new livecall
				incomingCallIntent.putExtra("liveVideoIncoming", true);
				incomingCallIntent.putExtra("public_call", true);
				incomingCallIntent.putExtra("message", message);
				incomingCallIntent.putExtra("userid", callerId);
				// host_userId is the numeric part of callerId before "@", as in
				// performPrivateCall.
				incomingCallIntent.putExtra("host_userId", CommonUtils.toInt(callerId.split("@")[0]));
				incomingCallIntent.putExtra("invite_call", is_invite_call);
				if (is_forward) {
					incomingCallIntent.putExtra("is_forward_call", is_forward);
					incomingCallIntent.putExtra("forwarder_id", forwarder_id);
				}
				if (userImage != null) {
					incomingCallIntent.putExtra("userImage", userImage);
				}
				incomingCallIntent.putExtra("username", username);

				incomingCallIntent.putExtra("private_call_id", callId);

				incomingCallIntent.putExtra("youtube_video_id", youtube_video_id);

				if (json.has("firstname")) {
					String firstname = json.getString("firstname");
					incomingCallIntent.putExtra("firstname", firstname);
				}

				if (json.has("lastname")) {
					String lastname = json.getString("lastname");
					incomingCallIntent.putExtra("lastname", lastname);
				}

				if (isPPVCall) {
					incomingCallIntent.putExtra("host_isppv", true);
					incomingCallIntent.putExtra("host_topic", ppvTopic);
					incomingCallIntent.putExtra("host_time", ppvTime);
					incomingCallIntent.putExtra("permission", permission);
				}

				final Intent intent = incomingCallIntent;
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					public void run() {
						mContext.sendBroadcast(intent);
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Handles incoming drop-in notifications; 2008 is the favorites drop-in type. */
	private void onIncomingDropinReceived(final OncamCallAction callAction, final int DropinType) {
		Log.TRACE(TAG, "");

		// hostId is the part of from before "@". A null from throws here, outside the try, so it
		// is not caught in this method.
		final String hostId = callAction.getFrom().split("@")[0];
		final String callId = callAction.getCallId();

		try {
			String message = callAction.getMessage();

			String username = "";
			String firstname = "";
			String lastname = "";

			JSONObject json = new JSONObject(message);

			if (json.has("username")) {
				Log.DEBUG(TAG, "has username");
				username = json.getString("username");
			}
			if (json.has("firstname")) {
				Log.DEBUG(TAG, "has firstname");
				firstname = json.getString("firstname");
			}
			if (json.has("lastname")) {
				Log.DEBUG(TAG, "has lastname");
				lastname = json.getString("lastname");
			}

			Log.DEBUG(TAG, "username: " + username + ", firstname: " + firstname + ", lastname: " + lastname);

			if (null == username || username.length() <= 0) {
				Log.WARNING(TAG, "<<<< WARNING: invalid username!!!!! >>>>");
			}

			if (CommonUtils.isOncamLive(mContext)) {
				Log.WARNING(TAG, "user is in another call");

				// While in a call, 2008 drop-ins go to the open drop-in as a check broadcast, or
				// are rejected to the server when no drop-in is active. Any other type gets a
				// no-answer reply over XMPP.
				if (DropinType == 2008) {

					if (OncamApplication.getInstance().isInDropin()) {

						final Intent newDropinRequestIntent = new Intent("livecall_new_dropin_request_check");
						// host_userId is put as a String here, unlike the int used in
						// livecall_incoming broadcasts.
						newDropinRequestIntent.putExtra("host_userId", hostId);
						newDropinRequestIntent.putExtra("host_userName", username);
						newDropinRequestIntent.putExtra("Private_Call_Id", callId);
						newDropinRequestIntent.putExtra("DropinType", DropinType);

						newDropinRequestIntent.putExtra("FirstName", callAction.getFirstName());
						newDropinRequestIntent.putExtra("LastName", callAction.getLastName());
						newDropinRequestIntent.putExtra("callFrom", callAction.getFrom());
						newDropinRequestIntent.putExtra("Message", callAction.getMessage());

						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
							public void run() {
								mContext.sendBroadcast(newDropinRequestIntent);
							}
						});

					} else {

						sendRejectDropInCallToWebServer(callAction.getCallId(), callAction.getFrom());

					}
				} else {
					String sid = callAction.getFrom().split("@")[0];
					OncamDropinTransparentActivity.sendNoAnswerXmpp(callAction.getCallId(), sid);
				}

			} else { // user isn't inside a call

				// The sound plays only when the app is not closed. The drop-in screen is started
				// either way.
				if (!CommonUtils.isAppClosed(mContext)) {

					Log.DEBUG(TAG, "playing incoming dropin sound");

					// The player releases itself once the sound finishes.
					final MediaPlayer dropinSound = MediaPlayer.create(mContext, R.raw.call_dropin);
					dropinSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							Log.DEBUG(TAG, "releasing mp object");
							dropinSound.release();
						}
					});
					dropinSound.start();

				}

				// bring up the drop in screen
				final String dropinAlertMessage = callAction.getMessage();

				JSONObject jsonData = new JSONObject(dropinAlertMessage);

				if (jsonData.has("username")) {
					Log.DEBUG(TAG, "has username");
					username = jsonData.getString("username");
				}
				if (jsonData.has("firstname")) {
					Log.DEBUG(TAG, "has firstname");
					firstname = jsonData.getString("firstname");
				}
				if (jsonData.has("lastname")) {
					Log.DEBUG(TAG, "has lastname");
					lastname = jsonData.getString("lastname");
				}

				Log.DEBUG(TAG, "username: " + username + ", firstname: " + firstname + ", lastname: " + lastname);

				if (null == username || username.length() <= 0) {
					Log.WARNING(TAG, "<<<< WARNING: invalid username!!!!! >>>>");
				}
				
				if (DropinType == 2008) {
					final String capturedUsername = username;
					final String capturedLastname = lastname;
					
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						public void run() {
							// The boolean argument is true when the app is not open.
							OncamLiveChat.startFavoritesDropin(mContext, callAction.getCallId(), callAction.getFrom(), capturedUsername, !CommonUtils.isAppOpened(), null, callAction.getMessage(), capturedUsername, capturedLastname);
						}
					});

				} else {
					final String capturedUsername = username;
					
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						public void run() {
							OncamLiveChat.startDropin(mContext, callAction.getCallId(), callAction.getFrom(), capturedUsername, DropinType, !CommonUtils.isAppOpened());
						}
					});
				}
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "Exception");
			e.printStackTrace();
		}
	}

}
