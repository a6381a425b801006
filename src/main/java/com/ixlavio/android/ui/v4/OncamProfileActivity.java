/*
 * Shows one user's profile screen: it fetches the profile and its stream points through the
 * application service and hands the results to the layout's OncamProfileFragment. Timer 2 of
 * TimerManager tracks the load under the keys "WS", "WS_STREAM" and "XMPP", and
 * LoadTimeoutListener closes the screen when that timer times out or ends without a usable
 * profile. Permissions are read and written with XMPP ad-hoc command IQs sent on a shared "_xmpp"
 * AsyncNetworkThread. Their outcomes come back as broadcasts, which
 * DropInPermissionBroadCastReceiver handles while the activity sits between onResume and onPause.
 * Service callbacks for uploads, block, unblock and follow reach the activity through weak
 * references and move UI work onto the main thread before touching views.
 */
package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.model.BlockedUserData;
import com.ixlavio.android.model.BlockedUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.OncamImageSelect;
import com.ixlavio.android.ui.dialog.OptionListDialog;
import com.ixlavio.android.ui.v4.fragments.OncamProfileFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.XmppRequests;
import com.ixlavio.android.util.TimerManager;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class OncamProfileActivity extends OncamFragmentBaseActivity
{
	/**
	 * Bundle key under which the upload services return the new image URL; an empty or missing
	 * value is treated as a failed upload.
	 */
	public static final String NEW_URL_KEY = "newUrl";

	/**
	 * Request code for the cover-image picker started from the menu; applyCanvasImage acts only on
	 * this code, so its result is uploaded as the canvas.
	 */
	private static final int REQUEST_CODE_PHOTO = 1;
	/**
	 * Shares the image branch of onActivityResult with REQUEST_CODE_PHOTO, but applyCanvasImage
	 * only acts on REQUEST_CODE_PHOTO, so a bitmap decoded under this code is not applied.
	 */
	private static final int REQUEST_CODE_COVER_PHOTO = 2;
	public static final int REQUEST_EDIT_PROFILE = 55;
	public static final int REQUEST_EDIT_DETAILS = 56;

	public static final int REQUEST_EDIT_SETTINGS = 57;

	private static final String TAG = OncamProfileActivity.class.getSimpleName();

	/**
	 * Id of the user whose profile is shown, fixed in onCreate; isOwnProfile compares it with the
	 * session id, and every permission IQ is addressed to it.
	 */
	private int userId;
	/**
	 * Found by layout id in onCreate; it receives the bound profile, the live view count, new
	 * images and permission intents.
	 */
	private OncamProfileFragment profileFragment;
	/**
	 * Null until the first profile response arrives on the UI thread; block, unblock, the
	 * post-list intents and LoadTimeoutListener all read its userName.
	 */
	private OtherUserProfileInfo profileInfo;
	/**
	 * Value of the "OPEN_THROUGH" extra; when it equals "QR_SCAN", the not-found path returns the
	 * user to QRScanActivity before finishing.
	 */
	private String openThrough;
	/**
	 * Non-cancelable wait dialog shown while checkBlockedState fetches the blocked list; that
	 * method dismisses it on result, on error and when the call throws.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Backing list of the options dialog adapter; showOptionsDialog refills it each time, so
	 * position 0 is always block or unblock and position 1 is report abuse.
	 */
	List<String> menuOptions;

	/**
	 * All permission IQs are posted to this one named network thread, so packet sends run off the
	 * UI thread and in the order they were posted.
	 */
	private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

	/**
	 * Created in onCreate from the report_inappropriate string array; the chosen index is sent to
	 * the service as a one-based reason.
	 */
	private OptionListDialog reportDialog = null;

	/**
	 * Makes onResume start the load timer, the permission fetch and the tracked profile load only
	 * on the first resume of this instance.
	 */
	private boolean firstResume = true;

	/**
	 * Created in the constructor so one instance exists for onResume to register and onPause to
	 * unregister.
	 */
	private DropInPermissionBroadCastReceiver dropInPermissionReceiver;

	/**
	 * Called when the receiver gets "RefreshProfilePermission"; it sends the permission GET IQ
	 * again, and the answer comes back through the same receiver.
	 */
	public void refreshPermissions()
	{
		Log.INFO(TAG, "");
		fetchProfilePermissions();
	}

	/**
	 * Loads the profile data again, without timer tracking, as after a follow change.
	 */
	public void reloadProfile()
	{
		// Because trackTimer is false, the response only replaces profileInfo; bindProfile is
		// called only on the tracked path, so the fragment keeps its current views.
		loadProfileData(this, getIntent(), false);
	}

	/**
	 * Fields that need no Context are built here, before onCreate, so the receiver exists for any
	 * later register or unregister call.
	 */
	public OncamProfileActivity()
	{
		menuOptions = new ArrayList<String>();
		dropInPermissionReceiver = new DropInPermissionBroadCastReceiver();
	}

	/**
	 * Grabs the profile data and the stream points from the webservice for the
	 * user id of this activity. When the data is successfully fetched, it is
	 * put in the view
	 */
	private static void loadProfileData(OncamProfileActivity activity, final Intent intent, final boolean trackTimer)
	{
		// use a weak reference to the activity to prevent leaks / crashes on
		// activity quit while waiting for a webservice response
		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		UiUtils.logLn("PG: GenericWaitingTimer: OncamProfileActivity: loadData");

		Log.INFO(TAG, "");

		// The tracked load marks "WS" with status 1 before the request; the callback later posts 4
		// just before binding, or 3 on every failure path.
		if (trackTimer)
		{
			TimerManager.getInstance().putStatus(2, "WS", 1);
		}

		if (activityRef != null && activityRef.get() != null)
		{
			try
			{
				// The service takes the viewer first, then the user whose profile is shown.
				OncamApplication.getInstance().getService().v4_getOtherUserProfile(
						OncamApplication.getInstance().getSession().getUserId(), activityRef.get().userId, new IOncamHTTPResponse.Stub()
						{
							@Override
							public void onResult(boolean success, final HTTPObject object, Bundle outBundle) throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onResult");

								Log.DEBUG(TAG, "webservice for profile page returned success");

								if (activityRef != null && activityRef.get() != null)
								{
									activityRef.get().hideProgressDialog();

									// The service callback may arrive off the UI thread, so
									// reading and binding profileInfo is posted with
									// runOnUiThread.
									activityRef.get().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Log.TRACE(TAG, "runOnUiThread()");
											// The result is stored even when it will be rejected,
											// so LoadTimeoutListener later sees the same object
											// and applies the same userName test.
											activityRef.get().profileInfo = (OtherUserProfileInfo) object;

											// A profile counts as found only when userName has at
											// least one non-blank character; for example a
											// userName of "  " trims to length 0 and takes the
											// error branch.
											if (activityRef.get().profileInfo != null
													&& activityRef.get().profileInfo.userName != null
													&& activityRef.get().profileInfo.userName.trim().length() >= 1)
											{
												// Binding happens only on the tracked path; reloads
												// started by reloadProfile or by request code 101
												// update profileInfo without rebinding the fragment.
												if (trackTimer)
												{
													// bind the data
													if (activityRef.get().profileFragment != null)
													{
														Log.DEBUG(TAG, "non null fragment");
														// Status 4 on "WS" is posted just before
														// bindProfile, so the timer sees the web part as
														// done even if binding later fails.
														TimerManager.getInstance().putStatus(2, "WS", 4);
														activityRef.get().profileFragment.bindProfile(intent,
																activityRef.get().profileInfo);
													}
													else
													{
														Log.DEBUG(TAG, "null OncamProfileFragment");
													}
												}
											}
											else
											{
												Log.INFO(TAG, "Error: null ProfileFeedUserData");
												TimerManager.getInstance().putStatus(2, "WS", 3);
											}
										}
									});

								}
							}

							@Override
							public void onBulkResult(boolean success, HTTPObject[] object, Bundle outBundle)
									throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onBulkResult");

								// This request is expected to answer through onResult, so a bulk
								// answer is reported to the timer as a failure with the message
								// "Invalid method".
								if (trackTimer)
								{
									TimerManager.getInstance().putStatusWithMessage(2, "WS", 3, "Invalid method");
								}
							}

							@Override
							public void onError(ParcelableException e) throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: onError");

								Log.ERROR(TAG, "webservice for profile page returned error");
								// The wrapped exception goes to the application's exception trap;
								// the timer gets its message only when the load is tracked.
								OncamApplication.exceptionTrap(e.getException());

								if (trackTimer)
								{
									TimerManager.getInstance().putStatusWithMessage(2, "WS", 3,
											e.getException().getMessage());
								}
							}
						});

			}
			catch (RemoteException e)
			{
				// A RemoteException from the service call itself is reported like a callback
				// error, so the timer still gets a failure for "WS".
				UiUtils.logLn("PG: GenericWaitingTimer: WS: OncamProfileActivity: loadData: Exception");

				Log.ERROR(TAG, "Exception: " + e.getMessage());
				OncamApplication.exceptionTrap(e);

				if (trackTimer)
				{
					TimerManager.getInstance().putStatusWithMessage(2, "WS", 3, e.getMessage());
				}
			}

			// get the stream points
			try
			{
				// The stream-point request is sent whether or not the profile request succeeded,
				// and it reports under its own "WS_STREAM" key.
				if (trackTimer)
				{
					TimerManager.getInstance().putStatus(2, "WS_STREAM", 1);
				}

				OncamApplication.getInstance().getService()
						.v4_getStreamPoints(activityRef.get().userId, new IOncamHTTPResponse.Stub()
						{
							@Override
							public void onResult(boolean success, HTTPObject object, Bundle outBundle)
									throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS_STREAM: OncamProfileActivity: loadData: onResult: ");

								if (trackTimer)
								{
									TimerManager.getInstance().putStatusWithMessage(2, "WS_STREAM", 4,
											"Got the value");
								}

								// A missing "TotalPoints" entry yields -1, and that value is
								// passed to setLiveViewCount unchanged.
								final int totalPoints = outBundle.getInt("TotalPoints", -1);
								UiUtils.logLn("PG: 2570: Stream Points: " + totalPoints);
								// The fragment is checked here, before posting, because the posted
								// runnable dereferences it without another check.
								if (activityRef != null && activityRef.get() != null
										&& activityRef.get().profileFragment != null)
								{
									activityRef.get().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											activityRef.get().profileFragment.setLiveViewCount(totalPoints);
										}
									});

								}
							}

							@Override
							public void onBulkResult(boolean success, HTTPObject[] object, Bundle outBundle)
									throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS_STREAM: OncamProfileActivity: loadData: onBulkResult: ");

								if (trackTimer)
								{
									TimerManager.getInstance().putStatusWithMessage(2, "WS_STREAM", 3, "Failed");
								}
							}

							@Override
							public void onError(ParcelableException e) throws RemoteException
							{
								UiUtils.logLn("PG: GenericWaitingTimer: WS_STREAM: OncamProfileActivity: loadData: onError: ");

								if (trackTimer)
								{
									TimerManager.getInstance().putStatusWithMessage(2, "WS_STREAM", 3, "Failed");
								}
							}
						});
			}
			catch (Exception e)
			{
				UiUtils.logLn("PG: GenericWaitingTimer: WS_STREAM: OncamProfileActivity: loadData: Exception");

				if (trackTimer)
				{
					TimerManager.getInstance().putStatusWithMessage(2, "WS_STREAM", 3, e.getMessage());
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.TRACE(TAG, "");

		OncamApplication app = (OncamApplication) getApplication();
		// When the application has no state, the activity finishes and asks the state machine for
		// the reopen state; layout, fragment, dialogs and userId are left unset in that case.
		if (app.isAppNullState())
		{
			finish();
			app.getFSM().dispatchState(AppStateFlow.reOpenState);
		}
		else
		{
			setContentView(R.layout.v4_oncam_profile_layout);

			this.profileFragment = (OncamProfileFragment) getSupportFragmentManager().findFragmentById(
					R.id.v4_profile_fragment);

			// Without a "userid" extra this falls back to the session's user id, which makes
			// isOwnProfile true.
			this.userId = getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getUserId());

			// Read once here; LoadTimeoutListener uses it to decide where to go when the profile
			// is not found.
			openThrough = getIntent().getStringExtra("OPEN_THROUGH");

			// The dialog lists the report reasons from resources; showOptionsDialog opens it from
			// its second option.
			reportDialog = new OptionListDialog(this, getResources().getStringArray(R.array.report_inappropriate));
			reportDialog.setTitle(getResources().getString(R.string.report_inappropriate_title));
			reportDialog.setListener(new OptionListDialog.ItemSelectListener()
			{
				@Override
				public void onItemSelected(int which)
				{
					// The confirmation is shown right after the asynchronous report call is made,
					// without waiting for the service's answer.
					AlertDialog.Builder cfmAlert = new AlertDialog.Builder(OncamProfileActivity.this);
					cfmAlert.setMessage(R.string.report_inappropriate_confirmation);
					cfmAlert.setPositiveButton(R.string.ok, null);

					// The list index is zero-based and the service gets a one-based reason, so the
					// first entry sends 1 and the third sends 3.
					OncamProfileActivity.reportInappropriate(which + 1);
					cfmAlert.show();
				}
			});

			// Built once and reused by each checkBlockedState call.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait_));
			// ensure that the dialog is not cancelable via
			// back key or touch outside
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Static and holding no activity, so its callbacks can only log and trap errors; the user sees
	 * no result.
	 */
	private static void reportInappropriate(int which)
	{
		Log.INFO(TAG, "");

		try
		{ // service call
			OncamApplication
					.getInstance()
					.getService()
					.reportInappropriate(OncamApplication.getInstance().getSession(), which,
							new IOncamHTTPResponse.Stub()
							{

								@Override
								public void onError(ParcelableException e) throws RemoteException
								{
									Log.ERROR(TAG, "SendInappropriate : onError");
									OncamApplication.exceptionTrap(e.getException());
								}

								@Override
								public void onResult(boolean success, HTTPObject object, Bundle bundle) throws RemoteException
								{
									Log.INFO(TAG, "SendInappropriate : onResult");
								}

								@Override
								public void onBulkResult(boolean success, HTTPObject[] objects, Bundle bundle)
										throws RemoteException
								{
								}
							});
		}
		catch (RemoteException e)
		{
			Log.ERROR(TAG, "SendInappropriate : RemoteException");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Log.ERROR(TAG, "SendInappropriate : Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Registers the listener before startTimer so the timer's outcome can reach this activity,
	 * then marks "XMPP" as started at status 1.
	 */
	private void configureLoadTimer()
	{
		// timer 2 tracks the loading of the profile
		TimerManager.getInstance().registerCallback(2, new LoadTimeoutListener());

		// define wait conditions
		TimerManager.TimerConfig timerConfig = TimerManager.getInstance().getTimerConfig(2);

		// The timer needs this activity as its context for its progress display; with
		// dismissOnBack set, a cancelled wait reaches onCancel of the listener, which finishes the
		// activity.
		timerConfig.context = this;

		timerConfig.showProgress = true;
		timerConfig.dismissOnBack = true;
		// The whole load, web, stream and XMPP parts alike, gets 25 seconds before the listener
		// sees STATUS_TIMED_OUT.
		timerConfig.timeoutSeconds = 25;

		TimerManager.getInstance().startTimer(2);
		TimerManager.getInstance().putStatus(2, "XMPP", 1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		Log.TRACE(TAG, "onPostCreate");
		// add up navigation on the actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.TRACE(TAG, "");

		if (firstResume)
		{
			firstResume = false;
			// The timer must be configured first so the putStatus calls made by the permission
			// fetch and the tracked load land on a running timer.
			configureLoadTimer();
			// check permissions
			if (isOwnProfile() == false)
			{
				fetchProfilePermissions();

			}
			else
			{
				TimerManager.getInstance().putStatus(2, "XMPP", 4);
			}
			// The tracked load is the one that binds the fragment and reports "WS" and "WS_STREAM"
			// to timer 2.
			loadProfileData(this, getIntent(), true);
		}

		OncamApplication app = (OncamApplication) getApplication();
		// The null-state check is repeated here so a resume after the process lost its state
		// closes the screen instead of registering the receiver.
		if (app.isAppNullState())
		{
			finish();
		}
		else
		{
			// The same receiver instance is registered once per action; its onReceive tells the
			// three actions apart, and the single unregister in onPause removes it.
			registerReceiver(dropInPermissionReceiver, new IntentFilter("FetchedProfilePermission"));
			registerReceiver(dropInPermissionReceiver, new IntentFilter("ProfilePermissionUpdated"));
			registerReceiver(dropInPermissionReceiver, new IntentFilter("RefreshProfilePermission"));
			// always hide the soft
			// keyboard
			UiUtils.hideSoftKeyboard(this);

		}
	}

	@Override
	public void onPause()
	{
		Log.TRACE(TAG, "");
		// Unregistering here pairs with the registration in onResume, so permission broadcasts are
		// handled only while the activity is in the foreground.
		unregisterReceiver(dropInPermissionReceiver);
		super.onPause();

		// Removes this activity's timer callback, so a timer outcome arriving while paused no
		// longer reaches LoadTimeoutListener.
		TimerManager.getInstance().removeCallback(2);
	}

	/**
	 * Compares the shown userId with the session's user id.
	 */
	private boolean isOwnProfile()
	{
		return userId == OncamApplication.getInstance().getSession().getUserId();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The own profile gets the edit menu with its add-contacts and add-event items hidden; any
		// other profile gets the remote menu, whose settings item opens the block and report
		// options.
		if (isOwnProfile())
		{
			getSupportMenuInflater().inflate(R.menu.profile_menu, menu);
			menu.findItem(R.id.add_contacts_menuitem).setVisible(false);
			menu.findItem(R.id.add_event_menuitem).setVisible(false);
		}
		else
		{
			getSupportMenuInflater().inflate(R.menu.remote_profile_menu, menu);
			menu.findItem(R.id.settings).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item is consumed, since the method returns true whatever the id.
		super.onOptionsItemSelected(item);
		// handles the ActionBar menu item being pressed
		switch (item.getItemId())
		{
			// This is called when the Home (Up) button is pressed in the Action
			// Bar.
			case android.R.id.home:
				finish();
				break;
			case R.id.profile_submenu_edit_name:
				Log.TRACE(TAG, "User clicked option to edit profile");
				EditProfileBaseActivity.startEditProfile(this);
				break;
			case R.id.profile_submenu_edit_cover_photo:
				Log.TRACE(TAG, "User clicked option to edit cover picture");
				// The picker writes to a temporary file named by the "filename" extra and is
				// started with REQUEST_CODE_PHOTO, whose result applyCanvasImage uploads as the
				// canvas.
				Intent imageSelectIntent = new Intent(this, OncamImageSelect.class)
						.putExtra("filename", "profiletemp.jpg");
				imageSelectIntent.putExtra("title", getString(R.string.edit_cover_photo));

				// The preview comes from the session user's canvas URL.
				String url = OncamApplication.getInstance().getSession().getUser().getCanvasImageUrl();
				imageSelectIntent.putExtra("preview", url);
				startActivityForResult(imageSelectIntent, REQUEST_CODE_PHOTO);
				break;
			case R.id.profile_submenu_edit_profile_photo:
				// When "Edit Profile Photo" menu is selected, pass the
				// selection to the fragment
				profileFragment.showPictureDialog();
				break;
			case R.id.profile_submenu_settings:
				Log.TRACE(TAG, "User clicked option to go to settings");
				startActivity(new Intent(this, OncamSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.profile_submenu_sign_out:
				Log.TRACE(TAG, "User clicked option to sign out");
				OncamApplication.getInstance().getFSM().dispatchState(AppStateFlow.logOffState, this, false);
				break;
			case R.id.settings:
				// Opens the block and report options for the shown user, after the blocked list
				// has been fetched.
				checkBlockedState(this);

				break;
		}
		return true;
	}

	/**
	 * Fetches the viewer's blocked list for this profile's userName and then opens the options
	 * dialog with block or unblock as its first choice; profileInfo must already be loaded.
	 */
	private static void checkBlockedState(OncamProfileActivity activity)
	{
		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		if (activityRef != null && activityRef.get() != null)
		{
			// Shown before the service call and dismissed on the main thread in onResult and
			// onError, or right away in the catch below when the call throws.
			activityRef.get().progressDialog.show();

			IOncamHTTPResponse.Stub stub = new IOncamHTTPResponse.Stub()
			{
				@Override
				public void onResult(boolean success, HTTPObject object, Bundle outBundle) throws RemoteException
				{
					final BlockedUserData data = (BlockedUserData) object;
					// The result is posted to the main-thread AsyncNetworkThread because it
					// dismisses a dialog and builds a new one.
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
					{

						@Override
						public void run()
						{
							boolean myBoolean = true;
							if (activityRef != null && activityRef.get() != null)
							{
								activityRef.get().progressDialog.dismiss();
								if (data != null)
								{
									ArrayList<BlockedUserInfo> contactModelList = data.blockedinfolist;

									// The list is fetched for this profile's userName. The unblock
									// option is the default, including when data is null. The
									// block option is offered when the list is null, empty, or
									// lacks a blocked entry equal to (userId, userName). That match
									// depends on BlockedUserInfo.equals.
									int index = contactModelList == null ? -1 : contactModelList.indexOf(new BlockedUserInfo(
											activityRef.get().userId, activityRef.get().profileInfo.userName));
									if (index < 0 || !contactModelList.get(index).blocked)
									{

										myBoolean = false;
									}
								}

								// true makes the first option "unblock"; false makes it "block".
								activityRef.get().showOptionsDialog(myBoolean);
							}

						}
					});
				}

				@Override
				public void onBulkResult(boolean success, HTTPObject[] object, Bundle outBundle) throws RemoteException
				{

				}

				@Override
				public void onError(ParcelableException ex) throws RemoteException
				{
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (activityRef != null && activityRef.get() != null)
							{
								activityRef.get().progressDialog.dismiss();
							}
						}
					});
					OncamApplication.exceptionTrap(ex.getException());
				}
			};

			try
			{
				// The arguments are passed as given: true, the viewer's own id, 1, and the shown
				// profile's userName, which narrows the list to that one user.
				OncamApplication
						.getInstance()
						.getService()
						.v4_getBlockedUnblockedUsersList(true, OncamApplication.getInstance().getSession().getUserId(), 1,
								activityRef.get().profileInfo.userName, stub);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed call would never reach the callbacks, so the wait dialog is dismissed
				// here.
				activityRef.get().progressDialog.dismiss();
			}
		}
	}

	/**
	 * Builds a full-width dialog at the bottom of the screen with the two options, then maps a tap
	 * on position 0 to unblock or block, depending on shouldUnblock, and a tap on position 1 to
	 * the report dialog.
	 */
	private void showOptionsDialog(final boolean shouldUnblock)
	{
		// Cleared first because the list is a field; without it each opening would append two more
		// options.
		menuOptions.clear();
		if (shouldUnblock)
		{

			menuOptions.add(getString(R.string.unblock));

		}
		else
		{

			menuOptions.add(getString(R.string.block));
		}
		menuOptions.add(getString(R.string.report_abuse));

		final Dialog dialog = new Dialog(this, R.style.CustomDialog)
		{
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// The window attributes are copied from the live window after show(), then widened to
		// MATCH_PARENT and set back.
		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();

		window.setGravity(Gravity.BOTTOM);

		lp.copyFrom(window.getAttributes());

		// This makes the window take up the full
		// width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		window.setBackgroundDrawable(new ColorDrawable(0));
		// create and set the window parameters
		window.setAttributes(lp);

		// set the layout
		dialog.setContentView(R.layout.profile_settings_dialog_layout);

		// set up the Adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.other_profile_settings_option_item,
				R.id.other_profile_settings_option_item_text, menuOptions);
		// set list view
		ListView listView = (ListView) dialog.findViewById(R.id.options_list_view);
		// The adapter wraps menuOptions itself, so the item positions match the order in which the
		// options were added above.
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{

				// The options dialog is closed before any action, so the report dialog or a toast
				// appears on its own.
				dialog.dismiss();

				String text = menuOptions.get(position);
				if (position == 0)
				{
					// shouldUnblock is the value captured when the dialog was built, not a fresh
					// server check.
					if (shouldUnblock)
					{
						unblockUser(OncamProfileActivity.this, OncamProfileActivity.this.userId);
					}
					else
					{
						blockUser(OncamProfileActivity.this.userId);
					}

				}
				else if (position == 1)
				{

					if (reportDialog != null)
					{
						// launch report inappropriate dialog
						reportDialog.buildDialog().show();
					}
				}

			}
		});

		// set the cancel button
		((TextView) dialog.findViewById(R.id.cancel)).setOnClickListener(new DismissDialogClickListener(dialog));
	}

	/**
	 * Requires a positive userId and an authenticated XMPP connection; otherwise it shows the
	 * no-connection toast and makes no call.
	 */
	private static void unblockUser(OncamProfileActivity activity, final int userId)
	{
		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		if (activityRef != null && activityRef.get() != null)
		{
			if (userId > 0 && OncamXmppConnection.getInstance().isConnectedAndAuthenticated() == true)
			{
				IOncamHTTPResponse.Stub response = new IOncamHTTPResponse.Stub()
				{
					@Override
					public void onResult(boolean success, HTTPObject object, Bundle outBundle) throws RemoteException
					{
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
						{

							@Override
							public void run()
							{
								if (activityRef != null && activityRef.get() != null)
								{

									// After a successful unblock it broadcasts
									// "UpdateContactsSearchResult" with follow true and the user
									// name so contact lists can update, then closes the profile.
									Intent intent = new Intent("UpdateContactsSearchResult");
									intent.putExtra("follow", true);
									intent.putExtra("username", activityRef.get().profileInfo.userName);
									activityRef.get().sendBroadcast(intent);

									activityRef.get().finish();
								}

							}
						});
					}

					@Override
					public void onBulkResult(boolean success, HTTPObject[] object, Bundle outBundle)
							throws RemoteException
					{
					}

					@Override
					public void onError(ParcelableException ex) throws RemoteException
					{
						// On error only the exception trap runs; the screen stays open and shows
						// no message.
						OncamApplication.exceptionTrap(ex.getException());
					}
				};

				try
				{
					// service call
					OncamApplication
							.getInstance()
							.getService()
							.v4_unblockUser(true, OncamApplication.getInstance().getSession(), userId, response);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				if (activityRef != null && activityRef.get() != null)
				{
					Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.no_internet_connection),
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Same preconditions as unblockUser; before the block call it revokes the user's p_dropin
	 * permission over XMPP, then on success broadcasts follow false and closes the profile.
	 */
	private void blockUser(final int userId)
	{
		if (userId > 0 && OncamXmppConnection.getInstance().isConnectedAndAuthenticated() == true)
		{
			// The permission IQ is queued on the XMPP thread whether or not the later web block
			// succeeds.
			sendPermissionCommand("" + userId, "p_dropin", false);
			IOncamHTTPResponse.Stub response = new IOncamHTTPResponse.Stub()
			{
				@Override
				public void onResult(boolean success, HTTPObject object, Bundle outBundle) throws RemoteException
				{
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
					{

						@Override
						public void run()
						{
							Intent intent = new Intent("UpdateContactsSearchResult");
							intent.putExtra("follow", false);
							intent.putExtra("username", profileInfo.userName);
							sendBroadcast(intent);
							finish();
						}
					});
				}

				@Override
				public void onBulkResult(boolean success, HTTPObject[] object, Bundle outBundle) throws RemoteException
				{
				}

				@Override
				public void onError(ParcelableException ex) throws RemoteException
				{
					OncamApplication.exceptionTrap(ex.getException());
				}
			};

			try
			{
				// service call
				OncamApplication.getInstance().getService()
						.v4_blockUser(true, OncamApplication.getInstance().getSession(), userId, response);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(OncamProfileActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Sends a single permission change as an ad-hoc command IQ of type SET to the given user's
	 * permission address; for example perm "p_dropin" with value false puts "0" in the value
	 * field.
	 */
	public void sendPermissionCommand(final String toUserId, final String perm, final boolean value)
	{
		Log.INFO(TAG, "");

		final IQ iq = new IQ()
		{
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='perm'><value>"
						+ perm
						+ "</value></field><field var='value'><value>"
						+ (value ? "1" : "0")
						+ "</value></field></x></command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(toUserId + "@perm.chat.example");
		iq.setType(IQ.Type.SET);
		Log.INFO(TAG, "IQ xml : " + iq.toXML());

		// The send runs on the shared XMPP thread and is skipped silently when there is no
		// connection; exceptions are only logged.
		xmppThread.post(new AsyncNetworkThread.ResultTask()
		{
			@Override
			public Object call() throws Exception
			{
				return sendPacket();
			}

			public Void sendPacket() throws Exception
			{
				if (OncamXmppConnection.getInstance().getConnection() != null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				}
				return null;
			}

			@Override
			public void onException(Exception ex)
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			};
		});
	}

	/**
	 * Passes on all of this activity's extras and adds the profile's picture and names, so
	 * profileInfo must be loaded before it is called.
	 */
	public void openPostListActivity()
	{
		Intent intent = new Intent(this, OncamProfilePostListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("userImage", profileInfo.profilePicture);
		intent.putExtra("firstname", profileInfo.firstName);
		intent.putExtra("lastname", profileInfo.lastName);
		intent.putExtra("username", profileInfo.userName);
		startActivity(intent);
	}

	/**
	 * Same extras as openPostListActivity but opens the single-post screen; both use
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	public void openPostActivity()
	{
		Intent intent = new Intent(this, OncamProfilePostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra("userImage", profileInfo.profilePicture);
		intent.putExtra("firstname", profileInfo.firstName);
		intent.putExtra("lastname", profileInfo.lastName);
		intent.putExtra("username", profileInfo.userName);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(TAG, "onActivityResult");
		// check the result - the user may have cancelled
		if (Activity.RESULT_OK != resultCode)
		{
			Log.DEBUG(TAG, "User canceled");
		}
		else
		{
			Log.DEBUG(TAG, "checking request code");
			switch (requestCode)
			{
				case REQUEST_CODE_PHOTO:
				case REQUEST_CODE_COVER_PHOTO:
					Log.DEBUG(TAG, "checking data validity");
					// check the data
					if (data != null && data.hasExtra("uri"))
					{
						Log.DEBUG(TAG, "data is valid");
						// ensure the image cache will be purged
						BitmapFactory.Options opt1 = new BitmapFactory.Options();

						// The decoder rounds a sample size down to a power of two, so 5 acts as 4:
						// a 2000x1600 file decodes to 500x400.
						opt1.inSampleSize = 5;

						opt1.inPurgeable = true;
						opt1.inInputShareable = true;

						// RGB_565 stores two bytes per pixel and drops alpha, halving the memory
						// of the default ARGB_8888.
						opt1.inPreferredConfig = Bitmap.Config.RGB_565;

						try
						{
							Bitmap bitmap;
							// With "directUri" the file is decoded from the URI's path using the
							// sampling options above, so no further scaling is done.
							if (data.getBooleanExtra("directUri", false))
							{
								Log.DEBUG(TAG, "directUri");
								bitmap = BitmapFactory.decodeFile(
										((Uri) data.getParcelableExtra("uri"))
												.getPath(), opt1);
								// No need to scale image if directUri

							}
							else
							{
								Log.DEBUG(TAG, "not directUri");
								bitmap = MediaStore.Images.Media.getBitmap(this
										.getContentResolver(), (Uri) data
										.getParcelableExtra("uri"));
								// The MediaStore path decodes at full size; when either side
								// exceeds 400 both sides are quartered by the shift, e.g. 1200x800
								// becomes 300x200 and 401x100 becomes 100x25.
								if (400 < bitmap.getWidth()
										|| 400 < bitmap.getHeight())
								{
									Log.DEBUG(TAG, "big bitmap");
									bitmap = Bitmap.createScaledBitmap(bitmap,
											bitmap.getWidth() >> 2,
											bitmap.getHeight() >> 2, false);
								}
							}

							applyCanvasImage(bitmap, requestCode);
						}
						catch (Exception ex)
						{
							// Decoding or scaling failures, including a missing file, are trapped
							// here and leave the current image unchanged.
							Log.ERROR(TAG, "Error manipulating bitmap.");
							OncamApplication.exceptionTrap(ex);
						}
					}
					else
					{
						Log.ERROR(TAG, "Data isnt valid");
					}
					break;
				// All five extras must be present. One that is present but null falls back to the
				// matching value of the session's user. shortBio is passed on but updateProfileInfo does not
				// display it.
				case EditProfileBaseActivity.EDIT_PROFILE_REQUEST_CODE:
					if (data == null
						|| !data.hasExtra("userName")
						|| !data.hasExtra("firstName")
						|| !data.hasExtra("lastName")
						|| !data.hasExtra("location")
						|| !data.hasExtra("shortBio"))
					{
						Log.ERROR(TAG, "Data isnt valid");
					}
					else
					{
						Log.DEBUG(TAG, "data is valid");
						String username = data
								.getStringExtra("userName");
						String firstName = data
								.getStringExtra("firstName");
						String lastName = data
								.getStringExtra("lastName");
						String location = data
								.getStringExtra("location");
						String shortBio = data
								.getStringExtra("shortBio");
						updateProfileInfo(
								(null == username) ? OncamApplication
										.getInstance().getSession().getUser().getUserName()
										: username,
								(null == firstName) ? OncamApplication
										.getInstance().getSession().getUser().getFirstName()
										: firstName,
								(null == lastName) ? OncamApplication
										.getInstance().getSession().getUser().getLastName()
										: lastName,
								(null == location) ? OncamApplication
										.getInstance().getSession().getUser().getLocation()
										: location,
								(null == shortBio) ? OncamApplication
										.getInstance().getSession().getUser().getShortBio()
										: shortBio);
					}
					break;
				// Request code 101 reloads the profile without timer tracking, as reloadProfile
				// does.
				case 101:
					loadProfileData(OncamProfileActivity.this, getIntent(),
							false);
					break;
				default:
					// should never have this happen but just in case
					Log.ERROR(TAG, "Unspecified response");
			}
		}
	}

	/**
	 * Only the own profile is refreshed: user name, full name and location go to the fragment, and
	 * other profiles just log.
	 */
	protected void updateProfileInfo(String username, String firstName, String lastName, String location, String shortBio)
	{
		if (profileFragment != null)
		{
			if (isOwnProfile())
			{
				Log.DEBUG(TAG, "Refreshing user info");
				profileFragment.showUserName(username);
				profileFragment.showFullName(firstName, lastName);
				profileFragment.showLocation(location);
			}
			Log.DEBUG(TAG, "Profile info updated successfully");
		}
	}

	/**
	 * The new bitmap is shown at once, before the upload; if the upload fails, its error handler
	 * puts back the session's stored canvas URL.
	 */
	private void applyCanvasImage(Bitmap bitmap, int requestCode)
	{
		if (REQUEST_CODE_PHOTO == requestCode)
		{
			// store and display the background
			profileFragment.setBackgroundBitmap(bitmap);
			// call webservice to upload background image
			uploadCanvasImage(this, bitmap);
		}
	}

	/**
	 * Sends the user profile canvas image to be uploaded
	 * 
	 * @param activity
	 *            the activity to update when the upload is done
	 * @param bitmap
	 *            the canvas image
	 */

	private static void uploadCanvasImage(OncamProfileActivity activity, final Bitmap bitmap)
	{
		// use a weak reference to the activity to prevent leaks / crashes on
		// activity quit while waiting for a webservice response
		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		Log.DEBUG(TAG, "going to apply user canvas from " + bitmap);
		// The JPEG is compressed at quality 25 into memory before the activity check, so the
		// compression runs even when the activity is already gone.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int QUALITY = 25;
		bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
		byte[] imageData = baos.toByteArray();
		Log.DEBUG(TAG, "Calling webservice to upload canvas");
		if (activityRef != null && activityRef.get() != null)
		{
			try
			{
				OncamApplication
						.getInstance()
						.getService()
						.v4_uploadCustomerCanvasImage(true,
								OncamApplication.getInstance().getSession(), imageData, null, new IOncamHTTPResponse.Stub()
								{

									@Override
									public void onResult(boolean success, HTTPObject object, final Bundle outBundle) throws RemoteException
									{
										Log.TRACE(TAG, "onResult");
										// An empty or missing URL counts as failure and is only
										// logged; the locally shown bitmap then stays in place.
										final String string = outBundle.getString(NEW_URL_KEY, "");
										if (null != string && string.length() > 0)
										{
											Log.DEBUG(TAG, "User canvas was uploaded. New url: " + string);
											if (activityRef != null && activityRef.get() != null)
											{
												activityRef.get().runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Log.DEBUG(TAG, "Updating user canvas local data");
														// The session copy is updated first so later screens
														// and the error path see the new URL, then the
														// change goes out over XMPP, and the fragment
														// reloads from the URL only on the own profile.
														OncamApplication.getInstance().getSession().getUser().setCanvasImageUrl(string);

														XmppRequests.getInstance().sendProfileImageUpdate(string);
														if (activityRef.get().isOwnProfile())
														{
															Log.DEBUG(TAG, "Refreshing user canvas");
															activityRef.get().profileFragment.displayBackground(string);
														}
														Log.DEBUG(TAG, "Canvas image updated successfully");
													}
												});
											}
										}
										else
										{
											Log.ERROR(TAG, "Error uploading canvas image.");
										}
									}

									@Override
									public void onError(ParcelableException e) throws RemoteException
									{
										
										
										// On error the background is reset to the session's
										// previous canvas URL, replacing the bitmap that
										// applyCanvasImage showed before the upload.
										AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
										{
											@Override
											public void run()
											{
												if (activityRef != null && activityRef.get() != null)
												{
													if (activityRef.get().isOwnProfile())
													{
														activityRef.get().profileFragment.displayBackground(OncamApplication.getInstance().getSession().getUser().getCanvasImageUrl());
													}
												}
											}
										});
										
										Log.ERROR(TAG, "Error uploading canvas image: " + e.getException().getMessage());
										OncamApplication.exceptionTrap(e.getException());
									}

									@Override
									public void onBulkResult(boolean success, HTTPObject[] object,
											Bundle outBundle) throws RemoteException
									{
									}
								});
			}
			catch (RemoteException e)
			{
				Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
				OncamApplication.exceptionTrap(e);
			}
		}
	}

	/**
	 * Scales each axis on its own, so the aspect ratio can change: 400x200 scaled to height 100
	 * and width 100 uses factors 0.25 on x and 0.5 on y.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int imageHeight, int imageWidth)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(((float) imageWidth) / width, ((float) imageHeight) / height);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}

	/**
	 * Avatar counterpart of uploadCanvasImage: JPEG at quality 25, upload, then on success the
	 * session's profile picture URL is stored and sent over XMPP and the avatar is redisplayed.
	 */
	public static void uploadProfilePhoto(OncamProfileActivity activity, final Bitmap bitmap)
	{
		// use a weak reference to the activity to prevent leaks / crashes on
		// activity quit while waiting for a webservice response
		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		Log.DEBUG(TAG, "going to apply user avatar from " + bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int QUALITY = 25;
		bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
		byte[] imageData = baos.toByteArray();
		Log.DEBUG(TAG, "Calling webservice to upload profile photo");
		if (activityRef != null && activityRef.get() != null)
		{
			try
			{
				OncamApplication
						.getInstance()
						.getService()
						.v4_uploadCustomerProfileImage(true,
								OncamApplication.getInstance().getSession(), imageData, null, new IOncamHTTPResponse.Stub()
								{

									@Override
									public void onResult(boolean success, HTTPObject object, final Bundle outBundle) throws RemoteException
									{
										Log.TRACE(TAG, "onResult");
										final String string = outBundle.getString(NEW_URL_KEY, "");
										if (null != string && string.length() > 0)
										{
											Log.DEBUG(TAG, "User profile photo was uploaded. New photo url: " + string);
											if (activityRef != null && activityRef.get() != null)
											{
												activityRef.get().runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Log.DEBUG(TAG, "Updating user profile photo local data");
														OncamApplication.getInstance().getSession().getUser().setProfilePictureUrl(string);

														XmppRequests.getInstance().sendProfileImageUpdate(string);

														if (activityRef.get().isOwnProfile())
														{
															Log.DEBUG(TAG, "Refreshing user profile photo");
															// The second argument is true here and false on the
															// error path, where the session's older picture URL
															// is shown again.
															activityRef.get().profileFragment.displayAvatar(string, true);
														}
														Log.DEBUG(TAG, "Profile photo was updated successfully");
													}
												});
											}
										}
										else
										{
											Log.ERROR(TAG, "Error uploading profile photo.");
										}
									}

									@Override
									public void onError(ParcelableException e) throws RemoteException
									{
										
										AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
										{
											@Override
											public void run()
											{
												if (activityRef != null && activityRef.get() != null)
												{
													if (activityRef.get().isOwnProfile())
													{
														activityRef.get().profileFragment.displayAvatar(OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl(), false);
													}
												}
											}
										});
										
										Log.ERROR(TAG, "Error uploading profile photo: " + e.getException().getMessage());
										OncamApplication.exceptionTrap(e.getException());
									}

									@Override
									public void onBulkResult(boolean success, HTTPObject[] object,
											Bundle outBundle) throws RemoteException
									{
									}
								});
			}
			catch (RemoteException e)
			{
				Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
				OncamApplication.exceptionTrap(e);
			}
		}
	}

	/**
	 * Sends the follow change for the shown user; on error it flips profileInfo.isFollow back and
	 * refreshes the buttons, so callers change the flag before calling, and on success it fetches
	 * permissions again.
	 */
	public static void setFollowState(OncamProfileActivity activity, final boolean isAdd)
	{

		final WeakReference<OncamProfileActivity> activityRef = new WeakReference<OncamProfileActivity>(activity);

		if (activityRef != null && activityRef.get() != null)
		{

			Log.INFO(TAG, "");

			try
			{
				// service call
				OncamApplication
						.getInstance()
						.getService()
						.setFollowState(OncamApplication.getInstance().getSession().getUserId(),
								activityRef.get().userId, isAdd, new IOncamHTTPResponse.Stub()
								{

									@Override
									public void onError(ParcelableException e) throws RemoteException
									{
										Log.ERROR(TAG, "sendWebServiceForSetFollowState");
										AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
										{

											@Override
											public void run()
											{
												// revert the follow state shown to the user
												if (activityRef != null && activityRef.get() != null)
												{
													// Negating the flag only restores the shown state
													// when the caller flipped it exactly once before the
													// call.
													activityRef.get().profileInfo.isFollow = !activityRef.get().profileInfo.isFollow;
													activityRef.get().profileFragment.refreshButtons();
												}
											}
										});

									}

									@Override
									public void onResult(boolean success, HTTPObject object,
											Bundle outBundle) throws RemoteException
									{
										Log.INFO(TAG, "sendWebServiceForSetFollowState");
										AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
										{

											@Override
											public void run()
											{

												if (activityRef != null && activityRef.get() != null)
												{
													// The answer to this fetch arrives as a broadcast,
													// so the fragment's permission views update through
													// the receiver.
													activityRef.get().fetchProfilePermissions();
												}
											}
										});

									}

									@Override
									public void onBulkResult(boolean success, HTTPObject[] object,
											Bundle outBundle) throws RemoteException
									{
										Log.INFO(TAG, "sendWebServiceForSetFollowState");

									}
								});
			}
			catch (RemoteException e)
			{
				Log.ERROR(TAG, "");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the three flags into comma-separated perm and value lists and sends them as one SET IQ
	 * to the shown user; for example (true, false, true) gives "p_dropin,p_priv_chat" with "1,1".
	 */
	public void updateProfilePermissions(boolean priv_chat, boolean priv_call, boolean dropIn)
	{
		Log.INFO(TAG, "");

		String perms = "";
		String values = "";

		// priv_call takes precedence: when it is set, priv_chat is left out, so (true, true,
		// false) sends only "p_priv_call" with "1".
		if (priv_call)
		{
			if (dropIn)
			{
				perms = "p_dropin,p_priv_call";
				values = "1,1";
			}
			else
			{
				perms = "p_priv_call";
				values = "1";
			}
		}
		else if (priv_chat && dropIn)
		{
			perms = "p_dropin,p_priv_chat";
			values = "1,1";

		}
		else if (!priv_chat && dropIn)
		{
			perms = "p_dropin";
			values = "1";

		}
		else if (priv_chat && !dropIn)
		{
			perms = "p_priv_chat";
			values = "1";
		}

		// Every value sent is "1"; with all three flags false both lists stay empty and no IQ is
		// sent.
		if (!perms.equals("") && !values.equals(""))
		{
			final String command = "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>"
					+ "<x xmlns='jabber:x:data' type='submit'><field var='perm'><value>"
					+ perms
					+ "</value></field><field var='value'><value>" + values + "</value></field></x></command>";

			final IQ iq = new IQ()
			{
				public String getChildElementXML()
				{
					return command;
				}
			};
			IQ.setDefaultXmlns("jabber:client");
			iq.setTo(userId + "@perm.chat.example");
			iq.setType(IQ.Type.SET);
			Log.INFO(TAG, "IQ xml : " + iq.toXML());

			xmppThread.post(new AsyncNetworkThread.ResultTask()
			{
				@Override
				public Object call() throws Exception
				{
					return sendPacket();
				}

				public Void sendPacket() throws Exception
				{
					if (OncamXmppConnection.getInstance().getConnection() != null)
					{
						OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
						// After the packet is sent, sendProfilePermissionBroadcast is called on
						// the connection so listeners can refresh.
						OncamXmppConnection.getInstance().sendProfilePermissionBroadcast();
					}
					return null;
				}

				@Override
				public void onException(Exception ex)
				{
					Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
					ex.printStackTrace();
				};
			});
		}
	}

	/**
	 * Like sendPermissionCommand but always addressed to the shown user, and it requests that
	 * user's roster right after the packet.
	 */
	public void sendPermissionUpdate(final String perm, final boolean value)
	{
		Log.INFO(TAG, "");

		final IQ iq = new IQ()
		{
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'><x xmlns='jabber:x:data' type='submit'><field var='perm'><value>"
						+ perm
						+ "</value></field><field var='value'><value>"
						+ (value ? "1" : "0")
						+ "</value></field></x></command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId + "@perm.chat.example");
		iq.setType(IQ.Type.SET);
		Log.INFO(TAG, "IQ xml : " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask()
		{
			@Override
			public Object call() throws Exception
			{
				return sendPacket();
			}

			public Void sendPacket() throws Exception
			{
				if (OncamXmppConnection.getInstance().getConnection() != null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
					OncamXmppConnection.getInstance().sendXmppToGetUserRoster(userId + "");
				}
				return null;
			}

			@Override
			public void onException(Exception ex)
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			};
		});
	}

	/**
	 * Sends a GET command IQ asking for the shown user's forward permissions, then requests the
	 * roster; the answer is handled under the "FetchedProfilePermission" action, which completes
	 * the "XMPP" key of the timer.
	 */
	private void fetchProfilePermissions()
	{
		Log.INFO(TAG, "");

		final IQ iq = new IQ()
		{
			public String getChildElementXML()
			{
				return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='get'><x xmlns='jabber:x:data' type='submit'><field var='perm_type'><value>forward</value></field></x></command>";
			}
		};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(userId + "@perm.chat.example");
		iq.setType(IQ.Type.GET);
		Log.INFO(TAG, "IQ xml : " + iq.toXML());

		xmppThread.post(new AsyncNetworkThread.ResultTask()
		{
			@Override
			public Object call() throws Exception
			{
				return sendPacket();
			}

			public Void sendPacket() throws Exception
			{
				if (OncamXmppConnection.getInstance().getConnection() != null)
				{
					OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
					OncamXmppConnection.getInstance().sendXmppToGetUserRoster(userId + "");
				}
				return null;
			}

			@Override
			public void onException(Exception ex)
			{
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
				// A send failure marks "XMPP" with status 3 and the exception message, the same
				// code the web failures use.
				TimerManager.getInstance().putStatusWithMessage(2, "XMPP", 3, ex.getMessage());
			};
		});
	}

	@Override
	public void showProgressDialog()
	{

	}

	@Override
	public void hideProgressDialog()
	{

	}

	/**
	 * Posts to the main-thread AsyncNetworkThread so any thread may call it; the dialog has one OK
	 * button that cancels it.
	 */
	public void showMessageDialog(final int msgId)
	{
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
		{
			@Override
			public void run()
			{

				if (this != null)
				{
					// create a popup showing the message
					AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(OncamProfileActivity.this);
					confirmationDialog.setMessage(msgId);

					confirmationDialog.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
					AlertDialog alert = confirmationDialog.create();
					try
					{
						// show the dialog when gui ref is valid
						alert.show();
					}
					catch (Exception ex)
					{
						// the activity may be gone before the callback is
						// executed
					}
				}
			}
		});
	}

	/**
	 * OK calls the listener with a null view and then dismisses; Cancel only dismisses.
	 */
	public void showConfirmDialog(final int titleId, final int messageId, final View.OnClickListener listener)
	{
		Log.INFO(TAG, "");

		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder cfmAlert = new AlertDialog.Builder(OncamProfileActivity.this);
				cfmAlert.setTitle(titleId);
				cfmAlert.setMessage(messageId);
				cfmAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The listener gets null because no view was clicked; listeners must not
						// read their argument.
						listener.onClick(null);
						dialog.dismiss();
					}
				});
				cfmAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				cfmAlert.create().show();
			}
		});
	}

	/**
	 * Receives the outcome of load timer 2: on timeout it shows an error and finishes; when the
	 * timer ends without a profile having a non-blank userName it shows not-found, returns to the
	 * QR scanner if opened from there, and finishes.
	 */
	class LoadTimeoutListener implements TimerManager.TimerListener
	{
		@Override
		public void onFinish(int timerId, int result, long timeRemaining, Map<String, Integer> data,
				Map<String, String> errorMessages)
		{
			// The profile could not be loaded in time.
			if (result == TimerManager.STATUS_TIMED_OUT)
			{

				Toast.makeText(OncamProfileActivity.this,
						getString(R.string.unable_to_load_profile_details_please_try_again), Toast.LENGTH_LONG).show();
				finish();
			}
			else if (profileInfo == null || profileInfo.userName == null || profileInfo.userName.trim().length() < 1)
			{
				Toast.makeText(OncamProfileActivity.this, getString(R.string.record_not_found), Toast.LENGTH_LONG)
						.show();
				if (openThrough != null && openThrough.equals("QR_SCAN"))
				{
					Intent intent = new Intent(OncamProfileActivity.this, QRScanActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
			}
		}

		@Override
		public void onTick(int timerId, int message, boolean cancelled, Map<String, Integer> data,
				Map<String, String> errorMessages)
		{
		}

		@Override
		public void onCancel(int timerId, long timeRemaining)
		{
			// A cancelled load, for instance dismissed with back since dismissOnBack is set,
			// closes the profile.
			finish();
		}
	}

	/**
	 * Dismisses the given dialog only when the clicked view carries a tag and the dialog is set.
	 */
	class DismissDialogClickListener implements View.OnClickListener
	{
		Dialog dialog;

		DismissDialogClickListener(Dialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{

			if (v.getTag() != null && dialog != null)
			{
				dialog.dismiss();

			}
		}
	}

	/**
	 * Dispatches the three permission actions registered in onResume to the fragment or to a new
	 * fetch.
	 */
	public class DropInPermissionBroadCastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.INFO(TAG, "action : " + action);

			// The fetched permissions complete the "XMPP" key of the timer before the fragment
			// loads them from the intent extras.
			if (action.equalsIgnoreCase("FetchedProfilePermission"))
			{
				TimerManager.getInstance().putStatus(2, "XMPP", 4);
				profileFragment.loadPermissions(intent);
			}
			else if (action.equals("ProfilePermissionUpdated"))
			{

				// An updated permission carries the follow status, which the fragment reads from
				// the intent.
				profileFragment.handleFollowStatus(intent);
			}
			else if (action.equals("RefreshProfilePermission"))
			{

				// Sends the permission GET IQ again, so a later "FetchedProfilePermission" reply
				// reloads the fragment's permissions.
				refreshPermissions();
			}

		}
	}

}
