/*
 * Passes client session callbacks on to the drop-in activity. register() adds one shared listener
 * to the ClientDelegate singleton, and unregister() removes that same listener. Each callback does
 * one of three things: it only logs, it posts an empty message code to the activity's
 * messageHandler, or it hops to the activity's UI thread with runOnUiThread and calls an activity
 * method there. Connection callbacks also read activity.isOneToOne() to choose which code to post.
 */
package com.ixlavio.android.ui.controls;

import com.ixlavio.android.client.ClientDelegate;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

public class DropinEventRelay {

	private static final String tag = DropinEventRelay.class.getSimpleName();

	/**
	 * Every forwarding callback reads this activity's handler or calls its methods, so it is set
	 * once in the constructor and never replaced.
	 */
	private OncamDropinTransparentActivity activity;

	public DropinEventRelay(OncamDropinTransparentActivity activity) {
		this.activity = activity;
	}

	public void register() {
		ClientDelegate.getInstance().addListener(listener);
	}

	public void unregister() {
		ClientDelegate.getInstance().removeListener(listener);
	}

	/**
	 * The listener is held in a field, not built per call, so that removeListener receives the
	 * exact object that addListener stored.
	 */
	private ClientDelegate.ClientListener listener = new ClientDelegate.ClientListener() {

		@Override
		public void hostLeft() {
			boolean isOneToOne = activity.isOneToOne();
			Log.DEBUG(tag, "callback:onHostLeft: " + isOneToOne);

			// A one-to-one session posts nothing when the host leaves; only other session kinds
			// post code 23.
			if (!isOneToOne) {
				activity.messageHandler.sendEmptyMessage(23);
			}
		}

		@Override
		public void hostEntered() {
			Log.DEBUG(tag, "callback:onHostEntered");
			activity.messageHandler.sendEmptyMessage(22);
		}

		@Override
		public void publishingStarted() {
			Log.DEBUG(tag, "callback:onPublishingStarted");
			activity.messageHandler.sendEmptyMessage(14);
		}

		@Override
		public void publishingStopped() {
			Log.DEBUG(tag, "callback:onPublishingStopped");
			activity.messageHandler.sendEmptyMessage(15);
		}

		@Override
		public void connectionEstablished(boolean isSecure) {
			Log.DEBUG(tag, "callback:onConnectionEstablished: " + isSecure);
			// Secure connections post code 17 and other connections post code 16, so the activity
			// gets a different message for each case.
			if (isSecure == true) {
				activity.messageHandler.sendEmptyMessage(17);

			} else {
				activity.messageHandler.sendEmptyMessage(16);
			}
		}

		// From here through incomingInvite, the result, recording, kick and invite callbacks are
		// logged and otherwise ignored.
		@Override
		public void userInviteResult(final int result, final UserInfo user) {
			Log.DEBUG(tag, "callback:resultOfUserInvite: " + result);
		}

		@Override
		public void userKickResult(int result, UserInfo user) {
			Log.DEBUG(tag, "callback:resultOfUserKick: " + result);
		}

		@Override
		public void setRoomTitleResult(int result) {
			Log.DEBUG(tag, "callback:resultOfSetRoomTitle: " + result);
		}

		@Override
		public void startRecordingResult(int result) {
			Log.DEBUG(tag, "callback:resultOfStartRecording: " + result);
		}

		@Override
		public void stopRecordingResult(int result) {
			Log.DEBUG(tag, "callback:resultOfStopRecording: " + result);
		}

		@Override
		public void cancelRecordingResult(int result) {
			Log.DEBUG(tag, "callback:resultOfCancelRecording: " + result);
		}

		@Override
		public void recordingStarted() {
			Log.DEBUG(tag, "callback:onRecordingStarted");
		}

		@Override
		public void recordingStopped() {
			Log.DEBUG(tag, "callback:onRecordingStopped");
		}

		@Override
		public void recordingCancelled() {
			Log.DEBUG(tag, "callback:onRecordingCancelled");
		}

		@Override
		public void incomingKick() {
			Log.DEBUG(tag, "callback:onIncomingKick");
		}

		@Override
		public void incomingInvite() {
			Log.DEBUG(tag, "callback:onIncomingInvite");
		}

		@Override
		public void playbackStarted() {
			Log.DEBUG(tag, "callback:onPlaybackStarted");
			// playbackStarted posts code 2, while playbackStopped below only logs.
			activity.messageHandler.sendEmptyMessage(2);
		}

		@Override
		public void playbackStopped() {
			Log.DEBUG(tag, "callback:onPlaybackStopped");
		}

		// The media-input and user pause/unpause callbacks, down to userUnpaused, only log.
		@Override
		public void videoInputPaused() {
			Log.DEBUG(tag, "callback:onVideoInputPaused");
		}

		@Override
		public void videoInputResumed() {
			Log.DEBUG(tag, "callback:onVideoInputResumed");
		}

		@Override
		public void audioInputPaused() {
			Log.DEBUG(tag, "callback:onAudioInputPaused");
		}

		@Override
		public void audioInputResumed() {
			Log.DEBUG(tag, "callback:onAudioInputResumed");
		}

		@Override
		public void userPaused(String userID) {
			Log.DEBUG(tag, "callback:onIncomingUserPause: " + userID);
		}

		@Override
		public void userUnpaused(String userID) {
			Log.DEBUG(tag, "callback:onIncomingUserUnpause: " + userID);
		}

		@Override
		public void connectionDropped(int error, String description) {
			boolean isOneToOne = activity.isOneToOne();
			Log.DEBUG(tag, "callback:onConnectionDropped: " + error + " " + description + " " + isOneToOne);

			// Error 2 outside a one-to-one session posts code 25 at once; every other drop posts
			// code 18. For example, error 2 in a one-to-one session takes the else branch.
			if (error == 2 && !isOneToOne) {
				UiUtils.logLn("PG: HOST_IS_OFF: DropinConnectionListener: onConnectionDropped: error : " + error
						+ " : description : " + description);
				activity.messageHandler.sendEmptyMessage(25);
			} else {
				// Code 18 is queued for 1000 ms from now rather than delivered immediately.
				activity.messageHandler.sendEmptyMessageDelayed(18, 1000L);
			}
		}

		@Override
		public void connectionFailed(int error, String description) {
			boolean isOneToOne = activity.isOneToOne();
			Log.DEBUG(tag, "callback:onConnectionFailed: " + error + " " + description + " " + isOneToOne);

			// The split is the same as in connectionDropped, but the fallback code 20 is posted at
			// once instead of after a delay.
			if (error == 2 && !isOneToOne) {
				UiUtils.logLn("PG: HOST_IS_OFF: DropinConnectionListener: onConnectionDropped: error : " + error
						+ " : description : " + description);
				activity.messageHandler.sendEmptyMessage(25);
			} else {
				activity.messageHandler.sendEmptyMessage(20);
			}
		}

		@Override
		public void connectionRestored() {
			Log.DEBUG(tag, "callback:onConnectionRestored");
			activity.messageHandler.sendEmptyMessage(21);
		}

		@Override
		public void roomInfoUpdated(final RoomInfo roomInfo) {
			Log.DEBUG(tag, "callback::onRoomInfoUpdated");
			// updateRoomInfo runs through runOnUiThread, so it executes on the activity's main
			// thread whichever thread delivered this callback.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.updateRoomInfo(roomInfo);
				}
			});
		}

		@Override
		public void streamAdapted(boolean makeVisibleAdapted, final float newFps, int vTimeBase, int aTimeBase, float aFrameInterval) {
			Log.DEBUG(tag, "callback:onStreamAdapted: " + newFps);
			// Only newFps reaches the activity; the other adaptation arguments are dropped here.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.adaptFps(newFps);
				}
			});
		}

		@Override
		public void incomingLmmd(final int useThis, final int w, final int h, final int x, final int y, final int version) {
			Log.DEBUG(tag, "callback:onIncomingLmmd: " + useThis + " " + w + " " + h + " " + x + " " + y + " " + version);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This single-region path passes true as the last argument, while lmmdReceived
					// passes false with a list of regions.
					activity.onIncomingLmmd(useThis, w, h, x, y, version, true);
				}
			});
		}

		@Override
		public void lmmdReceived(final ArrayList<LMMD> lmmds) {
			Log.DEBUG(tag, "callback:onIncomingLmmdNv");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.DEBUG(tag, "using non-PIP lmmd");
					activity.onLmmdReceived(lmmds, false);
				}
			});
		}

		@Override
		public void makeVisibleResult(int result) {
			Log.DEBUG(tag, "callback:resultOfMakeVisible: " + result);
		}

		@Override
		public void makeRoomPublicResult(int result) {
			Log.DEBUG(tag, "callback:resultOfMakeRoomPublic: " + result);
		}

		@Override
		public void updateRoomResult(final int result) {
			Log.DEBUG(tag, "callback:resultOfUpdateRoom: " + result);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A result of 0 becomes true and any other value becomes false; for example, 0
					// gives true and 3 gives false.
					activity.onUpdateRoomResult(result == 0);
				}
			});
		}

		@Override
		public void metaDataReceived() {
			Log.DEBUG(tag, "callback:callDelegateSetReceivedMetaData");
		}
	};
}
