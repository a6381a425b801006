/*
 * Reports network connectivity by scanning every network the ConnectivityManager lists for a
 * CONNECTED state. checkConnectionWithFailureMessage adds UI: when offline it alerts and shows an
 * offline dialog, unless a live call or drop-in is active; when online it hides the dialog. On
 * each broadcast, onReceive posts that check as a ResultTask to the main-looper
 * AsyncNetworkThread, so the dialog work runs on the main thread.
 */
package com.ixlavio.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;

public class ConnectionDetector extends BroadcastReceiver {	
        private static final String TAG = ConnectionDetector.class
                        .getSimpleName();
        private Context _context;

        /**
         * Falls back to the application singleton as the context.
         */
        public ConnectionDetector() {
                this(OncamApplication.getInstance());
        }

        public ConnectionDetector(final Context context) {
                _context = context;
        }

        /**
         * Checking for all possible internet providers
         * **/    
        public boolean isConnectingToInternet() {
                // Returns true at the first network in CONNECTED state; a null service, a null
                // array or no connected network gives false.
                ConnectivityManager connectivity = (ConnectivityManager) _context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null) {
                        final NetworkInfo[] info = connectivity.getAllNetworkInfo();
                        if (info != null) {
                                for (int i = 0; i < info.length; i++) {
                                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                                return true;
                                        }
                                }
                        }
                }
                return false;
        }


        public boolean checkConnectionWithFailureMessage() {
                final boolean isConnectingToInternet = isConnectingToInternet();
                if (!isConnectingToInternet) {

                        final OncamApplication oncamApplication = OncamApplication.getInstance();
                        final String internetConnectionRequiredMsg = _context.getString(R.string.no_internet_connection);

                        // No offline alert while in a live call or drop-in
                        if (!oncamApplication.isInOncamLiveCall() && !oncamApplication.isInDropin()) {

                                OncamApplication.alert(internetConnectionRequiredMsg);
                                UiUtils.showOfflineDialog(_context, internetConnectionRequiredMsg, 999);
                        }

                } else {
                        // Being online always clears an offline dialog that is showing.
                        UiUtils.hideOfflineDialog(_context);
                }
                return isConnectingToInternet;
        }

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The check is posted as a later message on the main looper rather than run inside
			// onReceive.
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
	        .post(new AsyncNetworkThread.ResultTask () {

		        @Override
		        public Object call() throws Exception {
			        return checkConnection();
		        }

		        @Override
		        public void onResult(Object result) {
			        handleResult ((Boolean)result);
		        }

		        public Boolean checkConnection() throws Exception {                                     
			        return checkConnectionWithFailureMessage();
		        }

		        // Left empty, so the result is used only for the dialog side effects of the check.
		        public void handleResult(Boolean result) {
		        }

		        // Replaces the default rethrow, so a failed check is logged instead of crashing
		        // the main thread.
		        @Override
		        public void onException(Exception e) {
			        Log.ERROR(TAG, "Error checking connection.");
			        e.printStackTrace();
		        }
	        });
		}
}
