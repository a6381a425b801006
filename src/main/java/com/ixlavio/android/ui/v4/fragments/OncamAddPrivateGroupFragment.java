/*
 * Lets the user choose a title and avatar for a new private group chat, creates the group over
 * XMPP and a web service at the same time, and opens the add-members screen once both succeed.
 * createGroup checks the input, compresses the avatar and picks a UUID room id. It then posts room
 * creation to the shared "_xmpp" network thread while a CreateGroupTask polls the xmppResult and
 * webServiceResult fields. The XMPP worker creates and configures the room and then uploads the
 * avatar, and the upload callback sets webServiceResult and posts the avatar URL into the room.
 * xmppResult becomes 1 only through the public updateRoomSubject and onRoomInfoRefreshed pair,
 * which send the private-room IQ and match its reply.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamCropImageActivity;
import com.ixlavio.android.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.android.usercache.UserDaoUtils;
import com.ixlavio.android.util.AppConstants;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class OncamAddPrivateGroupFragment extends BaseFragment {

	private final String tag = OncamAddPrivateGroupFragment.class
			.getSimpleName();

	private EditText titleEditor;

	private ImageView logoImageView;
	/**
	 * The chosen avatar, or null after clearAvatar; validateInput rejects null, and createGroup
	 * compresses it for upload.
	 */
	private Bitmap avatarBitmap = null;

	/**
	 * Value returned when the room configuration form is submitted; updateRoomSubject acts only
	 * when its argument equals this.
	 */
	private String configResult;
	/**
	 * Packet id of the private-room IQ, assigned on the main thread and compared in
	 * onRoomInfoRefreshed.
	 */
	private String pendingIqId;

	private ProgressDialog progressDialog;

	/**
	 * All XMPP work in this fragment is posted to this one named network thread, so room creation,
	 * the photo message and the subject update run in the order they were posted.
	 */
	private AsyncNetworkThread networkThread = AsyncNetworkThread
			.getInstance("_xmpp");

	private static final int AVATAR_WIDTH = 300; // px
	private static final int AVATAR_HEIGHT = 300; // px
	/**
	 * Request codes for onActivityResult: capture and pick both end in a crop request, and a crop
	 * result loads the avatar.
	 */
	public static final int REQUEST_PICK_IMAGE = 55;
	public static final int REQUEST_CAPTURE_IMAGE = 56;
	public static final int REQUEST_CROP_IMAGE = 57;
	private String avatarUrl;

	/**
	 * Three states for each step: -1 pending, 0 failed, 1 done; createGroup resets both to -1 and
	 * CreateGroupTask reads them from its background thread.
	 */
	private int xmppResult = -1;
	private int webServiceResult = -1;
	private String groupId;
	private String groupName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		// Falls back to inflating this fragment's own layout when the base class supplies no view.
		if (layout == null) {
			layout = (ViewGroup) inflater.inflate(
					R.layout.v4_oncam_privategroup_add_fragment, null);
		}
		titleEditor = (EditText) layout
				.findViewById(R.id.v4_oncam_pgrouptitle_editor);
		// Prefilled with a random name that the local cache does not already hold as a group id.
		titleEditor.setText(generateRandomGroupName());

		logoImageView = (ImageView) layout
				.findViewById(R.id.v4_oncam_pgrouplogo_editor_image);
		// The default drawable is loaded as the avatar, so a user who never picks an image still
		// passes validation.
		avatarBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.avatar);
		logoImageView.setImageBitmap(avatarBitmap);
		logoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PhotoPickerDialogFragment dialog = new PhotoPickerDialogFragment();
				// With no avatar set, the picker dialog is told not to show all its options.
				if (avatarBitmap == null)
					dialog.setShowAllOptions(false);
				dialog.show(getChildFragmentManager(), "picture dialog");

			}
		});
		return layout;
	}

	/**
	 * Copies the source image to temp.jpg in external storage unless it is already that file (the
	 * camera case), then starts the crop screen; loadCroppedAvatar later reads the same temp.jpg.
	 */
	private void prepareCrop(String filePath) {
		String tempFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/temp.jpg";
		if (!tempFilePath.equals(filePath)) {
			CommonUtils.copyFile(filePath, tempFilePath);
		}
		Intent intent = new Intent(getActivity(), OncamCropImageActivity.class);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	/**
	 * Crops through the first installed app that answers the crop action, with an aspect of
	 * 300:300, that is 1:1; if no app is found it only shows a toast.
	 */
	private void launchCropper(Uri imgUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// get applications to crop image
		List<ResolveInfo> cropApps = getActivity().getPackageManager()
				.queryIntentActivities(intent, 0);
		if (cropApps.size() > 0) {
			intent.setData(imgUri);

			intent.putExtra("aspectX", AVATAR_WIDTH);
			intent.putExtra("aspectY", AVATAR_HEIGHT);
			intent.putExtra("scale", true);

			intent.putExtra("return-data", true);

			// A copy of the intent with an explicit component, so only the chosen app receives it.
			Intent i = new Intent(intent);
			ResolveInfo res = cropApps.get(0);
			i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(i, REQUEST_CROP_IMAGE);
		} else {
			showToast("Can not find image crop app");
		}
	}

	/**
	 * Returns true when there is an error, so callers proceed only on false. The title is checked
	 * first: a title of "   " trims to empty and shows enter_pgroup_title even if no avatar is
	 * set. Only a non-blank title with a null avatar shows select_pgroup_image.
	 */
	private boolean validateInput() {
		boolean hasError = true;
		int messageId = 0;
		if (titleEditor != null
				&& !titleEditor.getText().toString().trim()
						.equalsIgnoreCase("")) {
			if (avatarBitmap == null) {
				messageId = R.string.select_pgroup_image;
			} else {
				hasError = false;
			}
		} else {
			messageId = R.string.enter_pgroup_title;
		}
		if (hasError) {
			showAlertDialog(messageId);
		}
		return hasError;
	}

	public void createGroup() {
		if (validateInput() == false) {
			xmppResult = -1;
			webServiceResult = -1;
			Bitmap bitmap = this.avatarBitmap;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// JPEG quality 25 keeps the upload small; these bytes are what uploadGroupAvatar
			// sends.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			groupName = titleEditor.getText().toString().trim();
			// The same UUID serves as the XMPP room name and as groupId, which later travels to
			// the add-members screen.
			String newRoomId = UUID.randomUUID().toString();
			groupId = newRoomId;
			showProgress();
			// Records the creation time for the new room id before the room exists on the server.
			OncamXmppConnection.NewGroupLastContacted.put(newRoomId, System.currentTimeMillis());
			createRoomXmpp(newRoomId, byteArray);
			// Starts polling at once; it finishes on its own even if neither step ever reports.
			new CreateGroupTask().execute();
		}
	}

	private void createRoomXmpp(final String roomName,final byte[] avatarBytes) {
		Log.INFO(tag, "");
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				MultiUserChat muc = new MultiUserChat(OncamXmppConnection
						.getInstance().getConnection(), roomName
						+ "@conference.messaging.example");
				try {
					// Creates the room with the user id as the nickname; a failure here skips the
					// configuration and the avatar upload.
					muc.create(String.valueOf(OncamApplication.getInstance()
							.getSession().getUserId()));
					Form form = muc.getConfigurationForm();
					Form submitForm = form.createAnswerForm();
					// Answers every visible field that has a variable with its default, then
					// overrides three options: persistent room, subject changes and invites
					// allowed.
					for (Iterator<FormField> fields = form.getFields(); fields
							.hasNext();) {
						FormField field = fields.next();
						if (!FormField.TYPE_HIDDEN.equals(field.getType())
								&& field.getVariable() != null) {
							// Sets the default value as the answer
							submitForm.setDefaultAnswer(field.getVariable());
						}
					}
					submitForm.setAnswer("muc#roomconfig_persistentroom", true);
					submitForm.setAnswer("muc#roomconfig_changesubject", true);
					submitForm.setAnswer("muc#roomconfig_allowinvites", true);
					configResult = muc.sendConfigurationForm(submitForm);

					// The upload runs on this network thread only after configuration has
					// succeeded, so webServiceResult stays -1 whenever room creation fails.
					uploadGroupAvatar(roomName, avatarBytes);
				} catch (XMPPException xe) {
					// Setting 0 makes the poller stop with "XMPPCallFailed".
					xmppResult = 0;
					Log.ERROR(tag,
							"createGroupByXMPP : XMPPException");
					xe.printStackTrace();
					hideProgress();
					// This server message text is what separates a clash with an existing room
					// from other creation failures.
					if (xe
							.getMessage()
							.contains(
									"Creation failed - Missing acknowledge of room creation.")) {
						showAlertDialog(R.string.duplicate_room_exists_msg);
					} else {
						showAlertDialog(R.string.create_room_failed_msg);
					}

				}
				return null;
			}

			@Override
			public void onResult(Void result) {
				// Runs after call returns normally, including after a caught XMPPException.
				OncamXmppConnection.getInstance().refreshPeopleInfos();
			}

			@Override
			public void onException(Exception toHandle) {
				// Any exception other than XMPPException ends up here, with a generic failure
				// alert.
				xmppResult = 0;
				Log.ERROR(tag, "createGroupByXMPP : Exception");
				toHandle.printStackTrace();
				hideProgress();
				showAlertDialog(R.string.failed_creating_private_room);
			}
		});
	}

	/**
	 * Sends the group id, the user id and the JPEG bytes through the bound service; the callbacks
	 * arrive through the binder and set webServiceResult.
	 */
	private void uploadGroupAvatar(final String groupId,
			final byte[] byteArrayBytes) {
		try {
			showProgress();
			
			Log.INFO(tag, "");
			OncamApplication.getInstance()
					.getService()
					.v4_createGroup(groupId,
						OncamApplication.getInstance().getSession().getUserId(),
							byteArrayBytes,
							new IOncamHTTPResponse.Stub() {

						@Override
						public void onResult(boolean status, HTTPObject data,
								Bundle metaData) throws RemoteException {
							hideProgress();
							Log.INFO(
									tag,
									"createGroupAvatarByWebServer : onResult");
							// The avatar URL comes from the "response" metadata entry. When it is
							// null the user sees a toast, but the step still counts as done, so
							// the group is created with an empty avatar URL.
							String createdGroupAvatarUrl = metaData.getString(
									"response", null);
							System.out.println("group:response"+createdGroupAvatarUrl);
							if (createdGroupAvatarUrl == null) {
								createdGroupAvatarUrl = "";
								showToastResource(R.string.failed_uploading_image_to_webserver);
							}
							avatarUrl = createdGroupAvatarUrl;
							webServiceResult = 1;
							sendGroupPhotoMessage(groupId, createdGroupAvatarUrl);
						}

						@Override
						public void onError(ParcelableException e)
								throws RemoteException {
							Log.ERROR(
									tag,
									"createGroupAvatarByWebServer : onError");
							e.getException().printStackTrace();
							webServiceResult = 0;
							hideProgress();
							showToastResource(R.string.failed_uploading_image_to_webserver);
						}

						// A bulk reply is not expected here and is treated as a failure.
						@Override
						public void onBulkResult(boolean status,
								HTTPObject[] dataChunk, Bundle metaData)
								throws RemoteException {
							webServiceResult = 0;
							hideProgress();
						}

					});
		} catch (RemoteException re) {
			re.printStackTrace();
			Log.ERROR(tag,
					"createGroupAvatarByWebServer : Exception");
			webServiceResult = 0;
			hideProgress();
			showToastResource(R.string.failed_uploading_image_to_webserver);
		}
	}

	/**
	 * Posts a groupchat message to the room whose only extension is an avatar element holding the
	 * URL.
	 */
	private void sendGroupPhotoMessage(final String addressGroup,
			final String avatarUrl) {
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				String to = addressGroup + "@conference.messaging.example";
				// Overriding the extension XML and clearing the namespace lets the custom avatar
				// element go out as raw XML.
				Message userMessage = new Message(to, Message.Type.groupchat) {
					@Override
					protected synchronized String getExtensionsXML() {
						return "<avatar>" + avatarUrl + "</avatar>";
					}

					@Override
					public String getXmlns() {
						return "";
					}
				};
				OncamXmppConnection.getInstance().getConnection()
						.sendPacket(userMessage);
				hideProgress();
				return null;
			}

			@Override
			public void onResult(Void result) {
				hideProgress();
			}

			@Override
			public void onException(Exception toHandle) {
				Log.ERROR(tag,
						"sendSetGroupPhotoMessage : Exception");
				toHandle.printStackTrace();
				hideProgress();
			}

		});
	}

	/**
	 * Decodes temp.jpg and scales it to exactly 300x300 whatever its aspect, then replaces the
	 * avatar and its preview.
	 */
	private void loadCroppedAvatar() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/temp.jpg";
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		bitmap = Bitmap.createScaledBitmap(bitmap, AVATAR_WIDTH, AVATAR_HEIGHT,
				true);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		avatarBitmap = bitmap;
		logoImageView.setImageBitmap(avatarBitmap);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the current avatar stays.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAPTURE_IMAGE:
				// The camera writes straight to temp.jpg, so prepareCrop skips its copy step.
				File cameraFile = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/temp.jpg");

				try {
					prepareCrop(cameraFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_PICK_IMAGE:
				if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri selectedImageUri = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// Resolves the picked content URI to a file path through the media DATA
						// column so prepareCrop can copy it.
						Cursor cursor = getActivity()
								.getContentResolver()
								.query(selectedImageUri, filePathColumn, null,
										null, null);
						cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						String selectedImagePath = cursor
								.getString(columnIndex);
						cursor.close();
						prepareCrop(selectedImagePath);
					}
				}
				break;
			case REQUEST_CROP_IMAGE:
				if (resultCode == Activity.RESULT_OK) {
					loadCroppedAvatar();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the default image but sets the avatar to null, so validateInput will ask for an image
	 * and the picker shows fewer options.
	 */
	public void clearAvatar() {
		logoImageView.setImageBitmap(null);
		logoImageView.setImageDrawable(getResources().getDrawable(
				R.drawable.avatar));
		avatarBitmap = null;
	}

	/**
	 * Acts only when result equals the stored configuration result. It then sets the room subject
	 * to the title and sends an IQ of type SET that marks the room as private, and
	 * onRoomInfoRefreshed matches the reply to it.
	 */
	public void updateRoomSubject(final String result) {
		if (result != null) {
			final IQ privateiq = new IQ() {
				@Override
				public String getChildElementXML() {
					return "<query xmlns='http://jabber.org/protocol/muc#roomtype'>"
							+ "<room type=\"private\"/>" + "</query>";
				}
			};
			// Title and group id are captured on the calling thread before the task is posted.
			final String myGroupName = titleEditor.getText().toString().trim();
			final String groupId = this.groupId;
			networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
				@Override
				public Void call() throws Exception {
					if (configResult != null && configResult.equals(result)) {
						MultiUserChat multiUserChat = new MultiUserChat(
								OncamXmppConnection.getInstance()
										.getConnection(), groupId
										+ "@conference.messaging.example");
						multiUserChat.changeSubject(myGroupName);
						privateiq.setFrom(OncamXmppConnection.getInstance()
								.getConnection().getUser());
						privateiq.setTo(groupId
								+ "@conference.messaging.example");
						privateiq.setType(IQ.Type.SET);
						// The IQ id is stored through the main thread so that onRoomInfoRefreshed
						// can compare against it.
						AsyncNetworkThread
								.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
								.post(new Runnable() {
									@Override
									public void run() {
										pendingIqId = privateiq.getPacketID();
									}
								});
						Log.INFO(tag,
								"privateiq.toXML() : "
										+ privateiq.toXML());
						OncamXmppConnection.getInstance().getConnection()
								.sendPacket(privateiq);
					}
					return null;
				}

				@Override
				public void onResult(Void result) {

				}

				@Override
				public void onException(Exception toHandle) {

				}
			});
		}
	}

	// Marks the XMPP step as done once the pending private-room IQ is answered
	public void onRoomInfoRefreshed(String iqId, String groupId) {
		// Only the reply carrying the stored IQ id counts; it fetches fresh room info and marks
		// the XMPP step done, letting the poller finish once the upload is also done.
		if (iqId != null && pendingIqId != null && pendingIqId.equals(iqId)) {
			if (groupId != null) {
				OncamXmppConnection.getInstance().fetchRoomInfoByIds(
						Arrays.asList(groupId));
			}
			Log.INFO(tag,
					"Passed Refresh complete");
			xmppResult = 1;
		}
	}

	/**
	 * Creates the dialog once and reuses it; it cannot be cancelled, so only hideProgress closes
	 * it.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(
					R.string.please_wait));
		}
		progressDialog.show();
	}

	/**
	 * Dismissal is posted to the main thread, so this can be called from network or binder
	 * threads; it does nothing if the fragment is detached or the dialog is not showing.
	 */
	private void hideProgress() {
		AsyncNetworkThread
				.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
						new Runnable() {

							@Override
							public void run() {
								if (getActivity() != null
										&& progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}

							}
						});

	}

	/**
	 * Shown through the main thread; skipped when the fragment is detached, and any error while
	 * showing is swallowed.
	 */
	private void showToast(final String message) {
		AsyncNetworkThread
				.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
						new Runnable() {

							@Override
							public void run() {
								if (getActivity() == null) {
									return;
								}
								try {
									Toast.makeText(getActivity(),
											message, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {

								}
							}
						});
	}

	private void showToastResource(final int messageId) {
		AsyncNetworkThread
				.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
						new Runnable() {

							@Override
							public void run() {
								if (getActivity() == null) {
									return;
								}
								try {
									Toast.makeText(getActivity(),
											messageId, Toast.LENGTH_SHORT)
											.show();
								} catch (Exception e) {

								}
							}
						});
	}

	/**
	 * Builds a one-button alert on the main thread, so the XMPP worker can report errors through
	 * it.
	 */
	private void showAlertDialog(final int messageId) {
		AsyncNetworkThread
				.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(
						new Runnable() {

							@Override
							public void run() {
								if (getActivity() == null) {
									return;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage(messageId);
								builder.setNeutralButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
								AlertDialog alertDialog = builder.create();
								try {
									alertDialog.show();
								} catch (Exception e) {

								}
							}
						});
	}

	/**
	 * Waits in the background for both creation steps and then, on the UI thread, either opens the
	 * add-members screen or reports failure.
	 */
	class CreateGroupTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return waitForCompletion(params);
		}

		// Polls once a second, for up to 45 seconds, until both the XMPP and
		// the web service steps have finished or one of them has failed
		protected String waitForCompletion(Void... params) {
			// Each pass checks web failure, then XMPP failure, then success. For example, with the
			// upload done on the 3rd check and the IQ reply on the 5th, the result is
			// "BothCompleted" after about four seconds. If neither reports, all 45 passes sleep
			// and the result is "TimeOut".
			int i = 45;
			String result = "TimeOut";
			while (i != 0) {
				i--;
				if (webServiceResult == 0) {
					result = "WSCallFailed";
					break;
				}
				if (xmppResult == 0) {
					result = "XMPPCallFailed";
					break;
				}
				if (webServiceResult == 1 && xmppResult == 1) {
					result = "BothCompleted";
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			onGroupCreationFinished(result);
		}

		/**
		 * Only "BothCompleted" opens the add-members screen with the group id, name and avatar URL
		 * and finishes the host activity; timeouts and failures show the same toast.
		 */
		protected void onGroupCreationFinished(String processResult) {
			hideProgress();
			if (processResult.equals("BothCompleted")) {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				Intent i = new Intent(activity,
						OncamGroupAddMembersActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("newgroupId", groupId);
				i.putExtra("iscreatinggroup", true);
				i.putExtra("groupname", groupName);
				i.putExtra( "avatarUrl", avatarUrl);
				startActivity(i);
				activity.finish();
			} else {
				showToastResource( R.string.group_creation_failed );
			}
		}
	}
	/**
	 * Builds 20 characters drawn at random from the character pool and repeats while
	 * getPrivateRoomAvailableByGroupId returns true for the candidate.
	 */
	private String generateRandomGroupName() {
		String randomGroupName = null;
		char[] seedChars = AppConstants.CHARACTER_POOL
				.toCharArray();
		do {
			StringBuilder randomStr = new StringBuilder();
			Random rand = new Random();
			for (int i = 0; i < 20; i++) {
				char tempChar = seedChars[rand.nextInt(seedChars.length)];
				randomStr.append(tempChar);
			}
			randomGroupName = randomStr.toString();
			UiUtils.logLn("Random GroupName:" + randomGroupName);
		} while (UserDaoUtils.getInstance(getActivity())
				.getPrivateRoomAvailableByGroupId(null, randomGroupName));

		return randomGroupName;
	}

	
}
