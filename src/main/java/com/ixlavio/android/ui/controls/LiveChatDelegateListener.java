/*
 * Relays callbacks from the ClientDelegate singleton to OncamLiveChat. register adds the listener
 * field to the delegate and unregister removes the same object. Most callbacks become empty
 * messages with integer codes on liveChat.uiHandler. Callbacks that carry data (room info, stream
 * scale, LMMD values, room update results) are instead posted with runOnUiThread so the values
 * reach live chat methods directly. Several callbacks only log. Connection drops and failures
 * split on error code 2. The delayed messages for the host leaving and for a dropped connection
 * are removed before another is sent, so only one is pending at a time.
 */
package com.ixlavio.android.ui.controls;

import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.client.ClientDelegate;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.RoomInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

/**
 * Forwards client delegate callbacks to the live chat as UI handler message codes or UI thread calls.
 */
public class LiveChatDelegateListener {

   private static final String TAG = LiveChatDelegateListener.class.getSimpleName();
   
   private OncamLiveChat liveChat;
   
   public LiveChatDelegateListener(OncamLiveChat liveChat) {
      this.liveChat = liveChat;
   }
   
   public void register() {
      ClientDelegate.getInstance().addListener(listener);
   }

   public void unregister() {
      ClientDelegate.getInstance().removeListener(listener);
   }
   
   /**
    * One listener object is created per instance, so removeListener in unregister matches the one
    * added by register.
    */
   private ClientDelegate.ClientListener listener = new ClientDelegate.ClientListener() {
      
      @Override
      public void hostLeft() {
         Log.DEBUG(TAG, "callback:onHostLeft");
         // Message 23 is delayed 5000 ms while connected and sent at once otherwise; hostEntered
         // removes a pending 23, so a host who returns within those 5 seconds cancels it.
         liveChat.uiHandler.sendEmptyMessageDelayed(23,
            liveChat.isConnected() ? 5000L : 0L);
         }
      
      @Override
      public void hostEntered() {
         Log.DEBUG(TAG, "callback:onHostEntered");
         // A pending host-left message is removed before 22 is sent.
         liveChat.uiHandler.removeMessages(23);
         liveChat.uiHandler.sendEmptyMessage(22);
      }
      
      @Override
      public void publishingStarted() {
         Log.DEBUG(TAG, "callback:onPublishingStarted");
         liveChat.uiHandler.sendEmptyMessage(14);
      }

      @Override
      public void publishingStopped() {
         Log.DEBUG(TAG, "callback:onPublishingStopped");
         liveChat.uiHandler.sendEmptyMessage(15);
      }

      @Override
      public void connectionEstablished(boolean arePublishing) {
         Log.DEBUG(TAG, "callback:onConnectionEstablished: " + arePublishing);
         // Code 17 is sent when arePublishing is true and 16 when it is false.
         if(arePublishing)
            liveChat.uiHandler.sendEmptyMessage(17);
         else
            liveChat.uiHandler.sendEmptyMessage(16);
      }
      
      @Override
      public void userInviteResult(int result, UserInfo userInfo) {
         Log.DEBUG(TAG, "callback:resultOfUserInvite: " + result);
      }
      
      @Override
      public void userKickResult(int result, UserInfo userInfo) {
         Log.DEBUG(TAG, "callback:resultOfUserKick: " + result);
      }
      
      @Override
      public void setRoomTitleResult(int result) {
         Log.DEBUG(TAG, "callback:resultOfSetRoomTitle: " + result);
      }
      
      @Override
      public void startRecordingResult(int result) {
         Log.DEBUG(TAG, "callback:resultOfStartRecording: " + result);
         // A result of 0 sends 6; any other result sends 8, the same failure code
         // stopRecordingResult and cancelRecordingResult use.
         if(result == 0)
            liveChat.uiHandler.sendEmptyMessage(6);
         else
            liveChat.uiHandler.sendEmptyMessage(8);
      }
      
      @Override
      public void stopRecordingResult(int result) {
         Log.DEBUG(TAG, "callback:resultOfStopRecording: " + result);
         if(result == 0)
            liveChat.uiHandler.sendEmptyMessage(7);
         else
            liveChat.uiHandler.sendEmptyMessage(8);
      }
      
      @Override
      public void cancelRecordingResult(int result) {
         Log.DEBUG(TAG, "callback:resultOfCancelRecording: " + result);
         // A successful cancel sends nothing here; recordingCancelled sends 11 separately.
         if(result != 0)
            liveChat.uiHandler.sendEmptyMessage(8);
      }
      
      @Override
      public void recordingStarted() {
         Log.DEBUG(TAG, "callback:onRecordingStarted");
         liveChat.uiHandler.sendEmptyMessage(9);
      }
      
      @Override
      public void recordingStopped() {
         Log.DEBUG(TAG, "callback:onRecordingStopped");
         liveChat.uiHandler.sendEmptyMessage(10);
      }

      @Override
      public void recordingCancelled() {
         Log.DEBUG(TAG, "callback:onRecordingCancelled");
         liveChat.uiHandler.sendEmptyMessage(11);
      }
      
      @Override
      public void incomingKick() {
         Log.DEBUG(TAG, "callback:onIncomingKick");
      }
      
      @Override
      public void incomingInvite() {
         Log.DEBUG(TAG, "callback:onIncomingInvite");
      }
      
      @Override
      public void playbackStarted() {
         Log.DEBUG(TAG, "callback:onPlaybackStarted");
         liveChat.uiHandler.sendEmptyMessage(2);
      }
      
      @Override
      public void playbackStopped() {
         Log.DEBUG(TAG, "callback:onPlaybackStopped");
      }
      
      @Override
      public void videoInputPaused() {
         Log.DEBUG(TAG, "callback:onVideoInputPaused");
      }
      
      @Override
      public void videoInputResumed() {
         Log.DEBUG(TAG, "callback:onVideoInputResumed");
      }
      
      @Override
      public void audioInputPaused() {
         Log.DEBUG(TAG, "callback:onAudioInputPaused");
      }
      
      @Override
      public void audioInputResumed() {
         Log.DEBUG(TAG, "callback:onAudioInputResumed");
      }
      
      @Override
      public void userPaused(String userId) {
         Log.DEBUG(TAG, "callback:onIncomingUserPause: " + userId);
      }
      
      @Override
      public void userUnpaused(String userId) {
         Log.DEBUG(TAG, "callback:onIncomingUserUnpause: " + userId);
      }
      
      @Override
      public void connectionDropped(final int error, final String description) {
         UiUtils.logLn("PG: 2729: ClientDelegate.IDelegateListener: onConnectionDropped: error: " + error + " : description: " + description);
         Log.DEBUG(TAG, "callback:onConnectionDropped: " + error + " " + description);
         // error 2: host is off
         if (error == 2) {
            UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: onConnectionDropped: error : "+ error + " : description : " + description);
            liveChat.uiHandler.sendEmptyMessage(25);
         }
         else {
            // Removing pending 18 before sending it again 1000 ms later collapses drops that come
            // less than a second apart into one message, sent a second after the last drop.
            liveChat.uiHandler.removeMessages(18);
            liveChat.uiHandler.sendEmptyMessageDelayed(18, 1000);
         }
      }
      
      @Override
      public void connectionFailed(final int error, final String description) {
         Log.DEBUG(TAG, "callback:onConnectionFailed: " + error + " " + description);
         // Error 2 sends 25, as in connectionDropped; any other error sends 20 immediately, with
         // no delay or removal of earlier messages.
         if (error == 2) {
            UiUtils.logLn("PG: HOST_IS_OFF: LiveChatListener: onConnectionFailed: error : "+ error + " : description : " + description);
            liveChat.uiHandler.sendEmptyMessage(25);
         }
         else
            liveChat.uiHandler.sendEmptyMessage(20);
      }
      
      @Override
      public void connectionRestored() {
         Log.DEBUG(TAG, "callback:onConnectionRestored");
         liveChat.uiHandler.sendEmptyMessage(21);
      }
      
      @Override
      public void roomInfoUpdated(final RoomInfo roomInfo) {
         Log.DEBUG(TAG, "callback::onRoomInfoUpdated");
         // Callbacks with arguments run on the UI thread through runOnUiThread, using the final
         // parameters captured by the Runnable.
         liveChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               liveChat.updateRoomInfo(roomInfo);
            }
         });
      }
      
      @Override
      public void streamAdapted(final boolean isBW, final float adaptedScale, final int maxBW, final int bw1Hour, final float adaptationFactor) {
         Log.DEBUG(TAG, "callback:onStreamAdapted: " + adaptedScale);
         liveChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Only adaptedScale is passed on; the bandwidth values and adaptation factor are
               // not used.
               liveChat.applyStreamScale(adaptedScale);
            }
         });
      }
      
      @Override
      public void incomingLmmd(final int brightness, final int contrast, final int blacklevel, final int sharpness, final int saturation, final int gamma) {
         Log.DEBUG(TAG, "callback:onIncomingLmmd: " + brightness + " " + contrast + " " + blacklevel + " " + sharpness + " " + saturation + " " + gamma);
            liveChat.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  liveChat.applyLmmd(brightness, contrast, blacklevel, sharpness, saturation, gamma, true);
               }
            });
      }
      
      @Override
      public void lmmdReceived(final ArrayList<LMMD> lmmds) {
         Log.DEBUG(TAG, "callback:onIncomingLmmdNv");
         liveChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // pipMode is read when the Runnable runs on the UI thread; in PIP mode the received
               // list is ignored and ClientConnection.getLmmdNv(true) supplies the values.
               if((liveChat.pipMode))
               {
                  Log.DEBUG(TAG, "using PIP lmmd");
                  liveChat.applyLmmdList(ClientConnection.getLmmdNv(true), false);
               }
               else
               {
                  Log.DEBUG(TAG, "using non-PIP lmmd");
                  liveChat.applyLmmdList(lmmds, false);
               }
            }
         });
      }
      
      @Override
      public void makeVisibleResult(int result) {
         Log.DEBUG(TAG, "callback:resultOfMakeVisible: " + result);
      }
      
      @Override
      public void makeRoomPublicResult(final int result) {
         Log.DEBUG(TAG, "callback:resultOfMakeRoomPublic: " + result);
         liveChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // The int result becomes a boolean: 0 gives true, any other value gives false.
               liveChat.onMakeRoomPublicResult((result == 0));
            }
         });
      }
      
      @Override
      public void updateRoomResult(final int result) {
         Log.DEBUG(TAG, "callback:resultOfUpdateRoom: " + result);
         liveChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               liveChat.onUpdateRoomResult((result == 0));
            }
         });
      }
      
      @Override
      public void metaDataReceived() {
         Log.DEBUG(TAG, "callback:callDelegateSetReceivedMetaData");
      }
   };
}
