/*
 * Logs each received broadcast intent and passes the context and intent to the NetworkStatus
 * singleton's handleBroadcast.
 */
package com.ixlavio.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	UiUtils.logLn("ConnectivityReceiver [SP][3118] handleMessage(1) -:- intent ==> "+intent);
        	
        	NetworkStatus.getInstance().handleBroadcast(context, intent);
        }
}
