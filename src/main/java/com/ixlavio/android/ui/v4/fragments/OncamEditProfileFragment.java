/*
 * Lets the signed-in user edit their profile and replace their avatar. onCreateView fills the text
 * fields from the session's user profile. The hosting activity can then ask hasChanges,
 * hasEmptyFields and validateFields before it reads the field getters. The avatar flow runs in
 * order: camera or gallery pick, then a square crop, then the optional rotation, then JPEG
 * compression, then upload through the app's remote service. The camera button stays disabled and
 * the host's loader stays shown from an accepted result until the crop is dropped or the upload
 * callback ends, and every failure path restores both.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamEditProfileActivity;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.UserInfoPrefs;
import com.ixlavio.android.util.XmppRequests;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Every view field is assigned in onCreateView, so the public getters and checks below need the
 * view to have been created first.
 */
public class OncamEditProfileFragment extends BaseFragment {

	private EditText userNameField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText locationField;
	private EditText shortBioField;
	private ImageView cameraButton;

	/**
	 * Panel holding the take-image and choose-image options. The camera button toggles it, picking
	 * an option hides it, and a touch on the outer container hides it.
	 */
	private View optionsContainer;

	private ImageView avatarView;

	/**
	 * Shows the default avatar while loading, for an empty URL and on failure. It is used both for
	 * the first load and for the newly uploaded picture.
	 */
	private DisplayImageOptions displayOptions;

	private ProfileOptionsClickListener optionsListener;

	/**
	 * One instance serves the camera button and both option rows, telling them apart by view id.
	 */
	private class ProfileOptionsClickListener implements
			android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.v4_oncam_profile_camera:
				// INVISIBLE rather than GONE, so the panel keeps its layout space while hidden.
				if (optionsContainer.getVisibility() == View.VISIBLE) {
					optionsContainer.setVisibility(View.INVISIBLE);
				} else {
					optionsContainer.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.tv_take_image:
				Intent callCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to this fixed file.
				// onActivityResult rebuilds the same path to read it, so the two paths must stay
				// equal. Each capture overwrites the previous one.
				callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(externalStorageDir,
								TEMP_IMAGE_NAME)));
				// Started on the activity, not the fragment, so the request code 702 is passed
				// unchanged to onActivityResult.
				getActivity().startActivityForResult(callCameraIntent,
						TAKE_IMAGE_REQUEST);
				optionsContainer.setVisibility(View.INVISIBLE);
				break;
			case R.id.tv_choose_image:
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				getActivity().startActivityForResult(
						Intent.createChooser(intent,
								getString(R.string.select_file)),
						PICK_IMAGE_REQUEST);
				optionsContainer.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	/**
	 * onActivityResult dispatches on these two codes and on Crop.REQUEST_CROP in that order, so
	 * all three must stay distinct.
	 */
	public static final int PICK_IMAGE_REQUEST = 701;
	public static final int TAKE_IMAGE_REQUEST = 702;
	private static final String TEMP_IMAGE_NAME = "profiletemp.jpg";

	/**
	 * Evaluated once when the class loads. The camera intent and the result handler both use this
	 * same directory.
	 */
	private static final String externalStorageDir = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base class may already supply a view. Otherwise the layout is inflated with no
		// parent, so no layout params come from the container.
		ViewGroup rootView = (ViewGroup) super.onCreateView(inflater,
				container, savedInstanceState);

		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_edit_profile_fragment, null);
		}

		optionsContainer = rootView
				.findViewById(R.id.edit_image_options_container);
		userNameField = (EditText) rootView
				.findViewById(R.id.v4_oncam_profile_editor_username);
		firstNameField = (EditText) rootView
				.findViewById(R.id.v4_oncam_profile_editor_firstname);
		lastNameField = (EditText) rootView
				.findViewById(R.id.v4_oncam_profile_editor_surname);
		locationField = (EditText) rootView
				.findViewById(R.id.v4_oncam_profile_editor_address);
		shortBioField = (EditText) rootView
				.findViewById(R.id.v4_oncam_profile_editor_education);
		avatarView = (ImageView) rootView
				.findViewById(R.id.v4_oncam_profile_avatar);
		cameraButton = (ImageView) rootView
				.findViewById(R.id.v4_oncam_profile_camera);

		// Null profile values are shown as "", the same normalisation hasChanges applies, so an
		// untouched screen reports no changes.
		String userName = OncamApplication.getInstance().getSession().getUserProfile()
				.getUserName();
		userNameField.setText(userName == null ? "" : userName);
		String firstName = OncamApplication.getInstance().getSession().getUserProfile()
				.getFirstName();
		firstNameField.setText(firstName == null ? "" : firstName);
		String lastName = OncamApplication.getInstance().getSession().getUserProfile()
				.getLastName();
		lastNameField.setText(lastName == null ? "" : lastName);
		String location = OncamApplication.getInstance().getSession().getUserProfile()
				.getLocation();
		locationField.setText(location == null ? "" : location);
		String shortBio = OncamApplication.getInstance().getSession().getUserProfile()
				.getShortBio();
		shortBioField.setText(shortBio == null ? "" : shortBio);

		ImageLoader.getInstance().displayImage(
				OncamApplication.getInstance().getSession().getUserProfile()
						.getProfilePictureUrl(), avatarView, displayOptions);

		// The location field is hidden but still filled from the profile, so its saved value still
		// counts in hasChanges and hasEmptyFields.
		locationField.setVisibility(View.GONE);

		optionsListener = new ProfileOptionsClickListener();
		rootView.findViewById(R.id.tv_choose_image).setOnClickListener(
				optionsListener);
		rootView.findViewById(R.id.tv_take_image).setOnClickListener(
				optionsListener);

		cameraButton.setOnClickListener(optionsListener);

		// When the options panel is open, a touch anywhere on the outer container only closes it
		// and returns true to consume the touch. Otherwise it returns false so the touch proceeds
		// normally.
		rootView.findViewById(R.id.profile_outer_container).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (optionsContainer != null) {
							if (optionsContainer.getVisibility() == View.VISIBLE) {
								optionsContainer.setVisibility(View.INVISIBLE);
								return true;
							}
						}

						return false;
					}
				});
		return rootView;
	}

	/**
	 * Compares the raw, untrimmed field text against the stored profile, with null stored values
	 * read as "". For example, a stored first name of "Ann" against a typed " Ann" counts as a
	 * change. After validateFields has trimmed the fields, the two are equal again.
	 */
	public boolean hasChanges() {

		String prevUserName = OncamApplication.getInstance().getSession().getUserProfile()
				.getUserName();
		String prevFirstName = OncamApplication.getInstance().getSession().getUserProfile()
				.getFirstName();
		String prevLastName = OncamApplication.getInstance().getSession().getUserProfile()
				.getLastName();
		String prevLocation = OncamApplication.getInstance().getSession().getUserProfile()
				.getLocation();
		String prevShortBio = OncamApplication.getInstance().getSession().getUserProfile()
				.getShortBio();

		return (!getUserName().equals(prevUserName == null ? "" : prevUserName)
				|| !getFirstName().equals(
						prevFirstName == null ? "" : prevFirstName)
				|| !getLastName().equals(
						prevLastName == null ? "" : prevLastName)
				|| !getLocation().equals(
						prevLocation == null ? "" : prevLocation) || !getShortBio()
					.equals(prevShortBio == null ? "" : prevShortBio));
	}

	// A field holding only separator characters counts as empty.
	public boolean hasEmptyFields() {
		// \p{Z} removes only Unicode separator characters such as spaces. A field holding just a
		// tab keeps length 1 and does not count as empty.
		return (getUserName().replaceAll("\\p{Z}", "").length() == 0 || getFirstName()
				.replaceAll("\\p{Z}", "").length() == 0
				|| getLastName().replaceAll("\\p{Z}", "").length() == 0
				|| getLocation().replaceAll("\\p{Z}", "").length() == 0 || getShortBio()
				.replaceAll("\\p{Z}", "").length() == 0);
	}

	/**
	 * Trims all five fields and writes the trimmed text back, so later getters and hasChanges see
	 * trimmed values. The checks run in order and stop at the first failure. That failure shows
	 * one dialog, focuses its field and returns false. Location and bio are trimmed but not
	 * checked.
	 */
	public boolean validateFields() {
		String userName = userNameField.getText().toString().trim();
		String firstName = firstNameField.getText().toString().trim();
		String lastName = lastNameField.getText().toString().trim();
		String location = locationField.getText().toString().trim();
		String shortBio = shortBioField.getText().toString().trim();

		userNameField.setText(userName);
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		locationField.setText(location);
		shortBioField.setText(shortBio);

		// The length is measured after trimming. For example, "  bob  " becomes "bob", length 3,
		// and passes. An empty or 16-character name fails here.
		if (userName.length() < 1 || userName.length() > 15) {
			UiUtils.showInfoDialog(getString(R.string.user_name_length_alert),
					null, getActivity(), null);
			userNameField.requestFocus();
		} else if (userName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.user_name_space_alert),
					null, getActivity(), null);
			userNameField.requestFocus();
		} else if (!CommonUtils.isValidName(userName)) {
			UiUtils.showInfoDialog(
					getString(R.string.user_name_validation_alert), null,
					getActivity(), null);
			userNameField.requestFocus();
		} else if (firstName.length() == 0) {
			UiUtils.showInfoDialog(
					getString(R.string.fname_length_zero_alert), null,
					getActivity(), null);
			firstNameField.requestFocus();
		} else if (firstName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.fname_space_alert), null,
					getActivity(), null);
			firstNameField.requestFocus();
		} else if (!CommonUtils.isValidFirstLastName(firstName)) {
			UiUtils.showInfoDialog(
					getString(R.string.fname_length_validation_alert), null,
					getActivity(), null);
			firstNameField.requestFocus();
		} else if (!CommonUtils.isValidNameLength(firstName)) {
			UiUtils.showInfoDialog(
					getString(R.string.first_name_length_alert), null,
					getActivity(), null);
			firstNameField.requestFocus();
		} else if (lastName.length() == 0) {
			UiUtils.showInfoDialog(
					getString(R.string.lname_length_zero_alert), null,
					getActivity(), null);
			lastNameField.requestFocus();
		} else if (lastName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.lname_space_alert), null,
					getActivity(), null);
			lastNameField.requestFocus();
		} else if (!CommonUtils.isValidFirstLastName(lastName)) {
			UiUtils.showInfoDialog(
					getString(R.string.lname_length_validation_alert), null,
					getActivity(), null);
			lastNameField.requestFocus();
		} else if (!CommonUtils.isValidNameLength(lastName)) {
			UiUtils.showInfoDialog(getString(R.string.last_name_length_alert),
					null, getActivity(), null);
			lastNameField.requestFocus();
		} else {
			return true;
		}

		return false;
	}

	/**
	 * These getters return the raw EditText contents without trimming.
	 */
	public String getUserName() {
		return userNameField.getText().toString();
	}

	public String getFirstName() {
		return firstNameField.getText().toString();
	}

	public String getLastName() {
		return lastNameField.getText().toString();
	}

	public String getLocation() {
		return locationField.getText().toString();
	}

	public String getShortBio() {
		return shortBioField.getText().toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, including a cancelled camera, picker or crop, re-enables the button
		// and hides the loader before any dispatch.
		if (resultCode != Activity.RESULT_OK) {
			cameraButton.setEnabled(true);
			((OncamEditProfileActivity) getActivity()).hideLoader();
			return;
		}

		((OncamEditProfileActivity) getActivity()).showLoader();
		// From here until the crop or upload finishes, the button stays disabled so a second image
		// cannot be started. Each failure branch below undoes this.
		cameraButton.setEnabled(false);
		if (requestCode == TAKE_IMAGE_REQUEST) {
			File tempFile = new File(externalStorageDir, TEMP_IMAGE_NAME);

			// The camera can report OK without having written the file, so the file's existence is
			// checked before cropping.
			if (!tempFile.exists()) {
				OncamApplication.alert(getString(R.string.cant_locate_image));
				cameraButton.setEnabled(true);
				((OncamEditProfileActivity) getActivity()).hideLoader();
			}

			else {
				Uri uri = Uri.fromFile(tempFile);
				startCrop(uri);
			}
		} else if (requestCode == PICK_IMAGE_REQUEST) {
			// If the picker returned no intent, data.getData() throws. The catch then shows the
			// same alert and restores the button and loader.
			try {
				Uri selectedImageUri = data.getData();

				startCrop(selectedImageUri);
			} catch (Exception e) {
				e.printStackTrace();
				OncamApplication.alert(getString(R.string.cant_locate_image));
				cameraButton.setEnabled(true);
				((OncamEditProfileActivity) getActivity()).hideLoader();
			}
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCropResult(resultCode, data);
		}
	}

	/**
	 * The crop always writes to the file "cropped" in the app cache directory and overwrites it
	 * each time. It is started on the activity, so its result comes back with Crop.REQUEST_CROP.
	 */
	public void startCrop(Uri source) {

		final Uri destination = Uri.fromFile(new File(getActivity()
				.getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(getActivity());
	}

	public void handleCropResult(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				// The crop output URI points at a file, so its path is decoded straight into a
				// bitmap.
				Uri CropedImageUri = Crop.getOutput(result);
				Bitmap bitmap = BitmapFactory.decodeFile(CropedImageUri
						.getEncodedPath());
				// Rotates by the orientation in degrees that CommonUtils reports. For example, 90
				// swaps width and height, though the square crop keeps its size.
				int degree = CommonUtils.getImageOrientation(new File(
						CropedImageUri.getEncodedPath()).getAbsolutePath());
				if (degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				uploadProfileImage(bitmap);
			} catch (Exception e) {
				OncamApplication.exceptionTrap(e);
				OncamApplication.alert(getString(R.string.cant_locate_image));
				cameraButton.setEnabled(true);
				((OncamEditProfileActivity) getActivity()).hideLoader();
			}
		} else {
			cameraButton.setEnabled(true);
			((OncamEditProfileActivity) getActivity()).hideLoader();
		}
	}

	private void uploadProfileImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes at JPEG quality 25, so the whole upload is one in-memory byte array.
		image.compress(Bitmap.CompressFormat.JPEG, 25, baos);
		byte[] img_content = baos.toByteArray();
		try {
			// The result arrives later through the callbacks below, and each of them has to
			// restore the button and the loader.
			OncamApplication.getInstance().getService()
					.v4_uploadCustomerProfileImage(true,
							OncamApplication.getInstance().getSession(),
							img_content, null, new IOncamHTTPResponse.Stub() {
								@Override
								public void onResult(boolean isSuccess,
										HTTPObject result, final Bundle data)
										throws RemoteException {

									// The callbacks arrive on a binder thread, so all view and
									// activity work is posted to the UI thread. While the screen is
									// still attached, this first block runs for every result, success
									// or not, so the button and progress are restored.
									final Activity activity = getActivity();
									if (activity == null) {
										return;
									}
									activity.runOnUiThread(new Runnable() {
										public void run() {
											cameraButton.setEnabled(true);
											OncamApplication.getInstance()
													.getSession();

											((OncamEditProfileActivity) getActivity())
													.hideLoader();
										}
									});

									// A missing newUrl defaults to "", which leaves only the
									// restoring block above to run.
									final String newUrl = data.getString(
											"newUrl", "");

									// Success is taken from a non-empty newUrl, not from
									// isSuccess.
									if (newUrl != null && newUrl.length() > 0) {
										activity.runOnUiThread(
												new Runnable() {
													public void run() {

														// The new URL goes in turn to the in-memory session
														// profile, to XMPP contacts, to stored user prefs
														// and to the avatar view. Last, a
														// "profile_picture_updated" broadcast lets other
														// receivers refresh.
														OncamApplication
																.getInstance()
																.getSession()
																.getUserProfile()
																.setProfilePictureUrl(
																		newUrl);
														OncamApplication
																.alert(getString(R.string.profile_image_updated));
														XmppRequests.getInstance()
																.sendProfileImageUpdate(
																		newUrl);
														((OncamEditProfileActivity) getActivity())
																.hideLoader();
														cameraButton
																.setEnabled(true);

														new UserInfoPrefs(
																OncamApplication
																		.getInstance())
																.setProfilePictureUrl(newUrl);

														ImageLoader
																.getInstance()
																.displayImage(
																		newUrl,
																		avatarView,
																		displayOptions);

														Intent intent = new Intent(
																"profile_picture_updated");
														getActivity()
																.sendBroadcast(
																		intent);
													}
												});
									}
								}

								@Override
								public void onError(
										ParcelableException exception)
										throws RemoteException {

									// The view is restored only while the fragment is attached,
									// but the exception is always passed to exceptionTrap.
									final Activity activity = getActivity();
									if (activity != null) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												cameraButton.setEnabled(true);
												((OncamEditProfileActivity) getActivity())
														.hideLoader();
											}
										});
									}
									OncamApplication.exceptionTrap(exception
											.getException());
								}

								// This single upload uses no bulk results, so nothing is done
								// here.
								@Override
								public void onBulkResult(
										boolean areSuccess,
										HTTPObject[] results,
										Bundle extraBundle)
										throws RemoteException {
								}
							});

		} catch (RemoteException e) {

			// A RemoteException means the service call itself failed and no callback will come, so
			// the button and loader are restored here.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					cameraButton.setEnabled(true);
					((OncamEditProfileActivity) getActivity()).hideLoader();
				}
			});
			OncamApplication.exceptionTrap(e);
		}
	}
}
