/*
 * Drives the live chat screen's visual and haptic effects by reading and changing fields and
 * methods of the OncamLiveChat passed to the constructor. buzz plays a vibration pattern and a
 * sound clip, then calls slideUserListIn. That method shows the user list with a slide and
 * re-anchors the right controls, right panel, video container margin and bottom controls;
 * slideUserListOut reverses those layout rules. In compact layouts the record button is moved
 * aside while the list is open, and the recordButtonMoved flag stops the move and undo from being
 * applied twice. The pulse view gets a grow animation at call start and a shrink-then-contract
 * chain at the end; release drops the live chat reference, so no other method should be called
 * after it.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;

public class LiveChatAnimator {
   
   private static final String TAG = LiveChatAnimator.class.getSimpleName();

   /**
    * Duration in milliseconds shared by both user-list slide animations and by the short rebound
    * slide played after the list arrives.
    */
   private static final int ANIMATION_DURATION = 300;
   
   /**
    * Vibration on and off durations in milliseconds; buzz builds its pattern by alternating these
    * two values.
    */
   private static final int VIBRATE_PULSE_MS = 200;
   private static final int VIBRATE_PAUSE_MS = 200;
   
   /**
    * Fraction of liveChat.screenWidth the user list travels when sliding; on a 1080 px wide screen
    * it starts or ends 0.4 * 1080 = 432 px right of its resting place.
    */
   public static final float SLIDE_RATIO = 0.4f;

   /**
    * Kept as a field so cancelBuzz can stop a pattern that is still running; it stays null until
    * the first buzz.
    */
   private Vibrator vibrator;
   /**
    * Player for the current buzz clip; buzz releases the previous one before creating a new one,
    * and cancelBuzz releases it and sets it to null.
    */
   private MediaPlayer buzzPlayer;
   /**
    * Set by cancelBuzz and cleared by enableBuzz; while it is true, buzz does nothing at all,
    * including the user list slide.
    */
   private boolean buzzStopped = false;
   /**
    * True while the record button is anchored middle left; both moveRecordButton and
    * undoMoveRecordButton check it so each only acts from the opposite state.
    */
   private boolean recordButtonMoved = false;

   private OncamLiveChat liveChat;

   public LiveChatAnimator(OncamLiveChat liveChat) {
      this.liveChat = liveChat;
   }

   /***
    * Cancels the current buzz and blocks further buzzing.
    */
   public void cancelBuzz() {
      if(vibrator != null)
         vibrator.cancel();
      // The player is stopped only if it is playing, but always released and set to null, so a
      // second cancelBuzz skips this block and the next buzz creates a fresh player.
      if(buzzPlayer != null) {
         if(buzzPlayer.isPlaying())
            buzzPlayer.stop();
         buzzPlayer.release();
         buzzPlayer = null;
      }
      // Set even when nothing was buzzing, so buzz stays blocked until enableBuzz is called.
      buzzStopped = true;
   }

   /***
    * Allows buzzing again and refreshes the call UI if the pulse view is visible.
    */
   public void enableBuzz() {
      // The call UI is refreshed only while the pulse view is visible; the flag is cleared in
      // either case.
      if(liveChat.pulseView.getVisibility() == View.VISIBLE)
         liveChat.refreshCallUi();
      buzzStopped = false;
   }

   /***
    * Buzzes the user with a pattern of vibrations and a sound clip, then slides the user list in.
    * Does nothing while buzzing is cancelled.
    * <p>
    * Vibration pattern :<br>
    * (Initial) 0 ms cooldown<br>
    * 200 ms (1) vibration - 200 ms cooldown<br>
    * 200 ms (2) vibration - 200 ms cooldown<br>
    * 200 ms (3) vibration<br>
    */
   public void buzz() {
      if(!buzzStopped) {
         Log.TRACE(TAG, "Buzzing the user");
         // Android reads this array as alternating off and on durations starting with off: a 0 ms
         // wait, then three 200 ms pulses separated by 200 ms pauses, 1000 ms in total. The -1
         // repeat index passed to vibrate plays it once.
         long[] pattern = {0, VIBRATE_PULSE_MS, VIBRATE_PAUSE_MS, VIBRATE_PULSE_MS, VIBRATE_PAUSE_MS, VIBRATE_PULSE_MS};
         vibrator = (Vibrator) liveChat.getSystemService(Context.VIBRATOR_SERVICE);
         // Releasing the old player first keeps a second buzz before cancelBuzz from leaving the
         // previous player unreleased.
         if(buzzPlayer != null)
            buzzPlayer.release();
         buzzPlayer = MediaPlayer.create(liveChat, R.raw.sound_clip);
         vibrator.vibrate(pattern, -1);
         buzzPlayer.start();

         // slideUserListIn returns early when the list is already visible or the live chat is not
         // connected, so repeated buzzes do not replay the slide.
         slideUserListIn();
      }
   }

   /***
    * This methods moves the record button from bottom right to middle left while user list is shown.
    * Additional RelativeLayout manipulation applied to move the component both vertically and horizontally.
    */
   public void moveRecordButton() {
      Log.TRACE(TAG, "moveRecordButton");
      if(recordButtonMoved){
         Log.DEBUG(TAG, "already moved");
         return;
      }

      recordButtonMoved = true;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveChat.recordButton.getLayoutParams();
      // Passing 0 to addRule removes the right and bottom anchors so they cannot conflict with the
      // left and vertical-center rules added next; setLayoutParams then requests a new layout.
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      liveChat.recordButton.setLayoutParams(params);
   }

   /***
    * This undoes the previous manipulation on record button (@see #moveRecordButton()).
    */
   public void undoMoveRecordButton() {
      Log.TRACE(TAG, "undoMoveRecordButton");
      if(!recordButtonMoved) {
         Log.DEBUG(TAG, "already in original position");
         return;
      }

      // In videoLayoutMode 2 or 5 the method returns with recordButtonMoved still true, so a later
      // call can try again.
      if(liveChat.videoLayoutMode == 2 || liveChat.videoLayoutMode == 5) {
         Log.DEBUG(TAG, "cant move due to lower right video preview");
         return;
      }

      // While the user list is visible the button stays out of the way; slideUserListOut hides the
      // list before calling this method, so that path passes this check.
      if(liveChat.userList.getVisibility() == View.VISIBLE){
         Log.DEBUG(TAG, "cant move due to userlist visible");
         return;
      }

      // The flag is cleared only after every guard has passed, keeping it in step with the actual
      // layout rules.
      recordButtonMoved = false;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveChat.recordButton.getLayoutParams();
      params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      liveChat.recordButton.setLayoutParams(params);
   }

   /***
    * This method slides the user list into the user visible area with animation.
    */
   public void slideUserListIn(){
      // Does nothing if the list is already shown or the live chat is not connected.
      if(liveChat.userList.getVisibility() == View.VISIBLE || !liveChat.isConnected())
         return;

      Log.DEBUG(TAG, "The user slided left");

      liveChat.userList.setVisibility(View.VISIBLE);
      // Moves the list horizontally from SLIDE_RATIO * screenWidth pixels to the right back to its
      // layout position, with no vertical movement.
      TranslateAnimation listSlideAnim = new TranslateAnimation(SLIDE_RATIO * liveChat.screenWidth, 0, 0, 0);
      listSlideAnim.setFillAfter(true);
      listSlideAnim.setDuration(ANIMATION_DURATION);
      listSlideAnim.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // When the first slide ends, a second slide runs from 100 px left of the resting place
            // back to 0 after a 50 ms offset, with a decelerating interpolator.
            TranslateAnimation invertedSlideAnim = new TranslateAnimation(-100, 0, 0, 0);
            invertedSlideAnim.setStartOffset(50);
            invertedSlideAnim.setDuration(ANIMATION_DURATION);
            invertedSlideAnim.setFillAfter(true);
            invertedSlideAnim.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.decelerate_interpolator));
            // The previous animation is detached before the new one is attached to the list.
            liveChat.userList.setAnimation(null);
            liveChat.userList.setAnimation(invertedSlideAnim);
         }
         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });
      listSlideAnim.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.accelerate_decelerate_interpolator));
      liveChat.userList.setAnimation(null);
      liveChat.userList.setAnimation(listSlideAnim);

      // The right controls are anchored to the right of the sidebariconanchor view instead of the
      // parent's right edge, so they sit beside the opened list.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)liveChat.rightControls.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      params.addRule(RelativeLayout.RIGHT_OF, R.id.sidebariconanchor);
      liveChat.rightControls.setLayoutParams(params);

      // In the full layout the right panel follows the controls and the video container gets a
      // right margin equal to the list width so the list does not cover the video; in the compact
      // layout the record button is moved instead.
      if(!liveChat.compactLayout) {
         params = (RelativeLayout.LayoutParams)liveChat.rightPanel.getLayoutParams();
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
         params.addRule(RelativeLayout.RIGHT_OF, R.id.sidebariconanchor);
         liveChat.rightPanel.setLayoutParams(params);

         LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)liveChat.videoContainer.getLayoutParams();
         // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth returns the list's natural
         // width rather than a width limited by its parent.
         liveChat.userList.measure(0, 0);
         listParams.rightMargin = liveChat.userList.getMeasuredWidth();
         liveChat.videoContainer.setLayoutParams(listParams);
      }
      else {
         moveRecordButton(); /* moving record button out of the way while user list is opened */
      }

      // Bottom controls switch from horizontally centered to left aligned while the list is open.
      params = (RelativeLayout.LayoutParams)liveChat.bottomControls.getLayoutParams();
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      liveChat.bottomControls.setLayoutParams(params);
   }

   /***
    * This method slides the user list outside the user visible area with animation.
    */
   public void slideUserListOut(){
      // Acts only when the list is visible; otherwise the layout is left unchanged.
      if(liveChat.userList.getVisibility() == View.VISIBLE) {

         Log.DEBUG(TAG, "The user slided right");

         // The reverse slide runs from the resting place to SLIDE_RATIO * screenWidth pixels to
         // the right with an overshoot interpolator; the list is set GONE right after the
         // animation is attached.
         TranslateAnimation listSlideAnim = new TranslateAnimation(0, SLIDE_RATIO * liveChat.screenWidth, 0, 0);
         listSlideAnim.setDuration(ANIMATION_DURATION);
         listSlideAnim.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.overshoot_interpolator));

         liveChat.userList.setAnimation(null);
         liveChat.userList.setAnimation(listSlideAnim);
         liveChat.userList.setVisibility(View.GONE);

         // This may keep the button moved when videoLayoutMode is 2 or 5; the rest of the layout
         // is restored regardless.
         undoMoveRecordButton(); /* moving record button back if it is in moved state */

         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)liveChat.rightControls.getLayoutParams();
         params.addRule(RelativeLayout.RIGHT_OF, 0);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         liveChat.rightControls.setLayoutParams(params);

         if(!liveChat.compactLayout) {
            params = (RelativeLayout.LayoutParams)liveChat.rightPanel.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            liveChat.rightPanel.setLayoutParams(params);

            LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)liveChat.videoContainer.getLayoutParams();
            liveChat.userList.measure(0, 0);
            // Clearing the margin gives the video container back the width the open list took.
            listParams.rightMargin = 0;
            liveChat.videoContainer.setLayoutParams(listParams);
         }

         // Bottom controls return from left aligned to horizontally centered, the state
         // slideUserListIn replaced.
         params = (RelativeLayout.LayoutParams)liveChat.bottomControls.getLayoutParams();
         params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
         params.addRule(RelativeLayout.CENTER_HORIZONTAL);
         liveChat.bottomControls.setLayoutParams(params);
      }
   }

   /***
    * Plays the animations shown when the user joins a call
    * and marks the call as incoming in the call history.
    */
   public void initialAnimation() {
      Log.TRACE(TAG, "initialAnimation");
      // The grow animation is started first; when it ends its listener starts the call controller.
      startGrowAnimation();
      // The call request layout and its first child are both hidden, and the pulse view stays
      // visible for the call.
      liveChat.callRequestLayout.setVisibility(View.GONE);
      liveChat.callRequestLayout.getChildAt(0).setVisibility(View.GONE);
      liveChat.pulseView.setVisibility(View.VISIBLE);

      // prepareCallUi runs before refreshCallUi.
      liveChat.prepareCallUi();
      liveChat.refreshCallUi();

      // The call history update runs on the DbTaskExecutor rather than the calling thread;
      // liveChat.callId is read when the task runs, not when it is submitted.
      DbTaskExecutor.getInstance().submit(new Runnable() {
         @Override
         public void run() {
            CallHistoryDto.CallHistoryDtoHelper.updateCallStatus(liveChat.callId, "incoming");
         }
      });
   }

   /***
    * Plays the grow animation on the pulse view while joining a call and starts the call controller when it ends.
    * The controls are updated after two seconds.
    */
   private void startGrowAnimation() {
      Animation growAnimation = AnimationUtils.loadAnimation(liveChat, R.anim.grow);
      growAnimation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // The call controller starts only after the grow animation has finished.
            liveChat.getCallController().start();
         }
         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });
      liveChat.pulseView.clearAnimation();
      liveChat.pulseView.setAnimation(growAnimation);
      liveChat.pulseView.setVisibility(View.VISIBLE);
      // new Handler() binds to the calling thread's Looper, so this method must run on a thread
      // that has one, such as the UI thread; the controls are hidden 2000 ms later.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            // Any exception from setControlsVisible is caught and ignored, so the delayed task
            // does not throw on the handler's thread.
            try {
               liveChat.setControlsVisible(false);
            } catch (Exception exc) {
            }
         }
      }, 2000);
   }

   /***
    * Shows the provided view with a scale animation followed by an expand animation.
    * 
    * @param view
    *            The View to show.
    */
   public void showPopupView(final View view) {
      Log.TRACE(TAG, "showPopupView");
      // The popup plays popup_scale first; when it ends its listener attaches popup_expand. Both
      // keep their final state through setFillAfter(true).
      Animation firstPart = AnimationUtils.loadAnimation(liveChat, R.anim.popup_scale);
      firstPart.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.accelerate_decelerate_interpolator));
      firstPart.setFillAfter(true);

      firstPart.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
            Log.TRACE(TAG, "onAnimationStart");
         }

         @Override
         public void onAnimationEnd(Animation animation) {

            Log.TRACE(TAG, "onAnimationEnd");

            Animation secondPart = AnimationUtils.loadAnimation(liveChat, R.anim.popup_expand);
            secondPart.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.accelerate_decelerate_interpolator));
            secondPart.setFillAfter(true);

            view.setAnimation(secondPart);
         }

         @Override
         public void onAnimationRepeat(Animation animation) {

         }
      });

      view.clearAnimation();
      view.setAnimation(firstPart);
      // The animation is attached before the view becomes visible.
      view.setVisibility(View.VISIBLE);
   }

   /**
    * Shows the view with the expand animation; fillAfter is false, so the view returns to its
    * laid-out state once the animation ends.
    */
   public void expandView(View view) {

      Animation animation = AnimationUtils.loadAnimation(liveChat, R.anim.expand);
      animation.setInterpolator(AnimationUtils.loadInterpolator(liveChat, android.R.anim.decelerate_interpolator));
      animation.setFillAfter(false);
      view.clearAnimation();
      view.setAnimation(animation);
      view.setVisibility(View.VISIBLE);
   }

   public void finalAnimation() {
      Log.TRACE(TAG, "finalAnimation");
      Animation shrinkAnim = AnimationUtils.loadAnimation(liveChat, R.anim.shrink);
      // The shrink waits 300 ms before starting and keeps its end state; when it ends,
      // contractAnimation takes over on the same pulse view.
      shrinkAnim.setStartOffset(300);
      shrinkAnim.setFillAfter(true);

      shrinkAnim.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            contractAnimation();
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });

      liveChat.pulseView.clearAnimation();
      liveChat.pulseView.setAnimation(shrinkAnim);
   }

   /***
    * Plays the horizontal contract animation on the pulse view after the shrink animation.
    */
   private void contractAnimation() {
      // The horizontal contract animation replaces the finished shrink on the pulse view and keeps
      // its end state; its end listener only logs.
      Animation shrinkAnim = AnimationUtils.loadAnimation(liveChat, R.anim.contract_hor);
      shrinkAnim.setFillAfter(true);

      shrinkAnim.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            Log.TRACE(TAG, "onAnimationEnd");

         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      });

      liveChat.pulseView.clearAnimation();
      liveChat.pulseView.setAnimation(shrinkAnim);
   }

   /**
    * After this the liveChat field is null.
    */
   public void release() {
      liveChat = null;
   }
}
