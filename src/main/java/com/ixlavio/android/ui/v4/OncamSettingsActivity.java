/*
 * Runs the account settings screen: it loads the user's profile and server settings, shows them as
 * toggles and links, and sends each change back through the app service. onCreate wires the views,
 * onPostCreate hands the start intent to onNewIntent, and resyncProfileDetails disables every
 * control, asks for profile info and, once country detection has picked a push token, for
 * settings. SettingsResponseHandler passes a Settings reply through applySettings to
 * updateSettingsView, which fills the controls before it attaches their listeners. Share buttons
 * keep the state their next click will request in the btn_follow tag, which ToggleResponseHandler
 * and the auth callbacks rewrite once the service or login answers.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.AppStateFlow;
import com.ixlavio.android.R;
import com.ixlavio.android.model.DetailedProfileInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.Settings;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.WSCallback;
import com.ixlavio.android.network.WSManager;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.OncamImageSelect;
import com.ixlavio.android.ui.OncamPhoneVerification;
import com.ixlavio.android.ui.v4.fragments.AboutDialogFragment;
import com.ixlavio.android.ui.v4.fragments.ClearConversationDialogFragment;
import com.ixlavio.android.ui.v4.fragments.OncamGiftFragment;
import com.ixlavio.android.util.AuthHelper;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.XmppRequests;
import com.ixlavio.android.util.Callback;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.CountryDetector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnSharedPreferenceChangeListener so that a change to facebookActive or twitterActive
 * in prefs can show the matching tell-a-friend button; the listener is only registered in
 * updateSettingsView.
 */
public class OncamSettingsActivity extends OncamFragmentBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = OncamSettingsActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. They share
	 * one switch with EditProfileBaseActivity.EDIT_PROFILE_REQUEST_CODE, so a clash with it would
	 * not compile.
	 */
	protected static final int REQUEST_PROFILE_PHOTO = 1;
	/**
	 * onActivityResult lists this code with EDIT_PROFILE_REQUEST_CODE, so a result carrying a uri
	 * is neither uploaded nor reported as unspecified.
	 */
	protected static final int REQUEST_IGNORED_RESULT = 2;
	/**
	 * Used by the phone verification prompt in itemClickListener; a RESULT_OK for it opens the
	 * contacts screen.
	 */
	protected static final int REQUEST_PHONE_VERIFICATION = 3;
	protected static final int REQUEST_COVER_IMAGE = 6;


	private Button logoutButton;
	private TextView buyPointsText;;
	
	private LinearLayout aboutLayout, blockUnblockLayout;
	private TextView dropinControlText, publicCallNotificationsText;
	private TextView clearConversationText;
	private TextView storageSettingsText;
	
	private ImageView backArrow;
	private TextView versionText;

	private RelativeLayout shareToLayout, hostLayout, recordLayout, notificationLayout;
	private ImageView facebookButton, twitterButton, oncamButton;

	/**
	 * Looked up in the layout in onCreate and hidden there. It receives every activity result
	 * first and, while shown, takes one Back press. It stays null when onCreate finishes early for
	 * the null app state.
	 */
	OncamGiftFragment giftFragment;


	private CheckBox allowRecordCheckBox, notifyTextMessageCheckBox;
	private CheckBox contactGoOnCheckBox, followGoOnCheckBox, peopleFollowMeCheckBox, createEventCheckBox, notifyCallMeCheckBox;

	private TextView coverImageText, profilePhotoText, editProfileDetailsText, howToText, tellAFriendText;
	private TextView sendFeedbackText, termsOfServiceText, privacyPolicyText, aboutText, blockUnblockText;

	private ImageView facebookTellAFriendButton, twitterTellAFriendButton;
	
	/**
	 * Null until the intent's profileinfo extra or ProfileInfoResponse fills it. The share-to
	 * listeners treat null as no linked account and force authorisation, and AuthToggleCallback
	 * skips setting link flags while it is null.
	 */
	private DetailedProfileInfo profileInfo = null;

	/**
	 * Whose profile getProfileInfo asks for: the intent's userinfo extra, otherwise the session
	 * user. Reassigned on every onNewIntent.
	 */
	private UserInfo userInfo = null;

	private ProgressDialog progressDialog;
	/**
	 * Local store for pushActive, facebookActive and twitterActive; read when the view is filled
	 * and written by the toggle listeners and AuthToggleCallback.
	 */
	private AppPreferences prefs = new AppPreferences();

	/**
	 * One handler of each kind is reused across every resync, so replies to earlier and later
	 * requests land in the same place.
	 */
	private SettingsResponseHandler settingsResponse = new SettingsResponseHandler();
	private ProfileInfoResponse profileResponse = new ProfileInfoResponse();
	/**
	 * Created lazily by ensureFacebookHelper and then kept, because onActivityResult must forward
	 * the Facebook login result to the same instance that started the login.
	 */
	private FacebookAuthHelper facebookHelper = null;
	
	/**
	 * Service callbacks may arrive off the main thread, so the view update is posted to the UI
	 * thread; success is passed on as updateSettingsView's first argument.
	 */
	public void applySettings(final boolean success, final Settings settings) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSettingsView(success, settings);
			}
		});	
	}
	
	/**
	 * Creates the helper at most once per activity instance, so every Facebook login or permission
	 * request and its forwarded result meet in one object.
	 */
	private void ensureFacebookHelper() {
		Log.TRACE(TAG, "");
		if (this.facebookHelper == null) {
			this.facebookHelper = new FacebookAuthHelper();
		}
	}

	/**
	 * Returns true for every item, even ids it does not handle; only the home/up item closes the
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");
		
		final OncamApplication app = (OncamApplication) getApplication();
		// In the null app state the screen finishes without setting a layout, so none of the view
		// fields are assigned; onNewIntent checks isFinishing so it does not touch them.
		if (app.isAppNullState()){
			//close the activity
			finish();
			//switch the state machine to the reopen state
			app.getFSM().dispatchState(AppStateFlow.REOPEN_STATE);
		}else{ //start screen actions
			// Listeners set in this branch let buy points, tell a friend, storage, clear
			// conversation, the block list, drop-ins and public calls work before settings load;
			// resyncProfileDetails disables some of them again until updateSettingsView runs.
			setContentView(R.layout.v4_oncam_settings_layout);	
	
			aboutLayout = (LinearLayout) findViewById(R.id.about_text_base);
			aboutLayout.setOnClickListener(new AboutDialogOpener());

			dropinControlText = (TextView) findViewById(R.id.dropin_control_text);

			blockUnblockLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_block_unblock_layout);
			backArrow = (ImageView) findViewById(R.id.backArrow);
			versionText = (TextView) findViewById(R.id.oncam_version);
			backArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			shareToLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_social_layout_share_to);
			facebookButton = (ImageView) shareToLayout.findViewById(R.id.button_facebook);
			twitterButton = (ImageView) shareToLayout.findViewById(R.id.button_twitter);
			oncamButton = (ImageView) shareToLayout.findViewById(R.id.button_oncam);

			hostLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_as_host_layout);
			facebookTellAFriendButton = (ImageView) hostLayout.findViewById(R.id.button_facebook_tell_a_friend);
			twitterTellAFriendButton = (ImageView) hostLayout.findViewById(R.id.button_twitter_tell_a_friend);

			// Facebook buttons are hidden when CommonUtils.isChinaLocale reports true and shown
			// otherwise; their click listeners are still attached later in both cases.
			if (CommonUtils.isChinaLocale(this)) {
				facebookButton.setVisibility(View.GONE);
				facebookTellAFriendButton.setVisibility(View.GONE);
			} else {
				facebookButton.setVisibility(View.VISIBLE);
				facebookTellAFriendButton.setVisibility(View.VISIBLE);
			}
			
			recordLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_record_layout);
			allowRecordCheckBox = (CheckBox) recordLayout.findViewById(R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox);
			publicCallNotificationsText = (TextView) findViewById(R.id.v4_oncam_settings_public_call_notifications);

			notificationLayout = (RelativeLayout) findViewById(R.id.v4_oncam_settings_notification_layout);
			contactGoOnCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contact_go_on_checkbox);
			followGoOnCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_people_i_follow_go_on_checkbox);
			peopleFollowMeCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox);
			createEventCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_create_event_checkbox);
			notifyCallMeCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox);
			notifyTextMessageCheckBox = (CheckBox) notificationLayout.findViewById(R.id.v4_oncam_settings_notification_when_my_contacts_text_message_checkbox);

			
			LinearLayout profileLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_profile_layout);
			coverImageText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_set_cover_image);
			profilePhotoText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_set_profile_photo);
			editProfileDetailsText = (TextView) profileLayout.findViewById(R.id.v4_oncam_settings_edit_profile_details);
			clearConversationText = (TextView) findViewById(R.id.v4_oncam_settings_clear_conversation);
			blockUnblockText = (TextView) findViewById(R.id.v4_oncam_settings_block_unblock);

			LinearLayout moreLayout = (LinearLayout) findViewById(R.id.v4_oncam_settings_more_layout);
			howToText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_how_to);
			storageSettingsText = (TextView) findViewById(R.id.storage_settings_text);
			tellAFriendText = (TextView) findViewById(R.id.tell_a_friend_text);
			sendFeedbackText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_send_feedback);
			termsOfServiceText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_terms_of_service);
			privacyPolicyText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_privacy_policy);
			aboutText = (TextView) moreLayout.findViewById(R.id.v4_oncam_settings_about);
			buyPointsText = (TextView)findViewById(R.id.buyPointsTextView);
			buyPointsText.setEnabled(true);
			// itemClickListener dispatches on view id, so one shared instance serves all the text
			// items it is attached to.
			buyPointsText.setOnClickListener(itemClickListener);
			
			tellAFriendText.setEnabled(true);
			tellAFriendText.setOnClickListener(itemClickListener);

			storageSettingsText.setEnabled(true);
			storageSettingsText.setOnClickListener(itemClickListener);
			
			logoutButton = (Button)findViewById(R.id.btn_logout);
			//log off through the state machine
			logoutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OncamApplication app = OncamApplication.getInstance();
					app.getFSM().dispatchState(AppStateFlow.LOG_OFF_STATE,OncamSettingsActivity.this);
				}
			});
			
			clearConversationText.setEnabled(true);
			clearConversationText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming and clearing are left to ClearConversationDialogFragment; the
					// string is the fragment's tag in the support fragment manager.
					new ClearConversationDialogFragment().show(getSupportFragmentManager(), "clear conversation");
				}
			});

			// Created once and reused: each resync shows it and updateSettingsView dismisses it,
			// so a settings reply that never reaches updateSettingsView leaves it showing.
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(R.string.loading);

			// FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an instance of the target screen already
			// on the back stack, closing the screens above it, instead of stacking a second copy.
			blockUnblockLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent blockUnBlockActivity = new Intent(OncamSettingsActivity.this, OncamBlockUnBlockUserActivity.class);
					blockUnBlockActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(blockUnBlockActivity);
				}
			});

			dropinControlText.setEnabled(true);
			dropinControlText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.TRACE(TAG, "User clicked to go to control dropins screen");
					Intent controlDropinsActivity = new Intent(OncamSettingsActivity.this, OncamDropinsActivity.class);
					controlDropinsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(controlDropinsActivity);
				}
				
			});

			publicCallNotificationsText.setEnabled(true);
			publicCallNotificationsText.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Log.TRACE(TAG, "User clicked to go to control public calls screen");
					Intent controlDropinsActivity = new Intent(OncamSettingsActivity.this, OncamPublicCallNotificationsActivity.class);
					controlDropinsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(controlDropinsActivity);
				}
			});
						
			// Shows the letter v followed by whatever CommonUtils.getAppVersion returns.
			versionText.setText("v" + CommonUtils.getAppVersion(this));
	
			// hide gift layout
			giftFragment = (OncamGiftFragment)getFragmentManager().findFragmentById(R.id.v4_oncam_gift_fragment);
			// Starts hidden; a tap on buyPointsText shows it through showBuyPoints and a Back
			// press hides it again.
			giftFragment.hideFragment();
		}
	}
	
	@Override
	public void onBackPressed(){
		if(!giftFragment.isHidden())
			giftFragment.hideFragment();
		else
			super.onBackPressed();
	};
	/**
	 * Opens the intro slides screen with isHowTo set to true; reached from the about dialog's
	 * SETTINGS_HOW_TO item.
	 */
	private void showHowTo() {
		Intent intentFirstSlide = new Intent(this,OncamIntroSlidesActivity.class);
		intentFirstSlide.putExtra("isHowTo",true);
		startActivity(intentFirstSlide);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onPostCreate(android.os.Bundle savedInstanceState) {
		// Runs after onCreate, so the layout and view fields exist before onNewIntent may start a
		// resync. The launching intent is passed to onNewIntent by hand so it takes the same path
		// as intents delivered later; the platform action bar gets the up arrow and title while
		// the support action bar is hidden.
		super.onPostCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);  
		getActionBar().setTitle(R.string.settings_title);      

        // check if we have data as input
        onNewIntent(getIntent());  
        getSupportActionBar().hide();
	}
	
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
        // Prefer the passed user; without a userinfo extra the session's own user is shown.
        this.userInfo = (UserInfo) (intent.hasExtra("userinfo")
                                       ? intent.getParcelableExtra("userinfo")
                                       : OncamApplication.getInstance().getSession().getUser());
        // A profileinfo extra skips the load: no resync starts from here, so updateSettingsView is
        // not reached through this path.
        this.profileInfo = (DetailedProfileInfo) (intent.hasExtra("profileinfo")
                                                        ? intent.getParcelableExtra("profileinfo")
                                                        : null);

        if (this.profileInfo == null) {
        	// not when onCreate closed the screen for a null app state (no layout was set)
        	if (!isFinishing())
        		resyncProfileDetails(true, OncamApplication.getInstance().getSession());
        }
	}
	
	/**
	 * Each tag holds the inverse of the selected state: an active button stores false, so its next
	 * click turns it off. contactGoOnCheckBox shows checked when pushActive has never been stored.
	 */
	private void updateShareToggles(DetailedProfileInfo info) {
		facebookTellAFriendButton.setSelected(prefs.getBoolean("facebookActive", false));
		facebookTellAFriendButton.setPressed(facebookTellAFriendButton.isSelected());
		facebookTellAFriendButton.setTag(R.id.btn_follow, !facebookTellAFriendButton.isSelected());
		
		twitterTellAFriendButton.setSelected(prefs.getBoolean("twitterActive", false));
		twitterTellAFriendButton.setPressed(twitterTellAFriendButton.isSelected());
		twitterTellAFriendButton.setTag(R.id.btn_follow, !twitterTellAFriendButton.isSelected());

		contactGoOnCheckBox.setChecked(prefs.getBoolean("pushActive", true));
	}
	
	private void resyncProfileDetails(boolean nonBlocking, final OncamSession session) {
		// Locks the screen while data loads: shows the progress dialog, disables the controls and
		// drops the listeners of the share buttons and checkboxes. Two requests follow, profile
		// info to ProfileInfoResponse and, once CountryDetector answers, settings to
		// SettingsResponseHandler.
		progressDialog.show();

		facebookButton.setEnabled(false);
		twitterButton.setEnabled(false);
		oncamButton.setEnabled(false);

		facebookTellAFriendButton.setEnabled(false);
		twitterTellAFriendButton.setEnabled(false);
		allowRecordCheckBox.setEnabled(false);
		contactGoOnCheckBox.setEnabled(false);
		followGoOnCheckBox.setEnabled(false);
		peopleFollowMeCheckBox.setEnabled(false);
		createEventCheckBox.setEnabled(false);
		notifyCallMeCheckBox.setEnabled(false);
		notifyTextMessageCheckBox.setEnabled(false);
		
		publicCallNotificationsText.setEnabled(false);
		coverImageText.setEnabled(false);
		profilePhotoText.setEnabled(false);
		editProfileDetailsText.setEnabled(false);
		clearConversationText.setEnabled(false);
		blockUnblockText.setEnabled(false);
		howToText.setEnabled(false);
		tellAFriendText.setEnabled(false);
		sendFeedbackText.setEnabled(false);
		termsOfServiceText.setEnabled(false);
		privacyPolicyText.setEnabled(false);
		aboutText.setEnabled(false);
		buyPointsText.setEnabled(false);

		// Dropping the checked-change listeners lets updateSettingsView call setChecked without
		// onCheckedChanged sending every value straight back to the server.
		facebookButton.setOnClickListener(null);
		twitterButton.setOnClickListener(null);
		oncamButton.setOnClickListener(null);
		facebookTellAFriendButton.setOnClickListener(null);
		twitterTellAFriendButton.setOnClickListener(null);
		allowRecordCheckBox.setOnCheckedChangeListener(null);
		followGoOnCheckBox.setOnCheckedChangeListener(null);
		peopleFollowMeCheckBox.setOnCheckedChangeListener(null);
		createEventCheckBox.setOnCheckedChangeListener(null);
		notifyCallMeCheckBox.setOnCheckedChangeListener(null);
		notifyTextMessageCheckBox.setOnCheckedChangeListener(null);
		try {
			// Profile info is requested on its own; its reply only stores profileInfo and does not
			// touch the views.
			OncamApplication.getInstance().getService().getProfileInfo(nonBlocking, userInfo, profileResponse);
		} catch (RemoteException e) {
			OncamApplication.exceptionTrap(e);
		}
    	// get settings
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The settings request is sent only from this callback, so it waits until CountryDetector
		// reports a location.
		CountryDetector cd = new CountryDetector(getApplicationContext(), new CountryDetector.ResultListener(){

			@Override
			public void onResult(String location, int ip, int sim) {
				// A location equal to cn in any case uses a Pushy token; anything else, null
				// included, uses the GCM registration id. If either call throws, the token stays
				// empty and settings are still requested with it.
				String pushToken="";
				if (location != null && location.equalsIgnoreCase("cn"))
				{
					try {
						pushToken = Pushy.register(OncamApplication.getInstance());
					} catch(Exception ex) {
						ex.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register pushy");
					}
					UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamSettingsActivity: resyncProfileDetailsRequest: "+pushToken);
				}
				else
				{
					try {
						pushToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
					} catch (Exception ex) {
						ex.printStackTrace();
						UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM");
					}
					UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamSettingsActivity: resyncProfileDetailsRequest: "+pushToken);
				}
		    	try {
		    		// The device id from TelephonyManager and the push token travel with the
		    		// settings request. An exception here goes to exceptionTrap, and since no
		    		// reply reaches SettingsResponseHandler the controls stay disabled.
		    		OncamApplication.getInstance().getService().getProfileSettings(nonBlocking, session, session.getUserId(), telephonyManager.getDeviceId(), pushToken, settingsResponse);
				} catch (Exception e) {
					OncamApplication.exceptionTrap(e);
				}
			}});
		cd.detect();
	}


	/**
	 * Reverse of resyncProfileDetails: enables the controls, fills them from settings and only
	 * then attaches their listeners, then dismisses the progress dialog. It changes views, so it
	 * must run on the UI thread, which applySettings arranges.
	 */
	protected void updateSettingsView(boolean nonBlocking, Settings settings) {
		// update buttons
			facebookButton.setEnabled(true);
			twitterButton.setEnabled(true);
			oncamButton.setEnabled(true);

			facebookTellAFriendButton.setEnabled(true);
			twitterTellAFriendButton.setEnabled(true);
			allowRecordCheckBox.setEnabled(true);
			contactGoOnCheckBox.setEnabled(true);
			followGoOnCheckBox.setEnabled(true);
			peopleFollowMeCheckBox.setEnabled(true);
			createEventCheckBox.setEnabled(true);
			notifyCallMeCheckBox.setEnabled(true);
			notifyTextMessageCheckBox.setEnabled(true);

			// The checkbox means allow while the server flag means block, so the value is
			// inverted: blockOtherUserTorecordInMyProfile true shows the box unchecked.
			allowRecordCheckBox.setChecked(!settings.blockOtherUserTorecordInMyProfile);
			followGoOnCheckBox.setChecked(settings.notify_when_people_follow_go_on);
			peopleFollowMeCheckBox.setChecked(settings.notify_when_people_follow_me);
			createEventCheckBox.setChecked(settings.notify_when_my_contacts_create_events);
			notifyCallMeCheckBox.setChecked(settings.notify_when_my_contacts_call_me);
			notifyTextMessageCheckBox.setChecked(settings.notify_when_my_contacts_text_message_me);
			// This box comes from local prefs, not from settings, and is checked when pushActive
			// was never stored.
			contactGoOnCheckBox.setChecked(prefs.getBoolean("pushActive", true));

			publicCallNotificationsText.setEnabled(true);
			// Opens the same public call notifications screen as the listener set in onCreate.
			publicCallNotificationsText.setOnClickListener(new View.OnClickListener() {
					
				public void onClick(View v) {
					Log.TRACE(TAG, "User clicked to go to control public calls screen");
					Intent controlPublicCalls = new Intent(OncamSettingsActivity.this, OncamPublicCallNotificationsActivity.class);
					controlPublicCalls.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(controlPublicCalls);
				}
			});
			coverImageText.setEnabled(true);
			profilePhotoText.setEnabled(true);
			editProfileDetailsText.setEnabled(true);
			
			coverImageText.setOnClickListener(itemClickListener);
			profilePhotoText.setOnClickListener(itemClickListener);
			editProfileDetailsText.setOnClickListener(itemClickListener);
			clearConversationText.setEnabled(true);
			blockUnblockText.setEnabled(true);
			
			blockUnblockText.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					Intent blockUnBlockActivity = new Intent(OncamSettingsActivity.this, OncamBlockUnBlockUserActivity.class);
					blockUnBlockActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(blockUnBlockActivity);
				}
			});
			
			dropinControlText.setEnabled(true);
			dropinControlText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.TRACE(TAG, "User clicked to go to control dropins screen");
					Intent controlDropinsActivity = new Intent(OncamSettingsActivity.this, OncamDropinsActivity.class);
					controlDropinsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(controlDropinsActivity);
				}
				
			});
			
				
			howToText.setEnabled(true);
			tellAFriendText.setEnabled(true);
			sendFeedbackText.setEnabled(true);
			termsOfServiceText.setEnabled(true);
			privacyPolicyText.setEnabled(true);
			aboutText.setEnabled(true);
			buyPointsText.setEnabled(true);
										
			this.howToText.setOnClickListener(itemClickListener);
			this.tellAFriendText.setOnClickListener(itemClickListener);
			this.sendFeedbackText.setOnClickListener(itemClickListener);
			this.termsOfServiceText.setOnClickListener(itemClickListener);
			this.privacyPolicyText.setOnClickListener(itemClickListener);
			this.aboutText.setOnClickListener(itemClickListener);
			this.buyPointsText.setOnClickListener(itemClickListener);
													
			// Each share-to button's pressed and selected state mirror its server flag; the oncam
			// button follows videoRecordingYTPost.
			this.facebookButton.setPressed(settings.videoRecordingFBPost);
			this.twitterButton.setPressed(settings.videoRecordingTWTPost);
			this.oncamButton.setPressed(settings.videoRecordingYTPost);

			this.facebookButton.setSelected(settings.videoRecordingFBPost);
			this.twitterButton.setSelected(settings.videoRecordingTWTPost);
			this.oncamButton.setSelected(settings.videoRecordingYTPost);

			// The btn_follow tag stores the opposite, the state the next click asks for: a button
			// whose flag is false carries true, and clicking it starts a login.
			this.facebookButton.setTag(R.id.btn_follow, !settings.videoRecordingFBPost);
			this.twitterButton.setTag(R.id.btn_follow, !settings.videoRecordingTWTPost);
			this.oncamButton.setTag(R.id.btn_follow, !settings.videoRecordingYTPost);

			// Attached only after every setChecked call above, so filling the view sends nothing
			// to the server.
			this.allowRecordCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.facebookButton.setOnClickListener(this.shareClickListener);
			this.twitterButton.setOnClickListener(this.shareClickListener);
			this.oncamButton.setOnClickListener(this.shareClickListener);

			this.facebookTellAFriendButton.setOnClickListener(this.shareClickListener);
			this.twitterTellAFriendButton.setOnClickListener(this.shareClickListener);

			this.contactGoOnCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.followGoOnCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.peopleFollowMeCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.createEventCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.notifyCallMeCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);
			this.notifyTextMessageCheckBox.setOnCheckedChangeListener(this.checkedChangeListener);


			// Registered on each call; from then on a facebookActive or twitterActive change in
			// prefs shows the matching tell-a-friend button.
			this.prefs.registerOnSharedPreferenceChangeListener(this);
			
		progressDialog.dismiss();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		ImageView button = null;
		
		if ("facebookActive".equals(key)) {
			button = facebookTellAFriendButton;
		} else if ("twitterActive".equals(key)) {
			button = twitterTellAFriendButton;
		} else if ("oncamActive".equals(key)) {
		}

		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.TRACE(TAG, "onActivityResult");
		
		//Forward results to giftFragment
		
		if(this.giftFragment!=null){
			// Every result goes to the gift fragment and, if one exists, the Facebook helper
			// first, whatever its request code; the image handling below runs only for RESULT_OK
			// with a uri extra.
			this.giftFragment.handleBillingResult(requestCode,resultCode,data);
		}

		if (this.facebookHelper != null) {
			Log.DEBUG(TAG, "calling onActivityResult in fb api");
			facebookHelper.propagateActivityResult(requestCode, resultCode, data);
		} else {
			Log.DEBUG(TAG, "no active fb handler");
		}
		
		Bitmap bitmap = null;
		// A successful phone verification opens the contacts screen, continuing the tell-a-friend
		// flow that asked for it.
		if (requestCode == REQUEST_PHONE_VERIFICATION && resultCode == RESULT_OK) {
			Intent intentContacts = new Intent(OncamSettingsActivity.this,OncamContactsActivity.class);
			startActivity(intentContacts);
		}
		// The picked image comes back as a uri extra. With directUri true it is read as a file
		// path using the subsampling options; otherwise it is loaded through the media store and
		// shrunk below.
		if (resultCode == RESULT_OK && data != null && data.hasExtra("uri")) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inSampleSize 5 asks the decoder for a reduced image instead of full size, and
			// RGB_565 uses 2 bytes per pixel instead of 4, keeping the decoded bitmap small.
			opts.inSampleSize = 5;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				if (data.getBooleanExtra("directUri", false)) {
					bitmap = BitmapFactory.decodeFile(((Uri) data.getParcelableExtra("uri")).getPath(), opts);
				} else {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						(Uri) data.getParcelableExtra("uri"));
					OncamApplication.log(2, OncamSettingsActivity.TAG, "MediaStore gallery bitmap: " + bitmap);
					// The media store path decodes at full size, so an image with either side over
					// 400 is cut to a quarter per side: 1600x1200 becomes 400x300, and 800x300
					// becomes 200x75 though only one side was over.
					if (bitmap.getWidth() > 400 || bitmap.getHeight() > 400) {
						OncamApplication.log(2, OncamSettingsActivity.TAG, "going to resize the bitmap " + bitmap);
						Bitmap resized = Bitmap.createScaledBitmap(
							bitmap,
							bitmap.getWidth() >> 2,
							bitmap.getHeight() >> 2, false);
						// The original is recycled only once a scaled copy exists, so a null
						// result keeps the full-size bitmap.
						if (resized != null) {
							bitmap.recycle();
							bitmap = resized;
							OncamApplication.log(2, OncamSettingsActivity.TAG, "MediaStore resized gallery bitmap: " + bitmap);
						}
					}
				}
			} catch (Exception e) {
				// If the failure happened before bitmap was assigned, it stays null and the upload
				// cases below skip it.
				OncamApplication.exceptionTrap(e);
			}
			switch (requestCode) {
				// Each upload case sets RESULT_OK so the screen that started this one learns the
				// profile changed; a null bitmap skips both the upload and the result.
				case REQUEST_PROFILE_PHOTO: {
					if (bitmap == null) {
						break;
					}
					uploadProfileImage(bitmap);
					this.setResult(RESULT_OK);
					break;
				}
				case REQUEST_COVER_IMAGE: {
					if (bitmap == null) {
						break;
					}
					uploadCoverImage(bitmap);
					this.setResult(RESULT_OK);
					break;
				}
				case REQUEST_IGNORED_RESULT:
				case EditProfileBaseActivity.EDIT_PROFILE_REQUEST_CODE:
					break;
				// Any other request code that returned a uri recycles the bitmap, since nothing
				// uses it, and shows a debug toast.
				default: {
					if (bitmap != null) {
						bitmap.recycle();
					}
					OncamApplication.debugToast("Unspecified response");
				}
			}
		}
	}
	
	/**
	 * Posts the image as a multipart form to HTTPServiceAPI.URL on the calling thread, blocking it
	 * until the whole response body is read. The method field picks profile or event upload, and
	 * user_id plus the session's toString as accesstoken identify the user. Each call builds its
	 * own client and shuts its connection manager down in finally.
	 */
	protected static void uploadImage(Bitmap bitmap, boolean profileImage) {
		HttpClient httpclient = new DefaultHttpClient();
		// specify the URL you want to post to
		HttpPost httppost = new HttpPost(HTTPServiceAPI.URL);

	    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    // JPEG quality 25 of 100 trades detail for a small payload; uploadCoverImage and
	    // uploadProfileImage use the same setting.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);          
		byte[] imagea = baos.toByteArray();

		// Base64.DEFAULT wraps the encoded text in lines; it is sent as the plain string part
		// named data.
		String encoded = Base64.encodeToString(imagea, Base64.DEFAULT);

		MultipartEntity multipartContent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		BufferedReader reader = null;
		try {
			// Encode our file for multipart request.
			multipartContent.addPart("method", new StringBody(profileImage ? HTTPServiceAPI.UPLOAD_PROFILE_IMAGE : HTTPServiceAPI.UPLOAD_EVENT_IMAGE));
			multipartContent.addPart("user_id", new StringBody(""+OncamApplication.getInstance().getSession().getUserId()));
			multipartContent.addPart("accesstoken", new StringBody(OncamApplication.getInstance().getSession().toString()));
			multipartContent.addPart("data", new StringBody(encoded));
	
			httppost.setEntity(multipartContent);
	
			// Encoding, protocol and IO failures each go to exceptionTrap, so the method returns
			// normally in every case.
			HttpResponse response = httpclient.execute(httppost);
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent(), "UTF-8"));
	
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
			
			String request = builder.toString();
		} catch (UnsupportedEncodingException e) {
			OncamApplication.exceptionTrap(e);
		} catch (ClientProtocolException e) {
			OncamApplication.exceptionTrap(e);
		} catch (IOException e) {
			OncamApplication.exceptionTrap(e);
		} finally {
			// Closing the reader and shutting the connection manager run on every path, freeing
			// the client's connections.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					OncamApplication.exceptionTrap(e);
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Uploads the bitmap data as a cover image for this user
	 * @param coverImage this is the bitmap data
	 */
	private void uploadCoverImage(Bitmap coverImage) {

		Log.DEBUG(TAG, "going to apply user canvas from " + coverImage);
		
		// Disabled so a second pick cannot start while this upload runs; the result, error and
		// failed-call paths below each re-enable it on the UI thread.
		this.coverImageText.setEnabled(false);

	    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    coverImage.compress(Bitmap.CompressFormat.JPEG, 25, baos);          
		byte[] imageData = baos.toByteArray();
		
		Log.DEBUG(TAG, "Calling webservice to upload canvas");

		try {
			// Unlike uploadImage, the raw JPEG bytes go through the app service, whose reply
			// arrives on the stub below, possibly off the main thread, hence the runOnUiThread
			// calls.
			OncamApplication.getInstance().getService().v4_uploadCustomerCanvasImage(true, OncamApplication.getInstance().getSession(),
						imageData, null, new IOncamHTTPResponse.Stub() {
					
					@Override
					public void onResult(boolean nonBlocking, HTTPObject result,
							Bundle headerData) throws RemoteException {
						Log.TRACE(TAG, "onResult");
						OncamSettingsActivity.this.setResult(RESULT_OK);
						
						OncamSettingsActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Log.TRACE(TAG, "run");
								coverImageText.setEnabled(true);
							}});
						
						// The new image location comes back in headerData under newUrl; an empty
						// value only logs an error and the session keeps the old URL.
						final String newUrl = headerData.getString("newUrl", "");
						if (newUrl != null && newUrl.length() > 0) {
							Log.DEBUG(TAG, "User canvas was uploaded. New url: " + newUrl);
							OncamSettingsActivity.this.runOnUiThread(new Runnable(){
								
								@Override
								public void run() {
									// The session user's canvas URL is updated first, then the new
									// URL is sent on with XmppRequests.sendProfileImageUpdate and
									// the user is alerted.
									Log.DEBUG(TAG, "Updating user canvas local data");
									//update the local user canvas image url and send the update on
									OncamApplication.getInstance().getSession().getUser().setCanvasImageUrl(newUrl);
									
									XmppRequests.getInstance().sendProfileImageUpdate(newUrl);
									Log.DEBUG(TAG, "Canvas image updated successfully");
									OncamApplication.alert(getString(R.string.canvas_image_updated));

								}});
							
						} else {
							Log.ERROR(TAG, "Error uploading canvas image.");
						}
					}
					
					@Override
					public void onError(ParcelableException error) throws RemoteException {
						// Only restores the option and reports the exception; the activity result
						// is left as it was.
						OncamSettingsActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Log.TRACE(TAG, "run");
								coverImageText.setEnabled(true);
							}});
						Log.ERROR(TAG, "Error uploading canvas image: " + error.getException().getMessage());
						OncamApplication.exceptionTrap(error.getException());
					}
					
					@Override
					public void onBulkResult(boolean nonBlocking, HTTPObject[] result,
							Bundle headerData) throws RemoteException {
					}
				});
		} catch (RemoteException e) {
			// Reached when the service call itself fails; nothing was uploaded, so only the option
			// is restored.
			OncamSettingsActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Log.TRACE(TAG, "run");
					coverImageText.setEnabled(true);
				}});
			Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
			OncamApplication.exceptionTrap(e);
		}

	}
	
	/**
	 * Sends a request through WSManager with just method and user_id. The callback only logs, and
	 * shareClickListener has already switched the toggle and twitterActive off without waiting for
	 * it.
	 */
	private void unlinkTwitter(){
		
		UserInfo info = ((OncamApplication)getApplicationContext()).getSession().getUser();
		
		Map<String, Object> keyValues = new HashMap<String, Object>();

		//user details...
		String userId = "" + info.getUserId();
		String url = HTTPServiceAPI.UNLINK_TWITTER;
		
		keyValues.put("method", url);
		keyValues.put("user_id", userId);		

		// execute gets an empty argument array; all request data travels in keyValues.
		WSManager mngr = new WSManager(getApplicationContext(), keyValues);
		mngr.registerCallback(new WSCallback() {

			@Override
			public void onResponse(Context context, String response) {
				Log.DEBUG("FBANDTW", "unlinkTwitter : Response : " + response);
			}
		});
		mngr.execute(new String[0]); //execute the request...		
	}
	
	/**
	 * Same shape as unlinkTwitter with UNLINK_FACEBOOK; the caller turns facebookActive off
	 * whatever the reply is.
	 */
	private void unlinkFacebook(){
		
		UserInfo info = ((OncamApplication)getApplicationContext()).getSession().getUser();
		
		Map<String, Object> keyValues = new HashMap<String, Object>();

		//user details...
		String userId = "" + info.getUserId();
		String url = HTTPServiceAPI.UNLINK_FACEBOOK;
		
		keyValues.put("method", url);
		keyValues.put("user_id", userId);		

		WSManager mngr = new WSManager(getApplicationContext(), keyValues);
		mngr.registerCallback(new WSCallback() {

			@Override
			public void onResponse(Context context, String response) {
				Log.DEBUG("FBANDTW", "unlinkFacebook : Response : " + response);
			}
		});
		mngr.execute(new String[0]); //execute the request...				
	}
	
	/**
	 * Sends the Facebook profile held by the session with the app user id, user name and access
	 * token, so the server can tie the two accounts. Called from ProfileRefreshCallback once
	 * fetchFacebookUser reports a result.
	 */
	private void linkFacebook(){
		try {
			OncamSession session = ((OncamApplication)getApplicationContext()).getSession();
	
			JSONObject fbJson = session.getFacebookUser();
			UserInfo info = session.getUser();
			
			Map<String, Object> keyValues = new HashMap<String, Object>();

			//user details...
			String userId = "" + info.getUserId();
			String userName = info.getUserName();
			
			// getString throws when a field is missing, and a null Facebook user fails on first
			// use; either way the catch below logs it and no request is sent.
			String email = fbJson.getString("email");
			String id = fbJson.getString("id");
			String first_name = fbJson.getString("first_name");
			String gender = fbJson.getString("gender");
			String last_name = fbJson.getString("last_name");
			
			String url = HTTPServiceAPI.LINK_FB_USER_AND_GET_INFO;
			
			// The user id goes under userid here, not user_id as in the unlink requests, and
			// about_me is always sent empty.
			keyValues.put("method", url);
			keyValues.put("about_me", "");
			keyValues.put("email", email);
			keyValues.put("facebook_id", id);
			keyValues.put("first_name", first_name);
			keyValues.put("gender", gender);
			keyValues.put("last_name", last_name);
			keyValues.put("userid", userId);
			keyValues.put("username", userName);
			keyValues.put("accesstoken",OncamApplication.getInstance().getSession().toString());
			
			WSManager mngr = new WSManager(getApplicationContext(), keyValues);
			mngr.registerCallback(new WSCallback() {

				@Override
				public void onResponse(Context context, String response) {
					Log.DEBUG("FBANDTW", "linkFacebook : Response: " + response);					
				}
			});
			mngr.execute(new String[0]);  //execute the request...				
		} catch(Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}		
	}

    /**
     * Reads the text of one element named tagName. The parser must sit on its start tag and is left
     * on its end tag.
     */
    private String readTagText(XmlPullParser xpp, String tagName) throws IOException, XmlPullParserException {
        String result = "";
        xpp.require(XmlPullParser.START_TAG, null, tagName);
        result = readText(xpp);
        xpp.require(XmlPullParser.END_TAG, null, tagName);

        return result;
    }

    /**
     * Advances one event past the start tag. For <name>Ann</name> it returns Ann and moves onto
     * the end tag; for <name></name> the next event is already the end tag, so it returns an empty
     * string. A child element instead of text also returns empty, and readTagText's end-tag check
     * then throws.
     */
    private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String result = "";
        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }
        return result;
    }

	/**
	 * Uploads the bitmap data as a profile photo for this user
	 * @param profilePhoto this is the bitmap data
	 */
	private void uploadProfileImage(Bitmap profilePhoto) {

		Log.DEBUG(TAG, "going to apply user avatar from " + profilePhoto);
		
		// Same disable, compress and service call pattern as uploadCoverImage; the photo option is
		// re-enabled on the result, error and failed-call paths.
		this.profilePhotoText.setEnabled(false);

	    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    profilePhoto.compress(Bitmap.CompressFormat.JPEG, 25, baos);          
		byte[] imageData = baos.toByteArray();
		
		Log.DEBUG(TAG, "Calling webservice to upload profile photo");
		try {
			OncamApplication.getInstance().getService().v4_uploadCustomerProfileImage(true, OncamApplication.getInstance().getSession(),
						imageData, null, new IOncamHTTPResponse.Stub() {
					
					@Override
					public void onResult(boolean nonBlocking, HTTPObject result,
							Bundle headerData) throws RemoteException {
						Log.TRACE(TAG, "onResult");
						OncamSettingsActivity.this.setResult(RESULT_OK);

						OncamSettingsActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Log.TRACE(TAG, "run");
								profilePhotoText.setEnabled(true);
							}});
						
						// An empty newUrl only logs an error; the session keeps the old photo URL
						// and no broadcast is sent.
						final String newUrl = headerData.getString("newUrl", "");
						if (newUrl != null && newUrl.length() > 0) {
							Log.DEBUG(TAG, "User profile photo was uploaded. New photo url: " + newUrl);
							OncamSettingsActivity.this.runOnUiThread(new Runnable(){
								
								@Override
								public void run() {
									Log.DEBUG(TAG, "Updating user profile photo local data");
									//update the local user profile photo url and send the update on
									OncamApplication.getInstance().getSession().getUser().setProfilePictureUrl(newUrl);
									
									Log.DEBUG(TAG, "Profile photo was updated successfully");
									OncamApplication.alert(getString(R.string.profile_image_updated));
									
									XmppRequests.getInstance().sendProfileImageUpdate(newUrl);
									
									//notify receivers that the profile picture changed
									Intent intent = new Intent("profile_picture_updated");
									OncamSettingsActivity.this.sendBroadcast(intent);
								}});
							
						} else {
							Log.ERROR(TAG, "Error uploading profile photo.");
						}
					}
					
					@Override
					public void onError(ParcelableException error) throws RemoteException {
						OncamSettingsActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								Log.TRACE(TAG, "run");
								profilePhotoText.setEnabled(true);
							}});
						Log.ERROR(TAG, "Error uploading profile photo: " + error.getException().getMessage());
						OncamApplication.exceptionTrap(error.getException());
					}
					
					@Override
					public void onBulkResult(boolean nonBlocking, HTTPObject[] result,
							Bundle headerData) throws RemoteException {
					}
				});
		} catch (RemoteException e) {
			OncamSettingsActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Log.TRACE(TAG, "run");
					profilePhotoText.setEnabled(true);
				}});
			Log.ERROR(TAG, "Exception when trying to call webservice: " + e.getMessage());
			OncamApplication.exceptionTrap(e);
		}

	}

	/**
	 * Handles the about dialog's items by comparing the view tag's toString. Any non-null tag
	 * first closes the dialog; the four web tags open a page whose address comes from string
	 * resources, SETTINGS_HOW_TO opens the slides, and SETTINGS_CANCEL or an unknown tag only
	 * closes it. A view without a tag does nothing and leaves the dialog open.
	 */
	class SettingsMenuClickListener implements View.OnClickListener {
		/**
		 * May be null, in which case clicks act without dismissing anything.
		 */
		Dialog dialog;
		
		SettingsMenuClickListener(Dialog dialog) {
			this.dialog = dialog;
		}


		public void onClick(View v) {
				Object o = v.getTag();
				if (o != null) {
					// if more actions, consider creating a real interface for shared dialogs
					if (dialog!=null)
						dialog.dismiss();
					if (o.toString().equals("SETTINGS_HOW_TO")) {
						showHowTo();
					} else if (o.toString().equals("SETTINGS_SEND_FEEDBACK")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_contact_us)));
						startActivity(i);
					} else if (o.toString().equals("SETTINGS_TERMS_OF_SERVICE")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_terms)));
						startActivity(i);
					} else if (o.toString().equals("SETTINGS_PRIVACY_POLICY")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
						startActivity(i);
					} else if (o.toString().equals("SETTINGS_ONCAM_DOT_COM")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web)));
						startActivity(i);
					} else if (o.toString().equals("SETTINGS_CANCEL")) {
					}
				}
		}

	}
	
	/**
	 * Builds a new dialog on every tap of the about row; each item gets its own
	 * SettingsMenuClickListener bound to that dialog.
	 */
	private class AboutDialogOpener implements View.OnClickListener {
		public void onClick(View v) {
			final Dialog dlg = new Dialog(OncamSettingsActivity.this, R.style.CustomDialog) {
			};
			
			// A window feature must be requested before the dialog's content and decor are built,
			// so this comes before show and setContentView.
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dlg.getWindow();
			// Pinned to the bottom at full width and content height; ColorDrawable(0) is fully
			// transparent, so only the layout's own drawing shows.
			window.setGravity(Gravity.BOTTOM);
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setAttributes(lp);

			dlg.setContentView(R.layout.about_dialog_layout);
			
			TextView howToText = (TextView) dlg.findViewById(R.id.how_to);
			TextView sendFeedbackText = (TextView) dlg.findViewById(R.id.send_feedback);
			TextView termsText = (TextView) dlg.findViewById(R.id.terms_of_service);
			TextView policyText = (TextView) dlg.findViewById(R.id.privacy_policy);
			TextView comText = (TextView) dlg.findViewById(R.id.oncam_dot_com);
			TextView cancelText = (TextView) dlg.findViewById(R.id.cancel);
			
			howToText.setOnClickListener(new SettingsMenuClickListener(dlg));
			sendFeedbackText.setOnClickListener(new SettingsMenuClickListener(dlg));
			termsText.setOnClickListener(new SettingsMenuClickListener(dlg));
			policyText.setOnClickListener(new SettingsMenuClickListener(dlg));
			comText.setOnClickListener(new SettingsMenuClickListener(dlg));
			cancelText.setOnClickListener(new SettingsMenuClickListener(dlg));
		}
	}

	/**
	 * onResult stores the reply as profileInfo, whose twitterLink and youtubeLink flags later
	 * decide whether the share-to buttons force a new login. The bulk and error paths leave
	 * profileInfo unchanged.
	 */
	private class ProfileInfoResponse extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean nonBlocking, HTTPObject result, Bundle headerData) throws RemoteException {
			DetailedProfileInfo info = (DetailedProfileInfo) result;
			profileInfo = info;
		}

		@Override
		public void onBulkResult(boolean nonBlocking, HTTPObject[] results, Bundle headerData) throws RemoteException {
			List<DetailedProfileInfo> output = new ArrayList<DetailedProfileInfo>(results != null ? results.length : 0);
			if (results != null) {
				for (HTTPObject result : results) {
					output.add((DetailedProfileInfo) result);
				}
			}
		}

		@Override
		public void onError(ParcelableException ex) throws RemoteException {
			OncamApplication.exceptionTrap(ex.getException());
			onBulkResult(false, null, null);
		}
	}
	
	/**
	 * Shared click handler for the settings text items, dispatching on view id. Some cases list a
	 * _text_base id beside the text id, so the same case runs whichever of the two views the
	 * handler is attached to.
	 */
	View.OnClickListener  itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.tell_a_friend_text_base:
			case R.id.tell_a_friend_text:
				// Tell a friend needs a verified phone number: with one, contacts open at once;
				// without one, a non-cancelable prompt either starts verification under
				// REQUEST_PHONE_VERIFICATION, continued in onActivityResult, or gives up.
				if(OncamApplication.getInstance().getSession().getUser().getPhoneRegistered()){
					Intent intentContacts = new Intent(OncamSettingsActivity.this,OncamContactsActivity.class);
					startActivity(intentContacts);
				}else{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(OncamSettingsActivity.this);
					alertBuilder.setTitle(R.string.oncam_title);
					alertBuilder.setMessage(R.string.mobile_verification_prompt).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent intent = new Intent(OncamSettingsActivity.this,OncamPhoneVerification.class);
					            startActivityForResult(intent, REQUEST_PHONE_VERIFICATION);
								
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								
								// When this screen runs inside a tab host activity, cancelling
								// moves that host to its first tab; standalone, getParent is null
								// and the dialog just closes.
								TabHost hostview = null;
								
								if (getParent()!=null)
								{
									hostview = (TabHost) getParent().findViewById(android.R.id.tabhost);
								}
								if (hostview != null) {
									hostview.setCurrentTab(0);
								}
	
							}
						});
					AlertDialog alertdialog = alertBuilder.create();
					alertdialog.show();
				}
				break;
			
			case R.id.buyPointsTextView:
				// toggle gift layout
				giftFragment.showBuyPoints();
				break;

			case R.id.storage_text_base:
			case R.id.storage_settings_text:
				Intent intentStorage = new Intent(OncamSettingsActivity.this,
						OncamFileStorageActivity.class);
				startActivity(intentStorage);
				break;
			// Both image options open OncamImageSelect with the same temporary file name and the
			// current image URL as preview; the picked image returns to onActivityResult, where
			// the request code picks cover or profile upload.
			case R.id.v4_oncam_settings_set_cover_image: {
				Log.TRACE(TAG, "User clicked option to edit cover picture");
                startActivityForResult(new Intent(OncamSettingsActivity.this, OncamImageSelect.class)
                                        				.putExtra("filename", "profiletemp.jpg")
                                        				.putExtra("title", getString(R.string.edit_cover_photo))
                                        				.putExtra("preview", OncamApplication.getInstance().getSession().getUser().getCanvasImageUrl()),
                                        				REQUEST_COVER_IMAGE);
				break;
			}

			case R.id.v4_oncam_settings_set_profile_photo: {
				Log.TRACE(TAG, "User clicked option to edit profile photo");
                startActivityForResult(new Intent(OncamSettingsActivity.this, OncamImageSelect.class)
                                        				.putExtra("filename", "profiletemp.jpg")
                                        				.putExtra("title", getString(R.string.edit_profile_photo))
                                        				.putExtra("preview", OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl()),
                                        				REQUEST_PROFILE_PHOTO);
				break;
			}
			case R.id.v4_oncam_settings_edit_profile_details:{
				EditProfileBaseActivity.startEditProfile(OncamSettingsActivity.this);
				break;
			}
			case R.id.v4_oncam_settings_send_feedback:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_contact_us)));
				startActivity(i);
				break;

			}

			case R.id.v4_oncam_settings_terms_of_service:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_terms)));
				startActivity(i);
				break;

			}
			case R.id.v4_oncam_settings_privacy_policy:{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
				startActivity(i);
				break;

			}
			case R.id.v4_oncam_settings_about:
				// No break follows, so execution falls into default, which only breaks; the effect
				// is the same as ending here.
				AboutDialogFragment aboutDialog = new AboutDialogFragment();
				aboutDialog.show(getSupportFragmentManager(), "about dialog");
			default:
				break;
			}
	
			
		}
	};
	
	/**
	 * Second half of the Facebook tell-a-friend flow: once fetchFacebookUser reports a result,
	 * linkFacebook sends the fetched data; an error sends nothing.
	 */
	private class ProfileRefreshCallback implements Callback {

		@Override
		public void onError(String error) {
		}

		@Override
		public void onResult(Object result, String msg) {
			linkFacebook();  // send a linkFB webservice to tell about fbook info and link...
		}
	}
	
	/**
	 * Used by the share-to buttons: after a login attempt it tells the service the new sharing
	 * state, and ToggleResponseHandler sets the button's look once the service replies.
	 */
	private class ShareAuthCallback implements AuthHelper.AuthResultListener {
		private View toggleView;
		
		public ShareAuthCallback(View soureView) {
			super();
			
			this.toggleView = soureView;
		}
		
		@Override
		public void onAuthResult(int requestCode, int resultCode) {
			// A resultCode of 0 counts as a successful login; any other value is treated as a
			// failure.
			boolean login = (resultCode == 0);
			
			switch (requestCode) {
				// Google and Twitter send the login outcome directly as the new sharing state, so
				// a failed login turns sharing off on the server.
				case GoogleAuthDialogFragment.GOOGLE_SERVICE_ID:
					// is login set?
					try {
						OncamApplication.getInstance().getService().updateYoutubeSharingState(OncamApplication.getInstance().getSession(), login, new ToggleResponseHandler(this.toggleView, login));
					} catch (RemoteException e) {
						OncamApplication.exceptionTrap(e);
					}
					break;
					
				case TwitterAuthDialog.TWITTER_REQUEST_CODE:
					// is login set?
					try {
						OncamApplication.getInstance().getService().updateTwitterSharingState(OncamApplication.getInstance().getSession(), login, new ToggleResponseHandler(this.toggleView, login));
					} catch (RemoteException e) {
						OncamApplication.exceptionTrap(e);
					}
					break;
					
				// A successful READ_SERVICE_ID sets nothing yet. It asks for publish permissions with this same
				// listener, so the flow ends in a second call with PUBLISH_SERVICE_ID. That call sets the final
				// sharing flag whether or not permission was given.
				case FacebookAuthHelper.READ_SERVICE_ID:
					if (!login) {
						Log.ERROR(TAG, "failed to authenticate to fb");
						setFacebookSharing(login);
					} else {
						Log.DEBUG(TAG, "user authenticated to fb successfully. Requesting fb publish permissions now");
						ensureFacebookHelper();
						facebookHelper.requestPublishPermissions(OncamSettingsActivity.this, false, this);
					}
					break;
					
				case FacebookAuthHelper.PUBLISH_SERVICE_ID:
					if (!login) {
						Log.ERROR(TAG, "failed to allow fb publish permissions");
					} else {
						Log.DEBUG(TAG, "user accepted fb publish permissions");
					}
					// set social network share flag to its final value
					setFacebookSharing(login);
					break;
			}
		}
		
		/**
		 * Used by both Facebook steps; the toggle's final look comes from ToggleResponseHandler,
		 * not from here.
		 */
		private void setFacebookSharing(boolean login) {
			try {
				OncamApplication.getInstance().getService().updateFacebookSharingState(OncamApplication.getInstance().getSession(), login, new ToggleResponseHandler(this.toggleView, login));
			} catch (RemoteException e) {
				Log.ERROR(TAG, "Error calling updateFacebookSharingState");
				OncamApplication.exceptionTrap(e);
			}
		}
	}
	
	/**
	 * Used by the tell-a-friend buttons. Unlike ShareAuthCallback it sets the toggle itself and
	 * stores preferenceKey as true, without a sharing-state call to the service; a failure resets
	 * the toggle to off and leaves the preference unchanged.
	 */
	private class AuthToggleCallback implements AuthHelper.AuthResultListener {
		String preferenceKey;
		View toggleView;

		public AuthToggleCallback(View toggleView, String preferenceKey) {
			super();
			this.preferenceKey = preferenceKey;
			this.toggleView = toggleView;
		}
		
		@Override
		public void onAuthResult(int requestCode, int resultCode) {
			Log.DEBUG(TAG, "onAuthResult(" + requestCode + ", " + resultCode + ")");
			boolean login = (resultCode == 0);
			
			if (!login) {
				// failure
				switch (requestCode) {
					case FacebookAuthHelper.READ_SERVICE_ID:
						Log.ERROR(TAG, "failed to authenticate to fb");
						break;
						
					case FacebookAuthHelper.PUBLISH_SERVICE_ID:
						Log.ERROR(TAG, "failed to allow fb publish permissions");
						break;
				}
				
				// Back to the off look; tag true means the next click tries to turn it on again.
				this.toggleView.setPressed(false);
				this.toggleView.setSelected(false);
				this.toggleView.setTag(R.id.btn_follow, true);
			} else {
				// success
				switch (requestCode) {
					// Marks the profile as linked, so later share clicks skip forced
					// re-authorisation. Skipped while profileInfo is not loaded.
					case GoogleAuthDialogFragment.GOOGLE_SERVICE_ID:
						if (OncamSettingsActivity.this.profileInfo != null)
							OncamSettingsActivity.this.profileInfo.youtubeLink = true;
						break;
						
					case TwitterAuthDialog.TWITTER_REQUEST_CODE:
						if (OncamSettingsActivity.this.profileInfo != null)
							OncamSettingsActivity.this.profileInfo.twitterLink = true;
						break;
						
					case FacebookAuthHelper.READ_SERVICE_ID:
						Log.DEBUG(TAG, "user authenticated to fb successfully. Requesting fb publish permissions now");
						ensureFacebookHelper();
						facebookHelper.requestPublishPermissions(OncamSettingsActivity.this, false, this);
						// Returns before the toggle and the preference are set. Both are set once
						// the publish-permission request calls back with PUBLISH_SERVICE_ID.
						return;  // keep on authenticating
						
					case FacebookAuthHelper.PUBLISH_SERVICE_ID:
						Log.DEBUG(TAG, "user accepted fb publish permissions");
						// fetch the facebook user, then link it
						OncamApplication.getInstance().getSession().fetchFacebookUser(new ProfileRefreshCallback());
						break;
				}
				
				// The toggle and preference are set at once, before fetchFacebookUser or any link
				// request finishes. Writing the preference triggers onSharedPreferenceChanged once
				// it is registered, which makes the button visible.
				this.toggleView.setPressed(true);
				this.toggleView.setSelected(true);
				this.toggleView.setTag(R.id.btn_follow, false);
				
				OncamSettingsActivity.this.prefs.edit().putBoolean(this.preferenceKey, true).commit();
			}
		}
	}
	
	/**
	 * Settles a toggle's look after a service reply, treating the first argument as success. With
	 * followState true, success leaves it pressed and selected with tag false, while failure shows
	 * it off with tag true, so the look and the next click's request stay consistent. It always
	 * re-enables the view, ending the lock set in checkedChangeListener; an error alerts the user
	 * and is handled as a failed result.
	 */
	private class ToggleResponseHandler extends IOncamHTTPResponse.Stub {
		private boolean followState;
		private View toggleView;

		public ToggleResponseHandler(View toggleView, boolean followState) {
			super();
			this.toggleView = toggleView;
			this.followState = followState;
		}

		@Override
		public void onResult(final boolean success, HTTPObject result, Bundle headerData) throws RemoteException {
			OncamSettingsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggleView.setPressed(success ? followState : !followState);
					toggleView.setSelected(success ? followState : !followState);
					toggleView.setTag(R.id.btn_follow, (success ? !followState : followState));
					toggleView.setEnabled(true);
				}
			});
		}

		@Override
		public void onBulkResult(boolean nonBlocking, HTTPObject[] result, Bundle headerData) throws RemoteException {
		}

		@Override
		public void onError(ParcelableException error) throws RemoteException {
			error.getException().printStackTrace();
			OncamApplication.alert(getString(R.string.exception_alert)+error.getException().getMessage());
			onResult(false, null, null);
		}
	}
	
	private class SettingsResponseHandler extends IOncamHTTPResponse.Stub {

		@Override
		public void onResult(boolean nonBlocking, HTTPObject result, Bundle hdrData) throws RemoteException
		{
			// A Settings object fills the screen. A null or UserInfo reply on a non-blocking call
			// starts the log-off flow; with nonBlocking false, or any other type, nothing happens
			// and the controls stay disabled.
			if 	(( result != null) &&
				 ( result instanceof Settings))
			{
				Settings resultSettings = (Settings) result;
				applySettings(nonBlocking, resultSettings);
			}
			else if (nonBlocking && ((result == null) || (result instanceof UserInfo)))
			{
				OncamApplication app = OncamApplication.getInstance();
				app.getFSM().dispatchState(AppStateFlow.LOG_OFF_STATE,OncamSettingsActivity.this);
				
			}
		}

		@Override
		public void onBulkResult(boolean nonBlocking, HTTPObject[] result, Bundle headerData) throws RemoteException {
			// do nothing...
		}

		@Override
		public void onError(ParcelableException error) throws RemoteException {
			OncamApplication.exceptionTrap(error.getException());
			// onResult(false, null, null) matches neither branch, so no log-off happens; the
			// runnable then hides the progress dialog and re-enables only four text items, leaving
			// the toggles and share buttons disabled.
			onResult(false, null, null);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					buyPointsText.setEnabled(true);
					tellAFriendText.setEnabled(true);
					clearConversationText.setEnabled(true);
					publicCallNotificationsText.setEnabled(true);
				}
			});
		}
	}

	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton toggle, boolean checked) {
			String prefKey = null;
			boolean followState = checked;
			// The toggle stays disabled until the server reply reaches ToggleResponseHandler, so
			// the user cannot send a second change while one is pending. Only the local pushActive
			// setting, or a call that could not be sent, is re-enabled right away.
			toggle.setEnabled(false);

			try {
				switch (toggle.getId()) {
					case R.id.v4_oncam_settings_allow_viewers_to_record_live_events_checkbox:
						try {
							// The checkbox means allow and the service flag means block, so the
							// inverse is sent: checking the box sends false. ToggleResponseHandler
							// still gets followState, the checkbox's own meaning.
							OncamApplication.getInstance().getService().updateBlockOthersState(OncamApplication.getInstance().getSession(), !followState, new ToggleResponseHandler(toggle, followState));
						} catch (RemoteException e) {
							OncamApplication.alert(getString(R.string.exception_alert) + e.getMessage());
							e.printStackTrace();
						}
						break;

					case R.id.v4_oncam_settings_notification_when_my_contact_go_on_checkbox:
						prefKey = "pushActive";
						break;

					case R.id.v4_oncam_settings_notification_when_people_i_follow_go_on_checkbox:
						OncamApplication.getInstance().getService().v4_setWhenPeopleIFollowGoOn(true, OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(toggle, followState));
						break;

					case R.id.v4_oncam_settings_notification_when_people_follow_me_checkbox:
						OncamApplication.getInstance().getService().v4_setWhenPeopleFollowMe(true, OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(toggle, followState));
						break;

					case R.id.v4_oncam_settings_notification_when_my_contacts_create_event_checkbox:
						OncamApplication.getInstance().getService().v4_setWhenMyContactsCreateEvents(true, OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(toggle, followState));
						break;

					case R.id.v4_oncam_settings_notification_when_my_contacts_call_me_checkbox:
						OncamApplication.getInstance().getService().v4_setWhenMyContactsCallMe(true, OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(toggle, followState));
						break;

					case R.id.v4_oncam_settings_notification_when_my_contacts_text_message_checkbox:
						OncamApplication.getInstance().getService().v4_setWhenMyContactsTextMessageMe(true, OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(toggle, followState));
						break;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				// The listener is detached while reverting the check; otherwise setChecked would
				// re-enter onCheckedChanged and send the opposite request.
				toggle.setOnCheckedChangeListener(null);
				toggle.setChecked(!followState);
				toggle.setOnCheckedChangeListener(this);
				toggle.setEnabled(true);
			}

			if (prefKey != null) {
				OncamSettingsActivity.this.prefs.edit().putBoolean(prefKey, followState).commit();
				toggle.setEnabled(true);
			}
		}
	};

	/**
	 * Handles all five social buttons. The btn_follow tag gives the state this click asks for:
	 * true starts a login, false turns sharing off. The tag must already hold a Boolean before the
	 * click, since it is unboxed; updateSettingsView sets it for the three share-to buttons.
	 */
	View.OnClickListener shareClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			String prefKey = null;
			final Boolean followState = (Boolean) v.getTag(R.id.btn_follow);  // toggle state

			switch (v.getId()) {
				case R.id.button_facebook:
					if (followState) {
						// start facebook login procedure
						ensureFacebookHelper();
						facebookHelper.checkAuthorisation(OncamSettingsActivity.this, false, new ShareAuthCallback(v));
					} else {
						try {
							// followState is false here, so this sends off; the button's look
							// changes only when ToggleResponseHandler runs.
							OncamApplication.getInstance().getService().updateFacebookSharingState(OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(v, followState));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					break;

				case R.id.button_twitter:
					// check any of the logins
					if (followState) {
						// Passing the inverse of twitterLink makes the dialog authorise again only
						// when the profile has no linked account. While profileInfo is not yet
						// loaded by ProfileInfoResponse, authorisation is forced.
						new TwitterAuthDialog().checkAuthorisation(OncamSettingsActivity.this, OncamSettingsActivity.this.profileInfo == null || !OncamSettingsActivity.this.profileInfo.twitterLink, new ShareAuthCallback(v));
					} else {
						try {
							OncamApplication.getInstance().getService().updateTwitterSharingState(OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(v, followState));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					break;

				case R.id.button_oncam:
					// check any of the logins
					if (followState) {
						// As with Twitter, authorisation is forced only when youtubeLink is not
						// set or profileInfo is not loaded.
						new GoogleAuthDialogFragment().checkAuthorisation(OncamSettingsActivity.this, OncamSettingsActivity.this.profileInfo == null || !OncamSettingsActivity.this.profileInfo.youtubeLink, new ShareAuthCallback(v));
					} else {
						try {
							OncamApplication.getInstance().getService().updateYoutubeSharingState(OncamApplication.getInstance().getSession(), followState, new ToggleResponseHandler(v, followState));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					break;

				case R.id.button_facebook_tell_a_friend:
					// check any of the logins
					if (followState) {
						ensureFacebookHelper();
						// Tell-a-friend logins report to AuthToggleCallback, which stores
						// facebookActive itself, so prefKey stays null on this path.
						facebookHelper.checkAuthorisation(OncamSettingsActivity.this, false, new AuthToggleCallback(v, "facebookActive"));
					} else {
						prefKey = "facebookActive";
						unlinkFacebook();
					}

					break;

				case R.id.button_twitter_tell_a_friend:
					// check any of the logins
					if (followState) {
						// The Twitter tell-a-friend button always forces authorisation, unlike the
						// share-to button, which checks profileInfo.
						new TwitterAuthDialog().checkAuthorisation(OncamSettingsActivity.this, true, new AuthToggleCallback(v, "twitterActive"));
					} else {
						prefKey = "twitterActive";
						unlinkTwitter();
					}

					break;
			}

			// Reached only on the two unlink paths: the toggle switches off and the preference is
			// written at once, without waiting for the unlink reply. A Facebook tell-a-friend
			// button with tag false ends with pressed false, selected false, tag true and
			// facebookActive false.
			if (prefKey != null) {
				v.setPressed(followState);
				v.setSelected(followState);
				v.setTag(R.id.btn_follow, !followState);

				OncamSettingsActivity.this.prefs.edit().putBoolean(prefKey, followState).commit();
				v.setEnabled(true);
			}
		}
	};

	
}
