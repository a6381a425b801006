/*
 * Runs the live camera screen: a camera preview, plus a main button that springs open a popup of
 * call options together with a close button and a dimming screen. The popup and the close button
 * both report an action code to handlePopupAction. Code 10005 shrinks the popup away with a
 * reverse spring. Any other code hides the popup, stores the chosen contact IDs in
 * OncamPublicPopUpActivity.selectedUserIds and spins the main button, and when that rotation ends
 * the code decides how a live call is started. The capture view is created in onCreateView,
 * destroyed in onPause and recreated in onResume. The animating flag is checked before opening or
 * closing, so a new spring is not started while one is running.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.ui.v4.OncamPublicPopUpActivity;
import com.ixlavio.android.ui.v4.components.PublicCallPopupView;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.video.BaseVideoCapture;
import com.ixlavio.android.video.VideoRenderFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LiveCameraFragment extends BaseFragment {

	static private String TAG = LiveCameraFragment.class.getSimpleName();
	private PublicCallPopupView popupView;
	private ImageView mainButton;
	private LinearLayout blackScreen;
	private ImageView closeButton;
	private boolean animating;
	private FrameLayout videoContainer = null;
	private BaseVideoCapture videoCapture;
	public RelativeLayout videosLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Uses the base fragment's view if it supplies one, and otherwise inflates this screen's
		// own layout.
		ViewGroup rslt = (ViewGroup) super.onCreateView(inflater,
				container, savedInstanceState);
		Log.TRACE(TAG, "onCreateView");
		if (rslt == null) {
			rslt = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_mainlivecamera_activity_layout, null);
		}

		// the public call popup
		popupView = (PublicCallPopupView) rslt
				.findViewById(R.id.v4_publiccall_popup);
		popupView.loadContacts();

		PublicCallPopupView.CallDispatcher callDispatcher = new PublicCallPopupView.CallDispatcher() {

			@Override
			public void dispatch(int action, List<String> contacts) {
				handlePopupAction(action, contacts);

			}
		};

		this.blackScreen = (LinearLayout) rslt
				.findViewById(R.id.v4_oncam_blackscreen);

		// Every choice made in the popup is routed to handlePopupAction together with the contact
		// IDs the popup gives.
		popupView.listener = callDispatcher;
		// the close button on the camera
		closeButton = (ImageView) rslt
				.findViewById(R.id.v4_home_oncamclose_button);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 10005 is the code handlePopupAction treats as "close the popup without starting
				// anything".
				handlePopupAction(10005, null);
			}
		});
		// the oncam main button
		mainButton = (ImageView) rslt
				.findViewById(R.id.v4_home_oncammain_button);

		mainButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps while the popup is already showing are ignored.
				if (!isPopupVisible()) {
					openPopup();
				}
			}
		});

		// The popup, close button and dim screen start out hidden and only appear through
		// openPopup.
		hideControls();
		
		// The capture view gets its own FrameLayout wrapper, which stays inside videosLayout while
		// onPause and onResume swap the capture view in and out of it.
		videoContainer = new FrameLayout((OncamMainActivity) getActivity());
		videosLayout = (RelativeLayout) rslt.findViewById(R.id.videos);
		initVideoCapture();
		
		return rslt;
	}

	public void hideMainButton() {
		this.mainButton.setVisibility(View.GONE);
	}

	public void showMainButton() {
		this.mainButton.setVisibility(View.VISIBLE);
	}
	
	private void initVideoCapture() {
		Log.DEBUG(TAG, "initializing videoCaptureView");
		videoCapture = VideoRenderFactory.createVideoCapture(
				(OncamMainActivity) getActivity(), UiUtils.getCameraFacing());
		videoContainer.addView(videoCapture);
		videosLayout.addView(videoContainer);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(TAG, "onResume");
		// On the first resume the capture view from onCreateView still exists, so nothing is
		// created. A new one is made only after onPause has set the field to null.
		if (videoCapture == null && videoContainer != null) {
			videoCapture = VideoRenderFactory.createVideoCapture(
					(OncamMainActivity) getActivity(), UiUtils.getCameraFacing());
			videoContainer.addView(videoCapture);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.TRACE(TAG, "");
		// The capture view is created in initVideoCapture, called from onCreateView, and again in
		// onResume after a pause.
		if (videoCapture != null) {
			// The capture is destroyed before its view is removed. Nulling the field is what tells
			// onResume to build a new one.
			videoCapture.destroy();
			videoContainer.removeView(videoCapture);
			videoCapture = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.TRACE(TAG, "onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.TRACE(TAG, "onDestroyView");
	}

	public boolean isPopupVisible() {
		return popupView.getVisibility() == View.VISIBLE;
	}

	public void openPopup() {

		if (!this.animating) {
			showControls();

			this.animating = true;
			// Height and top are read once, before the spring moves the popup, so every update is
			// positioned against the laid-out place. At spring value 0 the popup sits at top +
			// height/2 with scale 0, and at value 1 it is back at top with full size, so it grows
			// from its vertical center.
			final int height = popupView.getHeight();
			final float top = popupView.getTop();

			SpringSystem springSystem = SpringSystem.create();
			final Spring spring = springSystem.createSpring();
			spring.addListener(new SimpleSpringListener() {

				@Override
				public void onSpringUpdate(Spring spring) {
					float val = (float) spring.getCurrentValue();
					// Overshoot above 1 is squared to make the bounce larger: value 1.1 gives
					// scale 1.21. Values of 1 or below are used as they are.
					float scale = val > 1 ? val * val : val;
					popupView.setScaleX(scale);
					popupView.setScaleY(scale);
					popupView.setY((1 - val) * height / 2.0F + top);
				}

				@Override
				public void onSpringAtRest(Spring spring) {
					// The close button is shown again only if the popup is still visible once the
					// spring settles.
					animating = false;
					if (isPopupVisible()) {
						closeButton.setVisibility(View.VISIBLE);
					}
					super.onSpringAtRest(spring);
				}
			});
			// Moving the spring from its starting value toward 1 drives onSpringUpdate through the
			// opening animation.
			spring.setEndValue(1);
		}
	}

	public void handlePopupAction(int action, List<String> contacts) {
		// Any code other than 10005 hides the controls at once without animating, clears animating
		// and hands the contacts on through the static field. startLiveCallWithFavorites later
		// reads that field.
		if (action != 10005) {
			hideControls();
			animating = false;
			
			OncamPublicPopUpActivity.selectedUserIds = contacts;

			animateAndStart(mainButton, action);

		} else if (!this.animating) {
			this.animating = true;
			final int height = popupView.getHeight();
			final float top = popupView.getTop();

			SpringSystem springSystem = SpringSystem.create();
			final Spring spring = springSystem.createSpring();
			spring.addListener(new SimpleSpringListener() {

				@Override
				public void onSpringUpdate(Spring spring) {
					// The spring value is inverted, so scale falls from 1 to 0 while the spring
					// rises. Math.max clamps overshoot: a spring value of 1.1 gives val -0.1 and
					// scale 0.
					float val = 1 - (float) spring.getCurrentValue();
					float scale = val > 1 ? val * val : Math.max(0f, val);

					popupView.setScaleX(scale);
					popupView.setScaleY(scale);

					// Measured from the laid-out top: with height 400 and top 100, val 0.5 gives
					// y 200.
					popupView.setY((1 - val) * height / 2.0F + top);
				}

				@Override
				public void onSpringAtRest(Spring spring) {
					// After the shrink the popup keeps its near-zero scale while hidden. The next
					// openPopup starts its spring from 0, so the popup grows back from that size.
					hideControls();
					animating = false;
					super.onSpringAtRest(spring);
				}

				@Override
				public void onSpringEndStateChange(Spring spring) {
					super.onSpringEndStateChange(spring);
				}
			});
			spring.setEndValue(1);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps these views in the layout, so the popup still has a height
	 * and top for openPopup to read.
	 */
	private void showControls() {
		closeButton.setVisibility(View.VISIBLE);
		popupView.setVisibility(View.VISIBLE);
		blackScreen.setVisibility(View.VISIBLE);
	}

	private void hideControls() {
		closeButton.setVisibility(View.INVISIBLE);
		popupView.setVisibility(View.INVISIBLE);
		blackScreen.setVisibility(View.INVISIBLE);
	}


	private void animateAndStart(final ImageView button, final int action) {

		// Read before the animation starts and defaulting to true, so a user with no stored
		// preference sees the first-time dialog for code 10001.
		final boolean firstTime = new AppPreferences().getBoolean(
				"firstOncamBtn", true);
		
		Log.DEBUG(TAG, "User clicked ON button");
		// Turns the button 225 degrees about its own center over 200 ms. The call starts only when
		// this rotation ends.
		RotateAnimation r = new RotateAnimation(0f, 225f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		r.setDuration(200);

		r.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The rotation can end after the activity has started finishing, and in that case
				// no call is started.
				if (!((OncamMainActivity) getActivity()).isFinishing()) {
					Log.DEBUG(TAG, "starting live call as host");
					// 10002 calls every cached contact, 10003 calls the IDs stored from the popup,
					// and 10001 starts a live call with no guests. Any other code starts nothing.
					switch (action) {
					case 10002:
						startLiveCallWithContacts();
						break;
					case 10003:
						startLiveCallWithFavorites();
						break;
					case 10001:
						// The dialog's OK saves false and then calls animateAndStart again. That
						// second run reads false and goes straight to startLiveCall.
						if (firstTime) {
							showFirstTimeDialog(button, action);
						}
						else {
							OncamLiveChat.startLiveCall(
									(OncamMainActivity) getActivity(), null, null);
						}
						break;
					case 10004:
						if (OncamPublicPopUpActivity.selectedUserIds != null && OncamPublicPopUpActivity.selectedUserIds.size() > 0) {
						}
						break;
					}
				}
				else {
					Log.DEBUG(TAG, "Activity finished before animation has finished");
				}
			}
		});
		button.startAnimation(r);
	}

	private void startLiveCallWithContacts() {
		Log.TRACE(TAG, "");
		// Collects the current user's cached contacts from section "0" and then section "1". A
		// LIKE pattern of "%%" matches any non-null full name.
		ArrayList<PeopleInfo> peopleInfos = new ArrayList<PeopleInfo>();
		
		CacheHelper cacheHelper = CacheHelper.getInstance((OncamMainActivity) getActivity());
		UserContactDao dao = cacheHelper.getUserContactDao();
		
		List<UserContact> peopleFromCache = dao
				.queryBuilder()
				.where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())) ,UserContactDao.Properties.FullName.like("%%"))
				.list();
		if (peopleFromCache != null) {
			for (UserContact item : peopleFromCache) {
				peopleInfos.add(new PeopleInfo(item));
			}
		}
		else {
			Log.DEBUG(TAG, "null peopleInfos");
		}
		
		
		peopleFromCache = dao
				.queryBuilder()
				.where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())) ,UserContactDao.Properties.FullName.like("%%"))
				.list();
		if (peopleFromCache != null) {
			for (UserContact item : peopleFromCache) {
				peopleInfos.add(new PeopleInfo(item));
			}
		}
		else {
			Log.DEBUG(TAG, "null peopleInfos");
		}

		ArrayList<Integer> guestUserIds = new ArrayList<Integer>();
		String guestChatId = "";
		String guestUserName = "";
		String guestFirstName = "";
		String guestLastName = "";
		String guestUrl1 = "";
		String guestUrl2 = "";
		boolean found = false;
		for (int i = 0; i < peopleInfos.size(); i++) {

			int userId = -1;
			try {
				// Contact IDs have the form "digits@host": "42@host" gives 42. An ID that fails to
				// parse leaves -1, and that contact is skipped.
				userId = Integer.parseInt(peopleInfos.get(i).userid.split("@")[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The user's own ID and repeated IDs are dropped. Only the first valid contact's
			// details are kept, for use when there turns out to be a single guest.
			if (userId != -1 && userId != OncamApplication.getInstance().getSession().getUserId() && !guestUserIds.contains(userId)) {
				guestUserIds.add(userId);
				if (!found) {
					found = true;
					guestChatId = userId + "@chat.example";
					guestUserName = peopleInfos.get(i).username;
					guestFirstName = peopleInfos.get(i).firstName;
					guestLastName = peopleInfos.get(i).lastName;
					guestUrl1 = peopleInfos.get(i).getUrl1();
					guestUrl2 = peopleInfos.get(i).getUrl2();
				}
			}
		}
		if (guestUserIds.size() > 0) {
			// Copies the list into the int array that the OncamLiveChat calls take, keeping the
			// order in which contacts were found.
			int[] guestIds = new int[guestUserIds.size()];
			Iterator<Integer> it = guestUserIds.iterator();
			for (int i = 0; i < guestIds.length; i++) {
				guestIds[i] = it.next();
			}
			// With two or more guests only the IDs are passed, with request code 2004. With
			// exactly one guest, that guest's chat ID, names and URLs are passed.
			if (guestIds.length > 1) {
				Log.DEBUG(TAG, "more than one guest");
				OncamLiveChat.startLiveCallWithGuests((OncamMainActivity) getActivity(), null, guestIds, 2004, null, null);
			} else {
				Log.DEBUG(
						TAG,
						"guest params: " + guestChatId + ", " + guestUserName
								+ ", " + guestFirstName + ", " + guestLastName
								+ ", " + guestUrl1 + ", " + guestUrl2);
				OncamLiveChat.startLiveCallWithGuest((OncamMainActivity) getActivity(), 1,
						guestChatId, guestUserName, guestFirstName,
						guestLastName, guestUrl1, guestUrl2, null, null);
			}
		} else {
			// Shown when no cached contact yields a usable ID other than the user's own.
			Log.ERROR(TAG, "empty member infos");
			UiUtils.showInfoDialog(
					getString(R.string.favorite_member_list_is_empty), null,
					(OncamMainActivity) getActivity(), null);
		}
	}

	private void startLiveCallWithFavorites() {
		Log.TRACE(TAG, "");
		// Uses the IDs stored by handlePopupAction. Each ID is parsed as a plain integer: "42"
		// gives 42, while "42@host" fails, becomes -1 and is skipped.
		if (OncamPublicPopUpActivity.selectedUserIds != null
				&& OncamPublicPopUpActivity.selectedUserIds.size() > 0) {
			ArrayList<Integer> guestUserIds = new ArrayList<Integer>();
			for (int i = 0; i < OncamPublicPopUpActivity.selectedUserIds.size(); i++) {
				int userId = -1;
				try {
					userId = Integer.parseInt(OncamPublicPopUpActivity.selectedUserIds.get(i));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (userId != -1
						&& userId != OncamApplication.getInstance()
								.getSession().getUserId() && !guestUserIds.contains(userId)) {
					guestUserIds.add(userId);
				}
			}
			if (guestUserIds.size() > 0) {
				int[] guestIds = new int[guestUserIds.size()];
				Iterator<Integer> it = guestUserIds.iterator();
				for (int i = 0; i < guestIds.length; i++) {
					guestIds[i] = it.next();
				}
				// Same split as the contacts path, but with request code 2005 for several guests.
				if (guestIds.length > 1) {
					Log.DEBUG(TAG, "more than one guest");
					OncamLiveChat.startLiveCallWithGuests((OncamMainActivity) getActivity(), null,
							guestIds, 2005, null, null);
				} else {
					Log.DEBUG(TAG, "only one guest");
					// For a single guest the chat ID is built from the ID. Names and URLs are
					// looked up in the cache and stay empty strings if no contact matches.
					String guestChatId = guestIds[0] + "@chat.example";
					String guestUserName = "";
					String guestFirstName = "";
					String guestLastName = "";
					String guestUrl1 = "";
					String guestUrl2 = "";
					int userId;
					
					ArrayList<PeopleInfo> peopleInfos = new ArrayList<PeopleInfo>();
					
					CacheHelper cacheHelper = CacheHelper.getInstance((OncamMainActivity) getActivity());
					UserContactDao dao = cacheHelper.getUserContactDao();
					
					List<UserContact> peopleFromCache = dao
							.queryBuilder()
							.where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())) ,UserContactDao.Properties.FullName.like("%%"))
							.list();
					if (peopleFromCache != null) {
						for (UserContact item : peopleFromCache) {
							peopleInfos.add(new PeopleInfo(item));
						}
					}
					else {
						Log.DEBUG(TAG, "null peopleInfos");
					}
					
					
					peopleFromCache = dao
							.queryBuilder()
							.where(UserContactDao.Properties.Section.eq("1"), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())) ,UserContactDao.Properties.FullName.like("%%"))
							.list();
					if (peopleFromCache != null) {
						for (UserContact item : peopleFromCache) {
							peopleInfos.add(new PeopleInfo(item));
						}
					}
					else {
						Log.DEBUG(TAG, "null peopleInfos");
					}

					for (int i = 0; i < peopleInfos.size(); i++) {
						try {
							userId = Integer
									.parseInt(peopleInfos.get(i).userid
											.split("@")[0]);
						} catch (Exception ex) {
							// userId is declared outside the loop, so resetting it here stops an
							// earlier contact's ID from matching after a parse failure.
							userId = -1;
							ex.printStackTrace();
						}
						// Stops at the first contact whose parsed ID matches the guest.
						if (userId == guestIds[0]) {
							guestUserName = peopleInfos.get(i).username;
							guestFirstName = peopleInfos.get(i).firstName;
							guestLastName = peopleInfos.get(i).lastName;
							guestUrl1 = peopleInfos.get(i).getUrl1();
							guestUrl2 = peopleInfos.get(i).getUrl2();
							break;
						}
					}
					Log.DEBUG(
							TAG,
							"guest params: " + guestChatId + ", "
									+ guestUserName + ", " + guestFirstName
									+ ", " + guestLastName + ", " + guestUrl1
									+ ", " + guestUrl2);
					OncamLiveChat.startLiveCallWithGuest((OncamMainActivity) getActivity(), 1,
							guestChatId, guestUserName, guestFirstName,
							guestLastName, guestUrl1, guestUrl2, null, null);
				}
			} else {
				// This message is for a list that had entries but none usable. The one below is
				// for an empty or null list.
				Log.ERROR(TAG, "invalid selected users");
				UiUtils.showInfoDialog(
						getString(R.string.invalid_selected_users), null,
						(OncamMainActivity) getActivity(), null);
			}
		} else {
			Log.ERROR(TAG, "no selected users");
			UiUtils.showInfoDialog(
					getString(R.string.no_selected_users), null,
					(OncamMainActivity) getActivity(), null);
		}
	}

	/**
	 * OK saves the preference as false and reruns animateAndStart, which then starts the call.
	 * Cancel leaves the preference at true, so the dialog appears again next time.
	 */
	private void showFirstTimeDialog(
			final ImageView button, final int action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				(OncamMainActivity) getActivity());
		builder.setMessage(R.string.first_onbutton_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								new AppPreferences().edit().putBoolean(
										"firstOncamBtn",
										false).commit();
								animateAndStart(button, action);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// User cancelled the dialog
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
