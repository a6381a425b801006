/*
 * Runs the public-call mute countdown and reports it to the backend, in the same way as the
 * drop-in controller but with its own state. A choice in onOptionSelected becomes minutes and
 * starts or clears a CountDownTimer kept in the application's public-call fields. The minutes are
 * sent to the web service under the "publiccall" type and as a public_call_mute XMPP query to a
 * fixed service address. The remaining time stored on each tick, and the last mute saved to
 * preferences, let a new controller or restoreMuteTimer pick the countdown up again. The timer,
 * remaining time and preference keys are separate from the drop-in ones, so a public-call mute
 * runs independently of a drop-in mute.
 */
package com.ixlavio.android.ui.controls;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;

public class PublicCallMuteController {

	private static final String logTag = PublicCallMuteController.class.getSimpleName();

	/**
	 * Held weakly and null when no layout was passed; each UI update checks both the reference and
	 * its target.
	 */
	private WeakReference<RelativeLayout> layoutRef;
	/**
	 * Always set, though it may wrap a null view.
	 */
	private WeakReference<TextView> textRef;
	/**
	 * Worker found by name; the drop-in controller asks for the same "_xmpp" name.
	 */
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");

	/**
	 * Positions 0 to 4 give duration labels and any other value gives the empty string. This class
	 * uses only position 0, as the text shown after an unmute.
	 */
	public static String getMuteOptionLabel(int menuOption) {
		String label = "";
		switch (menuOption) {
			case 0:
				label = OncamApplication.getContext().getResources().getString(R.string.none);
				break;

			case 1:
				label = OncamApplication.getContext().getResources().getString(R.string.ten_minutes);
				break;

			case 2:
				label = OncamApplication.getContext().getResources().getString(R.string.one_hour);
				break;

			case 3:
				label = OncamApplication.getContext().getResources().getString(R.string.two_hours);
				break;

			case 4:
				label = OncamApplication.getContext().getResources().getString(R.string.twelve_hours);
				break;
		}
		return label;

	}

	public PublicCallMuteController(RelativeLayout indicatorLayout, TextView timerTextView) {
		if (indicatorLayout != null) {
			layoutRef = new WeakReference<RelativeLayout>(indicatorLayout);
		}
		textRef = new WeakReference<TextView>(timerTextView);

		// A stored remaining time of 0 means there is no countdown to resume, so the indicator is
		// hidden; a positive value restarts the timer for what was left at the last tick.
		startMuteTimer(OncamApplication.getInstance().getPublicCallTimerMillisUntilFinished());
	}

	/**
	 * Option 1 unmutes and reports 0 minutes; options 2 to 5 give 10, 60, 120 and 720 minutes, and
	 * any other option leaves 0.
	 */
	public void onOptionSelected(int option) {
		Log.TRACE(logTag, "onOptionSelected(" + option + ")");

		// mute time in minutes; unknown options leave it at 0, which unmutes
		long muteTime = 0;

		switch (option) {
			case 1:
				Log.DEBUG(logTag, "User selected to un-mute drop-in");
				unmute();
				sendMuteRequest(0L);
				return;
			case 2:
				muteTime = 10L;
				break;
			case 3:
				muteTime = 60L;
				break;
			case 4:
				muteTime = 120L;
				break;
			case 5:
				muteTime = 720L;
				break;
		}

		// convert to milliseconds
		long millis = 60L * muteTime * 1000L;
		// Example: option 5 is 720 minutes, and 720 × 60,000 = 43,200,000 ms, a twelve-hour
		// countdown started locally before the server is told.
		startMuteTimer(millis);

		// send mute to server
		sendMuteRequest(muteTime);

	}

	/**
	 * Start the countdown
	 *
	 * @param countdown
	 *            - milliseconds to countdown for
	 */
	public void startMuteTimer(long countdown) {
		Log.DEBUG(logTag, "mutting PublicCall for " + countdown + " milli");

		// Zero or less unmutes; any positive value starts a new countdown.
		if (countdown <= 0) {
			unmute();

		} else {

			// Stops the previous public-call timer and zeroes its stored remaining time before the
			// new timer is stored.
			cancelMuteTimer();

			OncamApplication.getInstance().setMutePublicCallTimer(new CountDownTimer(countdown, 1000) {

				// Each second stores the remaining time, then formats it. At 59,000 ms the first
				// branch gives 0:59. At 7,260,000 ms hours are 2 and minutes are 121 − 120 = 1,
				// giving 2H 01M.
				@Override
				public void onTick(long millisUntilFinished) {
					/**
					 * Store the time left so a new controller can continue the countdown
					 */
					OncamApplication.getInstance().setPublicCallTimerMillisUntilFinished(millisUntilFinished);
					String text;

					if (millisUntilFinished < DateUtils.MINUTE_IN_MILLIS) {
						long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
						text = String.format("%d:%02d", minutes, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
								- TimeUnit.MINUTES.toSeconds(minutes));
					} else {
						long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
						text = String.format("%dH %02dM", hours, TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours));
					}
					// Once the view is gone, text updates stop, but the remaining time is still
					// stored.
					if (textRef != null && textRef.get() != null) {
						textRef.get().setText(text);
					}

				}

				// A countdown that ends on its own only hides the indicator locally; the server is
				// not contacted.
				@Override
				public void onFinish() {
					unmute();
				}

			});
			// The indicator is made visible only after the stored timer starts; if no timer was
			// stored, the controller unmutes instead.
			if (OncamApplication.getInstance().getMutePublicCallTimer() != null) {
				OncamApplication.getInstance().getMutePublicCallTimer().start();
				if (layoutRef != null && layoutRef.get() != null) {
					layoutRef.get().setVisibility(View.VISIBLE);
				}
			} else {
				Log.ERROR(logTag, "Error: could not mute drop-in.");
				unmute();
			}
		}
	}

	/**
	 * Perform the unmute action i.e. hide the timer UI and cancel the current timer
	 */
	private void unmute() {
		Log.DEBUG(logTag, "un-mutting drop-in");

		cancelMuteTimer();
		if (layoutRef != null && layoutRef.get() != null) {
			layoutRef.get().setVisibility(View.INVISIBLE);
		}
		if (textRef != null && textRef.get() != null) {
			textRef.get().setText(getMuteOptionLabel(0));
		}
	}

	/**
	 * Cancel the timer
	 */
	private void cancelMuteTimer() {
		if (OncamApplication.getInstance().getMutePublicCallTimer() != null) {
			OncamApplication.getInstance().getMutePublicCallTimer().cancel();
		}
		// Resetting to 0 is what makes a later constructor start unmuted.
		OncamApplication.getInstance().setPublicCallTimerMillisUntilFinished(0);
	}

	/**
	 * Sends a GET query in the public_call_mute namespace to the fixed service address, unlike the
	 * drop-in query, which is a SET command addressed per user. The reply is not handled in this
	 * method, and nothing is sent unless the connection is connected and authenticated.
	 */
	public void queryMuteStatus() {
		IQ query = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='public_call_mute'/>";

			}
		};

		// A static setting on IQ, applying to every IQ created afterwards.
		IQ.setDefaultXmlns("jabber:client");
		query.setTo("xmpp.service.example");
		query.setType(IQ.Type.GET);
		Log.INFO(logTag, "IQ xml : " + query.toXML());

		networkThread.post(new AsyncNetworkThread.ResultTask() {

			@Override
			public Object call() throws Exception {
				return sendIq();
			}

			public Void sendIq() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(query);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}

		});

	}

	/**
	 * Calls the web service first. A non-positive value re-enables "publiccall" push
	 * notifications; a positive value disables them for 60 × minutes seconds, so 10 minutes sends
	 * 600. The same minutes then go out as the mute attribute of a SET query. A RemoteException
	 * from the service is logged and does not stop the XMPP send.
	 */
	private void sendMuteRequest(final long timeInMinutes) {
		Log.DEBUG(logTag, "sendXmppAndWebserviceMessageForMuteTime(" + timeInMinutes + ")");
		// First call the web service
		if (timeInMinutes <= 0) {
			// Unmuting
			try {
				OncamApplication.getInstance().getService().v4_enablePn(OncamApplication.getInstance().getSession().getUserId(), "publiccall", "global", "", new IOncamHTTPResponse.Stub() {

					@Override
					public void onResult(boolean bln, HTTPObject ht, Bundle data) throws RemoteException {
						Log.DEBUG(logTag, "v4_enablePn returned success.");

					}

					@Override
					public void onError(ParcelableException ex) throws RemoteException {
						Log.ERROR(logTag, "ParcelableException thrown while calling v4_enablePn.");
						ex.getException().printStackTrace();
					}

					@Override
					public void onBulkResult(boolean bln, HTTPObject[] ht, Bundle data) throws RemoteException {
					}
				});
			} catch (RemoteException e) {
				Log.ERROR(logTag, "RemoteException thrown while calling v4_enablePn.");
				e.printStackTrace();
			}
		} else {

			try {
				OncamApplication.getInstance().getService().v4_disablePn(OncamApplication.getInstance().getSession().getUserId(), "publiccall", "global", (int) (60 * timeInMinutes), "", new IOncamHTTPResponse.Stub() {

					@Override
					public void onResult(boolean bln, HTTPObject ht, Bundle data) throws RemoteException {
						Log.DEBUG(logTag, "v4_disablePn returned success.");
					}

					@Override
					public void onError(ParcelableException ex) throws RemoteException {
						Log.ERROR(logTag, "ParcelableException thrown while calling v4_disablePn.");
						ex.getException().printStackTrace();
					}

					@Override
					public void onBulkResult(boolean bln, HTTPObject[] ht, Bundle data) throws RemoteException {
					}
				});
			} catch (RemoteException e) {
				Log.ERROR(logTag, "RemoteException thrown while calling v4_disablePn.");
				e.printStackTrace();
			}
		}

		IQ query = new IQ() {
			@Override
			public String getChildElementXML() {
				// The attribute holds the raw minutes, so an unmute sends mute='0'.
				return "<query xmlns='public_call_mute' mute='" + timeInMinutes + "'/>";
			}
		};

		IQ.setDefaultXmlns("jabber:client");
		query.setTo("xmpp.service.example");
		query.setType(IQ.Type.SET);
		Log.INFO(logTag, "IQ xml : " + query.toXML());

		networkThread.post(new AsyncNetworkThread.ResultTask() {

			@Override
			public Object call() throws Exception {
				return sendIq();
			}

			public Void sendIq() throws Exception {
				if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
					// Saved only while connected, just before the send. An unmute saves 0 minutes,
					// which restoreMuteTimer turns into a countdown at or below zero.
					saveBlockTime(timeInMinutes);
					OncamXmppConnection.getInstance().getConnection().sendPacket(query);
				}
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR("Error", "Exception thrown while sending xmpp packet.");
				e.printStackTrace();
			}

		});

	}

	/**
	 * Saves the minutes and the wall-clock time of saving; restoreMuteTimer needs both to work out
	 * when the mute ends.
	 */
	public void saveBlockTime(long time) {
		AppPreferences preferences = new AppPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("KEY_BLOCK_PUBLIC_CALL", time);
		editor.putLong("KEY_BLOCK_PUBLIC_CALL_TIMESTAMP", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Gives -1 when the key is missing.
	 */
	public long readBlockTime(String key) {
		AppPreferences preferences = new AppPreferences();
		return preferences.getLong(key, -1);
	}

	public void restoreMuteTimer() {

		long time = readBlockTime("KEY_BLOCK_PUBLIC_CALL");
		long timestamp = readBlockTime("KEY_BLOCK_PUBLIC_CALL_TIMESTAMP");
		// convert minutes to milliseconds

		long millis = 60L * time * 1000L;

		// The remaining time is the saved minutes in milliseconds, plus the save time, minus now.
		// Example: 120 minutes saved at T and read at T + 30 minutes gives 7,200,000 − 1,800,000 =
		// 5,400,000 ms. Missing keys read as -1, which gives a negative value and an unmute.
		startMuteTimer(millis + timestamp - System.currentTimeMillis());
	}
}
