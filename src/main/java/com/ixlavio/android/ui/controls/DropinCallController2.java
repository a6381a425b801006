/*
 * Drives the host side of a one-to-one dropin call for its activity. The constructor reads the
 * peer's identity from the extras and arms a 60-second give-up timer. startCall creates the call
 * id and asks the remote service to start the dropin. The start IQ goes to the peer over XMPP only
 * once the activity reports its own connection and startCall has run; notifyReceiverIfReady checks
 * both and is called from startCall and onBothConnected. Broadcasts, the timer and destroy all end
 * the call through endDropinCall, which the canceled flag limits to one run.
 */
package com.ixlavio.android.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DropinCallController2
{
    private static final String TAG = DropinCallController2.class.getSimpleName();

    /**
     * Owning activity, used for lifecycle checks (isFinishing, connected, disconnecting), for
     * receiver registration and to end the call with or without an alert.
     */
    private OncamDropinTransparentActivity activity;

    // Intent extras
    private String userId;
    /**
     * Each value is null when its key is missing from the extras. userId is expected as
     * "<number>@<domain>", and only the part before "@" is used.
     */
    private String username;
    private String firstName;
    private String lastName;
    private String userImage1;
    private String userImage2;

    /**
     * Written once by startCall and shared with the activity. It is read by both IQ builders and
     * by the livecall_end match in the receiver, so it is null if they run before startCall.
     */
    private volatile String callId;
    /**
     * A single instance serves every filter, so one unregisterReceiver call in destroy detaches it
     * from all of them.
     */
    private DropinStateReceiver receiver = new DropinStateReceiver();

    /**
     * Holds only the timeout runnable. destroy clears it with removeCallbacksAndMessages(null).
     */
    private Handler handler = null;

    /**
     * Shared named background thread. XMPP sends are posted to it so that network I/O stays off
     * the caller's thread.
     */
    private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

    private boolean callStarted = false; // set once the call has been started
    /**
     * volatile because onPeerInUserList writes it and the 60-second timeout runnable reads it. Once
     * it is true, onPeerInUserList does nothing more.
     */
    public volatile boolean connected = false;  // both users connected to the dropin call

    /**
     * Set by endDropinCall or destroy(false). Once true, the timeout, notifyReceiverIfReady and
     * later endDropinCall calls do nothing.
     */
    private boolean canceled = false;

    /**
     * extras must be non-null, and the no-argument Handler needs a Looper on the constructing
     * thread. The timeout posted below is bound to that thread.
     */
    public DropinCallController2(OncamDropinTransparentActivity activity, Bundle extras)
    {
        this.activity = activity;

        userId = extras.getString("userid");
        username = extras.getString("username");
        firstName = extras.getString("firstname");
        lastName = extras.getString("lastname");
        userImage1 = extras.getString("userimage1");
        userImage2 = extras.getString("userimage2");

        handler = new Handler();
        // Runs once, 60000 ms after construction rather than after startCall, on the thread that
        // created the controller. It does nothing if the activity is finishing, the call has
        // connected, or it was already canceled. destroy removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                Log.TRACE(TAG,"");

                if (!DropinCallController2.this.activity.isFinishing()) {
                    if (!connected && !canceled) {
                        Log.WARNING(TAG, "60 seconds passed " +
                                "and the receiver didn't establish connection to the dropin");
                        // timeout=true, showMessage=false: unless the activity is already
                        // disconnecting, finishCall shows the "not available for dropin" alert.
                        endDropinCall(true, false);
                    }
                }
            }
        }, 60000); // 60 seconds
    }

    public void startCall()
    {
    	Log.TRACE(TAG,"");

        // A fresh id on every call, so calling startCall again replaces the id that earlier
        // packets carried.
        callId = CommonUtils.generateUniqueCallId(true);
        activity.callId = callId;

        // Set before the check on the next line. If the activity is already connected, the start
        // IQ goes out now, before the HTTP request below; otherwise onBothConnected sends it
        // later.
        callStarted = true;
        notifyReceiverIfReady();

        try  {
            // The numeric part of userId is parsed, e.g. "4711@host" gives 4711. A non-numeric
            // part throws NumberFormatException, which the RemoteException catch below does not
            // handle.
            OncamApplication.getInstance().getService().v4_startDropinCall(OncamApplication.getInstance().getSession(),
                    Integer.parseInt(userId.split("@")[0]), new IOncamHTTPResponse.Stub() {
                @Override
                public void onResult(boolean status, HTTPObject data, Bundle extras) throws RemoteException
                {
                    Log.INFO(TAG,"v4_startDropinCall : onResult");

                    // Callback on Main-Thread...
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
                    {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onBulkResult(boolean status, HTTPObject[] data, Bundle extras) throws RemoteException {
                }

                @Override
                public void onError(ParcelableException ex) throws RemoteException {
                    // The service reported failure, so the activity is ended with a "failed"
                    // alert. Nothing here sets canceled.
                    Log.ERROR(TAG, "v4_startDropinCall : onError");

                    OncamApplication.exceptionTrap(ex.getException());
                    activity.endWithAlert(R.string.failed_title, false);
                }
            });
        }
        catch (RemoteException e) {
            Log.ERROR(TAG, "v4_startDropinCall : error");

            // The service binder call itself failed. The call ends the same way as onError.
            OncamApplication.exceptionTrap(e);
            activity.endWithAlert(R.string.failed_title, false);
        }
    }

    /**
     * The checks run in order: canceled, finishing, then both readiness conditions. No flag
     * records that the IQ went out, so every call made while both conditions hold sends another
     * one.
     */
    public void notifyReceiverIfReady()
    {
        if (canceled) {
            Log.DEBUG(TAG,"already canceled");
        }
        else if (activity.isFinishing()) {
            Log.DEBUG(TAG,"already finished");
        }
        else if (activity.connected && callStarted) {
            Log.DEBUG(TAG,"Both conditions met, notifying receiver now.");

            // Send XMPP notification to other party
            sendStartDropinXmpp();
        }
        else {
            Log.DEBUG(TAG,"Cant notify receiver now. Will notify once both conditions are valid.");
        }
    }

    /**
     * Uses first and last name when both are present and first name alone when only it is set;
     * otherwise it returns username, which may be null. A last name without a first name is
     * ignored. Example: "Ana", "Ruiz" gives "Ana Ruiz".
     */
    public String getDisplayName()
    {
        if (firstName != null && lastName != null) {
            return  firstName + " " + lastName;
        }
        else if (firstName != null && lastName == null) {
            return  firstName;
        }
        return username;
    }

    /**
     * Same rule and result as getDisplayName.
     */
    public String getFullName()
    {
        if (firstName != null && lastName != null) {
            return  firstName + " " + lastName;
        }
        else if (firstName != null && lastName == null) {
            return  firstName;
        }
        return username;
    }

    /**
     * A null bundle gives "", while a bundle without the key gives null.
     */
    public static String getUserImageFromBundle(Bundle bundle)
    {
        return (bundle != null) ? bundle.getString("userimage1") : "";
    }

    public String getUserImage1()  {
        return userImage1;
    }

    public String getUserImage2()  {
        return userImage2;
    }

    /**
     * Builds a JSON payload that identifies this call and the signed-in user, then wraps it in an
     * ad-hoc command IQ addressed to the peer's numeric id on the forwarding domain. A
     * JSONException is trapped, and the payload goes out with whatever keys were added before it.
     */
    private void sendStartDropinXmpp()
    {
        JSONObject jObject = new JSONObject();
        try  {
            jObject.put("token", "onCalltoken");
            jObject.put("callType", "dropin");
            jObject.put("callId", callId);
            jObject.put("dropin", "true");
            jObject.put("userImage", OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl());
            jObject.put("username", OncamApplication.getInstance().getSession().getUser().getUserName());
            jObject.put("firstname", OncamApplication.getInstance().getSession().getUser().getFirstName());
            jObject.put("lastname", OncamApplication.getInstance().getSession().getUser().getLastName());
        }
        catch (JSONException e)   {
            OncamApplication.exceptionTrap(e);
        }

        final JSONObject json = jObject;

        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
                // The JSON is XML-escaped so its quotes and angle brackets cannot break the
                // enclosing value element; callId is inserted into the attribute as it is.
                String jsonvalue = StringUtils.escapeForXML(json.toString());
                String startCheckdropinCallIq = "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'><field var='content' type='dropin' callid='"+ callId +"'><value>" + jsonvalue + "</value></field></x></command>";
                return startCheckdropinCallIq;
            }
        };

        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId.split("@")[0]+"@forward.chatweb.ixlavio.com");
        iq.setType(IQ.Type.SET);

        // toXML runs here on the caller's thread, so the payload is built once for the log before
        // the send happens on xmppThread.
        Log.INFO(TAG,"IQ message is "+ iq.toXML());

        xmppThread.post(new AsyncNetworkThread.ResultTask()
        {
            @Override
            public Object call() throws Exception {
                return execute();
            }

            public Void execute() throws Exception
            {
                Log.DEBUG(TAG,"sending xmpp to start 1-1 dropin");

                // With no connection the packet is dropped silently, but onStartCallSent still
                // runs. If sendPacket throws, onException runs instead and the activity is not
                // told.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }

                Log.DEBUG(TAG,"sent");
                activity.onStartCallSent();

                return null;
            }

            @Override
            public void onException(Exception ex) {

                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ex.printStackTrace();
            }
        });
    }

    /**
     * Sends the cancel command for this callId to the peer. It is fire-and-forget: nothing is
     * reported back to the activity, and a missing connection means no packet.
     */
    private void sendEndDropinXmpp()
    {
        JSONObject jObject = new JSONObject();
        try  {
            jObject.put("token", "onCallCancel");
            jObject.put("callType", "private");
            jObject.put("callId", callId);
            jObject.put("dropin", "true");
        }
        catch (JSONException e)   {
            OncamApplication.exceptionTrap(e);
        }

        final JSONObject json = jObject;

        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
                // This payload goes into the value element without XML escaping.
                String jsonvalue =json.toString();
                String endCheckdropinCallIq = "<command xmlns='http://jabber.org/protocol/commands' node='checkdropincall' action='execute'>" +
                        "<x xmlns='jabber:x:data' type='submit'><field var='content' type='endcall' endaction='hostend' callid='"+ callId +"'><value>" + jsonvalue + "</value></field></x></command>";
                return endCheckdropinCallIq;
            }
        };

        IQ.setDefaultXmlns("jabber:client");
        iq.setTo(userId.split("@")[0]+"@forward.chatweb.ixlavio.com");
        iq.setType(IQ.Type.SET);

        Log.INFO(TAG,"IQ message is "+ iq.toXML());

        xmppThread.post(new AsyncNetworkThread.ResultTask()
        {
            @Override
            public Object call() throws Exception {
                return execute();
            }

            public Void execute() throws Exception
            {
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
                }
                return null;
            }

            @Override
            public void onException(Exception ex) {

                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ex.printStackTrace();
            }
        });
    }

    /**
     * The host's own connection to the dropin is up (activity.connected): the peer is told now
     * if startCall already ran.
     */
    public void onBothConnected()
    {
        notifyReceiverIfReady();
    }

    /**
     * The peer showed up in the user list, so both users are connected. Only the first call
     * notifies the activity.
     */
    public void onPeerInUserList()
    {
        if (!connected) {
            Log.DEBUG(TAG,"Both users established connection to the dropin");

            connected = true;
            activity.onCallStartRequested();
        }
    }

    public void destroy(boolean endDropinCall)
    {
        Log.DEBUG(TAG,"destroy("+endDropinCall+")");

        // Unregister broadcast listeners
        try {
            // Android throws IllegalArgumentException when the receiver was never registered, so
            // the call is wrapped to let destroy continue.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancel any timers
        handler.removeCallbacksAndMessages(null);

        if (endDropinCall) {
            // Ends without a timeout alert. If canceled is already set, this does nothing.
            endDropinCall(false, false);
        }
        else {
            // prevent scheduler from kicking-back (on timeout)
            canceled = true;
        }
    }

    /**
     * One receiver instance is registered under five filters; the single unregisterReceiver in
     * destroy removes all of them.
     */
    public void registerReceivers()
    {
    	Log.TRACE(TAG,"");

        registerAppReceiver(new IntentFilter("dropinstate")); // LiveChat broadcast (state)
        registerAppReceiver(new IntentFilter("livecall_accept")); // LiveChat broadcast (accept)
        registerAppReceiver(new IntentFilter("livecall_end")); // LiveChat broadcast (end)
        registerAppReceiver(new IntentFilter("livecall_reject")); // LiveChat broadcast (reject)
        registerAppReceiver(new IntentFilter("livecall_noanswer")); // LiveChat broadcast (no ans)
    }

    private void registerAppReceiver(IntentFilter filter)
    {
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Runs at most once: canceled is set first, so re-entry from broadcasts, the timeout or
     * destroy does nothing. When the activity is already disconnecting, no end IQ is sent and the
     * timeout alert is suppressed.
     */
    public void endDropinCall(boolean timeout, boolean showMessage)
    {
        if (!canceled)
        {
            canceled = true;

            // Captured once so that sending and alert suppression use the same value. Example:
            // timeout=true with disconnecting=true sends nothing and finishes without an alert.
            final boolean hostDisconnect = activity.disconnecting;

            Log.TRACE(TAG, "endDropinCall timeout? " + timeout + ", Disconnection? " + hostDisconnect);

            // end dropin call
            try  {
                if (!hostDisconnect) {
                    sendEndDropinXmpp();
                }
                finishCall(timeout && !hostDisconnect, showMessage);
            }
            catch (Exception e)  {
                Log.ERROR(TAG, "endDropinCall - Exception");

                e.printStackTrace();
                // If sendEndDropinXmpp throws, for instance on a null userId, the local finish
                // still happens.
                finishCall(timeout && !hostDisconnect, showMessage);
            }
        }
    }

    /**
     * Chooses how the activity ends: the timeout alert first, then the drag-style end, else a
     * plain finish. Every caller in this class passes showMessage=false, so endCallFromDrag is
     * reached only when other code calls endDropinCall with true.
     */
    private void finishCall(boolean timeout, boolean showMessage)
    {
        Log.DEBUG(TAG, "callFinish("+timeout+", "+showMessage+")");
        if (timeout) {
            activity.endWithAlert(R.string.message_not_available_for_dropin, true);
        }
        else {
            if (showMessage) {
                activity.endCallFromDrag();
            }
            else {
                activity.finishCall(true);
            }
        }
    }

    private class DropinStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Log.INFO(TAG, "action is "+action);

            String dropin_mic = "";
            String dropin_speaker = "";

            // Only this action is compared ignoring case; the others need an exact match.
            if(action.equalsIgnoreCase("dropinstate")) {
                Log.DEBUG(TAG, "dropinstate");
                if(intent.getExtras() != null) {
                    Log.DEBUG(TAG, "non-null extras");
                    dropin_mic = intent.getExtras().getString("dropin_mic");
                    dropin_speaker = intent.getExtras().getString("dropin_speaker");
                }
                Log.DEBUG(TAG, "mic:"+dropin_mic+",speaker:"+dropin_speaker);

                boolean isSpeakerOn = (dropin_speaker != null && dropin_speaker.equals("on"));

                // Missing extras or any speaker value other than "on" ends the call. It goes
                // straight to endWithAlert, bypassing endDropinCall, so canceled stays false and
                // no end IQ is sent.
                if (!isSpeakerOn) {
                    // receiver cannot hear the caller -> cancel the call
                    Log.DEBUG(TAG, "receiver cant hear");
                    activity.endWithAlert(R.string.message_not_available_for_dropin, true);
                }
                else {
                    Log.DEBUG(TAG, "receiver can hear");
                    // receiver can hear the caller -> do not cancel the call
                    boolean isMicOn = (dropin_mic != null && dropin_mic.equals("on"));
                    activity.onMicStateChanged(isMicOn);
                }
            }
            else if (action.equals("livecall_accept")) {
                Log.DEBUG(TAG, "LiveCall_Accept");
            }
            else if (action.equals("livecall_end")) {
                Log.DEBUG(TAG, "LiveCall_End");
                // Ends only when the broadcast refers to this call's callId, so a live-call-end
                // for another call is ignored.
                if (OncamDropinTransparentActivity.isMatchingLiveCallEnd(callId, intent)) {
                    endDropinCall(false, false);
                }
            }
            else if (action.equals("livecall_reject")) {
                Log.DEBUG(TAG, "LiveCall_Reject");
                // Ends first, then shows the peer-state popup. It passes true for a reject and
                // false for no answer below.
                endDropinCall(false, false);
                UiUtils.popupAlertActivityForReceiverState(context, firstName, lastName, true);
            }
            else if (action.equals("livecall_noanswer")) {
                Log.DEBUG(TAG, "LiveCall_Noanswer");
                endDropinCall(false, false);
                UiUtils.popupAlertActivityForReceiverState(context, firstName, lastName, false);
            }
        }
    }
}
