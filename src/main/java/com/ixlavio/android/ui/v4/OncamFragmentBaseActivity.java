package com.ixlavio.android.ui.v4;

import android.app.ProgressDialog;
import android.content.Intent;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamBaseActivity;

/**
 * Base of the v4 screens: the XMPP connection broadcasts that OncamBaseActivity receives are
 * handed to the screens that show the connection state, and a shared "loading" progress dialog.
 */
public abstract class OncamFragmentBaseActivity extends OncamBaseActivity {

    private ProgressDialog progressDialog = null;

    /**
     * Called by OncamBaseActivity with the "xmpp_reconnect" and "xmpp_socket_ping" broadcasts.
     */
    public void handleXmppBroadcast(Intent intent) {
        if (this instanceof OncamMainActivity) {
            ((OncamMainActivity) this).onReconnectReceived(intent);
        } else if (this instanceof OncamConversationActivity) {
            ((OncamConversationActivity) this).handleReconnectBroadcast(intent);
        } else if (this instanceof OncamChatRoomActivity) {
            ((OncamChatRoomActivity) this).handleReconnectIntent(intent);
        }
    }

    /**
     * Shows an indeterminate "loading" dialog; may be called from any thread.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(OncamFragmentBaseActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getResources().getString(R.string.loading));
                }
                try {
                    progressDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }
}
