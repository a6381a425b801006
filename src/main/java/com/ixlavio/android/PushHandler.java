/*
 * Turns incoming push-message intents into Android status-bar notifications, and for a few call
 * types while the app is closed also opens the app directly. handleMessage requires a stored user,
 * stamps the intent with a receive time and parses its extras into a NotificationInfo. It
 * broadcasts a roster refresh for dropin_notf and then hands the message to dispatchNotification.
 * Dispatch drops repeats using callId bookkeeping held by the application singleton, then picks a
 * show* method from the type string and from whether the app is opened, closed or neither
 * (minimized). Each show* method builds a launch intent and PendingIntent and posts through
 * showNotification.
 */
package com.ixlavio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixlavio.android.model.NotificationInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;

/**
 * Holds no fields of its own, so every piece of per-message data travels in method parameters, and
 * the duplicate bookkeeping lives in the application singleton.
 */
public class PushHandler {

	/**
	 * Uses GCMIntentService's simple name as the tag, so this class logs under the same tag as
	 * that service.
	 */
	private static final String TAG = GCMIntentService.class.getSimpleName();
	private static PushHandler instance;

	private PushHandler() {
	}

	/**
	 * Creates the instance on the first call and returns the same object on later calls.
	 */
	public static PushHandler getInstance() {
		if (instance == null) {
			synchronized (PushHandler.class) {
				instance = new PushHandler();
			}
		}
		return instance;
	}

	/**
	 * Entry point for one push message. It does nothing at all, not even duplicate bookkeeping,
	 * unless a stored user with a non-null id exists.
	 */
	public void handleMessage(Context context, Intent intent) {
		UserInfoPrefs pref = new UserInfoPrefs(context);
		if (pref.loadUserInfo() == null
				|| pref.loadUserInfo().getUserId() == null) {
			return;
		}
		// Converts milliseconds to whole seconds, for example 12345678 ms becomes 12345. It is put
		// on the intent before getExtras() is read, so it is in the Bundle given to
		// NotificationInfo and in the extras later copied into launch intents and the call cache.
		long unixTimeStamp = System.currentTimeMillis() / 1000L;
		intent.putExtra("received_unix_timestamp", unixTimeStamp);

		// recognize what type of push
		NotificationInfo locNtInfo = new NotificationInfo(intent.getExtras());

		// check if GCM was for dropin change of permissions
		if (locNtInfo.type != null) {
			// The broadcast comes in addition to the notification, because dispatchNotification
			// still runs afterwards for this type.
			if (locNtInfo.type.equalsIgnoreCase("dropin_notf")) {
				Log.i(TAG,
						"permission for dropin changed. Sending broadcast and refreshing dropin list");
				// Only receivers registered for the "RefreshRosterList" action get this, with
				// "rosterquery" as the message extra.
				Intent localIntent = new Intent("RefreshRosterList");
				localIntent.putExtra("message", "rosterquery");
				context.sendBroadcast(localIntent);
			}
		}

		dispatchNotification(context, intent, locNtInfo);
	}

	/**
	 * Deduplicates the message, then routes it by app state and type. Types that match no branch
	 * in the opened state post nothing, and so do the call types that the show* methods themselves
	 * filter out.
	 */
	private void dispatchNotification(Context context, Intent intent,
									  NotificationInfo ntInfo) {
		// A null or empty type falls through to the final else, which logs and returns before any
		// duplicate bookkeeping.
		if (ntInfo != null
				&& ntInfo.type != null && !ntInfo.type.equals("")) {

			// A callId counts as usable only if, after trimming, it is neither "0" nor "-1" and
			// isDigit accepts it. For example " 0 " takes the fallback branch and "4521" does not.
			if (ntInfo.callId != null
					&& !ntInfo.callId.trim().equals("0")
					&& !ntInfo.callId.trim().equals("-1")
					&& CommonUtils.isDigit(ntInfo.callId)) {
				// A usable callId that was already marked as received means this push is a repeat,
				// so nothing more happens.
				if (OncamApplication.getInstance().isGCMReceived(ntInfo.callId))
					return;
			} else {
				// incoming callId is unusable, build a key from callerId and sent timestamp
				String tmpCallid = ntInfo.callerId + "_" + ntInfo.sentUnixTimestamp;
				// The composite key guards against repeats when the callId cannot: callerId "17"
				// sent at 12345 gives "17_12345". A new key is stored with the byte flag 2, and
				// execution then continues below with the raw callId.
				if (OncamApplication.getInstance().isCallIdExist(tmpCallid))
					return;
				else
					OncamApplication.getInstance().setGCMMessage(tmpCallid, (byte) 2, ntInfo.msg, ntInfo.type);
			}

			// Runs after either branch above. In the fallback branch it marks or stores the raw,
			// unusable callId (for example "0" or null) alongside the composite key.
			if (OncamApplication.getInstance().isCallIdExist(ntInfo.callId)) {
				OncamApplication.getInstance().gcmReceived(ntInfo.callId);
			} else {
				OncamApplication.getInstance().setGCMMessage(ntInfo.callId, (byte) 2, ntInfo.msg, ntInfo.type);
			}

			Log.d(TAG, "GCM type is: " + ntInfo.type);

			// Three states are told apart: opened, closed, and neither of the two, which is
			// handled as minimized. While opened, every type except the two below posts no
			// notification.
			if (CommonUtils.isAppOpened()) {
				Log.d(TAG, "app is opened");
				// while the app is open only dropin_notf and missed_call are shown
				if (ntInfo.type.equalsIgnoreCase("dropin_notf")) {
					showDropinNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("missed_call")) {
					showMissedCallNotify(context, intent, ntInfo);
				}
			} else if (CommonUtils.isAppClosed(context)) {
				Log.d(TAG, "app is closed");
				// Call-type names here are matched with case-sensitive equals, while the later
				// message types use equalsIgnoreCase. "PublicCall" therefore reaches the final
				// else branch.
				if (ntInfo.type.equals("public_call") || ntInfo.type.equals("publiccall")) {
					showPublicCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("call")) {
					showPrivateCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("groupcall")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("privategroupcall")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("privategroupcallfav")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("callinvite")) {
					// callinvite is split on the message text: a msg containing "to public call"
					// is treated as a public call and any other msg as a group call. msg must not
					// be null here.
					if (ntInfo.msg.contains("to public call")) {
						Log.d(TAG, "invites me to public call");
						showPublicCallNotify(context, intent, ntInfo);
					} else {
						Log.d(TAG, "invites me to private call");
						showGroupCallNotify(context, intent, ntInfo);
					}
				} else if (ntInfo.type.equals("publiccallinvite")) {
					Log.d(TAG, "invites me to followers call");
					showPublicCallNotify(context, intent, ntInfo);

				} else if (ntInfo.type.equals("favcallinvite") ||
						ntInfo.type.equals("egroupinvite") ||
						ntInfo.type.equals("negroupinvite")) {
					Log.d(TAG, "invites me to private group call types");
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropin")) {
					Log.d(TAG, "Incoming 1:1 dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinfollowers")) {
					Log.d(TAG, "Incoming followers dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinfavorites")) {
					Log.d(TAG, "Incoming friends dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinprivategroup")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("edropininvite")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("egdropininvite")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("missed_call")) {
					showMissedCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("text_message") || ntInfo.type.equalsIgnoreCase("groupchat")) {
					showChatNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("dropin_notf")) {
					showDropinNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("grant_txt") ||
						ntInfo.type.equalsIgnoreCase("grant_txt_priv") ||
						ntInfo.type.equalsIgnoreCase("grant_txt_priv_dropin")) {
					showProfilePermissionNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("follow")) {
					Log.i(TAG, "Type_follow closed");
					showProfilePermissionNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("callinvite_groupcall")) {
					showGroupCallInviteNotify(context, intent, ntInfo);
				} else if ("snap".equalsIgnoreCase(ntInfo.type)) {
					showSnapNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("forward_call")) {
					// forward_call shares the public-call notification path and is also one of the
					// types cached below.
					showPublicCallNotify(context, intent, ntInfo);
				}
				else {
					// Fallback for any other type. The intent opens the app's launch activity, and the request
					// code 0 PendingIntent is shared with other code-0 notifications.
					final Intent launchIntent = context.getPackageManager()
							.getLaunchIntentForPackage(context.getPackageName());
					// Marks the intent so the launch activity can tell that it was opened from a
					// notification tap.
					launchIntent.putExtra("push_notification_clicked", true);
					PendingIntent hData = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					showNotification(context, ntInfo, launchIntent, hData);
				}
				// IMPORTANT: saving gcm object
				if (ntInfo.type.equals("public_call") ||
						ntInfo.type.equals("publiccall") ||
						ntInfo.type.equals("groupcall") ||
						ntInfo.type.equals("privategroupcallfav") ||
						ntInfo.type.equals("publiccallinvite") ||
						ntInfo.type.equals("favcallinvite") ||
						ntInfo.type.equalsIgnoreCase("callinvite_groupcall") ||
						ntInfo.type.equals("egroupinvite") ||
						ntInfo.type.equals("forward_call")) {
					// Runs after the notification is posted and only for these nine call and
					// invite types. "call", "privategroupcall", "callinvite" and "negroupinvite"
					// are not cached.
					UiUtils.logLn("PG: 3568: PushHandler: ready to save ");
					UserInfo userInfo = UiUtils.loadUserInfo(context);
					// Caching is skipped when no user is stored or the stored id equals 0.
					if (userInfo != null && userInfo.getUserId() != 0) {
						String userIdMy = userInfo.getUserId().toString();
						Bundle bundlePN = intent.getExtras();
						UiUtils.logLn("PG: 3568: PushHandler: Bundle: " + bundlePN);
						// The whole extras Bundle, including received_unix_timestamp, is handed to
						// updateGCMCache keyed by the user's own id as a string.
						OncamApplication.getInstance().getSession().getApiClient().updateGCMCache(userIdMy, bundlePN);
					}
				}
			} else {
				// Mirrors the closed branch with two differences: it also accepts
				// JoinLivePublicCall, and for follow it builds a profile intent here instead of
				// calling showProfilePermissionNotify.
				Log.d(TAG, "app is minimized");
				if (ntInfo.type.equals("public_call") || ntInfo.type.equals("publiccall")) {
					showPublicCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("call")) {
					showPrivateCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("groupcall")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("privategroupcall")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("privategroupcallfav")) {
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("callinvite")) {
					if (ntInfo.msg.contains("to public call")) {
						Log.d(TAG, "invites me to public call");
						showPublicCallNotify(context, intent, ntInfo);
					} else {
						Log.d(TAG, "invites me to private call");
						showGroupCallNotify(context, intent, ntInfo);
					}
				} else if (ntInfo.type.equals("publiccallinvite")) {
					Log.d(TAG, "invites me to followers call");
					showPublicCallNotify(context, intent, ntInfo);

				} else if (ntInfo.type.equals("favcallinvite") ||
						ntInfo.type.equals("egroupinvite") ||
						ntInfo.type.equals("negroupinvite")) {
					Log.d(TAG, "invites me to private group call types");
					showGroupCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("JoinLivePublicCall")) {
					showPublicCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropin")) {
					Log.d(TAG, "Incoming 1:1 dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinfollowers")) {
					Log.d(TAG, "Incoming followers dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinfavorites")) {
					Log.d(TAG, "Incoming friends dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("dropinprivategroup")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("edropininvite")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("egdropininvite")) {
					Log.d(TAG, "Incoming selected dropin GCM");
					showDropinCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("text_message") || ntInfo.type.equalsIgnoreCase("groupchat")) {
					showChatNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("missed_call")) {
					showMissedCallNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("dropin_notf")) {
					showDropinNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("grant_txt") ||
						ntInfo.type.equalsIgnoreCase("grant_txt_priv") ||
						ntInfo.type.equalsIgnoreCase("grant_txt_priv_dropin")) {
					showProfilePermissionNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equalsIgnoreCase("follow")) {
					Log.i(TAG, "Type_follow minimized");
					// A non-numeric callerId ends handling with no notification, although the
					// duplicate bookkeeping above has already recorded the message.
					int callerUserId = -1;
					try {
						callerUserId = Integer.parseInt(ntInfo.callerId);
					} catch (Exception e) {
						Log.e(TAG, "Error parsing callerId");
						e.printStackTrace();
						return;
					}

					// CLEAR_TOP brings an existing profile activity to the top instead of stacking
					// another one, and passes the caller's numeric id and username.
					final Intent launchIntent =
							new Intent(context, OncamProfileActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
									.putExtra("userid", callerUserId)
									.putExtra("username", ntInfo.username);

					launchIntent.putExtra("push_notification_clicked", true);
					// With request code 0 and FLAG_UPDATE_CURRENT, this PendingIntent matches any
					// other code-0 PendingIntent for an equivalent intent, and the latest extras
					// replace the earlier ones.
					PendingIntent hData = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					showNotification(context, ntInfo, launchIntent, hData);
				} else if (ntInfo.type.equalsIgnoreCase("callinvite_groupcall")) {
					showGroupCallInviteNotify(context, intent, ntInfo);
				} else if ("snap".equalsIgnoreCase(ntInfo.type)) {
					showSnapNotify(context, intent, ntInfo);
				} else if (ntInfo.type.equals("forward_call")) {
					showPublicCallNotify(context, intent, ntInfo);
				}
				else {
					// Generic fallback for the minimized state. It opens the launch activity with
					// only the tap marker and none of the push extras.
					final Intent launchIntent = context.getPackageManager()
							.getLaunchIntentForPackage(context.getPackageName());
					launchIntent.putExtra("push_notification_clicked", true);
					PendingIntent hData = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					showNotification(context, ntInfo, launchIntent, hData);
				}
				// IMPORTANT: saving gcm object
				if (ntInfo.type.equals("public_call") ||
						ntInfo.type.equals("publiccall") ||
						ntInfo.type.equals("groupcall") ||
						ntInfo.type.equals("privategroupcallfav") ||
						ntInfo.type.equals("publiccallinvite") ||
						ntInfo.type.equals("favcallinvite") ||
						ntInfo.type.equalsIgnoreCase("callinvite_groupcall") ||
						ntInfo.type.equals("egroupinvite") ||
						ntInfo.type.equals("forward_call")) {
					// Same caching rule as in the closed branch, applied after the minimized-state
					// notification.
					UiUtils.logLn("PG: 3568: PushHandler: ready to save ");
					UserInfo userInfo = UiUtils.loadUserInfo(context);
					if (userInfo != null && userInfo.getUserId() != 0) {
						String userIdMy = userInfo.getUserId().toString();
						Bundle bundlePN = intent.getExtras();
						UiUtils.logLn("PG: 3568: PushHandler: Bundle: " + bundlePN);
						OncamApplication.getInstance().getSession().getApiClient().updateGCMCache(userIdMy, bundlePN);
					}
				}
			}
		} else {
			// Reached for a null or empty type. No notification, bookkeeping or caching happens.
			Log.e(TAG, "Error: empty GCM type");
			return;
		}


	}

	/**
	 * The tap target depends on state. Opened or minimized builds a direct OncamLiveChat intent
	 * with host and caller details. Closed opens the launch activity carrying all push extras.
	 */
	private void showMissedCallNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		try {
			Log.i(TAG, "showTypeMissedCallNotify");
			final Intent launchIntent;
			// "Opened or not closed" covers both the opened and the minimized states.
			if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
				launchIntent = new Intent(context, OncamLiveChat.class);
				// The host details are read from the current session. Any exception here, or later
				// in this method, is caught below and no notification is posted.
				launchIntent.putExtra("host_userId",
						OncamApplication.getInstance().getSession().getUserId());
				launchIntent.putExtra("host_userName",
						OncamApplication.getInstance().getSession().getUser().getUserName());
				launchIntent.putExtra("incoming_or_outgoing_call", true);
				int callerUserId = -1;
				try {
					callerUserId = Integer.parseInt(ntInfo.callerId);
				} catch (Exception e) {
					Log.e(TAG, "Error parsing callerId");
					e.printStackTrace();
					return;
				}

				// A one-element array holds the numeric caller id. A non-numeric callerId returns
				// before any notification.
				launchIntent.putExtra("userids", new int[]{callerUserId});
				launchIntent.putExtra("userid", ntInfo.callerId + "@xmpp.example");
				launchIntent.putExtra("username", ntInfo.username);

				// Splits the full name on spaces. "Ann Lee Park" gives first "Ann" and last "Lee",
				// and the third word is dropped. "Ann" gives first "Ann" and last "". A null name
				// gives two empty strings.
				if (ntInfo.fullname != null && ntInfo.fullname.contains(" ") && ntInfo.fullname.split(" ").length > 1) {
					launchIntent.putExtra("firstname", ntInfo.fullname.split(" ")[0]);
					launchIntent.putExtra("lastname", ntInfo.fullname.split(" ")[1]);
				} else {
					launchIntent.putExtra("firstname", ntInfo.fullname == null ? "" : ntInfo.fullname);
					launchIntent.putExtra("lastname", "");
				}
				// The second and third parses of callerId cannot fail, because the same string
				// already parsed above.
				launchIntent.putExtra("userimage1",
						UiUtils.getProfileImageUrl(Integer.parseInt(ntInfo.callerId)));
				launchIntent.putExtra("userimage2",
						UiUtils.getProfileImageUrl(Integer.parseInt(ntInfo.callerId)));

				launchIntent.putExtra("force_portrait", true);
				launchIntent.putExtra("onlineofflinestatus", false);

				launchIntent.putExtra("push_notification_clicked", true);
			} else {
				launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());

				launchIntent.putExtra("gcm_parameter", true);
				launchIntent.putExtra("push_notification_clicked", true);
				// putExtras(intent) copies every push extra, including the receive timestamp, into
				// the launch intent.
				launchIntent.putExtras(intent);
			}
			// This uses request code 0, so the notification id itself is not changed here and
			// showNotification decides it.
			final PendingIntent hData =
					PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		} catch (Exception error) {
			// Any failure is only logged, so no notification is posted for this message.
			CommonUtils.printStackTrace(error);
		}
	}

	/**
	 * Chat notifications group by sender or group: one notification per conversation that later
	 * messages replace.
	 */
	private void showChatNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("gcm_parameter", true);
		launchIntent.putExtra("push_notification_clicked", true);
		launchIntent.putExtras(intent);
		PendingIntent hData;
		if (ntInfo.type.equalsIgnoreCase("text_message")) {
			// For a direct text, the id is the sender's string hash. For example "42" gives
			// 52*31+50 = 1662, so every message from user 42 lands on notification 1662.
			ntInfo.notificationId = ntInfo.callerId.hashCode();
		} else if (ntInfo.type.equalsIgnoreCase("groupchat")) {
			// A groupchat with no callId keeps the id that NotificationInfo parsed.
			ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
		}
		if (ntInfo.type.equalsIgnoreCase("groupchat")) {
			// A groupchat is dropped unless isPreexistingGroupIdThreadSafe accepts its callId. The
			// id has already been overwritten by then, but nothing is posted.
			if (!CommonUtils.isPreexistingGroupIdThreadSafe(context, ntInfo.callId)) {
				return;
			}
		}
		// Using the notification id as the request code gives each conversation its own
		// PendingIntent, so one chat's extras do not replace another's.
		hData = PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		showNotification(context, ntInfo, launchIntent, hData);
	}

	/**
	 * Keeps the parsed notification id and uses request code 0, the same slot as the other code-0
	 * notifications.
	 */
	private void showGroupCallInviteNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());

		launchIntent.putExtra("gcm_parameter", true);
		launchIntent.putExtra("push_notification_clicked", true);
		launchIntent.putExtras(intent);

		final PendingIntent hData =
				PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		showNotification(context, ntInfo, launchIntent, hData);
	}

	/**
	 * Same construction as the group-invite notification: launch activity, push extras, request
	 * code 0 and the parsed notification id.
	 */
	private void showDropinNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());

		launchIntent.putExtra("gcm_parameter", true);
		launchIntent.putExtra("push_notification_clicked", true);
		launchIntent.putExtras(intent);

		final PendingIntent hData =
				PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		showNotification(context, ntInfo, launchIntent, hData);
	}

	/**
	 * Opened or minimized opens the caller's profile directly. Closed opens the launch activity
	 * with the push extras.
	 */
	private void showProfilePermissionNotify(Context context, Intent intent, final NotificationInfo ntInfo) {

		try {
			Log.i(TAG, "showTypeProfilePermissionNotify");
			final Intent launchIntent;
			int callerUserId = -1;
			if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
				launchIntent = new Intent(context, OncamProfileActivity.class);
				// NEW_TASK is added to the profile intent here, whereas the minimized follow path
				// in dispatch uses CLEAR_TOP.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					callerUserId = Integer.parseInt(ntInfo.callerId);
				} catch (Exception e) {
					Log.e(TAG, "Error parsing callerId");
					e.printStackTrace();
					return;
				}
				launchIntent.putExtra("userid", callerUserId);

				launchIntent.putExtra("username", ntInfo.username);

				if (ntInfo.fullname != null && ntInfo.fullname.contains(" ") && ntInfo.fullname.split(
						" ").length > 1) {
					launchIntent.putExtra("firstname", ntInfo.fullname.split(" ")[0]);
					launchIntent.putExtra("lastname", ntInfo.fullname.split(" ")[1]);
				} else {
					launchIntent.putExtra("firstname", ntInfo.fullname == null ? "" : ntInfo.fullname);
					launchIntent.putExtra("lastname", "");
				}
				// photourl is built from the caller id, which has already parsed successfully
				// above.
				launchIntent.putExtra("photourl",
						UiUtils.getProfileImageUrl(Integer.parseInt(ntInfo.callerId)));

				launchIntent.putExtra("push_notification_clicked", true);
			} else {
				launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());

				launchIntent.putExtra("gcm_parameter", true);
				launchIntent.putExtra("push_notification_clicked", true);
				launchIntent.putExtras(intent);
			}
			final PendingIntent hData =
					PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		} catch (Exception error) {
			CommonUtils.printStackTrace(error);
		}
	}

	/**
	 * Drop-in calls never notify while the app is opened. The state is read again here rather than
	 * taken from dispatch.
	 */
	private void showDropinCallNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		Log.i(TAG, "showTypeDropinCallNotify");
		if (CommonUtils.isAppOpened()) {
			Log.d(TAG, "showTypeDropinCallNotify: app opened: dont show PN");
			return;
		} else {
			boolean isAppClosed = CommonUtils.isAppClosed(context);
			Log.d(TAG, "showTypeDropinCallNotify: app " + (isAppClosed ? "closed" : "minimized"));
			final Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());

			launchIntent.putExtra("gcm_parameter", true);
			launchIntent.putExtra("push_notification_clicked", true);
			// app_was_closed is set only for the closed state, so its absence means minimized.
			if (isAppClosed) launchIntent.putExtra("app_was_closed", true);
			launchIntent.putExtras(intent);
			// Keying on the callId hash makes repeat pushes for the same call replace one
			// notification.
			ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
			final PendingIntent hData =
					PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		}
	}

	/**
	 * Requires a numeric callerId. Opened or minimized posts for any type routed here; closed
	 * posts only for the four listed types.
	 */
	private void showPublicCallNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		Log.i(TAG, "showTypePublicCallNotify");
		int callerUserId = -1;
		try {
			callerUserId = Integer.parseInt(ntInfo.callerId);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing callerId");
			e.printStackTrace();
			return;
		}
		// A literal "-1" parses without error, so it is rejected here, which matches the sentinel
		// initial value.
		if (callerUserId == -1) {
			Log.e(TAG, "Error parsing callerId");
			return;
		}
		// The state is evaluated again here. When closed, types outside the list post nothing, so
		// a callinvite routed here while closed shows no notification.
		if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
			Log.d(TAG, "showTypePublicCallNotify: app opened or minimized");
			final Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());

			launchIntent.putExtra("gcm_parameter", true);
			launchIntent.putExtra("push_notification_clicked", true);
			launchIntent.putExtras(intent);
			ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
			final PendingIntent hData =
					PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		} else { // app closed
			if (ntInfo.type.equals("public_call") ||
					ntInfo.type.equals("publiccall") ||
					ntInfo.type.equals("publiccallinvite") ||
					ntInfo.type.equals("forward_call")) {
				Log.d(TAG, "showTypePublicCallNotify: app closed");
				final Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());

				launchIntent.putExtra("gcm_parameter", true);
				launchIntent.putExtra("push_notification_clicked", true);
				launchIntent.putExtras(intent);
				ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
				final PendingIntent hData =
						PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				showNotification(context, ntInfo, launchIntent, hData);
			}
		}
	}

	/**
	 * Posts the group-call notification. When closed and the message is a live group call, it may
	 * also open the app immediately.
	 */
	private void showGroupCallNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		Log.i(TAG, "showTypeGroupCallNotify");
		int callerUserId = -1;
		try {
			callerUserId = Integer.parseInt(ntInfo.callerId);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing callerId");
			e.printStackTrace();
			return;
		}
		if (callerUserId == -1) {
			Log.e(TAG, "Error parsing callerId");
			return;
		}
		// Opened or minimized posts for any routed type. The closed branch below accepts only its
		// seven listed types.
		if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
			Log.d(TAG, "showTypeGroupCallNotify: app opened or minimized");
			final Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());

			launchIntent.putExtra("gcm_parameter", true);
			launchIntent.putExtra("push_notification_clicked", true);
			launchIntent.putExtras(intent);
			ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
			final PendingIntent hData =
					PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		} else { // app closed
			Log.d(TAG, "showTypeGroupCallNotify: app closed");
			if (ntInfo.type.equals("groupcall") ||
					ntInfo.type.equals("privategroupcall") ||
					ntInfo.type.equals("privategroupcallfav") ||
					ntInfo.type.equals("favcallinvite") ||
					ntInfo.type.equals("egroupinvite") ||
					ntInfo.type.equals("negroupinvite") ||
					ntInfo.type.equals("callinvite"))
			{
				final Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());

				launchIntent.putExtra("gcm_parameter", true);
				launchIntent.putExtra("push_notification_clicked", true);
				launchIntent.putExtras(intent);
				ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
				final PendingIntent hData =
						PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				showNotification(context, ntInfo, launchIntent, hData);

				// Automatic opening applies only to the three live group-call types. Invites are
				// left to the notification.
				if (ntInfo.type.equals("groupcall") ||
						ntInfo.type.equals("privategroupcall") ||
						ntInfo.type.equals("privategroupcallfav")) {
					// The app is opened only when both hold: the push is within 60 seconds of
					// sending and the screen is not locked. For example, a push sent 30 s ago on a
					// locked screen returns here.
					if (!(CommonUtils.isWithin60SecsGCM(ntInfo) && !CommonUtils.isScreenLocked(context))) {
						Log.d(TAG, "more than 60 secs passed since GCM was sent");
						return;
					}
					Log.d(TAG, "swiping within 60 secs");
					final Intent lIntent = context.getPackageManager()
							.getLaunchIntentForPackage(context.getPackageName());
					// Unlike the notification's intent, this one carries no
					// push_notification_clicked extra, so the launch activity can tell an
					// automatic open from a tap.
					lIntent.putExtra("gcm_parameter", true);
					lIntent.putExtras(intent);
					context.startActivity(lIntent);
				}
			}
		}
	}

	/**
	 * Same pattern as the group call, for type "call". The automatic open is also skipped when
	 * OncamLiveChat is already showing or a live call is in progress.
	 */
	private void showPrivateCallNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		Log.i(TAG, "showTypePrivateCallNotify");
		int callerUserId = -1;
		try {
			callerUserId = Integer.parseInt(ntInfo.callerId);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing callerId");
			e.printStackTrace();
			return;
		}
		if (callerUserId == -1) {
			Log.e(TAG, "Error parsing callerId");
			return;
		}
		if (CommonUtils.isAppOpened() || !CommonUtils.isAppClosed(context)) {
			Log.d(TAG, "showTypePrivateCallNotify: app opened or minimized");
			final Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName());

			launchIntent.putExtra("gcm_parameter", true);
			launchIntent.putExtra("push_notification_clicked", true);
			launchIntent.putExtras(intent);
			ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
			final PendingIntent hData =
					PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			showNotification(context, ntInfo, launchIntent, hData);
		} else { // app closed
			if (ntInfo.type.equals("call")) {
				Log.d(TAG, "showTypePrivateCallNotify: app closed");
				final Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());

				launchIntent.putExtra("gcm_parameter", true);
				launchIntent.putExtra("push_notification_clicked", true);
				launchIntent.putExtras(intent);
				ntInfo.notificationId = ntInfo.callId != null ? ntInfo.callId.hashCode() : ntInfo.notificationId;
				final PendingIntent hData =
						PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				showNotification(context, ntInfo, launchIntent, hData);

				// The notification has already been posted, so returning here only skips the
				// automatic open.
				if (!(CommonUtils.isWithin60SecsGCM(ntInfo) && !CommonUtils.isScreenLocked(context))) {
					Log.d(TAG, "more than 60 secs passed since GCM was sent");
					return;
				}

				// This avoids starting a second call screen on top of one that is already active.
				if (CommonUtils.isActivityOpened(context, OncamLiveChat.class.getSimpleName())
					|| OncamApplication.getInstance().isInOncamLiveCall()) {
					return;
				}

				Log.d(TAG, "swiping within 60 secs");
				final Intent lIntent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				lIntent.putExtra("gcm_parameter", true);
				lIntent.putExtras(intent);
				context.startActivity(lIntent);
			}
		}
	}

	/**
	 * Builds and posts the notification. The launchIntent parameter is not read. Tapping the
	 * notification fires hData and then clears the notification.
	 */
	private void showNotification(final Context context,
								  final NotificationInfo ntInfo,
								  final Intent launchIntent,
								  final PendingIntent hData) {
		Log.i(TAG, "showNotify");
		// The title is always the app-name string resource. Both the body and the ticker are the
		// push message.
		final String notifyTitle = context.getString(R.string.oncam_application);
		final String notifyMessage = ntInfo.msg;
		final String tickerMessage = ntInfo.msg;

		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
						.setContentTitle(notifyTitle)
						.setContentText(notifyMessage)
						.setSmallIcon(R.drawable.logo_oncam_notification)
						.setTicker(tickerMessage)
						.setAutoCancel(true)
						.setContentIntent(hData);
		// Sound and vibration defaults are ORed onto the built Notification rather than set on the
		// builder.
		final Notification notification = builder.build();

		// Set the default notification options: sound and vibration
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		final NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// -1 means no id was assigned, so the numeric callerId is used. For example callerId
			// "17" posts as notification 17. A non-numeric callerId throws, is logged, and nothing
			// is posted.
			if (ntInfo.notificationId != -1) {
				notificationManager.notify(ntInfo.notificationId, notification);
			} else
				notificationManager.notify(Integer.parseInt(ntInfo.callerId), notification);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing callerId");
			e.printStackTrace();
		}
	}

	/**
	 * Snaps group by sender, so a new snap from the same caller replaces the previous one.
	 * CLEAR_TOP is set as for chat.
	 */
	private void showSnapNotify(Context context, Intent intent, final NotificationInfo ntInfo) {
		final Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("gcm_parameter", true);
		launchIntent.putExtra("push_notification_clicked", true);
		launchIntent.putExtras(intent);
		// reassign the notification id for snaps
		if (ntInfo.callerId != null) {
			// With a null callerId, the parsed id is kept. If that id is -1, showNotification's
			// callerId parse then fails and nothing is posted.
			ntInfo.notificationId = ntInfo.callerId.hashCode();
		}
		// The request code equals the notification id, which gives each sender a separate
		// PendingIntent.
		final PendingIntent hData =
				PendingIntent.getActivity(context, ntInfo.notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		showNotification(context, ntInfo, launchIntent, hData);
	}
}
