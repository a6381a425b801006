/*
 * Group settings screen for one chat room: it shows and edits the room title and avatar, lists the
 * members, sets a notification mute period, and lets the user clear history, delete the room
 * (owner) or leave it (others). onCreate copies the room id, name and photo URL from the host
 * activity. onCreateView registers a broadcast receiver and sends an XMPP mute query.
 * refreshMembers, called from outside, loads members from the XMPP connection, decides whether the
 * current user owns the room, then wires the controls once through setupControls. XMPP and service
 * calls run as tasks on the shared "_xmpp" AsyncNetworkThread, and UI changes are posted back
 * through its main-thread instance.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.dialog.MuteDurationDialog;
import com.ixlavio.android.ui.v4.OncamCropImageActivity;
import com.ixlavio.android.ui.v4.OncamGroupAddMembersActivity;
import com.ixlavio.android.ui.v4.OncamGroupConfigActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.ImageCollage;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.XmppRequests;

import de.greenrobot.dao.Property;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

public class OncamGroupConfigFragment extends BaseFragment {

	/**
	 * Request codes for startActivityForResult. onActivityResult sends PICK and CAPTURE results to
	 * startCrop, and an OK CROP result to applyCapturedImage, which reads the shared temp file.
	 */
	public static final int REQUEST_PICK_IMAGE = 55;
    public static final int REQUEST_CAPTURE_IMAGE = 56;
    public static final int REQUEST_CROP_IMAGE = 57;
    public static final int REQUEST_CODE_SPARE = 58;

    /**
     * CROP_ASPECT_SIZE is passed as both aspectX and aspectY in cropImage, so the crop is square.
     * AVATAR_OUTPUT_SIZE is the width and height, 300 by 300, that applyCapturedImage scales the
     * cropped picture to.
     */
    private static final int CROP_ASPECT_SIZE = 300;
    private static final int AVATAR_OUTPUT_SIZE = 300;	
	
    /**
     * Registered in fetchMuteState and unregistered either after its first broadcast or in
     * onDestroyView; receiverRegistered records which so the second call does nothing, since
     * unregistering a receiver that is not registered throws.
     */
    private MuteRoomStateFetchBroadCastReciever muteRoomReceiver;

	private final static String TAG = OncamGroupConfigFragment.class
			.getSimpleName();
	private String groupId;
	private String groupName;
	private String avatarUrl;
	private DisplayImageOptions avatarDisplayOptions;
	private EditText titleEditor;
	private ImageView avatarImage;
	private ProgressDialog progressDialog;
	private ProgressDialog waitDialog;
	private ListView memberListView;
	private LinearLayout muteLayout;
	private MuteDurationDialog muteDialog;
	private TextView muteAmountText;
	private TextView memberCountText;
	private Button addMembersButton;
	private Button clearHistoryButton;
	private Button deleteExitButton;
    private TextView addTitleIconText;
	
	/**
	 * Mute option codes as used below: 1, 2 and 3 are timed mutes of 8 hours, 24 hours and 7 days,
	 * 4 is "always" (sent as INF) and 5 means unmuted. muteSeconds holds the timed length in
	 * seconds and is 0 otherwise, so the defaults 5 and 0 leave the label hidden.
	 */
	private int muteOption = 5;
	private long muteSeconds = 0;
	/**
	 * Guards tryUnregisterReceiver so the receiver is unregistered at most once per registration.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Makes setupControls run its body once even though refreshMembers, which calls it, may run
	 * many times.
	 */
	private boolean viewsInitialized = false;
	
	/**
	 * Set to true by refreshMembers when the first owner in the sorted member list has the session
	 * user's id. It decides which controls are enabled, whether delete or leave is offered, who
	 * may remove members and whether validateInput lets a save proceed.
	 */
	private boolean isOwner = false;
	
	/**
	 * The adapter reads the members field directly, so every change to that list must be followed
	 * by notifyDataSetChanged.
	 */
	protected MemberListAdapter memberAdapter = new MemberListAdapter();
	
	/**
	 * List containing existing and new followers 
	 */
	protected List<RoomMemberInfo> members = new ArrayList<RoomMemberInfo>();
	
	/**
	 * List containing removed followers.
	 */
	protected List<RoomMemberInfo> removedMembers = new ArrayList<RoomMemberInfo>();

	/**
	 * Avatar waiting to be uploaded, set from a cropped picture or a built collage; null means
	 * nothing new is pending and makes the photo picker show fewer options.
	 */
	private Bitmap groupBitmap = null;

    private ImageView qrIcon;

    // the shared thread.
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
	
	/**
	 * Labels for the member bottom menu, reused and cleared on each showMemberMenu call; position
	 * 0 is always "view profile" and position 1, when present, is "remove member".
	 */
	List<String> menuItems = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One mute dialog is kept for the fragment's life; each open of the mute row installs a
		// fresh listener on it.
		muteDialog = new MuteDurationDialog(getActivity());
		
		// The same placeholder drawable covers loading, an empty URI and a failed load; results
		// are cached in memory and on disk and shared with the member rows.
		avatarDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		// The casts require the host to be OncamGroupConfigActivity, and a ClassCastException
		// follows otherwise. onCreate runs before onCreateView, so groupId is set before
		// fetchMuteState uses it.
		groupId = ((OncamGroupConfigActivity) getActivity()).roomId;
		groupName = ((OncamGroupConfigActivity) getActivity()).groupName;
		avatarUrl = ((OncamGroupConfigActivity) getActivity()).groupPhotoUrl;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.TRACE(TAG, "onDestroyView");
		tryUnregisterReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The base class may already supply a view; only when it returns null is the fragment
		// layout inflated here, with no parent.
		ViewGroup fragmentView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		if (fragmentView == null) {
			fragmentView = (ViewGroup) inflater.inflate(R.layout.v4_oncam_groupconfig_fragment, null);
		}
		
		titleEditor = (EditText) fragmentView.findViewById(R.id.v4_oncam_pgrouptitle_editor);
		avatarImage = (ImageView) fragmentView.findViewById(R.id.v4_oncam_pgrouplogo_editor_image);
		memberListView = (ListView) fragmentView.findViewById(R.id.v4_oncam_groupmember_listvw);
		
		muteLayout = (LinearLayout) fragmentView.findViewById(R.id.v4_mute_group);
		muteAmountText = (TextView) fragmentView.findViewById(R.id.txt_mute_amount);
		memberCountText = (TextView) fragmentView.findViewById(R.id.groupmember_count_txt);
		addMembersButton =(Button) fragmentView.findViewById(R.id.v4_add_morecontacts); 
		clearHistoryButton = (Button) fragmentView.findViewById(R.id.v4_clear_history);
		deleteExitButton = (Button) fragmentView.findViewById(R.id.v4_delete_exitgroup);
		addTitleIconText = (TextView) fragmentView.findViewById(R.id.text_add_group_title_icon);

        qrIcon = (ImageView) fragmentView.findViewById(R.id.qr_icon);

		// The adapter is attached while members is still empty; rows appear once refreshMembers
		// fills the list and notifies it.
		memberListView.setAdapter(memberAdapter);
		
        // Asks the server for the current mute state each time a view is created; the answer
        // arrives later as a "MuteRoomChanged" broadcast handled by the receiver.
        fetchMuteState();

        return fragmentView;
	}
	
	/**
	 * Runs only after refreshMembers has set isOwner, so the owner and non-owner setup below
	 * reflects the real role. Listeners and initial values are installed once and survive later
	 * member refreshes.
	 */
	private void setupControls() {
		if (!viewsInitialized) {
		    viewsInitialized = true;
			// Owners may edit the avatar and title, clear history and delete the room. Everyone
			// else gets disabled editors, no clear-history button and an exit label on the same
			// button.
			if (isOwner) {
				avatarImage.setEnabled(true);
				titleEditor.setEnabled(true);
				clearHistoryButton.setVisibility(View.VISIBLE);
                deleteExitButton.setText(R.string.delete_exit_group_title);
            } else {
				addTitleIconText.setVisibility(View.INVISIBLE);
				avatarImage.setEnabled(false);
				titleEditor.setEnabled(false);
				clearHistoryButton.setVisibility(View.GONE);
                deleteExitButton.setText(R.string.exit_group_title);
            }

            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no pending bitmap the picker is told to hide its extra options, so
                    // choices that act on an existing new picture are not offered.
                    PhotoPickerDialogFragment dialog = new PhotoPickerDialogFragment();
                    if (groupBitmap == null) {
                        dialog.setShowAllOptions(false);
                    }
                    dialog.show(getChildFragmentManager(), "picture dialog");
                }
            });

            qrIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The QR screen needs the room id, so the click does nothing until groupId is
                    // known.
                    if (groupId != null) {
                        UiUtils.openQRDetailsScreen(getActivity(), groupId, avatarUrl, groupName);
                    }
                }
            });
	
			addMembersButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The current members travel as a serializable ArrayList so the add screen can
					// skip them. The cast holds because members is created as an ArrayList. The
					// request is started on the host activity with code 104, so the result reaches
					// the activity, not this fragment's onActivityResult.
					Intent intent = new Intent(getActivity(), OncamGroupAddMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    	intent.putExtra("newgroupId", groupId);
			    	intent.putExtra("avatarUrl", avatarUrl);
			    	Bundle bundle = new Bundle();
			        bundle.putSerializable("existingGroupmemeber", (ArrayList<RoomMemberInfo>)members);
			        intent.putExtras(bundle);
			        ((OncamGroupConfigActivity) getActivity()).startActivityForResult(intent, 104);
				}
			});
			
			clearHistoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearChatHistory();
				}
			});
			
			// The same button destroys the room for the owner and leaves it for anyone else,
			// matching the label set above.
			deleteExitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    if (isOwner) {
                        deleteChatRoom();
                    } else {
                        leaveGroup();
                    }
				}
			});
	
			// The title and avatar are filled here rather than in onCreateView, so they appear
			// together with the ownership-based controls.
			titleEditor.setText(groupName);
			ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarDisplayOptions);
			muteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog opens on the current option, and the listener is replaced on each
					// open so it always writes back to this fragment's latest state.
					muteDialog.setSelected(muteOption);
                    muteDialog.setListener(new MuteDurationDialog.SelectListener() {
                        @Override
                        public void onSelected(int selected) {
                            muteOption = selected;

                            // Turns the chosen option into seconds: 1 gives 8*60*60 = 28800, 2
                            // gives 86400, 3 gives 604800, and 4 or 5 give 0. The label is then
                            // redrawn and the choice is sent to the server by
                            // updateMutePreference.
                            switch (muteOption) {
                                case 1:
                                    muteSeconds = 8 * 60 * 60;
                                    break;
                                case 2:
                                    muteSeconds = 24 * 60 * 60;
                                    break;
                                case 3:
                                    muteSeconds = 7 * 24 * 60 * 60;
                                    break;
                                default:
                                    muteSeconds = 0;
                            }

                            muteDialog.dismiss();
                            updateMuteLabel();
                            updateMutePreference();
                        }
                    });
                    muteDialog.show();
					// Check marks are refreshed after show so the selection set above is drawn on
					// the visible dialog.
					muteDialog.updateChecks();
				}
			});
		}
	}
	
	
	/**
	 * Registers the receiver before sending the query so the broadcast that carries the reply
	 * cannot arrive unheard. The GET IQ goes to the room's conference address. If the connection
	 * is null nothing is sent, and the receiver then stays registered until onDestroyView.
	 */
	private void fetchMuteState() {
		muteRoomReceiver = new MuteRoomStateFetchBroadCastReciever();		
		getActivity().registerReceiver(muteRoomReceiver, new IntentFilter("MuteRoomChanged"));
		receiverRegistered = true;
		final IQ iq = new IQ() { 
		        @Override
		        public String getChildElementXML() { 
		          return "<query xmlns='http://jabber.org/protocol/muc#mute'/>"; 
		  }              
		};
		// setDefaultXmlns is a static setting, so it applies to every IQ built afterwards, not
		// just this one.
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(groupId + "@conference.messaging.example");
		iq.setType(IQ.Type.GET);
		Log.INFO(TAG , "iq message : " + iq.toXML());
		
		networkThread.post(new AsyncNetworkThread.ResultTask() {
			// call simply delegates to execute; only failures are handled, by logging, and the UI
			// is not touched.
			public Void execute() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public Object call() throws Exception {
				return execute();
			}
			
			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet." );
				e.printStackTrace();
			}
			
		});
	}
	
	/**
	 * Option 4 shows "always" whatever muteSeconds holds. Otherwise 0 seconds hides the label, and
	 * any other value is formatted as an expiry. For example, option 2 with 86400 seconds shows
	 * the formatted one-day expiry.
	 */
	private void updateMuteLabel() {
		if (muteOption == 4) {
			muteAmountText.setText(R.string.always);
			muteAmountText.setVisibility(View.VISIBLE);
		} else if (muteSeconds == 0) {
			muteAmountText.setText("");
			muteAmountText.setVisibility(View.GONE);
		} else {
			muteAmountText.setText(DateUtils2.formatExpiry(muteSeconds));
			muteAmountText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends an ad-hoc delete command naming the room JID to the group's storage address. On
	 * success the progress dialog is left up; onClearHistoryResult closes it when the host hands
	 * over the server's answer. Only a send failure closes it here and shows an error.
	 */
	private void clearChatHistory() {
		Log.INFO(TAG, "doClearChatHistory");
	    showProgressDialog();
	    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				IQ iq = new IQ() { 
	            @Override
	            public String getChildElementXML() { 
	              return "<command xmlns='http://jabber.org/protocol/commands' node='grpstorage' action='delete'><x xmlns='jabber:x:data' type='submit'><field var='room'><value>"+groupId+"@conference.messaging.example</value></field></x></command>"; 
	          }     
	        };
	        IQ.setDefaultXmlns("jabber:client");
	        iq.setTo(groupId + "@storage.messaging.example");
	        iq.setType(IQ.Type.SET);   
	        Log.INFO(TAG, "doClearChatHistory : " + iq.toXML() );
            if (OncamXmppConnection.getInstance().getConnection() != null)
                OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
			return null;
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
		        showErrorDialogResource(R.string.failed_clearing_private_room);
			}

			@Override
			public void onResult(Void result) {
			}
		});
	}
	
	/**
	 * Deletes at most one cached group contact, matched by section, type "group", the given
	 * property equal to groupId, and the current user as owner. greenDAO's unique() expects at
	 * most one match; when nothing matches it returns null and nothing is deleted.
	 */
	private void removeCachedContact(String sectionNumber, Property property) {
		UserContactDao userContactDao = CacheHelper.getInstance(getActivity()).getUserContactDao();
		UserContact userContact = userContactDao.queryBuilder()
    					.where(UserContactDao.Properties.Section.eq(sectionNumber),
    							UserContactDao.Properties.ContactType.eq("group"),
    							property.eq(groupId), 
    							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))
    							)
    					.unique();
		if (userContact != null)
			userContactDao.delete(userContact);
	}
	
	/**
	 * Destroys the MUC room on the network thread. An XMPPException shows an error dialog and is
	 * rethrown, so onException also runs and closes the progress dialog. On success the cached
	 * section "2" entry is removed and exitGroup is called for the current user with closeAfter
	 * set, which ends the screen.
	 */
	private void deleteChatRoom() {
		Log.INFO(TAG, "doDeleteChatRoom");
		showProgressDialog();
	    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
			MultiUserChat muc = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupId + "@conference.messaging.example");   
		    try {
				muc.destroy("reason","");
			} catch (XMPPException e) {
				e.printStackTrace();
				showErrorDialogResource(R.string.failed_deleting_private_room);
				throw e;
			}
			return null;
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
				showErrorDialogResource(R.string.failed_deleting_private_room_exception);
			}

			@Override
			public void onResult(Void result) {
                removeCachedContact("2", UserContactDao.Properties.UserId);
                int userId = OncamApplication.getInstance().getSession().getUserId();
				exitGroup(userId, true);
			}
		});
	}
	
	/**
	 * Tells the web service that userId leaves the group. Result, error and RemoteException each
	 * close the progress dialog and, when closeAfter is set, finish the host activity;
	 * onBulkResult only logs. revokeMember passes false so the screen stays open after removing
	 * someone else.
	 */
	private void exitGroup(int userId, final boolean closeAfter) {
		Log.INFO(TAG , "");
		try {
			OncamApplication.getInstance().getService().v4_exitGroup(userId, groupId, new IOncamHTTPResponse.Stub() {
				@Override
				public void onResult(boolean status, HTTPObject httpObject,
						Bundle bundle) throws RemoteException {
					Log.INFO(TAG, "onResult");
					dismissProgressDialog();
					if (closeAfter)
						exitAndClose();
				}

				@Override
				public void onError(ParcelableException e) throws RemoteException {
					Log.ERROR(TAG, "onError");
					dismissProgressDialog();
					if (closeAfter)
						exitAndClose();
				}

				@Override
				public void onBulkResult(boolean status, HTTPObject[] httpObject,
						Bundle bundle) throws RemoteException {
					Log.INFO(TAG, "onBulkResult");
				}				
			});
		} catch (RemoteException e) {
			e.printStackTrace();
            dismissProgressDialog();
            if (closeAfter)
                exitAndClose();
		}
	}
	
	private void exitAndClose() {
		Log.INFO(TAG, "");
		// Callbacks arrive on other threads, so finishing is posted to the main thread.
		// getActivity may be null once the fragment is detached, and the catch absorbs the
		// resulting exception.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				try {
                    ((OncamGroupConfigActivity) getActivity()).finishWithResult(true);
				} catch (Exception e) {}
			}	
		});
	}
	
	/**
	 * Called with the extras of the clear-history reply. "success" resets the unread counter for
	 * this group. "not-allowed" shows the server's description if one came. Any other outcome only
	 * closes the progress dialog. getExtras must be non-null.
	 */
	public void onClearHistoryResult(Intent intent) {
		dismissProgressDialog();
		String clearHistoryStatus = intent.getExtras().getString("clearHistoryPrivateRoom_Status", null);
        String clearHistoryError = intent.getExtras().getString("clearHistoryPrivateRoom_Error", null);
        String clearHistoryErrorDesc = intent.getExtras().getString("clearHistoryPrivateRoom_Desc", null);
        if (null != clearHistoryStatus && clearHistoryStatus.equals("success")) {
        	OncamApplication.getInstance().getSession().getUnreadMessageTracker().clearUnreadMessage(groupId);

        } else if (null != clearHistoryError && clearHistoryError.equals("not-allowed")) {
            if (null != clearHistoryErrorDesc) {
            	showErrorDialogMessage(clearHistoryErrorDesc);
            }
        }
	}
	
	/**
	 * Opens a bottom sheet for one member, and only while the activity is alive. The user id is
	 * the part of the jid before "@". The remove option is added only when the current user is the
	 * owner and the member is someone else, so position 1 exists only then.
	 */
	private void showMemberMenu(final RoomMemberInfo member) {
		final Activity activity = getActivity();
		if(activity != null && !activity.isFinishing()) {
			menuItems.clear();
			menuItems.add(activity.getString(R.string.view_profile));
			String jid = member.jid;				
			final String userId = jid.split("@")[0];
			final String myUserId = CommonUtils.getCurrentUserId();
			
			if(isOwner && !myUserId.equals(userId))
			{
				menuItems.add(activity.getString(R.string.remove_member));
			}
			
	    	final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog) {			
			};
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			
			//! force popup to bottom of screen regardless of landscape or portrait mode
	    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			// Copies the window's existing attributes before overriding width and height, so only
			// those two values change when they are applied.
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setAttributes(params);
			
	        dialog.setContentView(R.layout.profile_settings_dialog_layout);
	        
	        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(activity, R.layout.other_profile_settings_option_item, R.id.other_profile_settings_option_item_text, menuItems);
	        ListView optionsListView = (ListView) dialog.findViewById(R.id.options_list_view);
	        optionsListView.setAdapter(itemsAdapter);
	        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					dialog.dismiss();
					if (position == 0) {
						// parseInt requires the jid's local part to be numeric; otherwise a
						// NumberFormatException is thrown inside the click handler.
						int profileUserId = Integer.parseInt(userId);
						String username = member.username;
						Intent intent = new Intent(activity, OncamProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("userid", profileUserId);
						intent.putExtra("username", username);
						activity.startActivity(intent);
					} else if (position == 1) {
						removeMember(member);
					}
				}
	        });
	        
	        TextView cancelText = (TextView) dialog.findViewById(R.id.cancel);
	        // The cancel text dismisses the dialog only when that view carries a tag, as
	        // DismissDialogListener checks.
	        cancelText.setOnClickListener(new DismissDialogListener(dialog));
		}
	}
	
	/**
	 * Finds the member by case-insensitive jid, using members.size() as the "not found" marker.
	 * For example, with 3 members and a match at index 1, id becomes 1 and that entry moves to
	 * removedMembers; with no match id stays 3 and both lists are left alone. The server revoke
	 * runs in either case.
	 */
	private void removeMember(RoomMemberInfo member) {
		int id = members.size();
		for(int i = 0; i < members.size(); i++) {
			RoomMemberInfo mem = members.get(i);
			if(member.jid.equalsIgnoreCase(mem.jid)) {
				id = i;
				break;
			}
		}
		if(id != members.size()) {
			members.remove(id);
			removedMembers.add(member);
		}
		memberAdapter.notifyDataSetChanged();
		
		revokeMember(member.jid);
	}
	
	/**
	 * Here jid is a bare user id: the server domain is appended for the revoke, and the same
	 * string is parsed as an int for exitGroup. Success and failure both call exitGroup without
	 * closing, so the web service is told the member left and the progress dialog is closed by
	 * that callback.
	 */
	private void revokeMember(final String jid) {
		showProgressDialog();
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				MultiUserChat muc = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupId + "@conference.messaging.example");
				muc.revokeMembership(jid + "@messaging.example");
				return null;
			}
			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				try {
					exitGroup(Integer.parseInt(jid), false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onResult(Void arg0) {
				try {
					exitGroup(Integer.parseInt(jid), false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		});
	}
	
	/**
	 * The IQ asks the room to set the user's own affiliation to none. On the network thread the
	 * user first leaves the room presence, then the IQ is sent if a connection exists. Success
	 * drops the cached contacts under section "2" by UserId and section "0" by GroupId, then
	 * refreshes people info. The progress dialog stays up until onRemoveMemberResult.
	 */
	private void leaveGroup() {
		showProgressDialog();   
	    final IQ iq = new IQ() { 
	            @Override
	            public String getChildElementXML() { 
	              return "<query xmlns='http://jabber.org/protocol/muc#self'><item affiliation='none'/></query>"; 
	      }              
	    };
	    IQ.setDefaultXmlns("jabber:client");
	    iq.setTo(groupId + "@conference.messaging.example");
	    iq.setType(IQ.Type.SET);
	    Log.INFO(TAG, "IQ message : " + iq.toXML() );
	    networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				MultiUserChat muc = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupId + "@conference.messaging.example");
                muc.leave();
                if (OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				dismissProgressDialog();
		        showErrorDialogResource(R.string.failed_removing_room_member_ui_exception);
			}

			@Override
			public void onResult(Void result) {
				removeCachedContact("2", UserContactDao.Properties.UserId);
				removeCachedContact("0", UserContactDao.Properties.GroupId);
				OncamXmppConnection.getInstance().refreshPeopleInfos();
			}
		});
	}

	/**
	 * Completes leaveGroup from the host's result intent. Type "error" closes the progress dialog
	 * and shows an error; any other value calls exitGroup for the current user and closes the
	 * screen. The "type" extra must be present, since a null would throw on equals.
	 */
	public void onRemoveMemberResult(Intent intent) {
		String type = intent.getStringExtra("type");
		if (type.equals("error")) {
			dismissProgressDialog();
            showErrorDialogResource(R.string.failed_removing_room_member_guest);
		} else {
			int userId = OncamApplication.getInstance().getSession().getUserId();
			exitGroup(userId, true);
		}
	}
	
	/**
	 * Syncs the mute choice to both the web service and the room. Option 5 re-enables group-call
	 * push and sends value 0, leaving mins at -1 so no disable call is made. Option 4 sends INF
	 * and disables push with 0 seconds. Options 1 to 3 send their minutes and disable push for
	 * mins*60 seconds. The SET IQ is sent in every case.
	 */
	private void updateMutePreference() {
		int mins = -1;
		final String xml;
		
		if (muteOption == 5) {
			Log.DEBUG(TAG, "User clicked to unblock groupcall push notifications of group " + groupId);
			xml = "<query xmlns='http://jabber.org/protocol/muc#mute' value=\"0\"></query>";
			
	        try {
	        	OncamApplication.getInstance().getService().v4_enablePn(
						OncamApplication.getInstance().getSession().getUserId(), 
						"groupcall", 
	        			"groups",
						groupId,
						new IOncamHTTPResponse.Stub() {					
					@Override
					public void onResult(boolean arg0, HTTPObject arg1,
							Bundle arg2) throws RemoteException {
						Log.DEBUG(TAG, "v4_enablePn returned success.");
					}					
					@Override
					public void onError(ParcelableException e) throws RemoteException {
						Log.ERROR(TAG, "ParcelableException thrown while calling v4_enablePn.");
						e.getException().printStackTrace();
					}						
					@Override
					public void onBulkResult(boolean arg0, HTTPObject[] arg1,
							Bundle arg2) throws RemoteException { }
				});						
			} catch (RemoteException e) {
				Log.ERROR(TAG, "RemoteException thrown while calling v4_enablePn.");
				e.printStackTrace();
			}		
		} else if(muteOption == 4) {
			Log.DEBUG(TAG, "User clicked to block for infinite time groupcall push notifications of group " + groupId );
			mins = 0;
			xml = "<query xmlns='http://jabber.org/protocol/muc#mute' value=\"INF\"></query>";
		} else {
			switch (muteOption) {
	        case 1:
	        	// Minutes per option: 8*60 = 480, 24*60 = 1440, 7*24*60 = 10080. For option 1 the
	        	// service then receives 480*60 = 28800 seconds, the same value muteSeconds holds.
	        	mins = 8 * 60;
	            break;
	        case 2:
	        	mins = 24 * 60;
	            break;
	        case 3:
	        	mins = 7 * 24 * 60;
	            break;
	        default:
	        	mins = -1;
			}			
			xml = "<query xmlns='http://jabber.org/protocol/muc#mute' value=\"" + mins + "\"></query>";
			Log.DEBUG(TAG, "User clicked to block for " + mins + " minutes push notifications of group " + groupId );
		}
		
		// Only options 1 to 4 reach the disable call, because option 5 and unknown options leave
		// mins at -1.
		if(mins >= 0) {
	        try {
				OncamApplication.getInstance().getService().v4_disablePn(
						OncamApplication.getInstance().getSession().getUserId(), 
						"groupcall", 
						"groups",
						mins * 60, groupId, 						
						new IOncamHTTPResponse.Stub() {		
					@Override
					public void onResult(boolean arg0, HTTPObject arg1,
							Bundle arg2) throws RemoteException {
						Log.DEBUG(TAG, "v4_disablePn returned success.");
					}					
					@Override
					public void onError(ParcelableException e) throws RemoteException {
						Log.ERROR(TAG, "ParcelableException thrown while calling v4_disablePn.");
						e.getException().printStackTrace();
					}						
					@Override
					public void onBulkResult(boolean arg0, HTTPObject[] arg1,
							Bundle arg2) throws RemoteException { }
				});						
			} catch (RemoteException e) {
				Log.ERROR(TAG, "RemoteException thrown while calling v4_disablePn.");
				e.printStackTrace();
			}	
		}

		// xml is final so the anonymous IQ can return the string chosen in the branches above.
		final IQ iq = new IQ() { 
				@Override
				public String getChildElementXML() {
					return xml;
				}
			};
		IQ.setDefaultXmlns("jabber:client");
		iq.setTo(groupId + "@conference.messaging.example");
		iq.setType(IQ.Type.SET);
		Log.INFO(TAG, "iq message : " + iq.toXML() );
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
                if (OncamXmppConnection.getInstance().getConnection() != null)
                    OncamXmppConnection.getInstance().getConnection().sendPacket(iq);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet." );
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Returns true when save work was started, which happens only with pending removals or
	 * avatarOnly. In that case the wait dialog opens, a collage is built if there is no drawable
	 * and no pending bitmap, and the bitmap is uploaded as JPEG at quality 25. The upload chain
	 * closes the dialog. removedMembers is cleared whenever validation passes, even if no upload
	 * starts.
	 */
	public boolean trySaveGroup(boolean avatarOnly) {
        Log.INFO(TAG, "");
        if (!validateInput())
            return false;

        boolean bupdate = false;
        if ((removedMembers != null && !removedMembers.isEmpty()) || avatarOnly) {
            // open the dialog.
            bupdate = true;
            showWaitDialog();

            if (avatarImage.getDrawable() == null && groupBitmap == null) {
                groupBitmap = buildGroupAvatar(groupId);
            }

            if (groupBitmap != null) {
                // first update the group avatar.
                Bitmap bitmap = groupBitmap;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);

                uploadGroupAvatar(groupId, stream.toByteArray(), true);
            } else {
                dismissWaitDialog();
            }
        }

        removedMembers.clear();

        return bupdate;
	}

    /**
     * Builds a collage first when no bitmap is pending and either avatarOnly or removals call for
     * one. An unchanged or blank title leads to an avatar-only upload, or to nothing at all.
     * Otherwise the room is joined when the network is up and changeSubject carries the avatar
     * bytes, so the upload starts only after the new subject is confirmed.
     */
    public void updateGroup(boolean avatarOnly) {
        Log.INFO(TAG, "");
        if (!validateInput())
            return;

        byte[] avatar = null;
        if (groupBitmap == null && (avatarOnly || (removedMembers != null && !removedMembers.isEmpty()))) {
            groupBitmap = buildGroupAvatar(groupId);
        }

        if (groupBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            groupBitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
            avatar = stream.toByteArray();
        }

        String newSubject = titleEditor.getText().toString();
        if (null == newSubject || newSubject.trim().isEmpty() || newSubject.equals(groupName)) {

            if (avatar != null) {
                showWaitDialog();
                uploadGroupAvatar(groupId, avatar, true);
            }
            return;
        }
        showWaitDialog();

        if (new ConnectionDetector().checkConnectionWithFailureMessage()) {
            XmppRequests.getInstance().joinRoom(groupId);
        }

        changeSubject(newSubject, groupId, avatar);
    }
	
	/**
	 * Adds a SubjectUpdatedListener before requesting the change so the room's echo of the new
	 * subject is caught. On that echo, the main thread stores the subject on the connection and
	 * the host, then either uploads the avatar, whose chain finishes the screen, or closes the
	 * wait dialog and finishes with a group-changed result. A send failure closes the dialog and
	 * shows an error.
	 */
	private void changeSubject(final String subject, final String groupId, final byte[] avatarBytes) {
		Log.INFO(TAG, "");
        networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				// add listener
				MultiUserChat muc = new MultiUserChat(OncamXmppConnection.getInstance().getConnection(), groupId + "@conference.messaging.example");
				SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {
					@Override
					public void subjectUpdated(final String newSubject, final String from) {
						Log.INFO(TAG, "updateGroupByXMPP : subjectUpdated");
                        android.util.Log.i("new subject", newSubject);
                        android.util.Log.i("new from", from);
						// switch to ui thread
						AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
							@Override
							public void run() {
                                OncamXmppConnection.getInstance().setCurrentRoomSubject(newSubject);
                                try {
                                    ((OncamGroupConfigActivity) getActivity()).groupName = newSubject;
                                } catch (Exception e) {}

								if (avatarBytes != null) {
									uploadGroupAvatar(groupId, avatarBytes, true);
								} else {
									dismissWaitDialog();
									if (getActivity() != null) {
                                        ((OncamGroupConfigActivity) getActivity()).finishWithGroupChanged();
									}
								}	
							}

						});
					}
				};
				
				muc.addSubjectUpdatedListener(subjectListener);
				muc.changeSubject(subject);
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "updateGroupByXMPP : Exception");
				e.printStackTrace();
				dismissWaitDialog();
	            showErrorDialogResource(R.string.failed_updating_private_room);
			}

			@Override
			public void onResult(Void result) {
			}
		});
		return;
	}
	
	/**
	 * Uploads the JPEG bytes through the remote service. The new URL comes back in the result
	 * bundle under "response"; if it is missing, an empty URL is used and a toast is shown, and
	 * sendAvatarMessage still runs. An error callback or a RemoteException closes the wait dialog
	 * and shows an error.
	 */
	private void uploadGroupAvatar(final String groupId, final byte[] imageBuffer, final boolean sendMessage) {
		try {
			Log.INFO(TAG, "");
			OncamApplication.getInstance().getService().v4_setGroupPhoto(
					groupId, 
					OncamApplication.getInstance().getSession().getUserId(), 
					imageBuffer, 
					new IOncamHTTPResponse.Stub() {

				@Override
				public void onResult(boolean arg0, HTTPObject arg1,
						Bundle arg2) throws RemoteException {
					Log.INFO(TAG, "updateGroupAvatarByWebServer : onResult");
					String newAvatarUrl = arg2.getString("response", null);
					if (null == newAvatarUrl) {
						newAvatarUrl = "";
						showToastResource(R.string.failed_uploading_image_to_webserver);
					}
					sendAvatarMessage(groupId, newAvatarUrl, sendMessage);
				}

				@Override
				public void onError(ParcelableException e) throws RemoteException {
					Log.ERROR(TAG, "updateGroupAvatarByWebServer : onError");
					e.getException().printStackTrace();
					dismissWaitDialog();
		            showErrorDialogResource(R.string.failed_uploading_image_to_webserver);
				}

				@Override
				public void onBulkResult(boolean arg0, HTTPObject[] arg1,
						Bundle arg2) throws RemoteException {
				}				
			});
		} catch (RemoteException e) {
			Log.ERROR(TAG, "updateGroupAvatarByWebServer : Exception");
			e.printStackTrace();
			dismissWaitDialog();
            showErrorDialogResource(R.string.failed_uploading_image_to_webserver);
		}
	}
	
	/**
	 * Broadcasts the avatar URL to the room as a groupchat message whose extension is an avatar
	 * element holding the URL. The main thread then closes the wait dialog, and when updateRoom is
	 * set it stores the URL on the host and finishes it with a group-changed result. Any
	 * exception, including one from a missing connection, only closes the wait dialog.
	 */
	private void sendAvatarMessage(final String groupId, final String avatarUrl, final boolean updateRoom) {
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {
			@Override
			public Void call() throws Exception {
				// Send message containing the avatar URL 
				String to = groupId + "@conference.messaging.example";
				Message msg = new Message(to, Message.Type.groupchat) {
						@Override
						synchronized protected String getExtensionsXML() {
							String result = "<avatar>" + avatarUrl + "</avatar>";
							return result;
						}
						@Override
						public String getXmlns() { return ""; }
					};
				OncamXmppConnection.getInstance().getConnection().sendPacket(msg);
				
				// switch to ui thread
				AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
					@Override
					public void run() {
						dismissWaitDialog();
						if (getActivity() != null && updateRoom) {
                            ((OncamGroupConfigActivity) getActivity()).groupPhotoUrl = avatarUrl;
                            ((OncamGroupConfigActivity) getActivity()).finishWithGroupChanged();
						}	
					}
				});
				return null;
			}

			@Override
			public void onException(Exception e) {
				Log.ERROR(TAG, "sendSetGroupPhotoMessage : Exception");
				e.printStackTrace();
				dismissWaitDialog();
			}

			@Override
			public void onResult(Void result) {	
			}
		});
	}	
	
    /**
     * Every image source ends up in the same temp file before cropping. A picked image's file path
     * is looked up through the MediaStore DATA column and copied there by startCrop. A captured
     * photo is already at that path, so startCrop skips the copy. An OK crop result loads the
     * cropped file into groupBitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
                    Uri imageUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(imageUri,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    startCrop(picturePath);
                }
                break;
            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/temp.jpg");
                    try {
                        String path = f.getAbsolutePath();
                        startCrop(path);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case REQUEST_CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                    applyCapturedImage();
                break;
            default:
        }
	}
	
	/**
	 * Closes the progress dialog, then replaces the local list with the server list when that list
	 * is non-empty and either no removals are pending or the sizes differ. For example, after
	 * removing one of five locally: a server list of 4 keeps the local list, while a server list
	 * of 5 replaces it. The member count label is refreshed in every case.
	 */
	public void refreshMembers() {
        dismissProgressDialog();

        // get member list and filter
		List<RoomMemberInfo> memberList = OncamXmppConnection.getInstance().getRoomMemberInfos();

		// filter members when previous operation was successful.
		if ((memberList != null && !memberList.isEmpty())
				&& (removedMembers == null || removedMembers.isEmpty() || members.size() != memberList.size())) {
			members.clear();
			members.addAll(memberList);

            // Sorting puts owners first, and the loop inspects only the first owner it meets,
            // because of the break, to decide whether the current user owns the room. isOwner is
            // only ever raised here, never lowered. The host is told of moderator status and its
            // options menu is rebuilt.
            ListSorter.sortRoomMembersByOwner(members);

			for (int j = 0; j < members.size(); ++j) {
				if (members.get(j).isOwner()) {
					if (Integer.parseInt(members.get(j).jid) == OncamApplication.getInstance().getSession().getUserId()) {
						isOwner = true;
                        Activity activity = getActivity();
                        if(activity != null && activity instanceof OncamGroupConfigActivity) {
                            ((OncamGroupConfigActivity) activity).setModerator(isOwner);
                            activity.invalidateOptionsMenu();
                        }
					}
					break;
				}
			}
            setupControls();
        } else {
			Log.INFO(TAG, "filteredFollowersList.size() == memberList.size()" + members.size() + (memberList != null ? memberList.size() : 0));
		}

        // show the list.
		memberAdapter.notifyDataSetChanged();
        memberCountText.setText(String.valueOf(members.size()));
	}

    /**
     * Reads the cropped temp file, scales it to AVATAR_OUTPUT_SIZE square with filtering and keeps
     * it as the pending avatar, which the next save uploads.
     */
    private void applyCapturedImage() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap capturedBitmap = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg");
        Bitmap bitmap = Bitmap.createScaledBitmap(capturedBitmap,
                AVATAR_OUTPUT_SIZE, AVATAR_OUTPUT_SIZE, true);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        groupBitmap = bitmap;
        avatarImage.setImageBitmap(groupBitmap);
    }

	/**
	 * Shows a new avatar URL. groupBitmap is left as it is, so a pending picture is still the one
	 * a save would upload.
	 */
	public void updateAvatar(String uri) {
		avatarUrl = uri;
		ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarDisplayOptions);
	}

	public void setAvatarBitmap(Bitmap bitmap) {
		avatarImage.setImageBitmap(bitmap);
	}

    /**
     * Updates the stored name as well as the editor, so validateInput and updateGroup compare
     * later edits against this name.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
        titleEditor.setText(groupName);
    }

    /**
     * Shows the placeholder and drops the pending bitmap, so the next save that needs an avatar
     * builds a collage instead.
     */
    public void resetAvatar() {
        avatarImage.setImageBitmap(null);
        avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
        groupBitmap = null;
    }

    /**
     * Copies the source into the fixed temp file unless it is already that file, then starts the
     * crop screen without extras; applyCapturedImage later reads the result back from the same
     * path.
     */
    private void startCrop(String path) {
        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
        if (!targetPath.equals(path))
            CommonUtils.copyFile(path, targetPath);
        startActivityForResult(new Intent(getActivity(), OncamCropImageActivity.class), REQUEST_CROP_IMAGE);
    }

    /**
     * Looks for activities that handle the generic crop action. With none, it shows a toast and
     * stops. Otherwise it targets the first match explicitly, asks for a square, scaled crop that
     * returns its data, and reports under REQUEST_CROP_IMAGE.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();

        if (size == 0) {
            Toast.makeText(getActivity(), "Can not find image crop app", Toast.LENGTH_SHORT).show();

            return;
        } else {
            intent.setData(uri);

            intent.putExtra("aspectX", CROP_ASPECT_SIZE);
            intent.putExtra("aspectY", CROP_ASPECT_SIZE);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            Intent i = new Intent(intent);

            ResolveInfo res = list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            startActivityForResult(i, OncamGroupConfigFragment.REQUEST_CROP_IMAGE);
        }
    }

    private boolean validateInput() {
        boolean validinput = false;
        // do { } while (false) serves as a block that break can leave. The first failing check
        // shows its dialog and leaves validinput false. The checks run in order: ownership, a
        // non-blank title, then some change. For example, an owner with the title unchanged but an
        // avatar drawable showing passes.
        do {
            if (!isOwner) {
                showErrorDialogResource(R.string.none_permission_changing_pgroup);
                break;
            }
            // must have group title.
            if (null == titleEditor  || titleEditor.getText().toString().trim().equalsIgnoreCase("")) {
                showMissingFieldDialog(R.string.enter_pgroup_title);
                break;
            }

            // require a change to the group title or the photo
            String newSubject = titleEditor.getText().toString();
            if ((avatarImage.getDrawable() == null)
                    && newSubject.equals(groupName)) {
                showErrorDialogResource(R.string.none_changed_pgroup_info);
                break;
            }

            validinput = true;
        } while (false);

        return validinput;
    }

    /**
     * Called both by the receiver after its first broadcast and from onDestroyView; the flag makes
     * the second call a no-op.
     */
    private void tryUnregisterReceiver() {
        Log.TRACE(TAG, "tryUnregisterReceiver");
        if (null != muteRoomReceiver && receiverRegistered) {
            Log.DEBUG(TAG, "unregistering receiver");
            getActivity().unregisterReceiver(muteRoomReceiver);
            receiverRegistered = false;
        }
    }

	/**
	 * Posts to the main thread and skips the dialog if the fragment has detached; failures from
	 * show are swallowed.
	 */
	private void showMissingFieldDialog(final int errorMessageResourceId) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setTitle(R.string.enter_missing_fields);
					b.setMessage(errorMessageResourceId);
					b.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = b.create();
					try {
						dialog.show();
					} catch (Exception ex) { }
				}
			}	
		});
	}

	/**
	 * Covers the save chain (subject, avatar upload, avatar message). The dialog is built lazily
	 * and reused, blocks touches outside it, and is closed by back through the onBackPressed
	 * override. show runs directly, while dismissWaitDialog posts to the main thread, so dismissal
	 * may be requested from binder or network threads.
	 */
	public void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(getActivity()) {
		        @Override
		        public void onBackPressed() {
		        	if(waitDialog != null)
		        		waitDialog.dismiss();
		        }
		    };
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
            waitDialog.setMessage(getResources().getString(R.string.please_wait));
	        waitDialog.setCanceledOnTouchOutside(false); 
		}
		UiUtils.logLn("PG:3159 showdialog2");
		waitDialog.show();
	}

	public void dismissWaitDialog() {
		UiUtils.logLn("PG:3159 dialog2 invoke");
		// The post lets service callbacks and network tasks call this safely; nothing happens once
		// the fragment has detached or before the dialog exists.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null && waitDialog != null) {
					if(waitDialog.isShowing())
						UiUtils.logLn("PG:3159 dialog dismiss");
					waitDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Covers membership, history, delete and leave operations; like the wait dialog, it is built
	 * once, reused, and dismissed by back.
	 */
	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity()) {
		        @Override
		        public void onBackPressed() {
		        	if(progressDialog != null)
		        		progressDialog.dismiss();
		        }
		    };
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
		}
		UiUtils.logLn("PG:3159 showdialog");
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		UiUtils.logLn("PG:3159 dialog invoke");
		// Posted to the main thread for the same reason as dismissWaitDialog; it is also called at
		// the start of every refreshMembers.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null && progressDialog != null) {
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}
		});
	}

    private void showToastMessage(final String errorMessage) {
        // Shows the given text as a short toast on the main thread if still attached; any
        // exception from the toast is swallowed.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void showToastResource(final int errorMessageResouceId) {
        // Same as showToastMessage but takes a string resource id; uploadGroupAvatar uses it when
        // the server returns no URL.
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), errorMessageResouceId, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

	private void showErrorDialogResource(final int errorMessageResouceId) {
		// Posts an OK-only alert built from a string resource; most failure paths in this fragment
		// end here. Nothing is shown once detached, and exceptions from show are swallowed.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setMessage(errorMessageResouceId);
					b.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = b.create();
					try {
						dialog.show();
					} catch (Exception ex) { }
				}
			}	
		});
	}
	
	private void showErrorDialogMessage(final String errorMessage) {
		// Like showErrorDialogResource but shows raw text, such as the server's not-allowed
		// description.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					b.setMessage(errorMessage);
					b.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = b.create();
					try {
						dialog.show();
					} catch (Exception ex) { }
				}
			}	
		});
	}

	/**
	 * Replaces any pending avatar with a fresh collage of the current members and shows it.
	 */
	public void rebuildGroupAvatar() {
		groupBitmap = buildGroupAvatar(groupId);
		setAvatarBitmap(groupBitmap);
	}

	// Builds a collage from the current user's picture and up to five non-owner members.
	private Bitmap buildGroupAvatar(String groupId) {
		ArrayList<Bitmap> tiles = new ArrayList<Bitmap>();
		// Tile source for the session user: the cached image for their id, then a synchronous load
		// of avatarUrl, then the default user drawable. loadImageSync blocks while it loads.
		Bitmap ownerBitmap = UiUtils.loadBitMapImage(OncamApplication.getInstance().getSession().getUser().getUserId(),
				getActivity());
		if (ownerBitmap == null) {
			ownerBitmap = ImageLoader.getInstance().loadImageSync(avatarUrl);
			if (ownerBitmap == null) {
				ownerBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_user_pressed);
			}
		}
		Bitmap scaledOwner = Bitmap.createScaledBitmap(ownerBitmap, ImageCollage.LARGE_SIZE, ImageCollage.LARGE_SIZE, false);
		int width = scaledOwner.getWidth();
		int height = scaledOwner.getHeight();
		// Each tile is scaled to LARGE_SIZE, centre-cropped to a CANVAS_SIDE square starting at
		// (LARGE_SIZE - CANVAS_SIDE) / 2 on each axis, then scaled back to LARGE_SIZE.
		// createBitmap throws if CANVAS_SIDE exceeds the scaled size.
		tiles.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(scaledOwner, (width - ImageCollage.CANVAS_SIDE) / 2,
				(height - ImageCollage.CANVAS_SIDE) / 2, ImageCollage.CANVAS_SIDE, ImageCollage.CANVAS_SIDE),
				ImageCollage.LARGE_SIZE, ImageCollage.LARGE_SIZE, false));
		// Walks members in list order, skipping owners, until the tile list reaches
		// ImageCollage.MAX_CELLS. Each member's jid must parse as an int to find their cached
		// picture.
		for (int i = 0; i < members.size() && tiles.size() < ImageCollage.MAX_CELLS; i++) {
			RoomMemberInfo member = members.get(i);
			if (!member.isOwner()) {
				Bitmap memberBitmap = UiUtils.loadBitMapImage(Integer.parseInt(member.jid), getActivity());
				if (memberBitmap == null) {
					memberBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_user_pressed);
				}
				Bitmap scaledMember = Bitmap.createScaledBitmap(memberBitmap, ImageCollage.LARGE_SIZE, ImageCollage.LARGE_SIZE, false);
				int memberWidth = scaledMember.getWidth();
				int memberHeight = scaledMember.getHeight();
				tiles.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(scaledMember,
						(memberWidth - ImageCollage.CANVAS_SIDE) / 2, (memberHeight - ImageCollage.CANVAS_SIDE) / 2,
						ImageCollage.CANVAS_SIDE, ImageCollage.CANVAS_SIDE), ImageCollage.LARGE_SIZE, ImageCollage.LARGE_SIZE, false));
			}
		}
		// When the grid helper returns null, the default avatar drawable is used; the result is
		// also shown in avatarImage right away.
		Bitmap collage = ImageCollage.drawGrid(tiles);
		if (collage == null) {
			collage = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		collage.compress(Bitmap.CompressFormat.JPEG, 25, stream);
		stream.toByteArray();
		avatarImage.setImageBitmap(collage);
		return collage;
	}
		
	/**
	 * Applies the server's mute state. "INF" selects option 4. Any other non-empty value selects
	 * option 5 and parses it as seconds: "3600" gives 3600 and a formatted label, "0" hides the
	 * label, and an unparseable value leaves muteSeconds unchanged. The receiver then unregisters
	 * itself, so only the first broadcast is used.
	 */
	public class MuteRoomStateFetchBroadCastReciever extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.INFO(TAG, "Receiver Action : " + action);  
	        if (action.equalsIgnoreCase("MuteRoomChanged")) {
	            String muteRoom_Status = intent.getExtras().getString("mute_type", null);
	            String muteRoom_Attr = intent.getExtras().getString("mute_value", null);
	            
	            if (null != muteRoom_Status && !muteRoom_Status.equals("") &&  muteRoom_Status.equals("success")) {
	            }
	            
	            if (null != muteRoom_Attr  && !muteRoom_Attr.equals("")) {
	            	if(muteRoom_Attr.equalsIgnoreCase("INF"))
	            	{
	            		muteOption = 4;
	            	}
	            	else
	            	{
	            		muteOption = 5;
	            		try{
	            			muteSeconds = Long.parseLong(muteRoom_Attr);
	            		}catch (Exception ex) {
	            			ex.printStackTrace();
	            		}
	            	}
	            }
	            updateMuteLabel();
	        }
	        tryUnregisterReceiver();
	    }
    }
	
	/**
	 * Closes the given dialog on click, but only when the clicked view carries a tag.
	 */
	class DismissDialogListener implements View.OnClickListener {
		Dialog dialog;
		DismissDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			if(v.getTag() != null && this.dialog != null) {
				this.dialog.dismiss();
			}
		}
	}
	
	/**
	 * Opens the member menu for the member it was built with; with the no-argument constructor,
	 * member stays null.
	 */
	class MemberClickListener implements View.OnClickListener {
		
		private RoomMemberInfo member;
		
		public MemberClickListener() {
			
		}
		
		public MemberClickListener(RoomMemberInfo member) {
			this.member = member;
		}
		
		@Override
		public void onClick(View v) {
			showMemberMenu(member);
		}
		
	}
	
	// Data adapter class for the member list view.
	class MemberListAdapter extends BaseAdapter {
		
		/**
		 * The adapter reads the fragment's members list directly and never holds its own copy.
		 */
		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are looked up only by position.
			return 0;
		}
		
		@Override			
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_configroup_list_element, null);
			}
			
			ImageView avatarImage = (ImageView) convertView.findViewById(R.id.list_item_avatar);
			TextView nameText = (TextView) convertView.findViewById(R.id.list_item_text);
			TextView usernameText = (TextView) convertView.findViewById(R.id.list_item_text_username);
			ImageView statusImage = (ImageView) convertView.findViewById(R.id.list_item_activity_mark);
			TextView adminDisplayTxt = (TextView) convertView.findViewById(R.id.admin_display_txt);
			
			// Recycled rows are reset first so a previous member's picture or name cannot show
			// while the new values load.
			avatarImage.setImageBitmap(null);
			nameText.setText(R.string.empty);
			usernameText.setText(R.string.empty);
			statusImage.setVisibility(View.VISIBLE);

			final RoomMemberInfo member = (RoomMemberInfo)getItem(position);

			if (member != null) {
				
				avatarImage.setOnClickListener(new MemberClickListener(member));
				UiUtils.setFullName(nameText, UiUtils.abbreviateFullName(member.firstname, member.lastname));
				usernameText.setVisibility(View.GONE);
				
				// Uses url1 for the avatar and falls back to url2 when url1 is null or empty.
				String url = member.url1;
				if (url == null || url.isEmpty() || url.equals(""))
					url = member.url2;
				ImageLoader.getInstance().displayImage(url, avatarImage, avatarDisplayOptions);
				
				// Owner rows show the admin label and hide the remove icon. Other rows show the
				// remove icon only when the current user is the owner.
				if(member.isOwner()) {
					adminDisplayTxt.setVisibility(View.VISIBLE);
					statusImage.setVisibility(View.GONE);
				} else {
					adminDisplayTxt.setVisibility(View.GONE);
					if(isOwner){
						statusImage.setVisibility(View.VISIBLE);
					}
					else{
						statusImage.setVisibility(View.GONE);
					}
				}
				
				if(member != null) {
					// The remove icon removes the member at once, without the confirmation menu,
					// calling removeMember and therefore the server revoke.
					statusImage.setTag(member.jid);
					statusImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String jid = (String)v.getTag();
							removeMember(member);
						}
					});
				}
			}	
			return convertView;
		}		
		
        /**
         * Empties the shared members list and redraws; it returns true in every case.
         */
        public boolean clearMembers(String text) {
        	members.clear();
            notifyDataSetChanged();
            return true;
        }
    }
}
