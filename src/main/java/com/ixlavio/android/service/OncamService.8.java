package com.ixlavio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.AggregatedNotification;
import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.GiftInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.model.PointsUserData;
import com.ixlavio.android.model.PointsUserInfo;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.AsyncNetworkThread.ResultTask;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import java.util.List;

public class OncamService extends Service {

	/**
	 * Every request below is posted to this one named AsyncNetworkThread instance. Each call()
	 * does the server work through the session, and onResult or onException passes the outcome to
	 * the client.
	 */
	private AsyncNetworkThread _netService = AsyncNetworkThread.getInstance("_netsvc");

	/**
	 * The fire-and-forget calls in this file share one shape: on success they report true with no
	 * object and no bundle, and on failure they wrap the exception for the client.
	 */
	protected void v4_performPnMarkRead(final String token, final int count, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().k().pnMarkRead(token, count);
				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performDisablePn(final int userId, final String locale, final String deviceToken, final int badge, final String platform,
			final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				OncamApplication.getInstance().getSession().k().disablePn(userId, locale, deviceToken, badge, platform);
				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performEnablePn(final int userId, final String locale, final String deviceToken, final String platform,
			final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().k().enablePn(userId, locale, deviceToken, platform);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performJoinGroup(final int user_profile_id, final String group_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().k().joinGroup(user_profile_id, group_id);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performExitGroup(final int user_profile_id, final String group_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().k().exitGroup(user_profile_id, group_id);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performSetDropInOnMe(final int userId, final int followingUserId, final String dropInst, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<Void>() {
			@Override
			public Void call() throws Exception {

				OncamApplication.getInstance().getSession().k().setDropInOnMe(userId, followingUserId, dropInst);

				return null;
			}

			@Override
			public void onResult(Void o) {
				try {
					response.onResult(true, null, null);
				} catch (RemoteException e) {
					OncamApplication.exceptionTrap(e);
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

	protected void v4_performGetOtherUserProfile(final int userId, final int followingUserId, final IOncamHTTPResponse response) {

		// This uses NativeWSCallback, so the callback reference is cleared after the reply. The
		// plain ResultTask calls below keep the captured parameter for as long as the task object
		// lives.
		_netService.post(new NativeWSCallback<OtherUserProfileInfo>(response) {
			@Override
			public OtherUserProfileInfo call() throws Exception {

				return OncamApplication.getInstance().getSession().k().getOtherUserProfile(userId, followingUserId);
			}

			@Override
			public void onResult(OtherUserProfileInfo result) {
				try {
					response.onResult(true, result, null);

				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	protected void v4_performGetAggregatedNotificationsByNotificationType(final int userId, final String activityType, final int page, final int limit,
			final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<AggregatedNotificationType>() {

			@Override
			public AggregatedNotificationType call() throws Exception {
				return OncamApplication.getInstance().getSession().k().getAggregatedNotificationsByNotificationType(userId, activityType, page, limit);
			}

			@Override
			public void onResult(AggregatedNotificationType o) {
				try {
					response.onResult(true, o, null);
				} catch (RemoteException e) {
					// From here on, a failed delivery is only printed and is not passed to
					// exceptionTrap.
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

	protected void v4_performGetAggregatedNotifications(final int userId, final int page, final int limit, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<AggregatedNotification>() {

			@Override
			public AggregatedNotification call() throws Exception {
				return OncamApplication.getInstance().getSession().k().getAggregatedNotifications(userId, page, limit);
			}

			@Override
			public void onResult(AggregatedNotification o) {
				try {
					response.onResult(true, o, null);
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

	protected void v4_performUploadAudioMessageFileToXmppServer(final int from_user_profile_id, final String file, final String filePath,
			final String to_user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().k()
						.uploadAudioMessageFileToXmppServer(from_user_profile_id, file, filePath, to_user_profile_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					// The client reads the uploaded file's address from the "url" key. The other
					// two audio uploads use the same key.
					b.putString("url", s);
					response.onResult(true, null, b);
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

	protected void v4_performUploadAudioMessageToXmppServer(final int from_user_profile_id, final byte[] data, final String filePath,
			final String to_user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().k()
						.uploadAudioMessageToXmppServer(from_user_profile_id, data, filePath, to_user_profile_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("url", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to upload audio file */
	protected void v4_performUploadAudioMessage(final int user_id, final byte[] data, final String to_user_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().k().uploadAudioMessage(user_id, data, to_user_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					b.putString("url", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to download an audio message */
	protected void v4_performDownloadAudioMessage(final int message_id, final int file_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().k().downloadAudioMessage(message_id, file_id);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					// The download result is returned under "response" rather than "url", so
					// clients of this call must read that key.
					b.putString("response", s);
					response.onResult(true, null, b);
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

	/* Async HTTP server call to upload binary data */
	protected void v4_performUploadBinData(final int user_id, final String contentTypes, final byte[] data, final String audioFileId,
			final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<String>() {

			@Override
			public String call() throws Exception {
				return OncamApplication.getInstance().getSession().k().uploadBinData(user_id, contentTypes, data, audioFileId);
			}

			@Override
			public void onResult(String s) {
				try {
					Bundle b = new Bundle();
					// The server's reply is passed on under "audio_message_id".
					b.putString("audio_message_id", s);
					response.onResult(true, null, b);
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

	/* Async call to decode binary data */
	protected void v4_performDecodeBinData(final byte[] data, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<byte[]>() {

			@Override
			public byte[] call() throws Exception {
				return OncamApplication.getInstance().getSession().k().decodeBinData(data);
			}

			@Override
			public void onResult(byte[] s) {
				try {
					Bundle b = new Bundle();
					// The decoded bytes travel in the bundle, not as an HTTPObject, so the object
					// argument is null.
					b.putByteArray("decoded_data", s);
					response.onResult(true, null, b);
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

	protected void getStreamPoints(final int user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new NativeWSCallback<int[]>(response) {

			@Override
			public int[] call() throws Exception {

				return OncamApplication.getInstance().getSession().k().getPoints(user_profile_id);
				
			}

			@Override
			public void onResult(int[] PointsResult) {
				try {
					Bundle b = new Bundle();
					// Index 0 is the total and index 1 is the new points, so the array must have
					// at least two entries.
					b.putInt("TotalPoints", PointsResult[0]);
					b.putInt("NewPoints", PointsResult[1]);
					// Success is reported only when the total is nonzero. For a result of {0, 5}
					// the client gets false, but the bundle still carries NewPoints 5.
					boolean Is_Success_Result=false;
					if (PointsResult[0] != 0) {
						Is_Success_Result=true;
					}
					response.onResult(Is_Success_Result, null, b);
					UiUtils.logLn("PG: StreamPoints " + PointsResult[0]+" newPoints "+PointsResult[1]);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	protected void setStreamPoints(final int points, final int event_type, final int user_id, final String external_user, final IOncamHTTPResponse response1) {

		_netService.post(new ResultTask<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return OncamApplication.getInstance().getSession().k().setPoints(points, event_type, user_id, external_user);
			}

			@Override
			public void onResult(Boolean s) {
				try {
					// Here the server's Boolean becomes the success flag, unlike the calls that
					// always report true.
					response1.onResult(s, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response1.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

		});

	}

	protected void getStreamDetails_ByDate(final int user_profile_id, final String date, final int page, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<List<PointsUserData>>() {

			@Override
			public List<PointsUserData> call() throws Exception {
				UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService ");
				return OncamApplication.getInstance().getSession().k().getPointsDetailsByDate(user_profile_id, date, page);
			}

			@Override
			public void onResult(List<PointsUserData> s) {
				UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService Results:"+s.size());
				HTTPObject[] rv = null;
				// A null list is forwarded as a null array rather than an empty one, so the client
				// must accept both.
				if (s != null) {
					// Every element must be an HTTPObject at runtime, or toArray throws
					// ArrayStoreException. Giving the exact size lets the list fill this array
					// instead of allocating another.
					rv = s.toArray(new HTTPObject[s.size()]);
				}

				try {
					response.onBulkResult(true, rv, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onException(Exception e) {
				try {
					UiUtils.logLn("PG:v4_getStreamDetailsByDate OncamService Exception:"+e.getMessage());
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

		});
	}

	protected void getStreamDetails_ById(final int user_profile_id, final IOncamHTTPResponse response) {

		_netService.post(new ResultTask<List<PointsUserInfo>>() {

			@Override
			public List<PointsUserInfo> call() throws Exception {
				return OncamApplication.getInstance().getSession().k().getPointsDetails(user_profile_id);
			}

			@Override
			public void onResult(List<PointsUserInfo> s) {
				HTTPObject[] rv = null;
				if (s != null) {
					rv = s.toArray(new HTTPObject[s.size()]);
				}

				try {
					response.onBulkResult(true, rv, null);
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

	protected void getGiftsList(final int userId, final IOncamHTTPResponse response1) {
		// The parameter is named response1. Inside this task, response is the NativeWSCallback
		// field set from it.
		_netService.post(new NativeWSCallback<List<GiftInfo>>(response1) {

			@Override
			public List<GiftInfo> call() throws Exception {
				return OncamApplication.getInstance().getSession().k().getGifts(userId);
			}

			@Override
			public void onResult(List<GiftInfo> arg) {
				try {
					// result stays null when the server returns no list, and the client still
					// receives onBulkResult with success true.
					HTTPObject[] result = null;
					if (arg != null) {
						result = arg.toArray(new HTTPObject[arg.size()]);
					} else
						UiUtils.logLn("GiftsAPI: result is null ");
					UiUtils.logLn("GiftsAPI: onBulkResult");
					response.onBulkResult(true, result, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}

			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	protected void getGiftBalance(final int userId, final IOncamHTTPResponse response1) {
		_netService.post(new NativeWSCallback<Integer>(response1) {

			@Override
			public Integer call() throws Exception {
				return OncamApplication.getInstance().getSession().k().getGiftBalance(userId);
			}

			@Override
			public void onResult(Integer arg) {
				Bundle result = new Bundle();
				// The balance is unboxed into the bundle under "GiftBalance", the same key that
				// sendGifts uses.
				result.putInt("GiftBalance", (int)arg);
				try {
					response.onResult(true, null, result);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					destroy();
				}
			}

			@Override
			public void onException(Exception e) {
				try {
					response.onError(new ParcelableException(e));
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} finally {
					destroy();
				}
			}
		});

	}

	protected void sendGifts(final int userId, final String gift_id, final String group_id_str, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<int[]>() {

			@Override
			public int[] call() throws Exception {
				return OncamApplication.getInstance().getSession().k().sendGifts(userId, gift_id, group_id_str);
			}
			@Override
			public void onResult(int[] arg) {
				try {
					// When the server returns null, neither onResult nor onError is sent, and the
					// client gets no reply to this request.
					if(arg != null)	{
						Bundle result = new Bundle();
						// Only the second entry is passed on, as the balance. The first entry is
						// not read here.
						result.putInt("GiftBalance", arg[1]);
						response.onResult(true, null, result);
					}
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
	protected void updateGiftBalance(final int userId, final String amount, final String purchaseId, final IOncamHTTPResponse response) {
		_netService.post(new ResultTask<int[]>() {

			@Override
			public int[] call() throws Exception {
				return OncamApplication.getInstance().getSession().k().updateGiftBalance(userId, amount, purchaseId);
			}

			@Override
			public void onResult(int[] arg) {
				try {
						// As in sendGifts, a null result sends nothing to the client.
						if(arg != null){
							Bundle result = new Bundle();
							// The pair is the balance before and after the update. For example,
							// {10, 60} reports 10 before and 60 after.
							result.putInt("BalanceBeforeUpdating", arg[0]);
							result.putInt("BalanceAfterUpdating", arg[1]);
							response.onResult(true, null, result);
						}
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
	 * Base for tasks that hold the client callback in a field so it can be dropped once the reply
	 * is sent. Inside an anonymous subclass, the name response means this inherited field, not the
	 * enclosing method's parameter, because inherited members shadow enclosing locals.
	 */
	private abstract class NativeWSCallback<T> extends ResultTask<T> {
		public IOncamHTTPResponse response;

		public NativeWSCallback(IOncamHTTPResponse r) {
			response = r;
		}

		/**
		 * This is called from finally in onResult and onException, so the reference is released
		 * whether or not delivery threw RemoteException. After this runs, any use of response in
		 * the task throws NullPointerException, so it must stay the last step.
		 */
		void destroy() {
			response = null;
		}

	}

	/**
	 * Lets one action be applied to an IOncamServiceCallback. The action may throw RemoteException
	 * when that client is gone.
	 */
	private interface CallbackNotifier {
		void notifyCallback(IOncamServiceCallback callback) throws RemoteException;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same rpcImpl, so all clients share this service's request thread.
		return rpcImpl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed. On such a
		// restart the intent can be null, which is harmless because this method never reads it.
		return START_STICKY;
	}

}
