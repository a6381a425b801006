/*
 * Shows a popup list of the signed-in user's contacts in recent, groups, favourites, phone and
 * secret sections. Picked people go into a selection strip and a bottom bar, and taps become
 * numeric actions sent to a CallDispatcher. loadContacts reads each section from the
 * UserContactDao cache and builds the adapters. After that, search text flows through forward or
 * refreshFilter into ContactListAdapter.filterByText, which refills the shared section lists. The
 * adapter maps flat list positions onto those lists with sectionOffset and adjustPosition, so the
 * lists, the search text and the expanded flags together decide each row. Selected people live in
 * positions, which the strip adapter shares, and call details are copied into the public fields
 * before action 10007 is dispatched.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ContactInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.OtherUserProfileInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.fragments.ActivityResultListener;
import com.ixlavio.android.ui.v4.fragments.InviteContactDialog;
import com.ixlavio.android.ui.v4.fragments.ResultForwarder;
import com.ixlavio.android.usercache.CacheHelper;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.usercache.UserContactDao;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.PeopleListAdapter;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves as the SearchView listener and as a ResultForwarder, so typed text can come from its own
 * SearchView or from a host through forward. The host must set listener before any tap or close.
 * It must also call loadContacts before search text arrives, because forward and the click
 * handlers use listener and contactAdapter directly.
 */
public class PublicCallPopupView extends LinearLayout implements
		SearchView.OnQueryTextListener, ResultForwarder {

	/**
	 * Receives the popup's actions as integer codes 10001 to 10007. selectedContacts is null for
	 * 10001, 10002, 10005 and 10007, and for 10006 from the rooms section. Otherwise it holds the
	 * ids to call: user, host, participant or room ids.
	 */
	public static interface CallDispatcher {
		public void dispatch(int action, List<String> selectedContacts);
	}

	/**
	 * Details of the call chosen last. startPeopleCall, startRoomCall and startTypedRoomCall
	 * overwrite them together just before dispatching 10007, so they form one set at that moment.
	 */
	public String username;
	public String callId;
	public String moderatorId;
	public String roomName;
	public CallDispatcher listener;
	public String callType;
	public String groupId;
	public String url;

	public ListView contactListView;
	public ListView sectionListView;
	public LinearLayout bottomBar;
	public TextView selectedCallersText;
	public ImageView callNowButton;
	/**
	 * Adapter for the selection strip, built over positions itself, so every change to positions
	 * shows in the strip once notifyDataSetChanged runs, as updateSelectedCallers does.
	 */
	private PeopleListAdapter selectedAdapter;
	/**
	 * A vertical ListView that init turns by 270 degrees once the layout has a size, so the
	 * selection strip runs sideways.
	 */
	private ListView horizontalListView;

	/**
	 * Rows of the recent section. filterRecent leaves it empty while search text is present, and
	 * the live lookups in filterFavorites and filterRooms read it.
	 */
	private ArrayList<PeopleInfo> recentPeople = new ArrayList<PeopleInfo>();
	private ArrayList<PeopleInfo> favouritePeople = new ArrayList<PeopleInfo>();

	/**
	 * Favourites without the entry named OnSupport Team, used only for the count on the favourites
	 * room row.
	 */
	private ArrayList<PeopleInfo> friendPeople = new ArrayList<PeopleInfo>();
	private ArrayList<PeopleInfo> secretPeopleCache = new ArrayList<PeopleInfo>();

	private ArrayList<PrivateRoomInfo> roomList = new ArrayList<PrivateRoomInfo>();
	private ArrayList<ContactInfo> unusedContacts = new ArrayList<ContactInfo>();
	/**
	 * The phone contacts the phone section shows. filterPhoneContacts rebuilds it from
	 * allPhoneContacts, which keeps the full set from the last load.
	 */
	private ArrayList<ContactInfo> phoneContacts = new ArrayList<ContactInfo>();
	private ArrayList<ContactInfo> allPhoneContacts = new ArrayList<ContactInfo>();

	private ArrayList<PeopleInfo> secretPeople = new ArrayList<PeopleInfo>();
	private DisplayImageOptions imageOptions;

	/**
	 * Labels of the side index: recent, groups, one upper-case initial per favourite, then invite.
	 * loadSectionTitles builds them; SectionIndexAdapter and getPositionForSection read them.
	 */
	private ArrayList<String> sectionTitles = new ArrayList<String>();
	private Context context;

	private ContactListAdapter contactAdapter;
	private SectionIndexAdapter sectionAdapter;
	/**
	 * Collapse state of each section, flipped by a tap on its header. Collapsed rows keep their
	 * positions and are only hidden inside getView, so getCount and sectionOffset ignore these
	 * flags.
	 */
	private boolean recentExpanded = true;
	private boolean friendsExpanded = true;
	private boolean secretExpanded = true;
	private boolean groupsExpanded = true;
	private boolean chinaLocaleKept = true;
	private boolean phoneExpanded = true;
	private boolean popupFlag = false;

	private final static String LOG_TAG = PublicCallPopupView.class
			.getSimpleName();

	/**
	 * Current query. When non-empty it drops the recent header from getCount, shifts positions in
	 * adjustPosition and hides the side index.
	 */
	private String searchText = "";
	/**
	 * Footer row that opens the user search. It stays null until loadContacts inflates it, which
	 * is why the search handlers test it first.
	 */
	private RelativeLayout searchUsersRow;
	private View searchPart;
	private View actionPart;
	private SearchView searchView;
	private ImageView cancelSearchButton;
	private ImageView searchButton;
	private TextView title;
	private ImageView closeButton;

	private static int spareCounter = 0;
	/**
	 * Static, so the last followers count taken from any instance's profileInfo is still shown
	 * while profileInfo is null.
	 */
	private static int followersCount = 0;
	private static ArrayList<String> pendingIds = new ArrayList<String>();
	private static ArrayList<String> tempIds = new ArrayList<String>();

	private ArrayList<Integer> selectedIndices;
	private OtherUserProfileInfo profileInfo;

	/**
	 * Section ids in display order. sectionOffset adds the sizes of every section with a lower id,
	 * and endOfSections marks the end of the secret section.
	 */
	private final int startOfRecent = 0;
	private final int startOfGroups = 1;

	private final int startOfFriends = 2;
	private final int startOfPhone = 3;
	private final int startOfSecret = 4;
	private final int endOfSections = 5;
	/**
	 * The selected people, in the order picked. select appends without checking, so callers test
	 * isSelected first to avoid duplicates.
	 */
	private final ArrayList<PeopleInfo> positions = new ArrayList<PeopleInfo>();

	public PublicCallPopupView(Context context) {
		super(context);
		init(context);
	}

	public PublicCallPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Inflates the popup layout into this view and wires the buttons, search box and selection
	 * strip. The contact lists stay empty until loadContacts is called.
	 */
	private void init(final Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.public_popupview_layout, this, true);
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisc(true).build();

		horizontalListView = (ListView) findViewById(R.id.horizontalListView);
		horizontalListView.setOnItemClickListener(new ItemClickListener());
		final LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
		selectedAdapter = new PeopleListAdapter(this.context, positions);
		horizontalListView.setAdapter(selectedAdapter);
		selectedAdapter.setListView(horizontalListView);

		// The strip's rotated size depends on listLayout's measured size, which is only known
		// after layout, so the sizing waits for a global layout pass.
		ViewTreeObserver vto = listLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				float width = listLayout.getWidth();
				float height = listLayout.getHeight();
				// It has no measured dimensions yet.
				if (width <= 0 || height <= 0) {
					return;
				}
				// Removed after the first pass with a real size, so the rotation and shifts are
				// applied once and not on every later layout.
				listLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
				// Example: with listLayout 600 by 120, the list gets height 600, is turned about
				// its centre, then moved 240 up and 240 right to sit back over listLayout.
				horizontalListView.setRotation(270.0F);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) horizontalListView
						.getLayoutParams();
				params.height = (int) width;
				horizontalListView.setLayoutParams(params);
				horizontalListView.setTranslationY(-(width - height) / 2);
				horizontalListView.setTranslationX((width - height) / 2);
			}
		});

		this.title = (TextView) findViewById(R.id.txt_title);
		this.contactListView = (ListView) findViewById(R.id.contactlist_view);
		this.sectionListView = (ListView) findViewById(R.id.contactlist_view_section);
		this.selectedCallersText = (TextView) findViewById(R.id.v4_selected_callers_txt);
		this.bottomBar = (LinearLayout) findViewById(R.id.bottombar_layout);
		this.callNowButton = (ImageView) findViewById(R.id.v4_callnow_btn);
		callNowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "user clicked button in bottom bar");
				callNow();
			}
		});

		searchPart = findViewById(R.id.view_search_part);
		actionPart = findViewById(R.id.view_action_part);
		searchView = (SearchView) findViewById(R.id.view_search);
		cancelSearchButton = (ImageView) findViewById(R.id.img_search_cancel);
		searchButton = (ImageView) findViewById(R.id.img_search);
		closeButton = (ImageView) findViewById(R.id.img_closepopup);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "user clicked button to close popup");

				closePopup();
			}
		});
		searchView.setOnQueryTextListener(this);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "User clicked search icon");

				if (searchUsersRow != null)
					searchUsersRow.setVisibility(View.VISIBLE);
				// Swaps the title and action bar for the search box; cancelSearch reverses each of
				// these steps.
				actionPart.setVisibility(View.GONE);
				searchView.onActionViewExpanded();
				UiUtils.showSoftKeyboardIfNoHardwareKeyboard(PublicCallPopupView.this.context, searchView);
				searchPart.setVisibility(View.VISIBLE);
			}
		});
		cancelSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG, "User clicked cancel search icon");
				cancelSearch();
			}
		});
		// Starts with the keyboard hidden and the search box unfocused, so the popup does not open
		// straight into typing.
		if (searchView != null) {
			InputMethodManager imm = (InputMethodManager) PublicCallPopupView.this.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			searchView.clearFocus();
		}

		contactListView.setDivider(null);
		contactListView.setDividerHeight(0);

		// The bottom bar stays hidden until updateSelectedCallers finds at least one selected
		// person.
		bottomBar.setVisibility(View.GONE);
		if (CommonUtils.isChinaLocaleToKeep(context)) {
			chinaLocaleKept = false;
		}
	}

	/**
	 * Clears the query so later getCount and adjustPosition calls see no search, then tells the
	 * listener to close with 10005.
	 */
	private void closePopup() {
		Log.TRACE(LOG_TAG, "");

		searchText = "";
		listener.dispatch(10005, null);
	}

	private void callNow() {
		Log.TRACE(LOG_TAG, "");

		callSelectedPeople(positions);
	}

	/**
	 * Sends 10003 with one id per selected person, in selection order; an empty list sends
	 * nothing. Live entries use hostId, the others the id UiUtils.getUserIdFromJid derives from
	 * userid.
	 */
	private void callSelectedPeople(List<PeopleInfo> selectedPeopleList) {

		Log.TRACE(LOG_TAG, "");

		if (selectedPeopleList.size() > 0) {
			ArrayList<String> selectedPeopleIds = new ArrayList<String>();
			for (int i = 0; i < selectedPeopleList.size(); i++) {
				PeopleInfo selectedPeople = selectedPeopleList.get(i);
				if (selectedPeople.isLive) {
					selectedPeopleIds.add(selectedPeople.hostId);
				} else {
					selectedPeopleIds.add(UiUtils
							.getUserIdFromJid(selectedPeople.userid));
				}
			}
			listener.dispatch(10003, selectedPeopleIds);
		}
	}

	/**
	 * Undoes a search: empties the query, restores the action bar, refilters with empty text so
	 * every section is refilled, then rebuilds and shows the side index.
	 */
	public void cancelSearch() {
		searchText = "";
		if (searchUsersRow != null) {
			searchUsersRow.setVisibility(View.GONE);
		}
		actionPart.setVisibility(View.VISIBLE);
		searchPart.setVisibility(View.GONE);
		searchView.setQuery("", false);
		searchView.clearFocus();
		// Needed because onQueryTextChange ignores empty text, so clearing the box alone never
		// restores the full lists.
		refreshFilter();

		loadSectionTitles();
		sectionListView.setVisibility(View.VISIBLE);
	}

	public void setTitle(int resId) {
		Log.TRACE(LOG_TAG, "");

		title.setText(resId);
	}

	public void setBottomBarButtonRes(int resId) {
		Log.TRACE(LOG_TAG, "");

		callNowButton.setImageResource(resId);
	}

	/**
	 * Sorts in place by "first last", trimmed and ignoring case. Null entries and entries with no
	 * first name sort after named ones.
	 */
	private void sortByName(ArrayList<PeopleInfo> infos) {
		Collections.sort(infos, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareByName((PeopleInfo) lhs, (PeopleInfo) rhs);
			}

			public int compareByName(PeopleInfo lhs, PeopleInfo rhs) {
				boolean lhsNamed = lhs != null && lhs.getFirstName() != null;
				boolean rhsNamed = rhs != null && rhs.getFirstName() != null;
				// Entries without a first name sort after named ones.
				int compareResult = lhsNamed == rhsNamed ? 0 : (lhsNamed ? -1 : 1);
				if (lhsNamed && rhsNamed) {
					// Example: "ann lee" comes before "Bob Ray" because "a" precedes "b" when case
					// is ignored.
					String firstName = lhs.getFirstName() + " "
							+ lhs.getLastName();
					String secondName = rhs.getFirstName() + " "
							+ rhs.getLastName();
					compareResult = firstName.trim().compareToIgnoreCase(
							secondName.trim());
				}
				return compareResult;
			}
		});
	}

	/**
	 * Reads recent (section 0), favourites (1), rooms (2) and secret (3) entries from the cache
	 * for the signed-in user and loads phone contacts. It then adds the search footer and creates
	 * both adapters. Call it before refreshFilter, forward or refreshContacts can do any work,
	 * because they use contactAdapter.
	 */
	public void loadContacts() {
		
		List<UserContact> userContacts = CacheHelper.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section.eq("0"),
						UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
				.list();
		// A reload also drops the current selection.
		positions.clear();
		recentPeople.clear();
		if (userContacts != null) {
			for (UserContact contact : userContacts) {
				PeopleInfo peopleInfo;
				// Only recent rows guard construction, so one entry that fails is logged and
				// skipped while the others still load.
				try {
					peopleInfo = new PeopleInfo(contact);
					recentPeople.add(peopleInfo);
				} catch (Exception e) {
					e.printStackTrace();
					Log.DEBUG(LOG_TAG, "PeopleInfo failed on create " + e);
				}
			}
		} else {
			Log.DEBUG(LOG_TAG, "null peopleInfos");
		}
		ListSorter.sortByLastContactedDesc(recentPeople);

		favouritePeople.clear();
		List<UserContact> favourites = CacheHelper
				.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section
						.eq("1"),
						UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
				.list();
		if (favourites != null) {
			for (UserContact contact : favourites) {
				PeopleInfo peopleInfo = new PeopleInfo(contact);
				favouritePeople.add(peopleInfo);
			}
		} else {
			Log.DEBUG(LOG_TAG, "null peopleInfos");
		}
		sortByName(favouritePeople);

		roomList.clear();
		// The followers, favourites and, when allowed, pay-per-call rooms go first, ahead of the
		// cached rooms sorted below.
		addSpecialRooms();

		List<UserContact> roomInfos = CacheHelper.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section.eq("2"),
					UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
				.list();
		ArrayList<PrivateRoomInfo> roomsList = new ArrayList<PrivateRoomInfo>();
		if (roomInfos != null) {
			PrivateRoomInfo room;
			for (UserContact contact : roomInfos) {
				room = new PrivateRoomInfo(contact);
				roomsList.add(room);

			}

		} else {
			Log.DEBUG(LOG_TAG, "null peopleInfos");

		}
		// Orders cached rooms by name, ignoring case. A pair where either room or its name is null
		// compares as -1.
		Collections.sort(roomsList, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareRooms((PrivateRoomInfo) lhs,
						(PrivateRoomInfo) rhs);
			}

			public int compareRooms(PrivateRoomInfo lhs, PrivateRoomInfo rhs) {

				int compareResult = -1;
				if (lhs != null && rhs != null && lhs.name != null
						&& rhs.name != null) {
					compareResult = lhs.name.compareToIgnoreCase(rhs.name);
				}

				return compareResult;
			}
		});
		roomList.addAll(roomsList);

		loadPhoneContacts();

		secretPeople.clear();
		List<UserContact> secrets = CacheHelper
				.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section
						.eq("3"),
						UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
				.list();
		if (secrets != null) {
			for (UserContact contact : secrets) {
				PeopleInfo peopleInfo = new PeopleInfo(contact);
				secretPeople.add(peopleInfo);
			}
		} else {
			Log.DEBUG(LOG_TAG, "null peopleInfos");
		}

		// Inflated here rather than in init; it stays hidden until the search icon is tapped.
		searchUsersRow = (RelativeLayout) View
				.inflate(context,
						R.layout.v4_search_oncam_users_element_popup, null);
		contactListView.addFooterView(searchUsersRow);

		// The constructor sets itself as contactListView's adapter and installs the row click
		// handler.
		contactAdapter = new ContactListAdapter(contactListView);
		sectionAdapter = new SectionIndexAdapter();
		sectionListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Turns the tapped index label into a contact list row through
						// getPositionForSection.
						int pos = contactAdapter
								.getPositionForSection(position);
						int count = contactAdapter.getCount();

						// For the last label, invite, getPositionForSection gives 0, so this
						// scrolls to the end of the list instead. Other labels bring their row to
						// 20 pixels from the top over 100 ms.
						if (contactAdapter.getSectionTitles().length - 1 == position) {
							contactListView.smoothScrollToPosition(count);
						} else {
							contactListView.smoothScrollToPositionFromTop(pos,
									20, 100);
						}
					}
				});
		sectionListView.setAdapter(sectionAdapter);

		searchUsersRow.setVisibility(View.GONE);
		searchUsersRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.DEBUG(LOG_TAG,
						"User clicked the Search Oncam Users text after searching for "
								+ searchText);
				// Opens the user search with the current query. FLAG_ACTIVITY_NEW_TASK lets
				// startActivity run from a context that is not an activity.
				Intent intent = new Intent(context,
						OncamContactsSearchActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("search_string",
								searchText);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Appends the fixed rooms to roomList, each filled in by resolveLiveRoom when a matching live
	 * call is cached. Pay-per-call is added only when isPpvAllowed.
	 */
	private void addSpecialRooms() {
		roomList.add(resolveLiveRoom(new PrivateRoomInfo.FollowersRoom()));
		roomList.add(resolveLiveRoom(new PrivateRoomInfo.FavoritesRoom()));
		boolean isPpvAllowed = isPpvAllowed();
		if (isPpvAllowed) {
			roomList.add(resolveLiveRoom(new PrivateRoomInfo.PayPerCallRoom()));
		}
	}

	// find out if there is a live call for this room
	private PrivateRoomInfo resolveLiveRoom(PrivateRoomInfo privateRoomInfo) {

		// Returns null for null input. Any room that is not one of the three fixed types comes
		// back unchanged.
		if (privateRoomInfo == null)
			return null;

		String callType = null;
		if (privateRoomInfo instanceof PrivateRoomInfo.FollowersRoom) {
			callType = "publiccall";
		} else if (privateRoomInfo instanceof PrivateRoomInfo.FavoritesRoom) {
			callType = "privategroupcallfav";
		} else if (privateRoomInfo instanceof PrivateRoomInfo.PayPerCallRoom) {
			callType = "ppvpubliccall";
		} else {
			return privateRoomInfo;
		}

		// Looks for a live recent entry of the mapped call type, owned by the signed-in user and
		// moderated by the current user.
		List<UserContact> contacts = CacheHelper
				.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section.eq("0"),
						UserContactDao.Properties.IsLive.eq(1),
						UserContactDao.Properties.ContactOwner
								.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
						UserContactDao.Properties.ModeratorId.eq(CommonUtils
								.getCurrentUserId()),
						UserContactDao.Properties.CallType.eq(callType))
				.list();

		// Only the first match is copied in. With none, the room is returned untouched.
		if (contacts != null && !contacts.isEmpty()) {
			UserContact contact = contacts.get(0);
			privateRoomInfo.isLive = contact.isLive();
			privateRoomInfo.moderatorId = contact.getModeratorId();
			privateRoomInfo.roomId = contact.getUserId();
			privateRoomInfo.name = contact.getFullName();
		}
		return privateRoomInfo;
	}

	/**
	 * Reads a flag from the private ppv_permission preferences; it is false when never stored.
	 */
	private boolean isPpvAllowed() {
		SharedPreferences preferences = context.getSharedPreferences(
				"ppv_permission", Context.MODE_PRIVATE);
		return preferences
				.getBoolean("is_ppv_call_allowed", false);
	}

	private void noop() {
	}

	/**
	 * Reloads only the phone section and redraws; the other sections keep their contents.
	 */
	public void refreshContacts() {
		loadPhoneContacts();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Without synced contacts, both lists get one SyncContacts placeholder, drawn as a sync row.
	 * Otherwise ContactsManager delivers the contacts through the callback, which replaces both
	 * lists and redraws.
	 */
	private void loadPhoneContacts() {
		allPhoneContacts.clear();
		phoneContacts.clear();
		if (ContactsManager.hasSyncedContacts()) {
			ContactsManager.INSTANCE.loadContacts(
					new ContactsManager.ContactsCallback() {
						@Override
						public void onContactsLoaded(
								List<ContactInfo> contacts) {
							// A null result leaves both lists as cleared above, so the phone
							// section has no rows.
							if (contacts != null) {
								phoneContacts.clear();
								allPhoneContacts.clear();

								allPhoneContacts.addAll(contacts);
								phoneContacts.addAll(allPhoneContacts);

								contactAdapter.notifyDataSetChanged();
							} else {
								Log.DEBUG(LOG_TAG, "null phone contacts");
							}
						}
					}, getContext());
		} else {
			allPhoneContacts.add(new ContactInfo.SyncContacts());
			phoneContacts.addAll(allPhoneContacts);
		}
	}

	/**
	 * Refilters every section with the current query. It does nothing before loadContacts has
	 * created the adapter.
	 */
	public void refreshFilter() {
		if (contactAdapter != null) {
			Log.TRACE(LOG_TAG, "");

			contactAdapter.filterByText(searchText);
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stored for bindFollowers, which shows its followers count. Redraws only once the list
	 * exists.
	 */
	public void setProfileInfo(OtherUserProfileInfo info) {
		profileInfo = info;
		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the query and rebuilds the side index without refiltering the lists. getFriendsCount
	 * only writes a log line.
	 */
	public void refresh() {
		searchText = "";
		if (contactAdapter != null) {
			Log.TRACE(LOG_TAG, "");
			contactAdapter.notifyDataSetChanged();
		}
		loadSectionTitles();
		Log.TRACE(LOG_TAG, "refresh");
		getFriendsCount();
	}

	/**
	 * Shows the bottom bar with the selected first names joined by ", ", such as "Ann, Bob, Cy"
	 * for three people, or hides it when nothing is selected. The strip is redrawn in both cases.
	 */
	public void updateSelectedCallers() {
		if (positions.size() > 0) {
			bottomBar.setVisibility(View.VISIBLE);
			String selectedCallersAux = "";
			for (int i = 0; i < positions.size(); i++) {
				selectedCallersAux = selectedCallersAux
						+ positions.get(i).getFirstName();
				if (i != positions.size() - 1)
					selectedCallersAux = selectedCallersAux + ", ";
			}
			selectedCallersText.setText(selectedCallersAux);
		} else {
			selectedCallersText.setText("");
			bottomBar.setVisibility(View.GONE);
		}
		selectedAdapter.notifyDataSetChanged();
	}

	/**
	 * People match by userid, not by object, so an entry rebuilt from the cache still counts as
	 * selected.
	 */
	public boolean isSelected(PeopleInfo peopleInfo) {
		boolean isSelected = false;
		for (int i = 0; i < positions.size(); i++) {
			if (positions.get(i).userid.equals(peopleInfo.userid)) {
				isSelected = true;
				break;
			}
		}
		return isSelected;
	}

	/**
	 * Removes only the first entry with the same userid and does nothing when none matches.
	 */
	public void deselect(PeopleInfo peopleInfo) {

		int position = -1;
		for (int i = 0; i < positions.size(); i++) {
			if (positions.get(i).userid.equals(peopleInfo.userid)) {
				position = i;
				break;
			}
		}

		if (position > -1) {
			positions.remove(position);
		}

	}

	public void clearSelection() {
		Log.TRACE(LOG_TAG, "");

		positions.clear();
		updateSelectedCallers();
	}

	public void select(PeopleInfo peopleInfo) {
		positions.add(peopleInfo);
	}

	private void dispatchDelayed(final int action) {
		final Handler delayHandler = new Handler();
		delayHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				listener.dispatch(action, null);
			}
		}, 500);
	}

	/**
	 * Views of one recycled row. Every row type uses the same layout, and getView shows or hides
	 * these parts for each position, so each row type has to set every part it relies on.
	 */
	private static class RowHolder {
		private TextView title;
		private RelativeLayout contactParent;
		private RelativeLayout titleRow;
		private RoundedImageView avatar;
		private TextView text;
		private ImageButton videoButton;
		private ImageButton titleIcon;
		private ImageView collapseArrow;
		private ImageView redDot;
		private TextView liveText;
		private TextView ppvPriceText;
		private ImageView joinButton;
		private ImageView inviteFacebook;
		private ImageView syncContacts;
		private TextView inviteText;
		private TextView adminText;
	}

	/**
	 * Lays out all five sections as one flat list, each a header row followed by its items. Every
	 * position is matched to a section by comparing it with sectionOffset values. Taps select
	 * people, toggle sections, join or request calls, or open the invite flow. It also serves as
	 * the SectionIndexer for the side index and receives invite dialog results.
	 */
	class ContactListAdapter extends BaseAdapter implements SectionIndexer,
			InviteContactDialog.OptionSelectedListener {

		/**
		 * Adjusted position of the last tapped phone contact, so the invite result can mark that
		 * row as invited.
		 */
		private int clickedPosition;

		@Override
		public Object[] getSections() {
			return getSectionTitles();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * With a null list view the adapter is built but not attached, and taps are not handled.
		 */
		public ContactListAdapter(ListView listView) {
			if (listView != null) {
				listView.setAdapter(this);
				Log.DEBUG(LOG_TAG, "setting onItemClickListener");

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.TRACE(LOG_TAG, "onItemClick");
						position = adjustPosition(position);

						// The branches test the same ranges as getView and getItem. A tap on a
						// header flips that section's expanded flag and redraws.
						if (position == sectionOffset(startOfRecent)) {
							recentExpanded = !recentExpanded;
							notifyDataSetChanged();
						} else if (position > sectionOffset(startOfRecent)
								&& recentPeople.size() > 0
								&& position < sectionOffset(startOfGroups)) {
							ImageButton callButton = (ImageButton) view
									.findViewById(R.id.button_vedio);
							PeopleInfo person = (PeopleInfo) getItem(position);
							// A recent entry without a call type is a person and toggles
							// selection. An entry with a call type is a call: joined directly when
							// live, otherwise sent to the listener by its type.
							if (person.callType == null) {
								if (isSelected(person)) {
									Log.TRACE(LOG_TAG,
											"deselecting contact in recent");

									deselect(person);
									callButton.setSelected(false);

								} else {
									Log.TRACE(LOG_TAG,
											"selecting contact in recent");

									select(person);
									callButton.setSelected(true);

								}
								updateSelectedCallers();
								notifyDataSetChanged();
							} else if (person.isLive) {
								startPeopleCall(person);
							} else if (person.callType
									.equals("publiccall")) {
								listener.dispatch(
										10001,
										null);
							} else if (person.callType
									.equals("privategroupcallfav")) {
								listener.dispatch(
										10002,
										null);
							} else if (person.callType
									.equals("privategroupcall")) {
								// Passes the stored participant ids as the list of people to call.
								listener.dispatch(
										10003,
										Arrays.asList(person.groupParticipantIds));
							} else if (person.callType
									.equals("groupcall")) {
								ArrayList<String> ids = new ArrayList<String>();
								// Sends the part of userid before the first "@", so "42@host"
								// gives "42"; a userid without "@" is sent whole.
								ids.add(person.userid.split("@")[0]);
								listener.dispatch(
										10004,
										ids);
							} else if (person.callType
									.equals("ppvpubliccall")) {
								ArrayList<String> ids = new ArrayList<String>();
								ids.add(person.userid.split("@")[0]);
								listener.dispatch(
										10006,
										ids);
							}
						} else if (position == sectionOffset(startOfFriends)) {
							friendsExpanded = !friendsExpanded;
							notifyDataSetChanged();
						} else if (sectionOffset(startOfFriends) < position
								&& favouritePeople.size() > 0
								&& position < sectionOffset(startOfPhone)) {

							// A favourite that filterFavorites replaced with its live recent entry
							// is selected like any other, and callSelectedPeople then sends its
							// hostId.
							ImageButton callButton = (ImageButton) view
									.findViewById(R.id.button_vedio);
							PeopleInfo favourite = (PeopleInfo) getItem(position);

							if (isSelected(favourite)) {
								deselect(favourite);
								callButton.setSelected(false);

							} else {
								select(favourite);
								callButton.setSelected(true);

							}
							updateSelectedCallers();
							notifyDataSetChanged();
						} else if (position == sectionOffset(startOfGroups)) {
							groupsExpanded = !groupsExpanded;
							notifyDataSetChanged();
						} else if (position > sectionOffset(startOfGroups)
								&& roomList.size() > 0
								&& position < sectionOffset(startOfFriends)) {

							// A live fixed room joins through startTypedRoomCall with its call
							// type, and a live cached room joins as a group call. A room that is
							// not live asks the listener to start one, passing the room id for
							// cached rooms.
							PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);

							if (room.isLive) {
								if (room instanceof PrivateRoomInfo.FollowersRoom
										|| room instanceof PrivateRoomInfo.FavoritesRoom
										|| room instanceof PrivateRoomInfo.PayPerCallRoom) {
									String callType;
									if (room instanceof PrivateRoomInfo.FollowersRoom) {
										callType = "publiccall";
									} else if (room instanceof PrivateRoomInfo.PayPerCallRoom) {
										callType = "ppvpubliccall";
									} else {
										callType = "privategroupcallfav";
									}
									startTypedRoomCall(room, callType);
								} else {
									startRoomCall(room);
								}
							} else {
								if (room instanceof PrivateRoomInfo.FollowersRoom) {
									listener.dispatch(
											10001,
											null);
								} else if (room instanceof PrivateRoomInfo.FavoritesRoom) {
									listener.dispatch(
											10002,
											null);
								} else if (room instanceof PrivateRoomInfo.PayPerCallRoom) {
									listener.dispatch(
											10006,
											null);
								} else {
									startRoomGroupCall(position);
								}
							}
						} else if (position == sectionOffset(startOfPhone)) {
							phoneExpanded = !phoneExpanded;
							notifyDataSetChanged();
						} else if (position > sectionOffset(startOfPhone)
								&& phoneContacts.size() > 0
								&& position < sectionOffset(startOfSecret)) {

							ContactInfo contact = (ContactInfo) getItem(position);
							clickedPosition = position;
							// The sync placeholder opens the contacts screen on page 1. A real
							// contact opens the invite dialog, whose result comes back through
							// onOptionSelected.
							if (contact instanceof ContactInfo.SyncContacts) {
								Intent intent = new Intent(getContext(),
										OncamContactsFavouritesActivity.class);
								intent.putExtra("start_from_page", 1);
								getContext().startActivity(intent);
							} else {
								// The popup must be created with a SherlockFragmentActivity
								// context for this cast to succeed.
								SherlockFragmentActivity activity = (SherlockFragmentActivity) PublicCallPopupView.this.context;
								ContactsManager.INSTANCE
										.showInviteDialogWithListener(
												activity.getSupportFragmentManager(),
												ContactListAdapter.this,
												contact);
							}
						} else if (position == sectionOffset(startOfSecret)) {
							secretExpanded = !secretExpanded;
							notifyDataSetChanged();
						} else if (position > sectionOffset(startOfSecret)
								&& secretPeople.size() > 0) {
							// Rows past the secret header are reached only when the section has
							// people, and they toggle selection like favourites.
							ImageButton callButton = (ImageButton) view
									.findViewById(R.id.button_vedio);
							PeopleInfo secret = (PeopleInfo) getItem(position);

							if (isSelected(secret)) {
								deselect(secret);
								callButton.setSelected(false);

							} else {
								select(secret);
								callButton.setSelected(true);

							}

							updateSelectedCallers();
							notifyDataSetChanged();
						}
					}

					// Uses the room id as callId and clears groupId. The call type assignment
					// names the outer class because the parameter hides that field.
					private void startTypedRoomCall(PrivateRoomInfo room,
							String callType) {
						Log.TRACE(LOG_TAG, "");

						callId = room.roomId;
						moderatorId = room.moderatorId;
						url = room.url;
						username = null;
						roomName = room.name;
						PublicCallPopupView.this.callType = callType;
						groupId = null;
						listener.dispatch(
								10007, null);
					}

					// A cached group room goes in as a group call: its id becomes groupId and
					// callId is cleared.
					private void startRoomCall(PrivateRoomInfo room) {
						Log.TRACE(LOG_TAG, "");

						callId = null;
						moderatorId = room.moderatorId;
						username = room.username;
						roomName = room.name;
						callType = "groupcall";

						groupId = room.roomId;
						url = room.url;
						listener.dispatch(
								10007, null);
					}

					private void startPeopleCall(PeopleInfo person) {

						Log.TRACE(LOG_TAG, "");

						// Copies the live call's ids, names and type from the recent entry before
						// dispatching 10007.
						callId = person.callId;
						moderatorId = person.hostId;
						// The url falls back from url to url1 to url2. If all three are null, url
						// is cleared.
						if (person.url != null) {
							url = person.url;
						} else if (person.getUrl1() != null) {
							url = person.getUrl1();
						} else if (person.getUrl2() != null) {
							url = person.getUrl2();
						} else {
							url = null;
						}
						username = person.username;
						roomName = person.name;
						callType = person.callType;
						groupId = person.groupId;

						listener.dispatch(
								10007, null);
					}

					// Asks the listener for a new group call in a cached room that is not live,
					// with the room id as the only list item.
					private void startRoomGroupCall(int position) {
						ArrayList<String> ids = new ArrayList<String>();
						ids.add(((PrivateRoomInfo) getItem(position)).roomId);
						listener.dispatch(
								10004, ids);
					}

				});
			} else {
				Log.ERROR(LOG_TAG, "could not set onItemClickListener");
			}
		}

		/**
		 * Five header rows plus every item in every list, less the recent header while search
		 * text shifts it out. For example, 2 recent, 3 rooms, 1 favourite, 1 phone contact and 0
		 * secret people give 5 + 7 = 12 rows. Any change here has to stay in step with
		 * sectionOffset, getItem and adjustPosition.
		 */
		@Override
		public int getCount() {

			int count = searchText.isEmpty() ? 5 : 4;
			if (!recentPeople.isEmpty()) {
				count += recentPeople.size();
			}
			if (!favouritePeople.isEmpty()) {
				count += favouritePeople.size();
			}
			if (!secretPeople.isEmpty()) {
				count += secretPeople.size();
			}
			if (!roomList.isEmpty()) {
				count += roomList.size();
			}
			if (!phoneContacts.isEmpty()) {
				count += phoneContacts.size();
			}
			return count;
		}

		/**
		 * Returns the list item behind an adjusted position, or null for headers and for positions
		 * outside every section. Example: with 2 recent people and 3 rooms, the groups header is
		 * at 3, so position 4 returns roomList.get(0).
		 */
		@Override
		public Object getItem(int position) {

			if (sectionOffset(startOfRecent) < position
					&& recentPeople.size() > 0
					&& position < sectionOffset(startOfGroups)) {
				return recentPeople.get(position
						- (sectionOffset(startOfRecent) + 1));
			} else if (sectionOffset(startOfFriends) < position
					&& favouritePeople.size() > 0
					&& position < sectionOffset(startOfPhone)) {
				return favouritePeople.get(position
						- (sectionOffset(startOfFriends) + 1));
			} else if (sectionOffset(startOfGroups) < position
					&& roomList.size() > 0
					&& position < sectionOffset(startOfFriends)) {
				return roomList.get(position
						- (sectionOffset(startOfGroups) + 1));
			} else if (sectionOffset(startOfPhone) < position
					&& phoneContacts.size() > 0
					&& position < sectionOffset(startOfSecret)) {
				return phoneContacts.get(position
						- (sectionOffset(startOfPhone) + 1));
			} else if (sectionOffset(startOfSecret) < position
					&& secretPeople.size() > 0 && position < sectionOffset(endOfSections)) {
				return secretPeople.get(position
						- (sectionOffset(startOfSecret) + 1));
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows "invited" in light grey or "invite" in the phone contacts blue, from the contact's
		 * selected flag.
		 */
		private void setInviteState(boolean isInvited, TextView inviteText) {
			if (isInvited) {
				inviteText.setText(R.string.invited);
				inviteText.setTextColor(getResources().getColor(
						R.color.lightgray));
			} else {
				inviteText.setText(R.string.invite);
				inviteText
						.setTextColor(getResources()
								.getColor(
										R.color.lightblue_phone_contacts));
			}
		}

		/**
		 * Reuses a recycled row when given one and resets its shared parts. It then draws the row
		 * for the adjusted position as a header, person, room or phone contact.
		 */
		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {

			// view holder pattern,
			RowHolder holder = null;
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.v4_basic_popup_contact_list_element, null);

				holder = new RowHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.list_item_title);
				holder.contactParent = (RelativeLayout) convertView
						.findViewById(R.id.list_contact_parent);
				holder.titleRow = (RelativeLayout) convertView
						.findViewById(R.id.rel_item_title);
				holder.avatar = (RoundedImageView) convertView
						.findViewById(R.id.list_item_avatar);
				holder.text = (TextView) convertView
						.findViewById(R.id.list_item_text);
				holder.inviteFacebook = (ImageView) convertView
						.findViewById(R.id.invite_facebook_contacts);
				holder.syncContacts = (ImageView) convertView
						.findViewById(R.id.sync_contacts);
				holder.videoButton = (ImageButton) convertView
						.findViewById(R.id.button_vedio);

				holder.titleIcon = (ImageButton) convertView
						.findViewById(R.id.title_icon);
				holder.collapseArrow = (ImageView) convertView
						.findViewById(R.id.title_collapse);
				holder.joinButton = (ImageView) convertView
						.findViewById(R.id.btn_join);
				holder.liveText = (TextView) convertView
						.findViewById(R.id.live_text);
				holder.ppvPriceText = (TextView) convertView
						.findViewById(R.id.ppv_price_text);
				holder.redDot = (ImageView) convertView
						.findViewById(R.id.ic_red_dot);
				holder.inviteText = (TextView) convertView
						.findViewById(R.id.invite_txt);
				holder.adminText = (TextView) convertView
						.findViewById(R.id.adminTextView);

				convertView.setTag(holder);
			} else {
				// we've just avoided calling findViewById() on resource every
				// time
				// just use the viewHolder
				holder = (RowHolder) convertView.getTag();
			}
			// The admin and price labels are shown only by certain bindings, so each reuse starts
			// with them hidden.
			holder.adminText.setVisibility(View.GONE);
			holder.ppvPriceText.setVisibility(View.GONE);
			// A recycled secret header may have been collapsed to a hidden one-pixel row, so
			// normal visibility and height are restored before reuse.
			if (convertView.getVisibility() == View.GONE) {
				convertView.setVisibility(View.VISIBLE);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(params);
			}
			holder.avatar.setVisibility(View.VISIBLE);

			position = adjustPosition(position);
			// recent items
			if (position == sectionOffset(startOfRecent)) {

				showHeaderRow(holder);
				holder.title.setText(R.string.recentsection_title);

				if (recentExpanded) {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
			} else if (position > sectionOffset(startOfRecent)
					&& recentPeople.size() > 0
					&& position < sectionOffset(startOfGroups)) {
				PeopleInfo recent = (PeopleInfo) getItem(position);
				if (recent != null) {
					// bindContactRow sets the shared layout for every recent entry before the
					// binding for its call type adjusts it.
					bindContactRow(holder, recent);
					if (recent.callType == null) {
						bindCheckRow(holder, recent);
					} else if (recent.callType
							.equals("groupcall")) {
						bindRecentRow(holder, recent);
					} else {
						bindCallRow(holder, recent);
					}
				}
			} else if (position == sectionOffset(startOfFriends)) {

				showHeaderRow(holder);
				holder.title.setText(R.string.friendsection_title);

				if (friendsExpanded) {
					holder.collapseArrow
							.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseArrow
							.setBackgroundResource(R.drawable.ic_arrow_expand);
				}

			} else if (sectionOffset(startOfFriends) < position
					&& favouritePeople.size() > 0
					&& position < sectionOffset(startOfPhone)) {
				PeopleInfo person = (PeopleInfo) getItem(position);
				if (person != null) {

					holder.contactParent.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.GONE);
					holder.titleRow.setVisibility(View.GONE);
					holder.redDot.setVisibility(View.GONE);
					holder.inviteFacebook.setVisibility(View.GONE);
					holder.syncContacts.setVisibility(View.GONE);
					holder.liveText.setVisibility(View.GONE);
					holder.joinButton.setVisibility(View.GONE);
					holder.inviteText.setVisibility(View.GONE);
					holder.videoButton.setVisibility(View.VISIBLE);
					holder.videoButton
							.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);
					UiUtils.setFullName(holder.text, person.firstName,
							person.lastName);
					// The avatar comes from url1 when it is non-empty, else from url2. The image
					// options show the default avatar for an empty or failed URI.
					String url1 = person.getUrl1();
					if (url1 != null && !url1.isEmpty() && !url1.equals("")) {
						ImageLoader.getInstance().displayImage(url1,
								holder.avatar, imageOptions);

					} else {
						String url2 = person.getUrl2();
						ImageLoader.getInstance().displayImage(url2,
								holder.avatar, imageOptions);

					}
					holder.videoButton.setSelected(isSelected(person));
					// A collapsed row still takes its list position; only its content is hidden.
					if (friendsExpanded) {
						holder.contactParent.setVisibility(View.VISIBLE);
					} else {
						holder.contactParent.setVisibility(View.GONE);
					}
				}
			} else if (position == sectionOffset(startOfGroups)) {

				showHeaderRow(holder);
				holder.title.setText(R.string.groupsection_title);
				holder.redDot.setVisibility(View.GONE);
				holder.liveText.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.GONE);
				holder.inviteFacebook.setVisibility(View.GONE);
				holder.inviteText.setVisibility(View.GONE);
				holder.syncContacts.setVisibility(View.GONE);
				if (groupsExpanded) {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
			} else if (position > sectionOffset(startOfGroups)
					&& roomList.size() > 0
					&& position < sectionOffset(startOfFriends)) {
				PrivateRoomInfo room = (PrivateRoomInfo) getItem(position);
				showRoomRow(holder);

				if (room instanceof PrivateRoomInfo.FollowersRoom) {
					bindFollowers(holder);

				} else if (room instanceof PrivateRoomInfo.FavoritesRoom) {
					bindFavorites(holder);
				} else if (room instanceof PrivateRoomInfo.PayPerCallRoom) {
					bindPpvRoom(holder);

				} else {
					bindRoomRow(holder, room);
				}
				// A live room swaps its video button for the live badge and join button, after the
				// binding for its type has run.
				if (room.isLive) {
					showLiveControls(holder);
				}
				return convertView;
			} else if (position == sectionOffset(startOfPhone)) {
				showHeaderRow(holder);
				holder.title.setText(R.string.phonecontacts_title);
				holder.redDot.setVisibility(View.GONE);
				holder.liveText.setVisibility(View.GONE);
				holder.joinButton.setVisibility(View.GONE);
				holder.inviteFacebook.setVisibility(View.GONE);
				holder.inviteText.setVisibility(View.GONE);
				holder.syncContacts.setVisibility(View.GONE);
				if (phoneExpanded) {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
			} else if (position > sectionOffset(startOfPhone)
					&& phoneContacts.size() > 0
					&& position < sectionOffset(startOfSecret)) {
				ContactInfo contactInfo = (ContactInfo) getItem(position);
				if (contactInfo != null) {
					// The sync placeholder shows only its sync icon, with no name or avatar.
					if (contactInfo instanceof ContactInfo.SyncContacts) {
						holder.title.setVisibility(View.GONE);
						holder.titleRow.setVisibility(View.GONE);
						holder.redDot.setVisibility(View.GONE);
						holder.liveText.setVisibility(View.GONE);
						holder.joinButton.setVisibility(View.GONE);
						holder.videoButton.setVisibility(View.GONE);
						holder.inviteFacebook.setVisibility(View.GONE);

						holder.text.setText("");
						holder.syncContacts.setVisibility(View.VISIBLE);
						holder.avatar.setVisibility(View.GONE);
						if (phoneExpanded) {
							holder.contactParent.setVisibility(View.VISIBLE);
						} else {
							holder.contactParent.setVisibility(View.GONE);
						}
					} else {
						holder.contactParent.setVisibility(View.VISIBLE);
						holder.title.setVisibility(View.GONE);
						holder.titleRow.setVisibility(View.GONE);
						holder.redDot.setVisibility(View.GONE);
						holder.inviteFacebook.setVisibility(View.GONE);
						holder.syncContacts.setVisibility(View.GONE);
						holder.liveText.setVisibility(View.GONE);
						holder.joinButton.setVisibility(View.GONE);
						holder.videoButton.setVisibility(View.GONE);

						holder.inviteText.setVisibility(View.VISIBLE);
						// On a phone contact the selected flag records an invite already sent;
						// ResponseHandler sets it.
						setInviteState(contactInfo.isSelected(),
								holder.inviteText);
						String details = UiUtils.abbreviateFullName(
								contactInfo.firstname, contactInfo.lastname);
						UiUtils.setFullName(holder.text, details);
						ImageLoader.getInstance().displayImage(
								contactInfo.photoUri, holder.avatar,
								imageOptions);
						holder.videoButton.setSelected(false);
						if (phoneExpanded) {
							holder.contactParent.setVisibility(View.VISIBLE);
						} else {
							holder.contactParent.setVisibility(View.GONE);
						}
					}
				}
			} else if (position == sectionOffset(startOfSecret)) {
				holder.title.setText(R.string.secretsection_title);
				showHeaderRow(holder);

				if (secretExpanded) {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_collapse);
				} else {
					holder.collapseArrow.setBackgroundResource(R.drawable.ic_arrow_expand);
				}
				// The secret header collapses to a hidden one-pixel row when the section is
				// disabled or has no people. The reset near the top of getView undoes this when
				// the view is reused.
				if (!CommonUtils.isSecretSectionEnabled()) {
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 1);
					convertView.setLayoutParams(params);
					convertView.setVisibility(View.GONE);
				}

				if (secretPeople.isEmpty()) {
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, 1);
					convertView.setLayoutParams(params);
					convertView.setVisibility(View.GONE);
				}
			} else if (position > sectionOffset(startOfSecret)
					&& secretPeople.size() > 0) {
				PeopleInfo secret = (PeopleInfo) getItem(position);
				if (secret != null) {
					holder.contactParent.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.GONE);
					holder.titleRow.setVisibility(View.GONE);
					holder.redDot.setVisibility(View.GONE);
					holder.inviteFacebook.setVisibility(View.GONE);
					holder.syncContacts.setVisibility(View.GONE);
					holder.liveText.setVisibility(View.GONE);
					holder.joinButton.setVisibility(View.GONE);
					holder.inviteText.setVisibility(View.GONE);
					holder.videoButton.setVisibility(View.VISIBLE);
					holder.videoButton
							.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);
					String details = UiUtils.abbreviateFullName(
							secret.firstName, secret.lastName);
					UiUtils.setFullName(holder.text, details);
					String url1 = secret.getUrl1();
					if (url1 != null && !url1.isEmpty() && !url1.equals("")) {
						ImageLoader.getInstance().displayImage(url1,
								holder.avatar, imageOptions);
					} else {
						String url2 = secret.getUrl2();
						ImageLoader.getInstance().displayImage(url2,
								holder.avatar, imageOptions);
					}
					holder.videoButton.setSelected(isSelected(secret));
					if (secretExpanded) {
						holder.contactParent.setVisibility(View.VISIBLE);
					} else {
						holder.contactParent.setVisibility(View.GONE);
					}
				}
			} else {
				return null;
			}

			return convertView;
		}

		/**
		 * Gives the position of a section's header row: its id plus the sizes of all earlier
		 * sections. Example: with 2 recent people, 3 rooms and 1 favourite, startOfFriends gives 2
		 * + 2 + 3 = 7 and startOfPhone gives 3 + 2 + 3 + 1 = 9. endOfSections equals the row count
		 * while no search is active.
		 */
		private int sectionOffset(int sectionId) {

			int offset = 0;
			offset = offset + sectionId;

			for (int i = 0; i < sectionId; i++) {
				switch (i) {
				case startOfRecent:
					offset = offset + recentPeople.size();
					break;
				case startOfGroups:
					offset = offset + roomList.size();
					break;
				case startOfFriends:
					offset = offset + favouritePeople.size();
					break;
				case startOfPhone:
					offset = offset + phoneContacts.size();
					break;
				case startOfSecret:
					offset = offset + secretPeople.size();
					break;
				}
			}
			return offset;
		}

		/**
		 * Picks the binding for a non-group recent call by its type. Other types keep the layout
		 * bindContactRow set.
		 */
		private void bindCallRow(RowHolder holder, PeopleInfo person) {
			if (person.callType.equals("privategroupcall")) {
				bindGroupRow(holder, person);
			} else if (person.callType.equals("privategroupcallfav")) {
				bindPrivateRow(holder, person);
			} else if (person.callType.equals("publiccall")) {
				bindPublicRow(holder, person);
			} else if (person.callType.equals("ppvpubliccall")) {
				bindPpvRow(holder, person);
			}
		}

		/**
		 * While search text is present, every non-negative position moves up by one, so adapter
		 * row 0 maps to layout position 1. During a search filterRecent leaves the recent list
		 * empty, so position 0 is the recent header and position 1 is the groups header. The shift
		 * therefore makes the groups header the first visible row. getView and the click listener
		 * both apply this shift, and must keep doing so together.
		 */
		private int adjustPosition(int position) {
			if (!searchText.isEmpty()) {
				if (position >= 0) {

					position++;
				}
			}
			return position;
		}

		/**
		 * Header rows hide the contact part and show the title with its collapse arrow.
		 */
		private void showHeaderRow(RowHolder holder) {
			holder.contactParent.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.titleRow.setVisibility(View.VISIBLE);
			holder.titleIcon.setVisibility(View.GONE);
			holder.collapseArrow.setVisibility(View.VISIBLE);

		}

		private void showCollapsibleHeader(RowHolder holder) {
			holder.contactParent.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.titleRow.setVisibility(View.VISIBLE);
			holder.titleIcon.setVisibility(View.VISIBLE);
			holder.collapseArrow.setVisibility(View.GONE);
		}

		/**
		 * A live pay-per-call entry shows the caller's name, the live controls and the price
		 * label. Otherwise the row looks like the fixed pay-per-call room.
		 */
		private void bindPpvRow(RowHolder holder, PeopleInfo person) {
			if (person.isLive) {
				String details = UiUtils.abbreviateFullName(
						person.getFirstName(), person.getLastName());
				UiUtils.setFullName(holder.text, details);
				showLiveControls(holder);
				holder.ppvPriceText.setVisibility(View.VISIBLE);
			} else {
				bindPpvRoom(holder);
			}
		}

		private void bindPpvRoom(RowHolder holder) {

			holder.avatar.setImageResource(R.drawable.ic_ppv);
			holder.text.setText(getResources().getString(
					R.string.paypercall_title_lowercase));
			hideRowControls(holder);
		}

		private void bindPublicRow(RowHolder holder, PeopleInfo person) {

			if (person.isLive) {
				String details = UiUtils.abbreviateFullName(
						person.getFirstName(), person.getLastName());
				UiUtils.setFullName(holder.text, details);
				showLiveControls(holder);
			} else {
				bindFollowers(holder);
			}
		}

		/**
		 * Example: a followers count of 12 appends " (12)" to the label, while 0 shows the bare
		 * label.
		 */
		private void bindFollowers(RowHolder holder) {
			holder.avatar.setImageResource(R.drawable.ic_followers);
			if (profileInfo != null) {
				followersCount = profileInfo.followersCount;
			}
			holder.text
					.setText(getResources().getString(
							R.string.allfollowers_title_lowercase)
							+ (followersCount > 0 ? " (" + followersCount + ")"
									: ""));
			hideRowControls(holder);
		}

		private void bindPrivateRow(RowHolder holder, PeopleInfo person) {

			if (person.isLive) {
				String details = UiUtils.abbreviateFullName(
						person.getFirstName(), person.getLastName());
				UiUtils.setFullName(holder.text, details);
				showLiveControls(holder);
			} else {
				bindFavorites(holder);
			}
		}

		/**
		 * The count is friendPeople's size, which only filterFriends fills, so it stays 0 until
		 * the first filter runs.
		 */
		private void bindFavorites(RowHolder holder) {
			holder.avatar.setImageResource(R.drawable.ic_star);
			holder.text
					.setText(getResources().getString(
							R.string.allfavorites_title_lowercase)
							+ (friendPeople.size() > 0 ? " ("
									+ friendPeople.size() + ")" : ""));
			hideRowControls(holder);
		}

		/**
		 * A live group reads as the group call text followed by the name. Otherwise the row shows
		 * just the name with the video button.
		 */
		private void bindGroupRow(RowHolder holder, PeopleInfo person) {

			UiUtils.setFullName(holder.text, person.name);
			if (person.isLive) {
				String details = UiUtils.getFullName(person.name);
				details = getResources()
						.getString(R.string.group_call)
						+ " " + details;
				holder.text.setText(UiUtils.abbreviateFullName(details));
				showLiveControls(holder);
			} else {
				hideRowControls(holder);
			}
		}

		private void showLiveControls(RowHolder holder) {
			holder.liveText.setVisibility(View.VISIBLE);
			holder.joinButton.setVisibility(View.VISIBLE);
			holder.videoButton.setVisibility(View.GONE);
			holder.redDot.setVisibility(View.VISIBLE);
		}

		/**
		 * True when the cache holds an entry with this id that the signed-in user both owns and
		 * moderates.
		 */
		private boolean isUserInGroup(String groupId) {
			boolean isMember = false;
			List<UserContact> contact = CacheHelper
					.getInstance(context)
					.getUserContactDao()
					.queryBuilder()
					.where(UserContactDao.Properties.ModeratorId.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
							UserContactDao.Properties.UserId.eq("" + groupId))
					.list();
			if (contact != null && !contact.isEmpty()) {
				isMember = true;
			}
			return isMember;
		}

		/**
		 * Binds recent group-call entries. The admin label shows when the user moderates the group
		 * (live) or is its host (not live).
		 */
		private void bindRecentRow(RowHolder holder, PeopleInfo recent) {

			if (recent.isLive) {
				UiUtils.setFullName(holder.text,
						UiUtils.abbreviateFullName(recent.name));
				showLiveControls(holder);
				if (isUserInGroup(recent.groupId)) {
					holder.adminText.setVisibility(View.VISIBLE);
				}
			} else {
				UiUtils.setFullName(holder.text,
						UiUtils.abbreviateFullName(recent.name));

				String url1 = recent.getUrl1();

				if (url1 != null && !url1.isEmpty() && !url1.equals("")) {
					ImageLoader.getInstance().displayImage(url1, holder.avatar,
							imageOptions);
				} else {
					String url2 = recent.getUrl2();
					ImageLoader.getInstance().displayImage(url2, holder.avatar,
							imageOptions);

				}
				if (recent.hostId != null
						&& recent.hostId.equals("" + OncamApplication.getInstance().getSession().getUser().getUserId())) {
					holder.adminText.setVisibility(View.VISIBLE);

				}
				hideRowControls(holder);
			}
		}

		private void showRoomRow(RowHolder holder) {
			holder.contactParent.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.titleRow.setVisibility(View.GONE);
			if (groupsExpanded) {
				holder.contactParent.setVisibility(View.VISIBLE);
			} else {
				holder.contactParent.setVisibility(View.GONE);
			}
		}

		/**
		 * Shows the room's name and image, plus the admin label when the signed-in user moderates
		 * the room.
		 */
		private void bindRoomRow(RowHolder holder, Object roomObject) {
			PrivateRoomInfo room = (PrivateRoomInfo) roomObject;
			if (room != null) {
				UiUtils.setFullName(holder.text, room.name);

				ImageLoader.getInstance().displayImage(room.url, holder.avatar,
						imageOptions);
				if (room.moderatorId != null
						&& room.moderatorId.equals(""
								+ OncamApplication.getInstance().getSession().getUser().getUserId())) {
					holder.adminText.setVisibility(View.VISIBLE);
				}
				hideRowControls(holder);
			}
		}

		/**
		 * Returns a row to its resting state: no live badge, invite or sync controls, and an
		 * unselected video button.
		 */
		private void hideRowControls(RowHolder holder) {
			holder.redDot.setVisibility(View.GONE);
			holder.liveText.setVisibility(View.GONE);
			holder.joinButton.setVisibility(View.GONE);
			holder.inviteFacebook.setVisibility(View.GONE);
			holder.inviteText.setVisibility(View.GONE);
			holder.syncContacts.setVisibility(View.GONE);
			holder.videoButton.setVisibility(View.VISIBLE);
			holder.videoButton.setSelected(false);
			holder.videoButton.setBackgroundResource(R.drawable.ic_video_selector);
		}

		/**
		 * Draws a selectable person, with the checkbox state taken from positions.
		 */
		private void bindCheckRow(RowHolder holder, PeopleInfo recent) {
			UiUtils.setFullName(
					holder.text,
					UiUtils.abbreviateFullName(recent.firstName, recent.lastName));
			holder.videoButton.setSelected(isSelected(recent));
		}

		/**
		 * Common layout for every recent entry. Group calls take their avatar from url1 only;
		 * other entries fall back to url2 when url1 is null or empty. Visibility follows
		 * recentExpanded.
		 */
		private void bindContactRow(RowHolder holder, PeopleInfo person) {
			holder.contactParent.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.titleRow.setVisibility(View.GONE);
			holder.joinButton.setVisibility(View.GONE);
			holder.redDot.setVisibility(View.GONE);
			holder.liveText.setVisibility(View.GONE);
			holder.ppvPriceText.setVisibility(View.GONE);
			holder.videoButton.setVisibility(View.VISIBLE);
			holder.videoButton
					.setBackgroundResource(R.drawable.oncam_popup_checkbox_selector);
			holder.inviteFacebook.setVisibility(View.GONE);
			holder.syncContacts.setVisibility(View.GONE);

			if (person.callType == null
					|| !person.callType.equals("groupcall")) {
				if (person.getUrl1() != null && !person.getUrl1().isEmpty()) {
					ImageLoader.getInstance().displayImage(person.getUrl1(),
							holder.avatar, imageOptions);
				} else {
					ImageLoader.getInstance().displayImage(person.getUrl2(),
							holder.avatar, imageOptions);
				}

			} else {
				ImageLoader.getInstance().displayImage(person.getUrl1(),
						holder.avatar, imageOptions);
			}
			if (recentExpanded) {
				holder.contactParent.setVisibility(View.VISIBLE);
			} else {
				holder.contactParent.setVisibility(View.GONE);
			}
		}

		/**
		 * Always returns true, so forward redraws after every call.
		 */
		public boolean filterByText(String value) {
			Log.TRACE(LOG_TAG, "performFilter(" + value + ")");

			UserContactDao dao = CacheHelper.getInstance(context)
					.getUserContactDao();
			// Order matters. filterRecent must fill recentPeople first, because filterFavorites
			// (through findLiveHost) and filterRooms (through isLiveGroup) look up live calls in
			// recentPeople.
			filterRecent(value, dao);
			filterFavorites(value, dao);
			filterFriends(dao);
			filterRooms(value, dao);
			filterPhoneContacts(value);
			return true;
		}

		/**
		 * Keeps the contacts whose abbreviated name contains the text, both lower-cased with the
		 * current locale. Null or empty text keeps all of them.
		 */
		private void filterPhoneContacts(String value) {
			if (allPhoneContacts != null) {
				phoneContacts.clear();
				if (value != null && !value.isEmpty()) {
					for (ContactInfo contact : allPhoneContacts) {
						String fullName = UiUtils.abbreviateFullName(
								contact.firstname, contact.lastname);
						value = value.toLowerCase(getResources()
								.getConfiguration().locale);
						if (fullName
								.toLowerCase(
										getResources().getConfiguration().locale)
								.contains(value)) {
							phoneContacts.add(contact);
						}
					}
				} else {
					phoneContacts.addAll(allPhoneContacts);
				}
			}
		}

		/**
		 * Rebuilds recent only when the text is empty: first the live entries, then the others,
		 * each sorted with ListSorter.sortByLastContactedDesc, and each user id added at most
		 * once. With text the list stays empty, which adjustPosition relies on.
		 */
		private void filterRecent(String value, UserContactDao dao) {
			Log.TRACE(LOG_TAG, "filterRecent(" + value + ")");

			recentPeople.clear();
			if (value.isEmpty()) {
				Set<String> dedup = new HashSet<String>();
				// Whether the current user moderates any live call, checked once before the
				// non-live pass.
				boolean hasLiveCallers = hasLiveCallers(dao);

				// With empty text the LIKE pattern is "%%", which matches any non-null full name.
				List<UserContact> recentLive = dao
						.queryBuilder()
						.where(UserContactDao.Properties.Section
								.eq("0"),
								UserContactDao.Properties.IsLive.eq(1),
								UserContactDao.Properties.ContactOwner
										.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
								UserContactDao.Properties.FullName.like("%"
										+ value + "%")).list();

				if (recentLive != null) {
					ArrayList<PeopleInfo> sortedRecentLive = new ArrayList<PeopleInfo>();
					for (UserContact contact : recentLive) {

						if (!dedup.contains("" + contact.getUserId())) {
							dedup.add("" + contact.getUserId());
							PeopleInfo peopleInfo = new PeopleInfo(contact);
							sortedRecentLive.add(peopleInfo);
						}

					}
					ListSorter.sortByLastContactedDesc(sortedRecentLive);
					recentPeople.addAll(sortedRecentLive);
				} else {
					Log.DEBUG(LOG_TAG, "null recentLiveList");
				}

				List<UserContact> recents = dao
						.queryBuilder()
						.where(UserContactDao.Properties.Section
								.eq("0"),
								UserContactDao.Properties.IsLive.eq(0),
								UserContactDao.Properties.ContactOwner
										.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
								UserContactDao.Properties.FullName.like("%"
										+ value + "%")).list();
				if (recents != null) {
					ArrayList<PeopleInfo> sortedRecents = new ArrayList<PeopleInfo>();
					for (UserContact contact : recents) {

						// Skips entries already covered by a live call (see isShadowed) and
						// entries whose contact type is media.
						if (!isShadowed(contact, recentLive)
								&& !contact.getContactType().equals(
										"media")) {
							// Public and favourites calls the user moderated are added here only
							// while the user has no live call of their own.
							if (!hasLiveCallers
									&& contact.getCalltype() != null
									&& contact.getModeratorId() != null
									&& (contact.getCalltype().equals(
											"publiccall") || contact
											.getCalltype()
											.equals("privategroupcallfav"))
									&& contact
											.getModeratorId()
											.equals(CommonUtils
													.getCurrentUserId())) {
								if (!dedup.contains("" + contact.getUserId())) {
									dedup.add("" + contact.getUserId());

									PeopleInfo peopleInfo = new PeopleInfo(
											contact);
									sortedRecents.add(peopleInfo);
								}

							}
							// Any entry not of privategroupcall type is added here; the dedup set
							// stops a contact added above from appearing twice.
							if (contact.getCalltype() == null
									|| !contact.getCalltype().equals(
											"privategroupcall")) {
								if (!dedup.contains("" + contact.getUserId())) {
									dedup.add("" + contact.getUserId());

									PeopleInfo peopleInfo = new PeopleInfo(
											contact);
									sortedRecents.add(peopleInfo);
								}
							}
						}

					}
					ListSorter.sortByLastContactedDesc(sortedRecents);
					// Appended after the live entries, so live calls always lead the section.
					recentPeople.addAll(recentPeople.size(), sortedRecents);
				} else {
					Log.DEBUG(LOG_TAG, "null recentNotLiveList");
				}
			}

		}

		/**
		 * Fills friendPeople, which only supplies the favourites count. It ignores the query,
		 * skips the OnSupport Team entry by name and keeps each user id once.
		 */
		private void filterFriends(UserContactDao dao) {
			Log.TRACE(LOG_TAG, "filterAllFriends()");

			friendPeople.clear();
			Set<String> dedup = new HashSet<String>();
			List<UserContact> friends = dao.queryBuilder()
					.where(UserContactDao.Properties.Section.eq("1"),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
					.list();
			if (friends != null) {
				for (UserContact friend : friends) {
					PeopleInfo peopleInfo = new PeopleInfo(friend);
					if (!"OnSupport Team".equalsIgnoreCase(peopleInfo.name)) {
						if (!dedup.contains(friend.getUserId())) {
							dedup.add(friend.getUserId());
							friendPeople.add(peopleInfo);
						}

					}
				}
			} else {
				Log.DEBUG(LOG_TAG, "null all friends");
			}
			sortByName(friendPeople);
		}

		/**
		 * Keeps favourites whose name matches the text, sorted by name. A favourite hosting a live
		 * call is replaced by that live recent entry. While searching, recentPeople is empty, so
		 * no replacement happens.
		 */
		private void filterFavorites(String value, UserContactDao dao) {
			Log.TRACE(LOG_TAG, "filterFavorites(" + value + ")");

			favouritePeople.clear();
			List<UserContact> contacts = dao
					.queryBuilder()
					.where(UserContactDao.Properties.Section
							.eq("1"),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
							UserContactDao.Properties.FullName.like("%" + value
									+ "%")).list();
			if (contacts != null) {
				for (UserContact contact : contacts) {
					PeopleInfo peopleInfo = new PeopleInfo(contact);
					PeopleInfo liveHostOrPeopleInfo = findLiveHost(contact);

					if (liveHostOrPeopleInfo == null) {
						liveHostOrPeopleInfo = peopleInfo;
					}

					favouritePeople.add(liveHostOrPeopleInfo);
				}
			} else {
				Log.DEBUG(LOG_TAG, "null peopleInfos");
			}
			sortByName(favouritePeople);
		}

		/**
		 * Rebuilds roomList from cached rooms whose names match, marking a room live when a live
		 * recent entry has its id as groupId. Empty text puts the fixed rooms first and the
		 * name-sorted cached rooms after them. With text, a fixed room appears only when its label
		 * contains the text, and it is sorted together with the cached rooms.
		 */
		private void filterRooms(String value, UserContactDao dao) {
			Log.TRACE(LOG_TAG, "filterRoom(" + value + ")");

			roomList.clear();
			List<UserContact> privateRooms = dao
					.queryBuilder()
					.where(UserContactDao.Properties.Section.eq("2"),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
							UserContactDao.Properties.FullName.like("%" + value
									+ "%")).list();
			ArrayList<PrivateRoomInfo> tempPrivateRoomInfos = new ArrayList<PrivateRoomInfo>();
			if (privateRooms != null) {
				PrivateRoomInfo room;
				for (UserContact contact : privateRooms) {
					room = new PrivateRoomInfo(contact);
					if (isLiveGroup(contact)) {
						room.isLive = true;

					}

					tempPrivateRoomInfos.add(room);
				}
			} else {
				Log.DEBUG(LOG_TAG, "null peopleInfos");
			}
			// Whitespace-only text also takes this branch.
			if (value == null || value.trim().length() < 1) {
				addSpecialRooms();

				Collections.sort(tempPrivateRoomInfos, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareRooms((PrivateRoomInfo) lhs,
								(PrivateRoomInfo) rhs);
					}

					public int compareRooms(PrivateRoomInfo lhs,
							PrivateRoomInfo rhs) {

						int compareResult = -1;
						if (lhs != null && rhs != null && lhs.name != null
								&& rhs.name != null) {
							compareResult = lhs.name
									.compareToIgnoreCase(rhs.name);
						}

						return compareResult;
					}

				});
				roomList.addAll(tempPrivateRoomInfos);
			} else {
				value = value.trim().toLowerCase(
						getResources().getConfiguration().locale);
				// A fixed room is offered when its label, lower-cased with the current locale,
				// contains the trimmed, lower-cased text.
				if (getResources()
						.getString(R.string.allfollowers_title_lowercase)
						.toLowerCase(
								getResources().getConfiguration().locale)
						.contains(value)) {
					tempPrivateRoomInfos
							.add(resolveLiveRoom(new PrivateRoomInfo.FollowersRoom()));
				}
				if (getResources()
						.getString(R.string.allfavorites_title_lowercase)
						.toLowerCase(
								getResources().getConfiguration().locale)
						.contains(value)) {
					tempPrivateRoomInfos
							.add(resolveLiveRoom(new PrivateRoomInfo.FavoritesRoom()));
				}
				if (isPpvAllowed()
						&& getResources()
								.getString(
										R.string.paypercall_title_lowercase)
								.toLowerCase(
										getResources()
												.getConfiguration().locale)
								.contains(value)) {
					tempPrivateRoomInfos
							.add(resolveLiveRoom(new PrivateRoomInfo.PayPerCallRoom()));
				}
				Collections.sort(tempPrivateRoomInfos, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareRooms((PrivateRoomInfo) lhs,
								(PrivateRoomInfo) rhs);
					}

					// Null rooms and null names count as empty strings, so they sort first.
					public int compareRooms(PrivateRoomInfo lhs,
							PrivateRoomInfo rhs) {

						String lhsName = "";
						String rhsName = "";
						if (lhs != null) {
							lhsName = lhs.name != null ? lhs.name : "";
						}
						if (rhs != null) {
							rhsName = rhs.name != null ? rhs.name : "";
						}

						return lhsName.compareToIgnoreCase(rhsName);
					}
				});
				roomList.addAll(tempPrivateRoomInfos);
			}
		}

		private boolean isGroupOwnerOf(UserContact contact) {
			boolean isGroupOwner = false;
			for (PeopleInfo person : recentPeople) {
				if (person.groupId != null
						&& person.groupId.equals(contact.getUserId())) {
					isGroupOwner = true;
					break;
				}
			}
			return isGroupOwner;
		}

		/**
		 * True when a live recent entry's groupId equals the contact's user id.
		 */
		private boolean isLiveGroup(UserContact contact) {
			boolean isLiveGroup = false;
			for (PeopleInfo person : recentPeople) {
				if (person.isLive && person.groupId != null
						&& person.groupId.equals(contact.getUserId())) {
					isLiveGroup = true;
					break;
				}
			}
			return isLiveGroup;
		}

		/**
		 * True when a live entry already stands for this contact. That holds when the contact is
		 * among a live privategroupcall's participants, moderates a live call, or is the group of
		 * a live groupcall while itself a groupcall entry.
		 */
		private boolean isShadowed(UserContact contact,
				List<UserContact> recentLive) {

			for (UserContact live : recentLive) {
				if (live.getCalltype() != null
						&& live.getCalltype().equals(
								"privategroupcall")) {
					String[] ids = live.getGroupParticipantsIdsAsArray();
					for (String id : ids) {
						if (id.equals(contact.getUserId())) {
							return true;
						}
					}

				} else {
					if (live.getModeratorId() != null
							&& live.getModeratorId().equals(
									contact.getUserId())) {
						return true;
					} else if (live.getCalltype() != null
							&& contact.getCalltype() != null
							&& live.getCalltype().equals(
									"groupcall")
							&& live.getCalltype()
									.equals(contact.getCalltype())
							&& live.getGroupId() != null
							&& contact.getUserId().equals(live.getGroupId())) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Returns the first live recent entry hosted by this contact that is not a group or
		 * private group call, or null when there is none.
		 */
		private PeopleInfo findLiveHost(UserContact contact) {
			PeopleInfo contactAsPeopleInfo = null;
			for (PeopleInfo person : recentPeople) {
				if (person.isLive
						&& (person.callType == null
								|| !((person.callType
										.equals("groupcall") || person.callType
										.equals("privategroupcall"))))
						&& person.hostId != null
						&& person.hostId.equals(contact.getUserId())) {
					contactAsPeopleInfo = person;
					break;
				}
			}
			return contactAsPeopleInfo;
		}

		private void filterSecret(String value, UserContactDao dao) {
			Log.TRACE(LOG_TAG, "filterSecret(" + value + ")");

			secretPeopleCache.clear();
			List<UserContact> contacts = dao
					.queryBuilder()
					.where(UserContactDao.Properties.Section
							.eq("3"),
							UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
							UserContactDao.Properties.FullName.like("%" + value
									+ "%")).list();
			if (contacts != null) {
				for (UserContact contact : contacts) {
					PeopleInfo peopleInfo = new PeopleInfo(contact);
					secretPeopleCache.add(peopleInfo);
				}
			} else {
				Log.DEBUG(LOG_TAG, "null peopleInfos");
			}
		}

		/**
		 * Copies sectionTitles into a new array on each call.
		 */
		public String[] getSectionTitles() {
			String[] stringArray = new String[sectionTitles.size()];
			for (int i = 0; i < sectionTitles.size(); i++) {
				stringArray[i] = sectionTitles.get(i);
			}

			return stringArray;
		}

		/**
		 * Index 0 maps to the top and index 1 to the groups header. An initial maps to the row of
		 * the first favourite whose trimmed name starts with it. Example: titles Recent, Groups,
		 * A, M, Invite, with favourites Ann and Mia, 2 recent people and 3 rooms, send index 3 to
		 * row 7 + 2 = 9. The invite index and initials with no match give 0.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {

			if (sectionIndex == 0) {
				return 0;
			} else if (sectionIndex == 1) {
				return sectionOffset(startOfGroups);
			} else if (sectionIndex < sectionTitles.size() - 1) {

				// favouritePeople comes from the last filter while the initials come from the
				// cache, so an initial may match no favourite and fall through to 0.
				for (int i = 0; i < favouritePeople.size(); i++) {
					if (favouritePeople.get(i) != null) {
						PeopleInfo peopleInfo = favouritePeople.get(i);
						String fullName = "";
						if (peopleInfo.getFirstName() != null) {
							fullName = fullName + peopleInfo.getFirstName();
						}
						if (peopleInfo.getLastName() != null) {
							fullName = fullName + " " + peopleInfo.getLastName();
						}
						fullName = fullName.trim();
						if (fullName.length() > 0) {
							String firstCharacter = fullName.substring(0, 1)
									.toUpperCase();
							if (firstCharacter.equalsIgnoreCase(sectionTitles
									.get(sectionIndex))) {

								return sectionOffset(startOfFriends) + (i + 1);
							}
						}
					}

				}
			}

			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			if (position == 0) {
				return 1;
			}

			return 0;
		}

		/**
		 * Passes the invite dialog result to ContactsManager, which reports back to
		 * ResponseHandler.
		 */
		@Override
		public void onOptionSelected(final int requestCode,
				final Intent intent) {
			ContactsManager.INSTANCE.handleInviteResult(context,
					new ResponseHandler(), requestCode, intent);
		}

		private class ResponseHandler extends IOncamHTTPResponse.Stub {

			@Override
			public void onResult(final boolean requestSuccess,
					final HTTPObject dataObject, Bundle information)
					throws RemoteException {
				Log.TRACE(LOG_TAG, "onResult");

				Log.TRACE(LOG_TAG, "run");

				// Looks the row up again by the stored position and marks it invited only if it is
				// still a phone contact.
				Object item = getItem(clickedPosition);
				if (requestSuccess && item instanceof ContactInfo) {
					((ContactInfo) item).setSelected(true);
					notifyDataSetChanged();
				}

			}

			@Override
			public void onBulkResult(final boolean requestSuccess,
					final HTTPObject[] dataObjects, final Bundle information)
					throws RemoteException {
			}

			/**
			 * Errors are logged and handed to OncamApplication.exceptionTrap, and the row stays
			 * un-invited.
			 */
			@Override
			public void onError(ParcelableException exception)
					throws RemoteException {
				Log.ERROR(LOG_TAG, "onError");
				exception.getException().printStackTrace();
				OncamApplication.exceptionTrap(exception.getException());
			}
		}
	}

	/**
	 * Draws sectionTitles as the side index; loadContacts installs the handler for taps on it.
	 */
	class SectionIndexAdapter extends BaseAdapter {

		public SectionIndexAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return sectionTitles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			// view holder pattern,
			IndexHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_index_item, null);
				holder = new IndexHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.indexItemTextView);
				convertView.setTag(holder);
			} else {
				holder = (IndexHolder) convertView.getTag();
			}
			holder.label.setText(sectionTitles.get(position));

			return convertView;
		}

		class IndexHolder {
			TextView label;
		}

	}

	/**
	 * Builds Recent, Groups, the favourites' initials and Invite, notifying the index after each
	 * stage. Example: favourites "ann lee", "Bob" and "al" give Recent, Groups, A, B, Invite.
	 */
	private void loadSectionTitles() {

		sectionTitles.clear();
		sectionTitles.add(context.getResources().getString(
				R.string.recent));

		sectionTitles.add(context.getResources().getString(
				R.string.groups));
		if (sectionAdapter != null) {
			sectionAdapter.notifyDataSetChanged();
		}

		List<UserContact> favorites = CacheHelper
				.getInstance(context)
				.getUserContactDao()
				.queryBuilder()
				.where(UserContactDao.Properties.Section
						.eq("1"),
						UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())))
				.list();
		if (favorites != null && !favorites.isEmpty()) {

			String alphabet = "";
			// TreeSet drops repeated initials and keeps them in natural string order.
			Set<String> alphabetSet = new TreeSet<String>();

			for (UserContact contact : favorites) {
				if (contact != null) {
					alphabet = "";
					if (contact.getFirstName() != null) {
						alphabet = alphabet + contact.getFirstName();
					}
					if (contact.getLastName() != null) {
						alphabet = alphabet + " " + contact.getLastName();
					}
					alphabet = alphabet.trim();
					if (alphabet.length() > 0) {
						alphabet = alphabet.substring(0, 1).toUpperCase();
						alphabetSet.add(alphabet);
					}
				}
			}
			if (!alphabetSet.isEmpty()) {
				sectionTitles.addAll(alphabetSet);
				if (sectionAdapter != null) {
					sectionAdapter.notifyDataSetChanged();
				}
			}
		}
		sectionTitles.add(context.getResources().getString(
				R.string.invite));
		if (sectionAdapter != null) {
			sectionAdapter.notifyDataSetChanged();
		}

	}

	public void setPopupType(boolean isSearch) {
	}

	/**
	 * Applies a new query. Changed text refilters and redraws, while a submit hides the keyboard
	 * and clears focus. The side index is hidden while any text is present. loadContacts must have
	 * run first, since contactAdapter is used directly.
	 */
	@Override
	public boolean forward(boolean textChanged, boolean submittedQuery,
			String newText, ActivityResultListener resultListener) {

		searchText = newText;
		if (textChanged) {
			if (contactAdapter.filterByText(newText)) {
				contactAdapter.notifyDataSetChanged();
			}
		} else if (searchView != null) {
			InputMethodManager imm = (InputMethodManager) PublicCallPopupView.this.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			searchView.clearFocus();
		}
		if (newText != null && newText.length() > 0) {
			sectionListView.setVisibility(View.GONE);
		} else {
			sectionListView.setVisibility(View.VISIBLE);
		}
		return true;

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.DEBUG(LOG_TAG, "onQueryTextChange(" + newText + ")");

		// Trims the text and forwards only non-empty queries, so clearing the box keeps the last
		// filter until cancelSearch. Returning false lets SearchView do its default handling.
		newText = newText.trim();
		if (newText != null && !newText.isEmpty() && !newText.equals("")) {
			forward(true, false, newText, null);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		Log.DEBUG(LOG_TAG, "onQueryTextSubmit(" + newText + ")");

		// Forwards as a submit, which only hides the keyboard. Returning true from forward marks
		// the submit handled.
		return forward(false, false, newText, null);
	}

	public void getFriendsCount() {
		UiUtils.logLn(LOG_TAG + " -:- getFriendsCount ");

	}

	public void onSectionChanged(String firstSectionTitle, int selectedPosition) {

	}

	@SuppressWarnings("unused")
	private void keepAfter(ArrayList<String> list, int index) {
		Set<String> set = new HashSet<String>();

		for (int i = index + 1; i < list.size(); i++) {
			set.add(list.get(i));
		}

		list.clear();
		list.addAll(set);
	}

	/**
	 * True when the signed-in user's cache has a live recent entry that the current user
	 * moderates.
	 */
	private boolean hasLiveCallers(UserContactDao dao) {
		return !dao
				.queryBuilder()
				.where(UserContactDao.Properties.Section
						.eq("0"),
						UserContactDao.Properties.IsLive.eq(1),
						UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId())),
						UserContactDao.Properties.ModeratorId.eq(CommonUtils
								.getCurrentUserId())).list().isEmpty();
	}

	/**
	 * Handles taps on the selection strip. The strip's positions match indexes in positions, so
	 * the tapped person is removed by index and both lists are redrawn to clear its checkbox.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PeopleInfo clickedPeopleInfo = positions.remove(position);
			// Also drops any other entry with the same userid, so the person is fully deselected.
			deselect(clickedPeopleInfo);
			contactAdapter.notifyDataSetChanged();
			updateSelectedCallers();
		}
	}
}
