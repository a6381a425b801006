/*
 * Relays events from the shared ClientDelegate to the OncamBackgroundDropinService given at
 * construction. register() adds one listener to the delegate and unregister() removes that same
 * listener, so events reach the service only between those calls. Host, publishing and connection
 * events become empty messages with integer codes on the service's UIHandler. Room info and stream
 * adaptation are posted as tasks to the MAIN_THREAD_NAME AsyncNetworkThread. Incoming lmmd data
 * goes straight to the service on the calling thread, and every other callback only logs.
 */
package com.ixlavio.android.ui.controls;

import com.ixlavio.android.client.ClientDelegate;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;

import java.util.ArrayList;

public class DropinClientManager
{
	private static final String TAG = DropinClientManager.class.getSimpleName();
	
	private OncamBackgroundDropinService service;
	
	public DropinClientManager(OncamBackgroundDropinService service)
	{
		this.service = service;
	}
	
	/**
	 * Pair each call with unregister(); both use the same clientListener field, so removal finds
	 * the instance that was added.
	 */
	public void register()
	{
		ClientDelegate.getInstance().addListener(clientListener);
	}
	
	public void unregister()
	{
		ClientDelegate.getInstance().removeListener(clientListener);
	}
	
	// Forwards client events to the service's UI handler as message codes
	private ClientDelegate.ClientListener clientListener = new ClientDelegate.ClientListener()
	{
		@Override
		public void hostLeft()
		{
			// In a one-to-one drop-in the host leaving is only logged; message 23 is sent for any
			// other drop-in.
			boolean isOneToOneDropin = service.isOneToOneDropin();
			Log.DEBUG(TAG, "callback:onHostLeft: " + isOneToOneDropin);
			if (!isOneToOneDropin)
			{
				service.UIHandler.sendEmptyMessage(23);
			}
		}
		
		@Override
		public void hostEntered()
		{
			Log.DEBUG(TAG, "callback:onHostEntered");
			service.UIHandler.sendEmptyMessage(22);
		}
		
		@Override
		public void publishingStarted()
		{
			Log.DEBUG(TAG, "callback:onPublishingStarted");
			service.UIHandler.sendEmptyMessage(14);
		}
		
		@Override
		public void publishingStopped()
		{
			Log.DEBUG(TAG, "callback:onPublishingStopped");
			service.UIHandler.sendEmptyMessage(15);
		}
		
		@Override
		public void connectionEstablished(boolean hostpresent)
		{
			// hostpresent is only logged: message 16 goes out whether or not the host is present.
			Log.DEBUG(TAG, "callback:onConnectionEstablished: " + hostpresent);
			service.UIHandler.sendEmptyMessage(16);
		}
		
		@Override
		public void userInviteResult(int success, UserInfo userInfo)
		{
			Log.DEBUG(TAG, "callback:resultOfUserInvite: " + success);
		}
		
		@Override
		public void userKickResult(int success, UserInfo userInfo)
		{
			Log.DEBUG(TAG, "callback:resultOfUserKick: " + success);
		}
		
		@Override
		public void setRoomTitleResult(int success)
		{
			Log.DEBUG(TAG, "callback:resultOfSetRoomTitle: " + success);
		}
		
		@Override
		public void startRecordingResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfStartRecording: " + returnVal);
		}
		
		@Override
		public void stopRecordingResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfStopRecording: " + returnVal);
		}
		
		@Override
		public void cancelRecordingResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfCancelRecording: " + returnVal);
		}
		
		@Override
		public void recordingStarted()
		{
			Log.DEBUG(TAG, "callback:onRecordingStarted");
		}
		
		@Override
		public void recordingStopped()
		{
			Log.DEBUG(TAG, "callback:onRecordingStopped");
		}
		
		@Override
		public void recordingCancelled()
		{
			Log.DEBUG(TAG, "callback:onRecordingCancelled");
		}
		
		@Override
		public void incomingKick()
		{
			Log.DEBUG(TAG, "callback:onIncomingKick");
		}
		
		@Override
		public void incomingInvite()
		{
			Log.DEBUG(TAG, "callback:onIncomingInvite");
		}
		
		@Override
		public void playbackStarted()
		{
			Log.DEBUG(TAG, "callback:onPlaybackStarted");
		}
		
		@Override
		public void playbackStopped()
		{
			Log.DEBUG(TAG, "callback:onPlaybackStopped");
		}
		
		@Override
		public void videoInputPaused()
		{
			Log.DEBUG(TAG, "callback:onVideoInputPaused");
		}
		
		@Override
		public void videoInputResumed()
		{
			Log.DEBUG(TAG, "callback:onVideoInputResumed");
		}
		
		@Override
		public void audioInputPaused()
		{
			Log.DEBUG(TAG, "callback:onAudioInputPaused");
		}
		
		@Override
		public void audioInputResumed()
		{
			Log.DEBUG(TAG, "callback:onAudioInputResumed");
		}
		
		@Override
		public void userPaused(String senderId)
		{
			Log.DEBUG(TAG, "callback:onIncomingUserPause: " + senderId);
		}
		
		@Override
		public void userUnpaused(String senderId)
		{
			Log.DEBUG(TAG, "callback:onIncomingUserUnpause: " + senderId);
		}
		
		@Override
		public void connectionDropped(int code, String message)
		{
			Log.DEBUG(TAG, "callback:onConnectionDropped: " + code + " " + message);
			// Unlike the other connection events, the drop message is delayed by 1000 ms, and the
			// code and message reach only the log.
			service.UIHandler.sendEmptyMessageDelayed(18, 1000);
		}
		
		@Override
		public void connectionFailed(int code, String message)
		{
			Log.DEBUG(TAG, "callback:onConnectionFailed: " + code + " " + message);
			// The failure code and text are not passed on; the handler only sees code 20.
			service.UIHandler.sendEmptyMessage(20);
		}
		
		@Override
		public void connectionRestored()
		{
			Log.DEBUG(TAG, "callback:onConnectionRestored");
			service.UIHandler.sendEmptyMessage(21);
		}
		
		@Override
		public void roomInfoUpdated(final RoomInfo roomInfo)
		{
			Log.DEBUG(TAG, "callback::onRoomInfoUpdated");
			// roomInfo is final so the posted Runnable can capture it; updateRoomInfo then runs on
			// the named network thread, not on the thread that delivered the callback.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
			{
				@Override
				public void run()
				{
					service.updateRoomInfo(roomInfo);
				}
			});
		}
		
		@Override
		public void streamAdapted(boolean decrease, final float fps, int rate, int delta, float rtt)
		{
			Log.DEBUG(TAG, "callback:onStreamAdapted: " + fps);
			// Only fps is passed on, and the capture rate change runs on the named network thread;
			// decrease, rate, delta and rtt are dropped.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
			{
				@Override
				public void run()
				{
					service.adaptCaptureFPS(fps);
				}
			});
		}
		
		@Override
		public void incomingLmmd(int alpha, int r, int g, int b, int startIndex, int endTime)
		{
			Log.DEBUG(TAG, "callback:onIncomingLmmd: " + alpha + " " + r + " " + g + " " + b + " " + startIndex + " " + endTime);
			// Unlike room info, this call and lmmdReceived reach the service synchronously; the
			// trailing flag is true here and false for the list form.
			service.onIncomingLmmd(alpha, r, g, b, startIndex, endTime, true);
		}
		
		@Override
		public void lmmdReceived(ArrayList<LMMD> lmmdList)
		{
			Log.DEBUG(TAG, "callback:onIncomingLmmdNv");
			service.onIncomingLmmdNv(lmmdList, false);
		}
		
		@Override
		public void makeVisibleResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfMakeVisible: " + returnVal);
		}
		
		@Override
		public void makeRoomPublicResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfMakeRoomPublic: " + returnVal);
		}
		
		@Override
		public void updateRoomResult(int returnVal)
		{
			Log.DEBUG(TAG, "callback:resultOfUpdateRoom: " + returnVal);
		}
		
		@Override
		public void metaDataReceived()
		{
			Log.DEBUG(TAG, "callback:callDelegateSetReceivedMetaData");
		}
	};
}
