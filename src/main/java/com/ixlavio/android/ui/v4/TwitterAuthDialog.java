/*
 * Runs Twitter's OAuth sign-in inside a dialog WebView and links the resulting account to the
 * current user. checkAuthorisation either reports success at once when a stored token exists and
 * force is false, or shows the dialog. onCreateView configures the WebView and starts
 * RequestTokenTask, which builds a twitter4j client, gets a request token and loads the sign-in
 * page. When the page redirects to the callback scheme, the WebView client passes the verifier to
 * linkTwitter. linkTwitter exchanges the verifier for an access token, saves it and posts a link
 * request through WSManager. The shared resultCode starts at -1 and is delivered to the listener
 * from onDismiss, so the outcome is known only once the dialog is dismissed.
 */
package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.WSCallback;
import com.ixlavio.android.network.WSManager;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.TwitterHelper;

import java.util.HashMap;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Asking for Authentication on Twitter via {@link WebView}.
 * 
 */
public class TwitterAuthDialog extends SherlockDialogFragment implements AuthHelper {
   /**
    * Assigned in checkAuthorisation and used for toasts and for WSManager in linkTwitter, so
    * checkAuthorisation must run before the sign-in flow.
    */
   private Context context;
   /**
    * Passed as the first argument of every onAuthResult call made here.
    */
   public static final int TWITTER_REQUEST_CODE = 0x54;
   private static final String TAG = TwitterAuthDialog.class.getSimpleName();

   private WebView webView;

   /**
    * Both are filled on a background thread by fetchAuthUrl and read later during the token
    * exchange; the verifier only works with the request token from the same run.
    */
   private Twitter twitter;
   private RequestToken requestToken;
   /**
    * -1 means no successful link and 0 means linked; AccessTokenTask can also store 2. onDismiss
    * reports whatever value is here.
    */
   private int resultCode = -1;
   /**
    * Stays null when checkAuthorisation took the stored-token shortcut, so onDismiss then reports
    * nothing.
    */
   private AuthResultListener callback;

   /**
    * A WebViewClient that handles the OAuth callback and loads all other
    * URLs in the same WebView.
    */
   private class OAuthWebViewClient extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // The prefix equals the callback URL passed to getOAuthRequestToken. The verifier is the
         // oauth_verifier query parameter, e.g. "...callback?oauth_verifier=abc" yields "abc".
         if (url.startsWith("x-oauthflow-twitter://callback")) {
            try {
               Uri uri = Uri.parse(url);
               linkTwitter(uri.getQueryParameter("oauth_verifier"));
            } catch (Exception e) {
               OncamApplication.exceptionTrap(e);
            }
         } else {
            // Returning true in both branches means this client decides every load, and other
            // pages stay inside the dialog.
            view.loadUrl(url);
         }
         return true;
      }
   }

   public TwitterAuthDialog() {
      setStyle(STYLE_NO_TITLE, 0);
   }

   @Override
   public void checkAuthorisation(SherlockFragmentActivity context, boolean force, AuthResultListener listener) {
      this.context = context;
      AppPreferences prefs = new AppPreferences();
      // With a stored "twitterToken" and no force, 0 is posted to the UI thread and the dialog is
      // not shown; the listener is called after this method returns.
      if (!force && prefs.contains("twitterToken")) {
         // already registered with Twitter
         context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               listener.onAuthResult(TWITTER_REQUEST_CODE, 0);
            }
         });
      } else {
         callback = listener;
         // Adding the fragment under the tag "twitter" leads to onCreateView, which starts the
         // token request.
         show(context.getSupportFragmentManager(), "twitter");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.webview, container, false);
      final TextView closeButton = (TextView) rootView.findViewById(R.id.close_webview);
      closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.TRACE(TAG, "user clicked to close webview");
            TwitterAuthDialog.this.dismiss();
         }
      });

      webView = (WebView) rootView.findViewById(R.id.webview);

      webView.setWebViewClient(new OAuthWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.setClickable(true);
      webView.setFocusable(true);
      webView.requestFocus(View.FOCUS_DOWN);
      // Requesting focus on press and release lets form fields in the page take keyboard input;
      // returning false lets the WebView still handle the touch.
      webView.setOnTouchListener(new View.OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
               case MotionEvent.ACTION_UP:
                  if (!v.hasFocus()) {
                     v.requestFocus();
                  }
                  break;
            }
            return false;
         }
      });

      /* make the webview zoom out correctly */
      webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);
      // Starts the page at 50 percent scale.
      webView.setInitialScale(50);

      // A fresh request token is fetched each time the view is created.
      new RequestTokenTask().execute();
      return rootView;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // The listener is called on that network thread rather than inline, and resultCode is read
      // when the Runnable runs.
      AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
         @Override
         public void run() {
            if (callback != null) {
               callback.onAuthResult(TWITTER_REQUEST_CODE, resultCode);
            }
         }
      });
   }

   private void linkTwitter(final String oauthVerifier) {
      // The token exchange and user lookup run in the background; sendLinkRequest then runs on the
      // UI thread with the built map.
      new AsyncTask<Void, Void, Map<String, Object>>() {

         // The task's own map, filled by buildParams; inside doInBackground the varargs parameter
         // named params shadows it.
         Map<String, Object> params = new HashMap<>();

         @Override
         protected Map<String, Object> doInBackground(Void... params) {
            return buildParams(params);
         }

         @Override
         protected void onPostExecute(final Map<String, Object> params) {
            sendLinkRequest(params);
         }

         protected Map<String, Object> buildParams(Void... unused) {
            // Exceptions are logged to Crashlytics and the map is returned as filled so far; a
            // failure before the first put leaves it empty.
            AccessToken twitterAccessToken = null;
            try {
               twitterAccessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
               String token = twitterAccessToken.getToken();
               String secret = twitterAccessToken.getTokenSecret();
               TwitterHelper.saveTokens(secret, token);

               User twitterUser = TwitterHelper.fetchCurrentUser();
               UserInfo oncamUser = OncamApplication.getInstance().getSession().getUser();

               // Concatenating with "" turns a null value into the text "null" instead of failing.
               String first_name = twitterUser.getName() + "";
               String last_name = "";
               String about_me = "";
               String twitter_id = twitterUser.getId() + "";
               String email = "";
               String gender = "";
               String username = oncamUser.getUserName() + "";
               String userid = "" + oncamUser.getUserId();
               String oauthSecret = secret + "";
               String oauthToken = token + "";

               params.put("method", HTTPServiceAPI.LINK_TW_USER_AND_GET_INFO);
               params.put("first_name", "" + first_name);
               params.put("last_name", "" + last_name);
               params.put("about_me", "" + about_me);
               // The Twitter user id is sent under the key "facebook_id".
               params.put("facebook_id", "" + twitter_id);
               params.put("email", "" + email);
               params.put("gender", "" + gender);
               params.put("username", "" + username);
               params.put("userid", "" + userid);
               params.put("twitterOauthSecret", "" + oauthSecret);
               params.put("twitterOauthToken", "" + oauthToken);
               // The session's string form is sent as the access token.
               params.put("accesstoken", "" + OncamApplication.getInstance().getSession().toString());

            } catch (Exception e) {
               Crashlytics.logException(e);
            }
            return params;
         }

         protected void sendLinkRequest(Map<String, Object> params) {
            // An empty map means buildParams failed; dismissing here leaves resultCode at -1, so
            // the listener sees a failure.
            if (params == null || params.isEmpty()) {
               TwitterAuthDialog.this.dismiss();
               Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
               return;
            }

            // Executing request using web service
            WSManager linkRequest = new WSManager(context, params);
            linkRequest.registerCallback(new WSCallback() {
               @Override
               public void onResponse(Context cc, String response) {
                  Log.DEBUG("FBANDTW", "linkTwitter : Response: " + response);
                  // A failed request answers null; any reply counts as success and its body is only logged.
                  if (response != null) {
                     resultCode = 0;
                  }
                  TwitterAuthDialog.this.dismiss();
               }
            });

            linkRequest.execute();
         }
      }.execute();
   }

   /**
    * Fetches the sign-in URL in the background and loads it into the WebView on the UI thread.
    */
   class RequestTokenTask extends AsyncTask<Void, Void, String> {

      @Override
      protected String doInBackground(Void... params) {
         return fetchAuthUrl(params);
      }

      @Override
      protected void onPostExecute(final String authUrl) {
         loadAuthUrl(authUrl);
      }

      protected String fetchAuthUrl(Void... params) {
         String authUrl = null;
         try {
            ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            // setUseSSL(true): twitter4j 4 has no such setter, it always speaks HTTPS.
            confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
            confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
            // Runs after the consumer keys are set and before build(), so its settings reach both
            // the configuration and the client.
            TwitterHelper.serverConfig(confbuilder);
            Configuration configuration = confbuilder.build();
            TwitterFactory factory = new TwitterFactory(configuration);
            twitter = factory.getInstance();

            // This callback must match the prefix OAuthWebViewClient checks, or the verifier is
            // never picked up.
            requestToken = twitter.getOAuthRequestToken("x-oauthflow-twitter://callback");
            // RequestToken.getAuthenticationURL() reads twitter4j's global configuration, not this
            // one: the sign-in page comes from the configured server (oncam.twitter.url).
            authUrl = configuration.getOAuthAuthenticationURL() + "?oauth_token=" + requestToken.getToken();

         } catch (Exception e) {
            // Any failure leaves authUrl null, which loadAuthUrl treats as a failed request.
            OncamApplication.exceptionTrap(e);
         }
         return authUrl;
      }

      protected void loadAuthUrl(String authUrl) {
         // Shows a toast and dismisses with resultCode still -1.
         if (authUrl == null) {
            Toast.makeText(webView.getContext(), webView.getContext().getString(R.string.request_failed), Toast.LENGTH_LONG).show();
            TwitterAuthDialog.this.dismiss();
            return;
         }
         webView.loadUrl(authUrl);
      }
   }

   /**
    * Exchanges a verifier and blocks its background thread until the service answers, returning 0
    * from onResult or 2 from onError or an earlier exception.
    */
   class AccessTokenTask extends AsyncTask<String, Void, Integer> {
      /**
       * Guards result between the binder callback thread and the waiting background thread.
       */
      private Object lock = new Object();
      private int result = -1;

      @Override
      protected Integer doInBackground(String... params) {
         return fetchAccessToken(params);
      }

      @Override
      protected void onPostExecute(final Integer result) {
         handleResult(result);
      }

      protected Integer fetchAccessToken(String... params) {
         try {
            // params[0] is the OAuth verifier.
            AccessToken twitterAccessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
            String token = twitterAccessToken.getToken();
            String secret = twitterAccessToken.getTokenSecret();
            TwitterHelper.saveTokens(secret, token);

            final User user = TwitterHelper.fetchCurrentUser();
            final OncamSession session = OncamApplication.getInstance().getSession();
            OncamApplication.getInstance().getService()
                  .updateTwitterAccount(session, user.getName(), user.getId() + "", new IOncamHTTPResponse.Stub() {

                     @Override
                     public void onResult(boolean success, HTTPObject response, Bundle context) throws RemoteException {
                        // Any onResult counts as success, whatever its success flag says.
                        synchronized (lock) {
                           result = 0;
                           lock.notify();
                        }
                     }

                     @Override
                     public void onBulkResult(boolean success, HTTPObject[] responses, Bundle context)
                           throws RemoteException {
                     }

                     @Override
                     public void onError(ParcelableException exception) throws RemoteException {
                        OncamApplication.exceptionTrap(exception.getException());
                        synchronized (lock) {
                           result = 2;
                           lock.notify();
                        }

                     }
                  });

         } catch (Exception e) {
            OncamApplication.exceptionTrap(e);
            // A failure before or during the service call returns 2 at once without waiting.
            return 2;
         }

         // result is checked under the lock in a loop, so a callback that fired before the wait
         // began is not missed, and spurious wakeups are handled.
         synchronized (lock) {
            while (result == -1)
               try {
                  lock.wait();
               } catch (Exception e) {
                  OncamApplication.exceptionTrap(e);
               }
            return result;
         }
      }

      protected void handleResult(final Integer result) {
         // Stores the result first, because dismiss leads to onDismiss, which reports it.
         resultCode = result;
         TwitterAuthDialog.this.dismiss();
      }
   }

}
