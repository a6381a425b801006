/*
 * Obtains a Google OAuth authorisation code for the YouTube upload scope by loading the sign-in
 * page in a WebView inside this dialog. checkAuthorisation either reports success at once, when a
 * code is already stored and input isn't forced, or shows the dialog and keeps the listener. The
 * WebView client catches the redirect, stores any code and sets resultCode. The dialog is then
 * dismissed, and onDismiss posts resultCode to the kept listener through AsyncNetworkThread. Any
 * dismissal, the close button included, therefore reports 0 or -1 once.
 */
package com.ixlavio.android.ui.v4;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlavio.android.R;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;

public class GoogleAuthDialogFragment extends SherlockDialogFragment implements AuthHelper {

    public static final int GOOGLE_SERVICE_ID = 71;

    private static final String TAG = GoogleAuthDialogFragment.class.getSimpleName();
    private static final String YOUTUBE_UPLOAD_SCOPE = "https://www.googleapis.com/auth/youtube.upload";

    private WebView webView;
    private String clientId;
    private String clientSecret;
    private String redirectUri;

    private AuthResultListener callback;
    /**
     * Starts at -1 and becomes 0 only when a redirect carries a code; onDismiss reports whatever
     * value it holds when its runnable runs.
     */
    private int resultCode = -1;

    public GoogleAuthDialogFragment() {
        super();
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void checkAuthorisation(final SherlockFragmentActivity activity, boolean forceUserInput, final AuthResultListener listener) {
        AppPreferences prefs = new AppPreferences();
        // Only the presence of the stored key is checked, not whether that code still works.
        final boolean skipUserInput = !forceUserInput && prefs.contains("googleCode");
        if (skipUserInput) {
            // On this path callback stays unset, so onDismiss of this instance reports nothing;
            // the listener is called on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthResult(GOOGLE_SERVICE_ID, 0);
                }
            });
        } else {
            callback = listener;
            show(activity.getSupportFragmentManager(), "google");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is copied to a local so the posted runnable keeps it; when the dialog path
        // was never taken, nothing is reported.
        final AuthResultListener listener = callback;
        if (listener == null) {
            return;
        }
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthResult(GOOGLE_SERVICE_ID, resultCode);

            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        clientId = getString(R.string.oauth_clientId);
        clientSecret = getString(R.string.oauth_secret);
        redirectUri = getString(R.string.oauth_redirect_uri);

        rootView.findViewById(R.id.close_webview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.TRACE(TAG, "user clicked to close webview");
                GoogleAuthDialogFragment.this.dismiss();
            }
        });

        // Google's sign-in page (from the server the settings name, oncam.google.url) asks for the
        // account and then redirects to redirectUri with an authorisation code: the code is kept
        // as "googleCode" and the result is 0; a redirect without one leaves -1.
        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL other than the redirect is loaded inside this same WebView, so the
                // sign-in flow stays in the dialog.
                if (!url.startsWith(redirectUri)) {
                    view.loadUrl(url);
                    return true;
                }
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    new AppPreferences().edit().putString("googleCode", code).commit();
                    resultCode = 0;
                }
                GoogleAuthDialogFragment.this.dismiss();
                return true;
            }
        });
        webView.loadUrl(CommonUtils.getConfig("oncam.google.url") + "o/oauth2/auth?client_id=" + Uri.encode(clientId)
                + "&redirect_uri=" + Uri.encode(redirectUri) + "&scope=" + Uri.encode(YOUTUBE_UPLOAD_SCOPE)
                + "&response_type=code");

        return rootView;
    }
}
