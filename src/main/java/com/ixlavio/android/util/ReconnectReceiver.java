package com.ixlavio.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlavio.android.util.xmpp.CommandQueueManager;

/**
 * On a connectivity change, queues command NET_BACK only when a network is connected and XMPP is not
 * authenticated. Repeated broadcasts while authenticated queue nothing.
 */
public class ReconnectReceiver extends BroadcastReceiver {

	private static final String TAG = ReconnectReceiver.class.getSimpleName();

	public void onReceive(Context context, Intent intent) {
		Log.TRACE(TAG, "");
		UiUtils.logLn("PG: Connection changed");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if ((info != null) && (info.isConnected())) {
			UiUtils.logLn("PG: Trying to reconnect xmpp");
			Log.TRACE(TAG, "restarting xmpp connection");

            if ( ! OncamXmppConnection.getInstance().isConnectedAndAuthenticated() ) {
				CommandQueueManager.getInstance(context).enqueueCommand(CommandQueueManager.NET_BACK);
			}
		}
	}

}
