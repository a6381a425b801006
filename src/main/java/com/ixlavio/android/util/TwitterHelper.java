/*
 * Builds twitter4j clients from stored OAuth tokens and uses them to post a status, check that the
 * tokens are still valid and load the account's profile. saveTokens writes the token pair into
 * AppPreferences under twitterToken and twitterSecret, and each other method reads them back with
 * empty-string defaults, so it has to run first for them to carry real credentials. Every client
 * is configured through serverConfig, which can point all endpoints at a server named in
 * configuration. Failures in the network calls are passed to OncamApplication.exceptionTrap rather
 * than thrown.
 */
package com.ixlavio.android.util;

import com.ixlavio.android.OncamApplication;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

   // Twitter application credentials
   public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
   public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

   // Callback URL that redirects back to the phone after the Twitter webpage
   // handles allowing our application the access.
   public static final String CALLBACK_URL = "x-oauthflow-twitter://callback";
   public static final String VERIFIER_PARAM = "oauth_verifier";

   public TwitterHelper() {} 

   /**
    * Points a twitter4j configuration at the Twitter server the settings name (oncam.twitter.url
    * in config.properties); without that setting twitter4j's own URLs stay.
    */
   public static ConfigurationBuilder serverConfig(ConfigurationBuilder builder) {
       String url = CommonUtils.getConfig("oncam.twitter.url");
       // The base URL is joined to each path with no separator, so the setting must end in a
       // slash: a value base/ gives base/1.1/ for REST calls and base/oauth/request_token and the
       // like for the OAuth steps. A null setting returns the builder unchanged.
       return url == null ? builder : builder.setRestBaseURL(url + "1.1/")
               .setOAuthRequestTokenURL(url + "oauth/request_token").setOAuthAuthorizationURL(url + "oauth/authorize")
               .setOAuthAccessTokenURL(url + "oauth/access_token").setOAuthAuthenticationURL(url + "oauth/authenticate");
   }

   /**
    * Post status with OAuth credentials and twitter4j library.
    * @param status status to post on twitter
    */
   public static void postStatus(String status){
       AppPreferences prefs = new AppPreferences();
       
       // Missing tokens default to empty strings, so before saveTokens has run the client carries
       // empty credentials.
       String token = prefs.getString("twitterToken", "");
       String tokenSecret = prefs.getString("twitterSecret", "");
      
       AccessToken accessToken = new AccessToken(token, tokenSecret);
       Twitter twitter = new TwitterFactory(serverConfig(new ConfigurationBuilder()).build()).getInstance();
       twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
       twitter.setOAuthAccessToken(accessToken);

      // Any error from the update goes to exceptionTrap and is not rethrown, so the caller gets no
      // sign of failure.
      try {
         // update status
         twitter.updateStatus(status);
      } catch (Exception e) {
         OncamApplication.exceptionTrap(e);
      }
   }
   
   public static boolean isAuthenticated() {
       AppPreferences prefs = new AppPreferences();
       
       String token = prefs.getString("twitterToken", "");
       String tokenSecret = prefs.getString("twitterSecret", "");
      
       AccessToken accessToken = new AccessToken(token, tokenSecret);
       final Twitter twitter = new TwitterFactory(serverConfig(new ConfigurationBuilder()).build()).getInstance();
       twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
       twitter.setOAuthAccessToken(accessToken);
       
       // verifyCredentials runs on a new thread, and its result comes back through the thread's
       // toString as "true" or "false"; an exception leaves the flag false.
       Thread t = new Thread() {
           boolean verified = false;
           public void run() {
               try {
                   verified = (twitter.verifyCredentials() == null ? false : true);
               } catch (Exception te) {
                   OncamApplication.exceptionTrap(te);
               }
           }
           
           public String toString() {
               return "" + verified;
           }
       };
       
       boolean authenticated = false;
       try {
           t.start();
           // join blocks the calling thread until the check ends, which ensures run has set
           // verified before toString reads it.
           t.join();
           authenticated = t.toString().equals("true") ? true : false;
       } catch (Exception e) {
           OncamApplication.exceptionTrap(e);
       }
       
       return authenticated;
   }

   /**
    * Saving Twitter OAuth token and token secret.
    */
   public static void saveTokens(String oauth_token_secret, String oauth_token){
       AppPreferences prefs = new AppPreferences();
       // The parameter order is secret first, token second; these are the keys that the other
       // methods read.
       prefs.edit()
           .putString("twitterSecret", oauth_token_secret)
           .putString("twitterToken", oauth_token)
           .commit();
   }
   
   public static User fetchCurrentUser() {
       AppPreferences prefs = new AppPreferences();
       // Here the secret is read before the token, but AccessToken still takes the token first.
       String tokenSecret = prefs.getString("twitterSecret", "");
       String token = prefs.getString("twitterToken", "");
       
       AccessToken accessToken = new AccessToken(token, tokenSecret);
       Twitter twitter = new TwitterFactory(serverConfig(new ConfigurationBuilder()).build()).getInstance();
       twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
       twitter.setOAuthAccessToken(accessToken);
       
       User twitterUser = null;
       try {
           // The user id comes from the AccessToken built from the stored token; a failed lookup
           // leaves the result null.
           twitterUser = twitter.showUser(accessToken.getUserId());
       } catch (Exception te) {
           OncamApplication.exceptionTrap(te);
       }
       
       return twitterUser;
   }

}
