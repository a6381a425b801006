package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.provider.MediaStore;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.ParcelableBitmap;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.ParcelableException;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

/**
 * Network communications service for all online communication with the server. Responsible for
 * login, token request, feeds and updates.
 */

public class OncamService extends Service {

    // private member data
    private Set<IOncamServiceCallback> _callbacks = new HashSet<IOncamServiceCallback>();
    
    /**
     * All requests share this one AsyncNetworkThread instance obtained under the name "_netsvc".
     */
    private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc"); // asynchronous network service thread
    private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

    /***************************************************************************
     * Utility callbacks
     */
    
    /**
     * Callback notify helper interface.
     */
    private interface CallbackNotifier {
        /**
         * May throw RemoteException. notifyCallbacks drops the callback on DeadObjectException and
         * only logs other failures.
         */
        public void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
    }
    
    /**
     * Notify all service bound clients of a service callback
     * @param notifier - Notifier interface to call on each client
     */
    private void notifyCallbacks(CallbackNotifier notifier) {
        Set<IOncamServiceCallback> callbacks = null;
        // get a snapshot of the callbacks to avoid concurrent modification problems
        synchronized (_callbacks) {
            callbacks = new HashSet<IOncamServiceCallback>(_callbacks);
        }

        for (IOncamServiceCallback callback : callbacks) {
            try {
                notifier.notifyCallback(callback);
            } catch (DeadObjectException ex) {
                ex.printStackTrace();
                // Removal happens on _callbacks itself, not the snapshot. The loop keeps iterating
                // the copy, so removing here cannot disturb it.
                synchronized (_callbacks) {
                    _callbacks.remove(callback);
                }
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    
    
    /********************************************************
     * Version 4 interface
     */
    protected void v4_performRegisterDevice(final int user_id, final String deviceToken, final String osVersion, final String deviceMake, final String deviceModel, final String deviceWifiMac, final String deviceLanguage, final String deviceLocation, final String imei, final IOncamHTTPResponse response) {

        // Every perform method posts a ResultTask to _netService. call() does the API work; its
        // return value goes to onResult and anything it throws goes to onException.
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();

                return s.getApiClient().registerDevice(user_id, deviceToken, osVersion, deviceMake, deviceModel, deviceWifiMac, deviceLanguage, deviceLocation, imei);
            }

            @Override
            public void onResult(Boolean result) {
                Bundle resultData = null;
                try {
                    // The Boolean from registerDevice is unboxed here. It is passed as the success
                    // flag with no object and a null bundle.
                    response.onResult(result.booleanValue(), null, resultData);
                } catch (RemoteException ex) {
                	// A RemoteException while replying means the client could not be reached. It
                	// is recorded through exceptionTrap and dropped; nothing retries the reply.
                	OncamApplication.exceptionTrap(ex);
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                	OncamApplication.exceptionTrap(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

	/********************************************************
	 * Service interface
	 */
	
	protected void performTurnoff(final OncamSession session, final String imei, final IOncamHTTPResponse response) {
		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			        @Override
			        public Void call() throws Exception {
				            OncamApplication app = OncamApplication.getInstance();
				            OncamSession s = app.getSession();
				           
				            // The API client comes from the application's current session, while
				            // the user id comes from the session passed in. The two need not be
				            // the same object.
				            s.getApiClient().turnOffNotification(session.getUserId(),imei);
				            
				            return null;
				        }
			        
			        @Override
			        public void onResult(Void result) {

			            try {
			                    response.onResult(true, null, null);
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override
			        public void onException(Exception error) {
			            try {
			                response.onError(new ParcelableException(error));
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
                                ex.printStackTrace();
			            }
			        }
			        
			    });
		   
		}
	
	
	protected void performMarkAllNotificationsAsRead(final OncamSession session, final String imei, final IOncamHTTPResponse response) {
		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			        @Override
			            
			        public Void call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			           
			            s.getApiClient().markAllNotificationsAsRead(session.getUserId(),imei);
			            
			            return null;
			        }
			        
			        @Override
			        public void onResult(Void result) {
			            
			            try {
                                        // Of the notification calls, this one and the count
                                        // request accept a null response and then simply skip the
                                        // reply. The other perform methods call response without a
                                        // check, so they need a non-null one.
                                        if (response != null) {
			                    response.onResult(true, null, null);
                                        }
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override

			        public void onException(Exception error) {
			            try {
                                        if (response != null) {
			                    response.onError(new ParcelableException(error));
                                        }
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			    });
		    
		    
		    
		}
	
	protected void performGetNotificationsCount(final OncamSession session, final IOncamHTTPResponse response) {
		    _netService.post(new AsyncNetworkThread.ResultTask<Integer>() {
			        
			        @Override
			        public Integer call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			            return s.getApiClient().getNotificationsCount(session.getUserId());
			        }
			        
			        @Override
			        public void onResult(Integer result) {
			            
			            try {
			            	if (response != null){
			            		Bundle resultData = new Bundle();
			                	// The unread count goes back under the bundle key "notif_count".
			                	// Clients must read that exact key. A null Integer from the API
			                	// client would fail on intValue inside onResult.
			                	resultData.putInt("notif_count", result.intValue());
			                	response.onResult(true, null, resultData);}
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			        
			        @Override
			        public void onException(Exception error) {
			            try {
			            	if (response != null){
			            		response.onError(new ParcelableException(error));}
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			    });
		   
		}
	
	
	protected void performTurnon(final OncamSession session, final String imei, final String deviceToken, final String os, final IOncamHTTPResponse response) {

		    _netService.post(new AsyncNetworkThread.ResultTask<Void>() {

			        @Override
			        public Void call() throws Exception {
			            OncamApplication app = OncamApplication.getInstance();
			            OncamSession s = app.getSession();
			           
			            s.getApiClient().turnOnNotification(session.getUserId(),imei, deviceToken, os);
                        return null;

			        }

			        @Override
			        public void onResult(Void result) {
			            
			            try {
			                response.onResult(true, null, null);

			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
                                ex.printStackTrace();
			            }
			        }
			        @Override
			        public void onException(Exception error) {
			            try {
			                response.onError(new ParcelableException(error));
			            } catch (RemoteException ex) {
			            	OncamApplication.exceptionTrap(ex);
			                ex.printStackTrace();
			            }
			        }
			    });
		  }
	
	
	
	protected void performLogin(final String username, final String password, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
            @Override
            public UserInfo call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                return s.getApiClient().login(username, password);
            }
            
            @Override
            public void onResult(UserInfo result) {
                
                try {
                    // The logged-in UserInfo is returned as the result object with success true.
                    // Login failures surface only through onError.
                    response.onResult(true, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

	
    protected void performOncamforgotPass(final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().forgotpass(email);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
   
    protected void performOncamRetrievePass(final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().retrievepass(email);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    protected void performOncamReg(final String user_name, final String email,  final String password, final String firstname, final String lastname, 
    		final int day, final int month, final int year, final String gender, final String device_id, final String imei, final String type,final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                 return s.getApiClient().signupOncam(user_name, email, password, firstname, lastname, day, month, year, gender, device_id, imei, type);
                
            }
            
            @Override
            public void onResult(String result) {
                
                try {
                	Bundle resultData = new Bundle();
                	// The server's signup reply is returned as a raw string under the key
                	// "response", and success is always reported as true. Clients must interpret
                	// the string themselves.
                	resultData.putString("response", result);
                    response.onResult(true, null, resultData);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    private void perform_GCMREG(final int userId, final String imei, final String deviceToken, final String deviceOs) {
        
        _netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Same connection guard as the other requests. This task overrides only
                // onException, so the failure is just printed and no caller hears of it.
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();  
                
                // The OS is always sent as "Android" here, whatever deviceOs holds.
                s.getApiClient().regGcm(userId, imei, deviceToken, "Android");
                // The Boolean result is always null and no onResult override consumes it, so a
                // successful registration is silent.
                return null;
            }

            @Override
            public void onException(Exception error) {
                error.printStackTrace();
            }
        });
    }

    
    protected void performGetBitmap(final String path, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<ParcelableBitmap>() {
            @Override
            public ParcelableBitmap call() throws Exception {
                ParcelableBitmap bitmap;
                
                if (path.startsWith("http://")) {
                    HttpClient httpclient = new DefaultHttpClient();
                    // The path is percent-decoded before URI.create parses it. A path that is not
                    // a valid URI after decoding throws IllegalArgumentException, which reaches
                    // onException.
                    HttpGet urlreq = new HttpGet(URI.create(Uri.decode(path)));

                    BasicHttpParams params = new BasicHttpParams(); 

                    // Redirects are followed, so the bitmap may come from a different location
                    // than the one requested.
                    HttpClientParams.setRedirecting(params, true);     
                    urlreq.setParams(params);
                    
                    HttpResponse urlres = httpclient.execute(urlreq);
                    
                    // BitmapFactory.decodeStream returns null when the stream is not a decodable
                    // image. In that case the ParcelableBitmap wraps null and is still passed to
                    // onResult as a success.
                    bitmap = new ParcelableBitmap(BitmapFactory.decodeStream(urlres.getEntity().getContent()));
                }
                else if (path.startsWith("content://")) {
                    
                    // MediaStore is tried first for content URIs. Any exception it throws is
                    // swallowed and the same string is retried with decodeFile. If both fail to
                    // decode, the result wraps null rather than raising an error.
                    try {
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), Uri.parse(path));
                        return new ParcelableBitmap(bmp);
                    } catch (Exception ex) {
                        // fall back to decoding the path as a file
                    }
                    bitmap = new ParcelableBitmap(BitmapFactory.decodeFile(path));
                    
                } else {
                    bitmap = new ParcelableBitmap(BitmapFactory.decodeFile(path));
                }
                return bitmap;
            }
            
            @Override
            public void onResult(ParcelableBitmap result) {
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                    // Failure sends two calls in this order: onError with the cause, then onResult
                    // with false and no object. Clients that wait on onResult alone still learn
                    // the load ended.
                    response.onResult(false, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }

    
    protected void performReserveSpot(final EventDetailInfo eventDetails, final OncamSession session, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                // The RSVP is sent for the current session's user against the event's entity_id
                // and its owner's user_id.
                return s.getApiClient().rsvp(session.getUserId(), eventDetails.entity_id, eventDetails.user_id);
            }
            
            @Override
            public void onResult(String result) {
                
                try {
                    Bundle resultData = new Bundle();
                    // Same convention as signup: the RSVP reply string travels under "response"
                    // with success true.
                    resultData.putString("response", result);
                    response.onResult(true, null, resultData);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    protected void performReserveSpotNotifyFacebook(final EventDetailInfo eventDetails, final OncamSession session, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                // The cast needs eventInfo to hold a TopPeopleInfo, which
                // performGetTopEventDetails attaches. Details from elsewhere with a different or
                // null eventInfo fail here with a ClassCastException or NullPointerException,
                // reported through onError.
                final TopPeopleInfo ti = (TopPeopleInfo)
                        	(eventDetails.eventInfo);
                s.getApiClient().rsvpNotifyFacebook(session.getUserId(), ti.id);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                	response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    protected void performGetTopEventDetails(final boolean clearData, final OncamSession session, final TopPeopleInfo eventInfo, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<EventDetailInfo>() {
            @Override
            public EventDetailInfo call() throws Exception {
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                EventDetailInfo ei = s.getApiClient().getEvent(session.getUserId(), eventInfo.id);
                // The originating TopPeopleInfo is attached to the result so later calls such as
                // performReserveSpotNotifyFacebook can read its id.
                ei.eventInfo = eventInfo;
                return ei;
            }
            
            @Override
            public void onResult(EventDetailInfo result) {
                
                try {
                    // clearData is passed in the success position of onResult, so clients read it
                    // as a flag, not as a success indicator.
                    response.onResult(clearData, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    protected void performUpdateBlockOthersSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                // state is forwarded as-is to the server setting. The reply carries no data, only
                // success or error.
                s.getApiClient().setVideoRecordPrivacy(session.getUserId(), state);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    protected void performUpdateGoogleAccount(final OncamSession session, final String youtubeCode, final String youtubeAccessToken, final String youtubeRefreshToken, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                // The second argument is always true, so this path links the account and never
                // unlinks it.
                s.getApiClient().linkYoutube(session.getUserId(), true, youtubeCode, youtubeAccessToken, youtubeRefreshToken);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                	response.onResult(true, null, null);
                } catch (RemoteException e) {
                	// Delivery failures here go only to exceptionTrap, with no stack trace
                	// printed, unlike most sibling methods.
                	OncamApplication.exceptionTrap(e);
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                	response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                	OncamApplication.exceptionTrap(e);
                }
            }
            
        });
    }
    
    
    protected void performUpdateYoutubeSharingState(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingYoutubePost(session.getUserId(), state);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    protected void performUpdateTwitterAccount(final OncamSession session, final String twitterUsername, final String twitterId, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
                String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
                // The user name sent comes from session.getUser(), so the session must hold a user
                // before this runs.
                s.getApiClient().linkTwitterUserAndGetInfo(session.getUserId(), "", "", twitterId, session.getUser().getUserName(), "", twitterUsername,  consumerKey,  consumerSecret);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    protected void performUpdateTwitterSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingTwitterPost(session.getUserId(), state);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
    
    protected void performUpdateFacebookSettings(final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<Void>() {
            @Override
            public Void call() throws Exception {                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                s.getApiClient().setVideoRecordingFacebookPost(session.getUserId(), state);
                return null;
            }
            
            @Override
            public void onResult(Void result) {
                try {
                    response.onResult(true, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    
   
    private void performRequestSessionToken(final int userId) {
        
        _netService.post(new AsyncNetworkThread.ResultTask<String>() {
            @Override
            public String call() throws Exception {
            	OncamApplication app = OncamApplication.getInstance();
            	OncamSession s = app.getSession();
                // The user id comes from the argument, but the session id is read from the
                // application's current session at the moment the task runs.
                return s.getApiClient().getToken(userId, app.getVersion(), OncamApplication.getInstance().getSession().getSessionId());
            }
            
            @Override
            public void onResult(final String result) {
                // The token has no per-request response object. It goes to every bound callback
                // through notifyCallbacks, and errors below go to all of them as well.
                notifyCallbacks(new CallbackNotifier() {
                    @Override
                    public void notifyCallback(IOncamServiceCallback callback) throws RemoteException {
                        callback.onOncamToken(result);
                    }
                });
            }
            
            @Override
            public void onException(final Exception error) {          
                notifyCallbacks(new CallbackNotifier() {
                    @Override
                    public void notifyCallback(IOncamServiceCallback callback) throws RemoteException {
                        callback.onError(new ParcelableException(error));
                    }
                });
            }
        });
    }
    
    private void performLoginOncam(final OncamSession session, final String fbAccessToken, final String email, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<UserInfo>() {
            @Override
            public UserInfo call() throws Exception {
                
                // With no connection the task throws before touching the session. Callers then get
                // onError carrying a NetworkErrorException instead of a request attempt.
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                // A missing Facebook user turns every profile field into an empty string.
                // optString also yields an empty string for keys absent from the object, so no
                // field sent here is null.
                JSONObject user = session.getFacebookUser();
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                return s.getApiClient().checkFacebookUserAndGetInfo(user != null ? user.optString("first_name") : "",
                                                        user != null ? user.optString("last_name") : "",
                                                        user != null ? user.optString("id") : "",
                                                        user != null ? user.optString("first_name"): "",
                                                        user != null ? user.optString("birthday") : "", 
                                                        email, 
                                                        user != null ? user.optString("gender") : "", 
                                                        session.getDeviceId(), "Android", ".",
                                                        fbAccessToken != null ? fbAccessToken : "");
            }
            
            @Override
            public void onResult(UserInfo result) {
                try {
                    response.onResult(true, result, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void performUpcomingEventsRequest(final boolean clearData, final int userId, final int pageNum, final IOncamHTTPResponse response) {
        _netService.post(new AsyncNetworkThread.ResultTask<List<TopPeopleInfo>>() {
            
            @Override
            public List<TopPeopleInfo> call() throws Exception {
                
                if(!_connectionDetector.checkConnectionWithFailureMessage()) {
                	throw new NetworkErrorException();
                }
                
                OncamApplication app = OncamApplication.getInstance();
                OncamSession s = app.getSession();
                
                // pageNum is forwarded unchanged, so paging is decided by the API client and
                // server.
                return s.getApiClient().getUpcomingEventsByHostId(userId, pageNum);
            }
            
            @Override
            public void onResult(List<TopPeopleInfo> result) {
                // The list is copied into an HTTPObject array for onBulkResult. Each TopPeopleInfo
                // must be storable as an HTTPObject, or toArray throws ArrayStoreException. An
                // empty list gives an empty array.
                HTTPObject[] homepageData = result.toArray(new HTTPObject[result.size()]);
                
                try {
                    // clearData is forwarded as the first argument of onBulkResult so the client
                    // can tell whether to replace or extend what it already shows for earlier
                    // pages.
                    response.onBulkResult(clearData, homepageData, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            
            @Override
            public void onException(Exception error) {
                try {
                    response.onError(new ParcelableException(error));
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
            
    }
    
    
}
