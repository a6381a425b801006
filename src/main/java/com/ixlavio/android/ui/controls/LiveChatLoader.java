/*
 * Runs the loading phase of a call for one of three hosts: a live chat, a drop-in activity or a
 * background service, each constructor setting only one of them. startLoading asks
 * LiveChatConnector to connect for that host and arms a 25 second timeout; in live chat mode with
 * preview enabled it also plays a looping preview video. finishLoading ends loading once: it
 * cancels the timeout, stops the video, and on failure closes or ends the host with the matching
 * popup or stops the service. The live chat and drop-in constructors also stop
 * OncamBackgroundDropinService; the background-service constructor does not.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.widget.VideoView;

import com.ixlavio.android.R;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public class LiveChatLoader {

   private static final boolean LOG_ENABLED = false;
   private static final String TAG = LiveChatLoader.class.getSimpleName();
   
   private OncamLiveChat liveChat;
   
   private VideoView videoPreloader = null;
   
   /**
    * Set only in live chat mode by initVideoUris; playVideo is reached only when liveChat is
    * non-null.
    */
   private String loopingVideoUri, oneShotVideoUri;
   
   private Handler timeoutHandler = null;
   /**
    * Delay before the timeout Runnable in startLoading fires if finishLoading has not run: 25000
    * ms.
    */
   public static final int LOADING_TIMEOUT_MS = 25000; // 25 seconds
   
   private OncamDropinTransparentActivity dropinActivity;
   private OncamBackgroundDropinService backgroundService;
   
   /**
    * Once true, finishLoading does nothing; nothing resets it, so each loader handles one loading
    * attempt.
    */
   private boolean loadingFinished = false;
   
   /**
    * Set in startLoading when the preview video starts; it makes both the timeout and a failed
    * finish take the preview path.
    */
   private boolean showingPreview = false;
   
   public LiveChatLoader(OncamLiveChat liveChat) {
      Log.DEBUG(TAG, "live call mode");
      this.liveChat = liveChat;
      initVideoUris(liveChat);
      stopBackgroundService(liveChat);
   }
   
   public LiveChatLoader(OncamDropinTransparentActivity dropinActivity) {
      Log.DEBUG(TAG, "dropin mode");
      this.dropinActivity = dropinActivity;
      stopBackgroundService(dropinActivity);
   }
   
   public LiveChatLoader(OncamBackgroundDropinService backgroundService) {
      Log.DEBUG(TAG, "incoming dropin background mode");
      this.backgroundService = backgroundService;
   }
   
   public void startLoading(String room, int hostUserId, String hostUserName, boolean oneToOne, boolean isPublic, int originalHostUserId, int[] oncamids, boolean videoCallEnabled) {
      UiUtils.logLn("PG: NO_INCOMING: LiveChatLoader: startLoading");
      
      Log.TRACE(TAG, "startLoading");
      // The host is picked in the same order in every branch: live chat, then drop-in activity,
      // then the background service when both other fields are null.
      if (liveChat != null) {
         if (liveChat.previewEnabled) {
            showingPreview = true;
            playVideo(true);
         }
         LiveChatConnector.establishConnection(liveChat, room, hostUserId, hostUserName, oneToOne, isPublic, originalHostUserId, oncamids, videoCallEnabled);
      } else if (dropinActivity != null) {
         LiveChatConnector.establishConnection(dropinActivity, room, hostUserId, hostUserName, oneToOne, isPublic, originalHostUserId, oncamids, videoCallEnabled);
      } else {
         LiveChatConnector.establishConnection(backgroundService, room, hostUserId, hostUserName, oneToOne, isPublic, originalHostUserId, oncamids, videoCallEnabled);
      }
      
      // new Handler() binds to the calling thread's Looper, so startLoading must run on a thread
      // that has one.
      timeoutHandler = new Handler();
      
      timeoutHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            UiUtils.logLn("PG: NO_INCOMING: LiveChatLoader: startLoading: timeout");
            
            Log.ERROR(TAG, "Timeout reached before connection is established");
            
            // On timeout: with a preview, or for an outgoing live call or a drop-in host, loading
            // fails through finishLoading(false); an incoming live call calls onLoadingTimeout; a
            // drop-in guest gets the connection problem popup; background service mode does
            // nothing.
            if (showingPreview) {
               LiveChatLoader.this.finishLoading(false);
            } else if (liveChat != null) {
               if (liveChat.isOutgoingCall()) {
                  LiveChatLoader.this.finishLoading(false);
               } else {
                  liveChat.onLoadingTimeout();
               }
            } else if (dropinActivity != null) {
               if (dropinActivity.hostMode) {
                  LiveChatLoader.this.finishLoading(false);
               } else {
                  dropinActivity.showConnectionProblemPopup();
               }
            }
         }
      }, LOADING_TIMEOUT_MS);
   }
   
   public void finishLoading(boolean success) {
      if (!loadingFinished) {
         loadingFinished = true;
         Log.DEBUG(TAG, "Loading finished. Success = " + success);
         // timeoutHandler is null when finishLoading runs before startLoading; otherwise removing
         // its callbacks keeps the timeout from firing after loading has ended.
         if(timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
         stopVideoPlayback();
         
         // On success only the timeout and the preview video are stopped.
         if (!success) {
            
            if (liveChat != null) {
               
               if (!liveChat.isFinishing()) {
                  
                  // With a preview showing, failure plays the one-shot video instead of closing at
                  // once; that video's completion listener closes the call UI.
                  if (!showingPreview) {
                     
                     UiUtils.logLn("PG: NO_INCOMING: LiveChatLoader: finishLoading (closeCallUI): success: "+ success);
                     liveChat.closeCallUi(false);
                     
                     // Choosing which popup to show, if any
                     if (!liveChat.isOutgoingCall() && liveChat.inIncomingCallScreen) {
                        Log.DEBUG(TAG, "not showing CALL ENDED popup because user was in incoming call screen");
                     } else if (liveChat.isOutgoingCall() && liveChat.canShowPopup()) {
                        Log.DEBUG(TAG, "showing CALL FAILED popup");
                        if(!liveChat.isEndedByUser())
                           UiUtils.popupAlertActivity(liveChat.getApplicationContext(), R.string.alert, R.string.failed_title);
                     } else if (liveChat.canShowPopup()) {
                        Log.DEBUG(TAG, "showing CALL ENDED popup");
                        UiUtils.popupAlertActivity(liveChat.getApplicationContext(), R.string.alert, R.string.end_title);
                     }
                  } else
                     playVideo(false);
               }
               
            } else if (dropinActivity != null) {
               if (!dropinActivity.isFinishing()) {
                  
                  // A one-to-one drop-in that is not in host mode ends with the connection problem
                  // message; every other drop-in ends with the failed title.
                  if (dropinActivity.isOneToOne() && !dropinActivity.hostMode) {
                     UiUtils.logLn("PG: ONCAM_IS_UNAVAILABLE: LiveChatLoader: finishLoading: dropinContext");
                     dropinActivity.endWithAlert(R.string.popup_connection_problem, false);
                  } else
                     dropinActivity.endWithAlert(R.string.failed_title, false);
               }
            } else {
               // In background mode a failed load stops the service itself.
               backgroundService.stopSelf();
            }
         }
      }
   }
   
   private void playVideo(boolean loop) {
      
      // The final copy lets the anonymous Runnable and listeners below read the flag.
      final boolean looping = loop;
      
      // videoPreloader is assigned inside the posted Runnable, so stopVideoPlayback sees null if
      // it runs before this Runnable does.
      liveChat.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            videoPreloader = (VideoView) LiveChatLoader.this.liveChat
               .findViewById(R.id.videopreloader);
            
            videoPreloader.setVideoURI(Uri.parse(looping ? loopingVideoUri
               : oneShotVideoUri));
            
            videoPreloader.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
               @Override
               public void onPrepared(MediaPlayer mp) {
                  // Looping is set in onPrepared because the MediaPlayer is only handed over once
                  // the video is prepared.
                  mp.setLooping(looping);
                  videoPreloader.start();
               }
            });

            videoPreloader.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
               @Override
               public void onCompletion(MediaPlayer mp) {
                  // Only the one-shot video closes the call UI when it completes; the looping
                  // preview is stopped by stopVideoPlayback instead.
                  if (!looping) {
                     liveChat.closeCallUi(false);
                  }
               }
            });
         }
      });
   }
   
   private void stopVideoPlayback() {
      // Any exception from stopPlayback is caught and ignored.
      try {
         if (videoPreloader != null)
            videoPreloader.stopPlayback();
      } catch (Exception exc) {
      }
   }
   
   public void stopPlayback() {
      stopVideoPlayback();
   }
   
   private void initVideoUris(Context context) {
      // Both URIs use the android.resource scheme with the app's package name followed by a
      // numeric resource id.
      loopingVideoUri = "android.resource://" + context.getPackageName() + "/2131099657";
      oneShotVideoUri = "android.resource://" + context.getPackageName() + "/2131099658";
   }
   
   private void stopBackgroundService(Context context) {
      // An explicit Intent for the background drop-in service; stopService has no effect if that
      // service is not running.
      Intent i = new Intent(context, OncamBackgroundDropinService.class);
      context.stopService(i);
   }
   
}
