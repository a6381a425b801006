package com.ixlavio.android.service;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.BlockedUserData;
import com.ixlavio.android.model.BlockedUserInfo;
import com.ixlavio.android.model.ContactLists;
import com.ixlavio.android.model.FavoriteUserInfo;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.ProfileGrid;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import java.util.List;

import me.pushy.sdk.Pushy;

@SuppressWarnings("deprecation")
public class OncamService extends Service {

	/**
	 * Every request in this class is posted to this one AsyncNetworkThread instance.
	 */
	private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");
	private ConnectionDetector _connectionDetector = new ConnectionDetector(this);

	private interface CallbackNotifier {
		public void notifyCallback(IOncamServiceCallback cb) throws RemoteException;
	}

	/**
	 * Reports a newsfeed item for the given user. Success carries no object and no Bundle, only
	 * true.
	 */
	protected void performReportInappropriate(final OncamSession session, final int newsfeed_id, final IOncamHTTPResponse response) throws RemoteException {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				// In each request the connectivity check runs first inside call(). A failure
				// throws NetworkErrorException, which reaches the caller through onException as
				// onError rather than as onResult with false.
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				// The API client comes from the application's current session, while the user id
				// comes from the session passed in. Nothing here checks that the two are the same
				// session.
				OncamApplication
				.getInstance()
				.getSession().getApiClient().reportInappropriate(session.getUserId(), newsfeed_id);
				return null;
			}
			@Override
			public void onResult(Void result) {
				// A RemoteException means the callback could not be delivered, for example because
				// the calling process has died. It is only printed, so the outcome of the request
				// is dropped.
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
			    try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}
	
	/**
	 * Like performReportInappropriate, but for a profile, and it returns the server reply as a
	 * string.
	 */
	protected void performReportInappropriateProfile(final OncamSession session, final int profile_id, final IOncamHTTPResponse response) throws RemoteException {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().reportInappropriateProfile(session.getUserId(), profile_id);
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					// The server reply is stored under the key "response". The Bundle keys used in
					// this class are what receivers of IOncamHTTPResponse read, so renaming one
					// breaks them.
					data.putString("response", result);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
                try {
                    response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	/**
	 * id is passed to createEvent together with the other fields. The image travels as a base64
	 * string inside the request.
	 */
	protected void performCreateEvent(final OncamSession session, final String title, 
			final String from_date, final String to_date, final int cat_id, final String base64Image, final int id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication
				.getInstance()
				.getSession().getApiClient().createEvent(session.getUserId(), id, title, from_date, to_date, cat_id, base64Image);
				// call() returns only after createEvent returns normally, so onResult always
				// reports true. Failures go through onException instead.
				return true;
			}
			@Override
			public void onResult(Boolean result) {
				try {
					response.onResult(result, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	protected void performDeleteEvent(final OncamSession session, final int eventId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication
				.getInstance()
				.getSession().getApiClient().deleteEvent(session.getUserId(), eventId);
				return null;
			}
			@Override
			public void onResult(Void result) {
				try {
					Bundle data = new Bundle();
					// eventId is echoed back so the receiver can tell which event was removed.
					data.putInt("eventId", eventId);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}
	
	/**
	* Editing user profile info from Web Service call
	*
	* @param session
	* @param userName
	* @param firstName
	* @param lastName
	* @param shortBio
	* @param location
	* @param dob
	* @param website
	* @param response
	*/
	   
	protected void performUpdateProfileInfo(final OncamSession session, final String userName, final String firstName, final String lastName, final String shortBio,final String location, final String dob,final String website, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				// The user name is sent only when it differs from the session user's current name;
				// otherwise an empty string is sent. Every null field is also replaced by an empty
				// string, so null never reaches updateProfileInfo.
				return OncamApplication.getInstance()
					.getSession().getApiClient().updateProfileInfo(session.getUserId(), (userName != null && !userName.equals(session.getUser().getUserName())) ? userName : "", firstName != null ? firstName : "",
					    lastName != null ? lastName : "", shortBio != null ? shortBio : "",
					    location != null ? location : "", dob != null ? dob : "",
					    website != null ? website : "");
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					data.putString("editProfile", result);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	public void performIsMobileVerified(final OncamSession session, final IOncamHTTPResponse response){
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				// Here the verification flag itself is the first onResult argument.
				// performVerifyMobileToken instead always passes true and carries its flag under
				// "status".
				return OncamApplication.getInstance()
				.getSession().getApiClient().isVerifyMobile(session.getUser().getUserId());
			}
			@Override
			public void onResult(Boolean result) {
				try {
					response.onResult(result, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();  
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	public void performVerifyMobileToken(final OncamSession session, final String token, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication.getInstance()
				.getSession().getApiClient().verifyMobileToken(session.getUser().getUserId(), token);
			}
			@Override
			public void onResult(Boolean result) {
				try {
					Bundle data = new Bundle();
					// The first argument stays true even when verification fails. Receivers must
					// read "status" to learn whether the token was accepted.
					data.putBoolean("status", result);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	/**
	 * The ContactLists result goes in the object slot of onResult, not in a Bundle.
	 */
	protected void performGetContacts(final OncamSession session, final String device_id, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ContactLists>() {
			@Override
			public ContactLists call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication.getInstance()
				.getSession().getApiClient().getContacts(session.getUser().getUserId(), device_id);
			}
			@Override
			public void onResult(ContactLists result) {
				try {
					response.onResult(true, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
			}
		});
	}

	/**
	 * data is passed through unchanged, together with the session key and device id of the given
	 * session.
	 */
	protected void performSendContacts(final OncamSession session, final String data, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().sendContacts(session.getUser().getUserId(), session.getSessionKey(), session.getDeviceId(), data);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					// Only these sendContacts, getMobileToken and inviteByEmail handlers also pass
					// a failed delivery to OncamApplication.exceptionTrap. The others just print
					// the stack trace.
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns before any request is sent. Country detection finishes asynchronously, and only its
	 * listener picks a push provider and calls wsCall. The response therefore arrives later
	 * through the callback.
	 */
	public void performGetMobileToken(final OncamSession session, final IOncamHTTPResponse response) throws RemoteException {
		CountryDetector countryDetector = new CountryDetector(this, new CountryDetector.ResultListener() {
			@Override
			public void onResult(String countryISO, int networkSrcId, int locationSrcId) {
				String gcmRegKey = "";
		    	// A null country goes to the GCM branch. The match ignores case, so both "CN" and
		    	// "cn" select Pushy.
		    	if (countryISO!=null && countryISO.equalsIgnoreCase("cn")) {
	    			try {
		    			// If registration throws, gcmRegKey stays "" and the token request below
		    			// is still sent with that empty key.
		    			gcmRegKey = Pushy.register(OncamApplication.getInstance());
					} catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy pn: " + e);
					}
		    		UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamService: performGetMobileToken: " + gcmRegKey);
				} else {
			        try {
			            // As with Pushy, a failure here leaves gcmRegKey as "" rather than
			            // stopping the request.
			            gcmRegKey = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
			        } catch (Exception e) {
						e.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM pn: ");
			        }
			    	UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamService: performGetMobileToken: " + gcmRegKey);
				}
		        // Runs for both branches, including after a failed registration.
		        wsCall(session, response, gcmRegKey);
			}
		});
		countryDetector.detect();
    }
    
    /**
     * The push key is sent along with the device id, session key and SIM serial taken from the
     * given session. The returned token is delivered under the Bundle key "token".
     */
    private void wsCall(final OncamSession session, final IOncamHTTPResponse response, final String gcmRegKey) {
		_netService.post(new AsyncNetworkThread.ResultTask<String>() {
			@Override
			public String call() throws Exception {
			    if (!_connectionDetector.checkConnectionWithFailureMessage())
                    throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getMobileToken(session.getUser().getUserId(), session.getDeviceId(), gcmRegKey, session.getSessionKey(), session.getSimSerialNumber());
			}
			@Override
			public void onResult(String result) {
				try {
					Bundle data = new Bundle();
					data.putString("token", result);
					response.onResult(true, null, data);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
    }

	/**
	 * The three invite requests differ only in the API method called and in whether a custom
	 * message is sent. data is never parsed here.
	 */
	protected void performInviteByEmail(final OncamSession session, final String data, final String customMsg, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByEmail(session.getUser().getUserId(), data, customMsg);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					OncamApplication.exceptionTrap(e1);
					e1.printStackTrace();
				}
			}
		});
	}
	
	protected void performInviteByContacts(final OncamSession session, final String data, final String customMsg, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByContacts(session.getUser().getUserId(), data, customMsg);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	protected void performInviteByOncam(final OncamSession session, final String data, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				OncamApplication.getInstance()
				.getSession().getApiClient().inviteByOncam(session.getUser().getUserId(), data);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * In the paged requests, the first onResult argument carries clearData, not a success flag. A
	 * true value there does not mean the request succeeded, and false does not mean it failed.
	 */
	private void v4_performUpcomingEventsRequest(final boolean clearData, final int userId, final String recordType, final int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
			@Override
			public ProfileGrid call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getUpcomingEventsV4(userId, recordType, pageNum);
			}
			@Override
			public void onResult(ProfileGrid result) {
				try {
					response.onResult(clearData, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same contract as v4_performUpcomingEventsRequest, against the live-events endpoint.
	 */
	private void v4_performLiveEventsRequest(final boolean clearData, final int userId, final String recordType, final int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<ProfileGrid>() {
			@Override
			public ProfileGrid call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getLiveEventsV4(userId, recordType, pageNum);
			}
			@Override
			public void onResult(ProfileGrid result) {
				try {
					response.onResult(clearData, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Delivers the whole list in one onBulkResult call, with clearData in the boolean slot.
	 */
	private void v4_performFavoriteUsersRequest(final boolean clearData, final int userId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<FavoriteUserInfo>>() {
			@Override
			public List<FavoriteUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getFavoriteUsers(userId);
			}
			@Override
			public void onResult(List<FavoriteUserInfo> result) {
				// toArray into an HTTPObject[] requires every element to be an HTTPObject, or it
				// throws ArrayStoreException. The array is sized to the list, so an empty list
				// gives an empty array.
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	private void v4_performFriendUsersRequest(final boolean clearData, final int userId, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<FriendUserInfo>>() {
			@Override
			public List<FriendUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getFriendUsers(userId);
			}
			@Override
			public void onResult(List<FriendUserInfo> result) {
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * pageNum is passed straight to getBlockedUsers. clearData is only passed through to the
	 * receiver.
	 */
	private void v4_performBlockedUsersRequest(final boolean clearData, final int userId, final  int pageNum, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<List<BlockedUserInfo>>() {
			@Override
			public List<BlockedUserInfo> call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getBlockedUsers(userId,pageNum);
			}
			@Override
			public void onResult(List<BlockedUserInfo> result) {
				HTTPObject[] objectResult= result.toArray(new HTTPObject[result.size()]);
				try {
					response.onBulkResult(clearData, objectResult, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	/**
	 * Unlike v4_performBlockedUsersRequest, the result is a single BlockedUserData sent through
	 * onResult rather than an array through onBulkResult. search is passed to the API client as
	 * given.
	 */
	private void v4_performBlockedUnblockedUsersRequest(final boolean clearData, final int userId, final  int pageNum, final String search, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<BlockedUserData>() {
			@Override
			public BlockedUserData call() throws Exception {
				if (!_connectionDetector.checkConnectionWithFailureMessage())
					throw new NetworkErrorException();
				
				return OncamApplication
				.getInstance()
				.getSession().getApiClient().getBlockedUnblockedUsers(userId,pageNum, search);
			}
			@Override
			public void onResult(BlockedUserData result) {
				try {
					response.onResult(clearData, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Success is reported as true once the API call returns. No connectivity check runs first, so
	 * an offline failure arrives as whatever the API client throws.
	 */
	protected void v4_performSetWhenPeopleIFollowGoOn(final boolean clearData, final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance()
				.getSession().getApiClient().setWhenPeopleIFollowGoOn(session.getUserId(), state);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same contract as v4_performSetWhenPeopleIFollowGoOn, for the opposite notification
	 * direction.
	 */
	protected void v4_performSetNotifyMyFollowersWhenIGoOn(final boolean clearData, final OncamSession session, final boolean state, final IOncamHTTPResponse response) {
		_netService.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance()
				.getSession().getApiClient().setNotifyMyFollowersWhenIGoOn(session.getUserId(), state);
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
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
}
