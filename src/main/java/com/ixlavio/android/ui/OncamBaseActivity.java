/*
 * Registers broadcast receivers for XMPP-related intents and hands some of them on to the concrete
 * activity. onCreate registers three receivers: reconnect, socket ping and logout. They stay
 * registered until onDestroy. onResume registers a connection-status receiver, and onPause removes
 * it. Reconnect and ping intents are routed by testing the runtime class against four activity
 * types and calling that type's handleXmppBroadcast. A logout intent moves the application state
 * machine into the logged-off state, with this activity as context.
 */
package com.ixlavio.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.ui.v4.OncamChatRoomActivity;
import com.ixlavio.android.ui.v4.OncamConversationActivity;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

public abstract class OncamBaseActivity
        extends SherlockFragmentActivity
        implements OncamApplication.NativeEventListener {

    private static final String TAG = OncamBaseActivity.class.getSimpleName();

    @Override
    protected void onResume () {
        super.onResume();

        // The three action strings here must match the ones xmppConnectionStatusReceiver compares
        // against, or those branches are never reached.
        IntentFilter filter = new IntentFilter();
        filter.addAction("xmppDisconnected");
        filter.addAction("xmppReconnected");
        filter.addAction("xmppConnectionFailed");

        // Registered on every resume and removed in onPause, so this receiver only gets intents
        // while the activity is in the foreground.
        registerReceiver ( xmppConnectionStatusReceiver, filter);
    }

    @Override
    protected void onPause () {
        super.onPause();

        // unregisterReceiver throws if the receiver is not currently registered. Catching here
        // keeps onPause from crashing in that case, and the failure is only logged.
        try{
            this.unregisterReceiver(xmppConnectionStatusReceiver);
        }catch (Exception e) {
            UiUtils.logLn("PG: XMPP: unable to unregister xmppConnectionStatusReceiver: " + e);
        }
    }

    /**
     * Receives "xmpp_reconnect" intents for the whole activity lifetime. Only the first matching
     * type in the chain handles the intent. An activity that is none of the four types ignores it.
     */
    private BroadcastReceiver reConnectBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(OncamBaseActivity.this instanceof OncamLiveChat) {
                ((OncamLiveChat)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }
            else if(OncamBaseActivity.this instanceof OncamMainActivity) {
                ((OncamMainActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }
            else if(OncamBaseActivity.this instanceof OncamConversationActivity) {
                ((OncamConversationActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }else if(OncamBaseActivity.this instanceof OncamChatRoomActivity) {
                ((OncamChatRoomActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }
        }
    };

    private BroadcastReceiver xmppConnectionStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.TRACE(TAG, "");

            final String action = intent.getAction();

            if (action.equals ("xmppDisconnected")) {
            } else if (action.equals ("xmppReconnected")) {
            } else if (action.equals ("xmppConnectionFailed")) {
            }
        }
    };

    /**
     * Receives "xmpp_socket_ping" intents and dispatches them through the same type chain as
     * reconnect intents, to the same handleXmppBroadcast methods.
     */
    private BroadcastReceiver xmppPingBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(OncamBaseActivity.this instanceof OncamLiveChat) {
                ((OncamLiveChat)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }else if(OncamBaseActivity.this instanceof OncamMainActivity) {
                ((OncamMainActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }else if(OncamBaseActivity.this instanceof OncamConversationActivity) {
                ((OncamConversationActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }else if(OncamBaseActivity.this instanceof OncamChatRoomActivity) {
                ((OncamChatRoomActivity)OncamBaseActivity.this).handleXmppBroadcast(intent);
            }
        }
    };

    private BroadcastReceiver logoutBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Guards against a null intent or action before calling equals, which would otherwise
            // throw a NullPointerException.
            if(intent == null || intent.getAction() == null) {
                return;
            }

            if(intent.getAction().equals("xmpp_logout")) {
                // switches the app into the logout state
                OncamApplication.getInstance().getFSM().changeState (
                        AppStateFlow.logOffState, OncamBaseActivity.this);
            }
        }
    };

    /**
     * Empty implementation, so a subclass that does not override it ignores native events.
     */
    @Override
    public void onNativeEventReceived ( OncamApplication.NativeEvent event) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three receivers are registered at creation rather than in onResume. They therefore
        // keep receiving while the activity is paused, until onDestroy.
        registerReceiver ( reConnectBroadcastReceiver, new IntentFilter("xmpp_reconnect"));
        registerReceiver ( xmppPingBroadcastReceiver, new IntentFilter("xmpp_socket_ping"));
        registerReceiver ( logoutBroadcast, new IntentFilter("xmpp_logout"));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each unregister sits in its own try block, so a failure on one receiver still lets the
        // remaining ones be removed.
        try {
            this.unregisterReceiver (reConnectBroadcastReceiver);
        }catch (Exception e) {
            UiUtils.logLn ("PG: XMPP: unable to unregister reConnectBroadcastReceiver: " + e);
        }
        try{
            this.unregisterReceiver (xmppPingBroadcastReceiver);
        }catch (Exception e) {
            UiUtils.logLn ("PG: XMPP: unable to unregister xmppPingBroadcastReceiver: " + e);
        }
        try{
            this.unregisterReceiver (logoutBroadcast);
        }catch (Exception e) {

        }
    }
}
