/*
 * Runs the incoming-call screen for both ordinary calls and pay-per-view (PPV) calls. The
 * constructor resolves the caller and host names from callJson and the intent extras, fills the
 * views, and wires one of two button sets: answer, decline and mute, or PPV cancel, buy and
 * answer. It then starts a looping ringtone and a 60-second ring timer. Every user action ends in
 * acceptCall or declineCall, which send an XMPP IQ and hand control back to liveChat. A PPV
 * purchase goes from BillingFlow into billingListener, which sends a payment IQ and registers
 * PaymentResultReceiver, whose broadcast then accepts the call or reports failure.
 * releaseResources must be called to stop the timers, free the MediaPlayer and unregister the
 * receiver.
 */
package com.ixlavio.android.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.billing.BillingFlow;
import com.ixlavio.android.billing.PurchaseRecorder;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.usercache.CallHistoryDto;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.DbTaskExecutor;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.UiUtils;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends IncomingCallLogic, from which it uses liveChat, callJson, callerImage, privateCallId,
 * userId and forwarderId; none of these is declared here.
 */
public class IncomingCallPanel extends IncomingCallLogic {
    private static final String TAG = IncomingCallPanel.class.getSimpleName();
    /**
     * Set true when a buy option launches billing and back to false once BillingFlow records a
     * purchase; it is public and is not read inside this class.
     */
    public boolean purchasing;
    private MediaPlayer ringPlayer;
    private ImageView muteButton;
    private ImageView answerButton;
    private ImageView declineButton;
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");
    /**
     * Tracks whether paymentReceiver is currently registered, so releaseResources unregisters it
     * only after recordPurchase registered it; Android throws if an unregistered receiver is
     * unregistered.
     */
    private boolean receiverRegistered;
    /**
     * Lets each touch gesture trigger at most one show or hide; ACTION_DOWN resets it and the
     * first qualifying move clears it.
     */
    private boolean swipeActive = true;
    /**
     * Stays null until the first ACTION_DOWN, and move events are ignored until then.
     */
    private Point touchStart = null;
    private boolean notificationPanelExpanded = false;
    /**
     * Indicates if this is a particular kind of incoming call called Pay-Per-View (ppv)
     */
    private boolean ppvCall;
    /**
     * Guard so acceptCall notifies liveChat and sends the accept IQ only once per panel; it is
     * never reset.
     */
    public boolean accepted = false;
    /**
     * Guard so declineCall sends the decline IQ and ends the call only once; exposed through
     * isDeclined.
     */
    private boolean declined = false;
    /**
     * Created only for PPV calls; while it is null, handleActivityResult reports the result as not
     * handled.
     */
    private BillingFlow billingHelper;
    private TextView callerNameView;
    private TextView callerMessageView;
    private Switch publicCallSwitch;
    private LinearLayout notificationPart;
    private TextView callStartLabel;
    /**
     * The 60-second ring timeout; cancelled in releaseResources.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Exists only for PPV calls whose permission extra is "inactive"; drives the join-now
     * countdown.
     */
    private CountDownTimer joinCountdownTimer;

    // incoming from ppv
    private RelativeLayout ppvInfoLayout;
    private ImageView staticImage;
    /**
     * Topic text shown in the PPV description view, read from the "host_topic" extra.
     */
    private String hostTopic;
    /**
     * Call length from the "host_time" extra, shown with a "min" suffix in buildCallTimeLabel.
     */
    private int hostTime;
    /**
     * Selects the PPV button set: "inactive" (case-insensitive) gives the unpaid buy options and
     * the countdown, and any other value gives the paid answer option.
     */
    private String permission;

    /**
     * Assigned only on the PPV path in setupCallButtons; showNotificationPanel and
     * hideNotificationPanel switch it between one line and full text.
     */
    private TextView descriptionView;
    private RelativeLayout countdownLayout;
    private RelativeLayout footer;
    /**
     * Points to whichever PPV button group setupCallButtons made visible, so the swipe animations
     * move the right one.
     */
    private RelativeLayout callButtons;

    /**
     * Registered only after a purchase is recorded, and listens for "payment_response" broadcasts.
     */
    private PaymentResultReceiver paymentReceiver = new PaymentResultReceiver();

    /**
     * Callbacks from BillingFlow: release reports an unsuccessful purchase, and recordPurchase
     * forwards a completed one to the server.
     */
    private PurchaseRecorder billingListener = new PurchaseRecorder() {
        @Override
        public void release() {
            loadCallExtras();
        }

        @Override
        public void recordPurchase(final String payId, final long millis, final String type) {
            Log.TRACE(TAG, "");
            purchasing = false;
            // The payment IQ goes out first; the result comes back later as a "payment_response"
            // broadcast that paymentReceiver handles.
            sendPaymentPacket(payId, millis, type);
            // register receiver to wait for the payment response
            liveChat.registerReceiver(paymentReceiver, new IntentFilter("payment_response"), Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

    };
    /**
     * Shared by the paid and unpaid PPV cancel buttons; it declines as a user action, not as a
     * timeout.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            declineCall(false, true);
        }
    };
    private View.OnClickListener buyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The view id selects the purchase plan in onBuyOptionClicked.
            onBuyOptionClicked(view.getId());
        }
    };
    /**
     * Used only by the paid PPV answer button; ordinary calls wire their own listener in
     * setupIncomingButtons.
     */
    private View.OnClickListener acceptClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            acceptCall();
        }
    };

    /**
     * @param isPpv - is the given call meant to be a Pay-per-View or not
     */
    public IncomingCallPanel(OncamLiveChat liveChat, View view, boolean isPpv) {
        super(liveChat, view);
        Log.TRACE(TAG, "");
        this.ppvCall = isPpv;

        // If a PPV incoming call, setup billing helper
        if (ppvCall && billingHelper == null) {
            billingHelper = new BillingFlow(this.liveChat, billingListener);
        }

        callerNameView = (TextView) view.findViewById(R.id.text_caller_name);
        callerMessageView = (TextView) view.findViewById(R.id.text_caller_message);

        // Ordinary calls use the answer, decline and mute controls; PPV calls only need the static
        // image here, and their buttons are wired later in setupCallButtons.
        if (!ppvCall) {
            declineButton = (ImageView) view.findViewById(R.id.decline_button);
            answerButton = (ImageView) view.findViewById(R.id.answer_button);
            setupIncomingButtons();

            muteButton = (ImageView) view.findViewById(R.id.img_mute);
            muteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.DEBUG(TAG, "User clicked to mute volume");
                    // Passing false makes setMuted toggle the ringtone between paused and playing,
                    // so repeated taps switch it off and on.
                    setMuted(false);
                }
            });
        } else {
            staticImage = (ImageView) view.findViewById(R.id.static_image);
        }

        // Extract the caller and host info from the notif json
        String callerFullName = null;
        String callerUserName = null;

        // Caller name comes from firstname and lastname, for example "Ann" and "Lee" give "Ann
        // Lee", or else from username. The host name comes from the value_host fields the same
        // way. Any JSON exception keeps whatever was already set.
        if (callJson != null) {
            try {
                // Grab the caller's first and last name if passed to us in the notif json
                if (callJson.has("firstname") && callJson.has("lastname")) {
                    String fName = callJson.getString("firstname");
                    String lName = callJson.getString("lastname");
                    callerUserName = fName + " " + lName;
                }
                // If the full name was not given in the json notification, at least get the username
                else if (callJson.has("username")) {
                    callerUserName = callJson.getString("username");
                }

                // Grab the host's first and last name if passed to us in the notif json
                if (callJson.has("value_hostFirstname") && callJson.has("value_hostLastname")) {
                    String fName = callJson.getString("value_hostFirstname");
                    String lName = callJson.getString("value_hostLastname");
                    callerFullName = fName + " " + lName;
                }
                // If the host's full name was not given in the json notification, at least get the username
                else if (callJson.has("value_hostUsername")) {
                    callerFullName = callJson.getString("value_hostUsername");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If the host name was not given in the json notification, take it from the intent
        if (callerFullName == null && liveChat.getIntent().hasExtra("host_userName")) {
            Bundle extras = liveChat.getIntent().getExtras();
            callerFullName = extras.getString("host_userName");
        }

        // An empty string keeps the forwarded-call message from printing "null".
        if (callerFullName == null) {
            callerFullName = "";
        }
        Log.DEBUG(TAG, "host display name: " + callerFullName);

        // Fall back to the full name passed in the intent
        if (callerUserName == null && liveChat.getIntent().hasExtra("fullname")) {
            callerUserName = liveChat.getIntent().getStringExtra("fullname");
        }

        // Get the inviter display name
        String inviterDisplayName = callerUserName;

        // If the name is still unknown, extract it from db using the caller's user id.
        if (callerUserName == null && !liveChat.isForwardedCall && liveChat.getIntent().hasExtra("host_userId")) {
            String inviterIdText;
            try {
                Bundle extras = liveChat.getIntent().getExtras();
                int inviterUserId = extras.getInt("host_userId");
                inviterIdText = String.valueOf(inviterUserId);

                boolean isNumericId = new Scanner(inviterIdText).hasNextInt();
                if (isNumericId) {
                    // A null or blank database result falls back to callerUserName, which is null
                    // on this path, so the "host_userName" extra is tried next.
                    inviterDisplayName = UiUtils.getUserInfoFullName(Integer.parseInt(inviterUserId + ""), liveChat);
                    if (inviterDisplayName == null || inviterDisplayName.trim().equals("")) {
                        inviterDisplayName = callerUserName;
                    }
                }
            } catch (Exception e) {
                inviterDisplayName = callerUserName;
            }
        }

        if (inviterDisplayName == null && !liveChat.isForwardedCall && liveChat.getIntent().hasExtra("host_userName")) {
            Bundle extras = liveChat.getIntent().getExtras();
            inviterDisplayName = extras.getString("host_userName");
        }

        // The name view shows empty text rather than "null" when no source gave a name.
        if (inviterDisplayName == null) {
            inviterDisplayName = "";
        }
        Log.DEBUG(TAG, "inviter display name: " + inviterDisplayName);
        callerNameView.setText(inviterDisplayName);

        // liveChat flags pick the message in priority order: PPV, then followers invite, then
        // forwarded, then the default. Only the forwarded case appends the host name, as in
        // "<text> Ann Lee...".
        if (liveChat.isPpvCall) {
            callerMessageView.setText(liveChat.getResources().getString(R.string.ppv_is_calling));
        } else if (liveChat.isFollowersCallInvite) {
            callerMessageView.setText(liveChat.getResources().getString(R.string.is_invitingyouto_followescall));
        } else if (liveChat.isForwardedCall) {
            callerMessageView.setText(liveChat.getResources().getString(R.string.is_forwarding_you_a_call_by) + " " + callerFullName + "...");
        } else {
            callerMessageView.setText(liveChat.getResources().getString(R.string.is_calling_followers));
        }

        if (!ppvCall) {
            // Call togglable switch

            publicCallSwitch = (Switch) view.findViewById(R.id.chk);
            // The switch is checked before its listener is attached, so this initial state sends
            // no permission IQ; only later user toggles do.
            publicCallSwitch.setChecked(true);
            notificationPart = (LinearLayout) view.findViewById(R.id.view_notification_part);
            String label = this.liveChat.getString(R.string.allow_public_calls_from) + " " + inviterDisplayName;
            callStartLabel = (TextView) view.findViewById(R.id.txt_call_start_label);
            callStartLabel.setText(label);

            publicCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.DEBUG(TAG, "Checkbox state changed to " + isChecked);
                    // Send permission packet for public calls
                    sendPermissionIq(isChecked);
                }
            });
        } else {

            // The PPV path requires a "permission" extra, because equalsIgnoreCase is called on it
            // without a null check.
            Bundle extras = liveChat.getIntent().getExtras();
            hostTopic = extras.getString("host_topic");
            hostTime = extras.getInt("host_time");
            permission = extras.getString("permission");

            // Must be found before setupCallButtons runs, since setSwipeListener attaches to this
            // layout.
            ppvInfoLayout = (RelativeLayout) view.findViewById(R.id.ppv_info_layout);

            setupCallButtons(view);

            if (permission.equalsIgnoreCase("inactive")) {
                startJoinCountdown(view);
            }
        }

        // The ringtone loops until setMuted or releaseResources stops it.
        ringPlayer = MediaPlayer.create(liveChat, R.raw.ring4d);
        ringPlayer.setLooping(true);

        // Ticks every 50 ms for 60000 ms, about 1200 onRingTick calls. On expiry only ordinary
        // calls are declined, with noAnswer true; a PPV call keeps ringing until the user acts.
        timeoutTimer = new CountDownTimer(60000 /*60 secs*/, 50) {

            public void onTick(long millisUntilFinished) {
                liveChat.onRingTick();
            }

            public void onFinish() {
                Log.DEBUG(TAG, "Timeout reached");
                // Decline the call if it is not a ppv call
                if (!ppvCall) {
                    declineCall(true, true);
                }
            }
        };
        timeoutTimer.start();

        // Uses the music stream, so media volume controls the ring.
        ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringPlayer.start();
    }

    /**
     * Forwards activity results to BillingFlow; returns false for ordinary calls, which have no
     * billing helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null) {
            return false;
        }
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * A move counts as a swipe once the vertical distance exceeds 10 px and is larger than the
     * horizontal one. For example, start at y=500, move to y=480 with a 5 px sideways drift: 20>10
     * and 20>5, and 500-480>0, so the panel is shown. Returning true keeps the move events coming
     * after ACTION_DOWN.
     */
    private void setSwipeListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        swipeActive = true;
                        touchStart = new Point((int) event.getX(), (int) event.getY());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchStart == null) {
                            return false;
                        }
                        if (swipeActive) {
                            if (Math.abs(touchStart.y - (int) event.getY()) > 10 && Math.abs(touchStart.y - (int) event.getY()) > Math.abs(touchStart.x - (int) event.getX())) {
                                swipeActive = false;
                                // swipe up
                                if (touchStart.y - (int) event.getY() > 0) {
                                    Log.DEBUG(TAG, "user slided up");
                                    showNotificationPanel();
                                } else {
                                    // swipe down
                                    Log.DEBUG(TAG, "user slided down");
                                    hideNotificationPanel();
                                }
                            }
                        }
                        break;

                }

                return true;
            }
        });
    }

    private void showNotificationPanel() {
        Log.DEBUG(TAG, "showing notification panel");

        // Made visible first so the show animation has a visible view to run on.
        ppvInfoLayout.setVisibility(View.VISIBLE);

        CommonUtils.animationShowFromBottom(ppvInfoLayout);
        CommonUtils.animationShowFromBottom(countdownLayout);
        CommonUtils.animationShowFromBottom(callButtons);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        // A zero margin brings the whole footer on screen, undoing the negative margin set when
        // hiding.
        lp.bottomMargin = 0;
        footer.setLayoutParams(lp);

        notificationPanelExpanded = true;

        // The expanded panel shows the full topic; the hidden one clips it to one ellipsized line.
        descriptionView.setSingleLine(false);
        descriptionView.setEllipsize(null);

    }

    private void hideNotificationPanel() {
        Log.DEBUG(TAG, "hiding notification panel");

        CommonUtils.animationHideToBottom(ppvInfoLayout);
        CommonUtils.animationHideToBottom(countdownLayout);
        CommonUtils.animationHideToBottom(callButtons);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        // Converts -117 dp to pixels with integer maths: at 480 dpi, 480*-117/160 = -351 px, which
        // pushes most of the footer below the screen edge.
        lp.bottomMargin = Math.round(liveChat.getResources().getDisplayMetrics().densityDpi * -117 / 160);
        footer.setLayoutParams(lp);

        notificationPanelExpanded = false;

        descriptionView.setSingleLine(true);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void hideCallerImage() {
        Log.INFO(TAG, "");
        // Hide the caller image
        callerImage.setVisibility(View.GONE);
        return;

    }

    /**
     * Shows the purchase-unsuccessful dialog. It is called both when billing releases without a
     * purchase and when the payment broadcast reports failure.
     */
    public void loadCallExtras() {

        UiUtils.showInfoDialog(liveChat.getString(R.string.ppv_purchase_unsuccessful), null, liveChat, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.INFO(TAG, "User clicked OK in the purchase unsuccesfull dialog");
                dialog.cancel();
            }
        });
    }

    private void startJoinCountdown(final View callView) {
        final TextView countdownText = (TextView) callView.findViewById(R.id.countdown);
        // Counts down 60 s in 500 ms ticks. For 45300 ms left, min is 0 and sec is 45, giving
        // "00:45" after the join_now text. start() returns the timer, so the field can later be
        // cancelled.
        joinCountdownTimer = new CountDownTimer(60 * 1000, 500) {

            public void onTick(long millisUntilFinished) {
                long min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished - (min * 60000L));

                String time = String.format("%02d:%02d", min, sec);

                countdownText.setText(liveChat.getString(R.string.join_now) + time);
            }

            public void onFinish() {
                // When the countdown ends, the free preview is over and the view switches to its
                // ended state.
                showFreePreviewEnded(callView);
            }
        }.start();
    }

    /**
     * Replaces the caller image with the static image, shows the ended notice on a
     * half-transparent footer, and hides the PPV info, the countdown and the caller text.
     */
    private void showFreePreviewEnded(View callView) {

        staticImage.setVisibility(View.VISIBLE);
        callerImage.setVisibility(View.GONE);

        TextView infoText = (TextView) callView.findViewById(R.id.free_preview_ended);
        infoText.setVisibility(View.VISIBLE);

        // This local footer shares its view id with the footer field but only changes the
        // background colour.
        View footer = callView.findViewById(R.id.footer);
        footer.setBackgroundColor(liveChat.getResources().getColor(R.color.ppv_half_transparent));

        ppvInfoLayout.setVisibility(View.INVISIBLE);
        // Removing the touch listener stops the swipe gesture from bringing the hidden panel back.
        ppvInfoLayout.setOnTouchListener(null);// disable swipe up

        View coutdownView = callView.findViewById(R.id.ppv_countdown_layout);
        coutdownView.setVisibility(View.GONE);

        infoText = (TextView) callView.findViewById(R.id.text_caller_message);
        infoText.setVisibility(View.GONE);
        infoText = (TextView) callView.findViewById(R.id.text_caller_name);
        infoText.setVisibility(View.GONE);

    }

    /**
     * Builds a two-colour label such as "<call_time> | 30min", with the first part white and the
     * duration in gray.
     */
    private CharSequence buildCallTimeLabel() {
        SpannableString ss1 = new SpannableString(liveChat.getString(R.string.call_time));
        SpannableString ss2 = new SpannableString(" | " + hostTime + "min");
        ss1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss1.length(), 0);
        ss2.setSpan(new ForegroundColorSpan(liveChat.getResources().getColor(R.color.ppv_gray)), 0, ss2.length(), 0);
        return TextUtils.concat(ss1, ss2);
    }

    /**
     * A permission of "inactive" shows the unpaid set (cancel, buy single, buy unlimited) and
     * keeps the countdown. Any other value shows the paid set (cancel, answer) and hides the
     * countdown.
     */
    private void setupCallButtons(final View callView) {
        RelativeLayout unpaidCallButtons = (RelativeLayout) callView.findViewById(R.id.unpaid_call_buttons);
        RelativeLayout paidCallButtons = (RelativeLayout) callView.findViewById(R.id.paid_call_buttons);

        TextView callDuration = (TextView) callView.findViewById(R.id.call_duration);
        descriptionView = (TextView) callView.findViewById(R.id.call_description);
        descriptionView.setText(hostTopic);
        callDuration.setText(buildCallTimeLabel());

        countdownLayout = (RelativeLayout) callView.findViewById(R.id.ppv_countdown_layout);
        footer = (RelativeLayout) callView.findViewById(R.id.footer);

        // ppvInfoLayout must already be assigned, which the constructor does just before calling
        // this method.
        setSwipeListener(ppvInfoLayout);

        if (permission.equalsIgnoreCase("inactive")) {
            Log.INFO(TAG, "in inactive");
            unpaidCallButtons.setVisibility(View.VISIBLE);
            paidCallButtons.setVisibility(View.GONE);
            callButtons = unpaidCallButtons;

            View cancelCall = callView.findViewById(R.id.unpaid_call_cancel);
            cancelCall.setOnClickListener(cancelClickListener);

            View buySingle = callView.findViewById(R.id.call_buy_single);
            buySingle.setOnClickListener(buyClickListener);

            View buyUnlimited = callView.findViewById(R.id.call_buy_unlimited);
            buyUnlimited.setOnClickListener(buyClickListener);
        } else {
            Log.INFO(TAG, "not in inactive");
            unpaidCallButtons.setVisibility(View.GONE);
            paidCallButtons.setVisibility(View.VISIBLE);
            callButtons = paidCallButtons;

            countdownLayout.setVisibility(View.GONE);

            View cancelCall = callView.findViewById(R.id.paid_call_cancel);
            cancelCall.setOnClickListener(cancelClickListener);

            View answer = callView.findViewById(R.id.paid_call_answer);
            answer.setOnClickListener(acceptClickListener);
        }
    }

    private void setupIncomingButtons() {
        Log.INFO(TAG, "");
        answerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to accept incoming call");
                acceptCall();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.DEBUG(TAG, "User clicked to reject incoming call");
                declineCall(false, true);

                // The call-history update is queued on DbTaskExecutor after the decline rather
                // than run inside the click handler.
                DbTaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        CallHistoryDto.CallHistoryDtoHelper.hasLiveCall(liveChat.callRecord, "incoming");
                    }
                });
            }
        });
    }

    // real paying
    private void onBuyOptionClicked(int id) {

        // Set before the switch, so an unmatched id still leaves purchasing true without launching
        // anything.
        purchasing = true;
        switch (id) {
            case R.id.call_buy_single:
                // Each button maps to a plan string passed to BillingFlow: "single" or "monthly".
                billingHelper.launchPurchase("single");
                break;
            case R.id.call_buy_unlimited:
                billingHelper.launchPurchase("monthly");
                break;
        }
    }

    public void acceptCall() {
        Log.INFO(TAG, "");
        // Only the first call does anything; liveChat is notified before the IQ is sent, and a
        // send failure is logged without clearing accepted.
        if (!accepted) {
            accepted = true;
            liveChat.onCallAccepted();

            try {
                sendAcceptPacket();
            } catch (Exception e) {
                Log.ERROR(TAG, "onAccept : Exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * With mute false, a playing ringtone is paused and the icon shows volume off, or a paused one
     * restarts and the icon shows volume up. With mute true, the player is stopped. In both cases
     * the voice-call stream volume is set to 0 afterwards.
     */
    private void setMuted(boolean mute) {
        Log.TRACE(TAG, "");
        AudioManager audioManager = (AudioManager) this.liveChat.getSystemService(Context.AUDIO_SERVICE);

        if (ringPlayer != null && !mute) {
            if (ringPlayer.isPlaying()) {
                ringPlayer.pause();
                muteButton.setImageResource(R.drawable.ic_volume_off);
            } else {
                ringPlayer.start();
                muteButton.setImageResource(R.drawable.ic_volume_up);
            }
        } else if (ringPlayer != null && mute) {
            ringPlayer.stop();
        }

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
    }

    private void sendAcceptPacket() {
        Log.INFO(TAG, "");

        // privateCallId is turned into text for the IQ, and the recipient is derived from userId
        // inside buildAcceptIq.
        IQ iq = buildAcceptIq(String.valueOf(privateCallId), userId);
        Log.INFO(TAG, "IQ message is " + iq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

        try {
            // With no connection, nothing is sent and no error is reported; only the unsent XML
            // was logged.
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
            e.printStackTrace();
        }
    }

    private void sendPaymentPacket(final String payId, final long millis, final String type) {

        // The payment IQ carries the purchase id, time and type from BillingFlow together with
        // this call's id and host.
        IQ iq = buildPaymentIq(payId, millis, type, String.valueOf(privateCallId), userId);

        Log.INFO(TAG, "IQ message is " + iq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
            e.printStackTrace();
        }
    }

    /**
     * Builds the callpayment command IQ. The hostid field keeps only the part of xmppId before
     * "@", for example "abc@server" gives "abc". Type is SET and the recipient is a fixed address.
     */
    public static IQ buildPaymentIq(final String payId, final long millis, final String type, final String callId, final String xmppId) {

        IQ iq = new IQ() {

            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='callpayment' action='execute'>"
                        + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='content' calltype='ppvpubliccall' payid='" + payId + "'  payment_time='" + millis + "' payment_type='" + type + "'/>" + "<field var='callid'>"
                        + "<value>" + callId + "</value>" + "</field>" + "<field var='hostid'>" + "<value>" + xmppId.split("@")[0] + "</value>" + "</field>"
                        + "<field var='applereceipt'>" + "<value>" + "</value>" + "</field>" + "</x>" + "</command>"
                ;
            }

        };

        iq.setDefaultXmlns("jabber:client");
        iq.setTo("forward.chatweb.example");
        iq.setType(IQ.Type.SET);

        Log.DEBUG("iq", iq.toXML());
        return iq;
    }

    public static IQ buildAcceptIq(final String callId, final String userId) {
        Log.INFO(TAG, "");

        // A JSONException is only logged, so the IQ can still go out with a partly filled payload.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("token", "acceptcall");
            payload.put("callType", "private");
            payload.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                String payloadString = payload.toString();
                // The JSON payload travels as the text of the value element, next to a callid
                // attribute that repeats the call id.
                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='content' type='acceptcall' callid='" + callId + "'>" + "<value>" + payloadString + "</value>" + "</field>" + "</x>" + "</command>";

            }
        };

        iq.setDefaultXmlns("jabber:client");
        // Only the user part of userId is kept, for example "77@srv" gives "77", and it is
        // addressed at the forward service.
        iq.setTo(userId.split("@")[0] + "@forward.chatweb.example");
        iq.setType(IQ.Type.SET);

        return iq;
    }

    /**
     * With noAnswer true the payload is private with no endcall_mode, and the content type is
     * "noanswer". With noAnswer false the type is "rejectcall", endcall_mode is decline or busy by
     * declinedByUser, and callType becomes "call" only for a followers call.
     */
    public static IQ buildDeclineIq(final String callId, final String userId, final boolean noAnswer, final boolean declinedByUser, final boolean forFollowersCall) {
        Log.INFO(TAG, "");

        final JSONObject payload = new JSONObject();
        try {
            payload.put("token", "onCallDecline");

            String callType = "private";
            if (!noAnswer && forFollowersCall) {
                callType = "call";
            }
            payload.put("callType", callType);
            payload.put("callId", callId);

            if (!noAnswer) {
                if (declinedByUser) {
                    payload.put("endcall_mode", "endcall_decline");
                } else {
                    payload.put("endcall_mode", "endcall_busy");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {

                String payloadString = payload.toString();
                String type = "rejectcall";
                if (noAnswer) {
                    type = "noanswer";
                }

                return "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>" + "<field var='content' type='"
                        + type + "' callid='" + callId + "'>" + "<value>" + payloadString + "</value>" + "</field>" + "</x>" + "</command>";
            }
        };

        iq.setDefaultXmlns("jabber:client");
        iq.setTo(userId.split("@")[0] + "@forward.chatweb.example");
        iq.setType(IQ.Type.SET);

        return iq;
    }

    /**
     * Always passes forFollowersCall false, so declines from this panel carry callType "private".
     */
    private void sendDeclinePacket(boolean noAnswer, boolean declinedByUser) {
        Log.INFO(TAG, "");

        IQ iq = buildDeclineIq(String.valueOf(privateCallId), userId, noAnswer, declinedByUser, false);
        Log.INFO(TAG, "IQ message is " + iq.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + iq.toXML());

        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + iq.toXML());
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + iq.getTo());
            e.printStackTrace();
        }
    }

    /**
     * Sends the p_pub_call permission as "1" or "0"; isChecked is captured by the anonymous IQ.
     */
    private void sendPermissionIq(final boolean isChecked) {
        Log.DEBUG(TAG, "sendXmppMessageForPermission(" + isChecked + ")");

        IQ message = new IQ() {

            @Override
            public String getChildElementXML() {

                return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>" + "<x xmlns='jabber:x:data' type='submit'>"
                        + "<field var='perm'>" + "<value>p_pub_call</value>" + "</field>" + "<field var='value'>" + "<value>" + (isChecked ? "1" : "0") + "</value>" + "</field>"
                        + "</x>" + "</command>";
            }
        };
        message.setDefaultXmlns("jabber:client");
        // Forwarded calls address the forwarder's id; otherwise the user part of userId is used,
        // both at the perm service.
        if (liveChat.isForwardedCall) {
            message.setTo(this.forwarderId + "@perm.chatweb.example");
        } else {
            message.setTo(userId.split("@")[0] + "@perm.chatweb.example");
        }
        message.setType(IQ.Type.SET);

        Log.INFO(TAG, "IQ xml : " + message.toXML());
        UiUtils.logLn("PG: NO_INCOMING: XML: " + message.toXML());
        try {
            if (OncamXmppConnection.getInstance().getConnection() != null) {
                OncamXmppConnection.getInstance().getConnection().sendPacket(message);
                UiUtils.logLn("PG: NO_INCOMING: Sent: XML: " + message.toXML());
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception thrown while sending xmpp packet to " + message.getTo());
            e.printStackTrace();
        }
    }

    /**
     * Can be called more than once: timers are cancelled, the player is released and nulled, and
     * the receiver is unregistered only while the flag says it is registered.
     */
    public void releaseResources() {

        Log.TRACE(TAG, "");

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (joinCountdownTimer != null) {
            joinCountdownTimer.cancel();
        }

        if (ringPlayer != null) {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
            ringPlayer.release();
            ringPlayer = null;
        }

        if (receiverRegistered) {
            liveChat.unregisterReceiver(paymentReceiver);
            receiverRegistered = false;
        }
    }

    public void declineCall(boolean noAnswer, boolean declinedByUser) {

        // Runs on every call, even after a decline, so the ringtone is always stopped.
        setMuted(true);

        // Only the first decline sends the IQ and ends the call; endCall(false) runs even if
        // sending throws.
        if (!declined) {
            Log.TRACE(TAG, "");
            declined = true;
            try {

                // Notify the other user of the decline
                sendDeclinePacket(noAnswer, declinedByUser);

                this.liveChat.endCall(false);
            } catch (Exception e) {
                e.printStackTrace();
                this.liveChat.endCall(false);
            }
        }
    }

    public boolean isDeclined() {
        return declined;
    }

    /**
     * Handles the server's payment result: a missing "is_ppv_payment_successful" extra counts as
     * failure, success accepts the call, and failure shows the unsuccessful-purchase dialog.
     */
    private class PaymentResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccessful = intent.getBooleanExtra("is_ppv_payment_successful", false);

            if (isSuccessful) {
                acceptCall();
            } else {
                loadCallExtras();
            }
        }
    }
}
