package com.ixlavio.android.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.CallHistoryDao;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import com.ixlavio.android.util.xmpp.RosterPaginator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingListener;
import org.jivesoftware.smackx.provider.AdHocCommandDataProvider;
import org.jivesoftware.smackx.provider.DropinBlockUnBlockPermissionProvider;
import org.jivesoftware.smackx.provider.PPVPermissionProvider;

public class OncamXmppConnection {

	private static final String TAG = OncamXmppConnection.class.getSimpleName();

	private static OncamXmppConnection instance;
	private AsyncNetworkThread mXmppHelperThread = AsyncNetworkThread
			.getInstance("_xmpphelper");

	private Roster mOncamRoster;

	/**
	 * Shared static map of room id to last invitation time in milliseconds, written from the
	 * invitation callback.
	 */
	public static final Map<String, Long> NewGroupLastContacted = new HashMap<String, Long>();

	private static Context mContext;

	private ConnectionStateListener oncamConnectionListener = null;

	private PingTimerTask httpPingTimeTask = new PingTimerTask();

	private Timer timer;
	private boolean fatchAutoRecording = false;

	private static ArrayList<String> sFollowersRequestIds = new ArrayList<String>();

	// Connects the xmpp connection and then starts the login process
	public synchronized void connectCommon(Context context,
			final XMPPConnection connection) {

		// Reset on every connect; it is set back to true only at the end of a successful login.
		fatchAutoRecording = false;

		mContext = context.getApplicationContext();

		wipeLiveRoomsList();// wipe Live rooms info
		Log.DEBUG(TAG, "Establishing xmpp connection");

		String username = OncamApplication.getInstance().getSession().getUserInfo()
				.getUserId().toString();
		String password = OncamApplication.getInstance().getSession().getUserInfo()
				.getJabberPassword();
		UiUtils.logLn("PG: XMPP: OncamApplication-UserInfo: Username: "
				+ username + ": Password: " + (password == null ? null : "****"));

		// Credentials are valid only if the username is non-blank and not "0" and the password is
		// non-blank; otherwise the stored UserInfo is tried.
		if (username == null || username.trim().length() < 1
				|| username.trim().equals("0") || password == null
				|| password.trim().length() < 1) {
			// Session has bad credentials, lets try to load previous
			// credentials
			UserInfo loadUserInfo = UiUtils.loadUserInfo(mContext);
			if (loadUserInfo != null) {
				username = loadUserInfo.getUserId().toString();
				password = loadUserInfo.getJabberPassword();
			}
			UiUtils.logLn("PG: XMPP: UiUtils-UserInfo: Username: " + username
					+ ": Password: " + (password == null ? null : "****"));

			if (username == null || username.trim().length() == 0
					|| username.trim().equals("0")) {
				UiUtils.logLn("PG: XMPP: Unable to find UserInfo, so xmpp connection command aborted");
				CommandQueueManager.getInstance2(mContext)
						.stopCurrentCommand();
			} else {
				// The loaded UserInfo goes into the session once its username is usable, even if
				// its password is blank; the next check still stops that case.
				OncamApplication.getInstance().getSession()
						.setUserInfo(loadUserInfo);
			}
		}

		if (username == null || username.trim().length() < 1
				|| username.trim().equals("0") || password == null
				|| password.trim().length() < 1) {
			UiUtils.logLn("PG: XMPP: Unable to connect due to bad credentials (connectCommon)"
					+ ": username: " + username + " : password: "
					+ (password == null ? null : "****"));
			return;
		}

		try {
			// Old listeners are removed before connecting so that calling connectCommon again on
			// the same connection does not stack duplicate listeners; new ones are added only
			// after connect succeeds.
			if (oncamConnectionListener != null)
				connection.removeConnectionListener(oncamConnectionListener);
			connection.removeAllPacketListeners();
			connection.connect();
			setConnectionVisibility(true);
			setListeners(connection);
			Log.INFO(TAG, "Connected to " + connection.getHost());
		} catch (XMPPException ex) {
			ex.printStackTrace();
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance2(mContext).enqueueCommand(4006);
			Intent intent = new Intent("xmppConnectionFailed");
			mContext.sendBroadcast(intent);
			setConnectionVisibility(false);
			Log.ERROR(TAG, "Failed to connect to " + connection.getHost());
			Log.ERROR(TAG, ex.toString());
			Log.TRACE(TAG, "connectXmpp end");
			return;
		}

		// IQ providers are registered after connect and before login, so replies with these
		// element and namespace pairs are parsed from login on.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("command", "http://jabber.org/protocol/commands",
				new AdHocCommandDataProvider());
		pm.addIQProvider("query", "ejabberd:iq:ppvcallhost",
				new PPVPermissionProvider());
		pm.addIQProvider("query", "dropin_call_mute",
				new DropinBlockUnBlockPermissionProvider());

		// Pushy is used for the push token in China, GCM elsewhere
		final String loginUserId = username;
		final String loginPassword = password;
		CountryDetector detector = new CountryDetector(mContext,
				new CountryDetector.ResultListener() {

					@Override
					public void onResult(String result, int level,
							int usedCountryId) {
						String pushTockenForLogin = "";
						if ((result != null)
								&& (result.equalsIgnoreCase("cn"))) {
							try {
								pushTockenForLogin = Pushy
										.register(OncamApplication
												.getInstance());
							} catch (Exception e) {
								e.printStackTrace();
								UiUtils.logLn("PG: PUSHY_GCM: Unable to register Pushy pn");

							}
							UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamXmppConnection: connectCommon: "
									+ pushTockenForLogin);
						} else {
							try {
								pushTockenForLogin = GCMRegistrar
										.getRegistrationId(OncamApplication
												.getInstance());
							} catch (Exception e) {
								e.printStackTrace();
								UiUtils.logLn("PG: PUSHY_GCM: Unable to register GCM pn");

							}
							UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamXmppConnection: connectCommon: "
									+ pushTockenForLogin);
						}
						String platformTag = "AND";
						// The platform tag is prefixed to the token, e.g. token "abc" becomes
						// "ANDabc"; if registration fails the token stays empty and the resource
						// is just "AND".
						pushTockenForLogin = platformTag + pushTockenForLogin;
						// Login runs inside the country detector callback rather than directly in
						// connectCommon, so connectCommon can return before the login has
						// happened.
						doLogin(mContext, connection, loginUserId,
								loginPassword, pushTockenForLogin);
					}
				});
		detector.detect();

	}

	private void doLogin(Context context, final XMPPConnection connection,
			String username, String password, String pushTockenForLogin) {
		boolean isRosterExisitng = false;
		try {
			if (username == null || username.trim().length() < 1
					|| username.trim().equals("0") || password == null
					|| password.trim().length() < 1) {
				UiUtils.logLn("PG: XMPP: Unable to login due to bad credentials (doLogin)"
						+ ": username: " + username + " : password: "
						+ (password == null ? null : "****"));
				CommandQueueManager.getInstance2(mContext)
						.stopCurrentCommand();
				return;
			}

			Log.INFO(TAG, "Username: " + username + " : Password: " + "****");
			// PLAIN is set as a supported SASL mechanism before login is attempted.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			// The push token is sent as the login resource.
			if (!connection.isAuthenticated())
				connection.login(username, password, pushTockenForLogin);
			Log.INFO(TAG, "Logged in as " + connection.getUser());

			// A non-empty roster from an earlier session is merged into the new connection's
			// roster object, so cached entries survive a reconnect; this also makes
			// isRosterExisitng true, which skips the follower and friend count fetches below.
			if (mOncamRoster != null && !mOncamRoster.getEntriesMap().isEmpty()) {
				TimerManager.getInstance().setAllStatus(4, 4);
				Roster newRosterObjectInSmack = connection.getRoster_();
				newRosterObjectInSmack
						.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				connection.getReverseRoster_();

				newRosterObjectInSmack.updateRoster(mOncamRoster);
				mOncamRoster = newRosterObjectInSmack;
				isRosterExisitng = true;
			} else {
				TimerManager.getInstance().setAllStatus(4, 4);
				mOncamRoster = connection.getRoster();
				mOncamRoster
						.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				isRosterExisitng = false;
			}
		} catch (XMPPException ex) {
			ex.printStackTrace();
			Log.ERROR(TAG, "Failed to log in as " + username);
			Log.ERROR(TAG, ex.toString());
			setConnectionVisibility(false);
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance2(context).enqueueCommand(4007);
			Log.TRACE(TAG, "connectXmpp end");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.ERROR(TAG, "Failed to log in as " + username);
			Log.ERROR(TAG, ex.toString());
			setConnectionVisibility(false);
			TimerManager.getInstance().cancelTimer(4);
			CommandQueueManager.getInstance2(context).enqueueCommand(4007);

			Log.TRACE(TAG, "connectXmpp end");
			return;
		}

		setRosterListener();
		if (!isRosterExisitng) {
			getXmppFollowersCountForDropin(sFollowersRequestIds, 2, 3, 2, 3);
			getXmppFriendsCountForDropin();
		}

		UiUtils.hideNotification(mContext, 0);
		// Any earlier ping timer is cancelled first so only one ping schedule runs across
		// reconnects.
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
				UiUtils.logLn("PG: HTTP_XMPP_PING: unable to cancel timer: "
						+ e);
			}
		}
		timer = new Timer();

		httpPingTimeTask = new PingTimerTask();
		// The first ping fires at once, then every 27 * 1000 = 27000 ms.
		timer.scheduleAtFixedRate(httpPingTimeTask, 0L, 27 * 1000L);

		sendXmppToFetchPermission();
		RosterPaginator.getInstance().startRosterFetch();
		fetchRoomListinThread();

		fetchSecretListinThread();

		MultiUserChat.addInvitationListener(connection,
				new InvitationListener() {
					@Override
					public void invitationReceived(Connection arg0,
							String arg1, String arg2, String arg3, String arg4,
							Message message) {
						UiUtils.logLn("PM: 2867 : addInvitationListener invitationReceived "
								+ message.toXML());
						if (message != null && message.getTo() != null
								&& message.getFrom() != null) {
							// only invitations addressed to the current user
							if (message
									.getTo()
									.split("@")[0]
									.endsWith(OncamApplication.getInstance()
											.getSession().getUserId() + "")) {
								NewGroupLastContacted.put(
										message.getFrom().split("@")[0],
										(System.currentTimeMillis()));
								fetchRoomInfoByIds(Arrays.asList(message
										.getFrom().split("@")[0]));
							}
						}

					}
				});
		Log.TRACE(TAG, "connectXmpp end");
		fatchAutoRecording(true);
		doPendingXmppTask();
	}

	public void doPendingXmppTask() {
		UiUtils.logLn("PM: 3454 : doPendingXmppTask start");
		// Work runs on the helper thread so the caller is not blocked; paused roster paging
		// resumes before pending roster and room requests are fetched.
		mXmppHelperThread.post(new Runnable() {
			@Override
			public void run() {
				UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post start");
				RosterPaginator.getInstance().resumeIfPaused();
				fetchPendingRosterReq();
				fetchPendingRoomReq();
				UiUtils.logLn("PM: 3454 : doPendingXmppTask mXmppHelperThread post end");
			}
		});
		UiUtils.logLn("PM: 3454 : doPendingXmppTask end");
	}

	private class PingTimerTask extends TimerTask {
		@Override
		public void run() {
			UiUtils.logLn("PG: HTTP_XMPP_PING: triggered");
			// No ping is sent while the command queue has an active command.
			if (!CommandQueueManager.getInstance2(mContext)
					.hasActiveCommand()) {
				UiUtils.logLn("PG: HTTP_XMPP_PING: ping command fired");
				ping();
			}

		}
	}

	private class PingResponseListener implements PingListener {
		@Override
		public void pingSuccess(long arg0) {
			AsyncNetworkThread mainThread = AsyncNetworkThread
					.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME);

			// The success broadcast is sent from the main AsyncNetworkThread, not the ping thread.
			mainThread.post(new Runnable() {
				public void run() {
					Intent intent = new Intent("xmpp_socket_ping");
					intent.putExtra("ping_response", "success");
					mContext.sendBroadcast(intent);
				}
			});
		}

		@Override
		public void pingFailed(long arg0) {

		}
	}

	// Removes other users' call history and marks live calls as ended
	private void updateLiveHistory(){
		
		DbTaskExecutor.getInstance().submit(
				new Runnable() {
					@Override
					public void run() {
						try{
							CallHistoryDao callHistoryDao = CacheHelper.getInstance(mContext).getCallHistoryDao();
							// With no logged-in user ("0") other users' rows are kept; only the
							// live flags below are cleared.
							if (!CommonUtils.getCurrentUserId().equalsIgnoreCase("0")) {
								List<CallHistoryDto> histories = callHistoryDao.queryBuilder().where(
										CallHistoryDao.Properties.ContactOwner_H.notEq(CommonUtils.getCurrentUserId()))
										.list();
								if (!histories.isEmpty()) {
									callHistoryDao.deleteInTx(histories);
									UiUtils.logLn("PM: updateLiveHistory delete another user callhistory "+histories.size());
								}
							}
			
							List<CallHistoryDto> callHistoryDto = callHistoryDao.queryBuilder()
									.where(CallHistoryDao.Properties.IsLive_H.eq(1L),
											CallHistoryDao.Properties.ContactOwner_H.eq(String.valueOf(OncamApplication.getInstance().getSession().getUserInfo().getUserId())))
									.list();
							
							for (CallHistoryDto historyDto : callHistoryDto) {
								historyDto.setCallHistoryIsLive(0L);

							}
							callHistoryDao.updateInTx(callHistoryDto);
						}catch(Exception e){
							e.printStackTrace();
						}
					}

				});
		
		
		
	
		// This broadcast is posted independently of the database task above, so receivers cannot
		// rely on the call history rows being updated yet.
		final Intent wipeIntent = new Intent("WipeLiveCall");
		AsyncNetworkThread.getInstance(
				AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
				new Runnable() {

					@Override
					public void run() {
						UiUtils.logLn("PG: 3606: OncamXmppConnection: updateLiveHistor: WipeLiveCall");
						mContext.sendBroadcast(wipeIntent);
					}
				});
	}

}
