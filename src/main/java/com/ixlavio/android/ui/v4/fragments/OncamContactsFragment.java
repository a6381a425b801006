/*
 * Shows device contacts in a searchable, letter-sectioned list, queues contacts for SMS or e-mail
 * invites, and syncs phone contacts in the background. onCreateView keeps the views in fields, and
 * onActivityCreated then builds ContactsAdapter and starts loadContacts. The load callback fills
 * the adapter's full list, letter index and section titles, then reapplies the current filter.
 * Search text reaches the adapter through onQueryTextChange, forward and filter. Invite taps fill
 * mobileContacts or emailContacts, which invitePending and onActivityResult drain, SMS first. Sync
 * work runs on asyncThread, and its UI changes are posted back to the main-thread
 * AsyncNetworkThread instance.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ContactInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class OncamContactsFragment extends MeasuredListFragment implements SearchView.OnQueryTextListener, ResultForwarder {
	private static final String TAG = OncamContactsFragment.class.getSimpleName();
	/**
	 * Background worker taken from AsyncNetworkThread by suffix. syncPhoneContacts runs its
	 * blocking call here so the UI thread is not held.
	 */
	private AsyncNetworkThread asyncThread = AsyncNetworkThread.getInstance("_syncctc");
	private ContactsAdapter contactsAdapter = null;
	private DataSetManager dataSet = DataSetManager.getInstance(OncamApplication.getInstance());
	private DisplayImageOptions imageOptions;
	private ProgressBar progressBar;
	private RelativeLayout coachMarkLayout;
	private RelativeLayout coachMarkLayoutProgress;
	private TextView okayButton;
	private TextView privacyText;
	private Button scanQrButton;

	private SearchView searchView = null;
	/**
	 * Row that SyncResultCallback.onResult marks as invited. Any negative value, such as the
	 * initial -1, skips the marking.
	 */
	private int selectedPosition = -1;
	/**
	 * Contacts queued for an SMS invite by a row's invite button. The queue is marked selected and
	 * cleared when the SMS composer returns.
	 */
	private List<ContactInfo> mobileContacts = new ArrayList<ContactInfo>();
	/**
	 * Contacts queued for an e-mail invite. A contact lands here only when it has neither a mobile
	 * nor a home phone, and the queue is cleared when the e-mail composer returns.
	 */
	private List<ContactInfo> emailContacts = new ArrayList<ContactInfo>();

	/**
	 * Switches a label between the grey "invited" style and the blue "invite" style. getView
	 * applies this to the row's inviteText view.
	 */
	private void setInviteState(boolean invited, TextView inviteButton) {
		if (invited) {
			inviteButton.setBackgroundResource(R.drawable.btn_circular_grey);
			inviteButton.setText(R.string.invited);
			inviteButton.setTextColor(getResources().getColor(R.color.text_gray));
		} else {
			inviteButton.setBackgroundResource(R.drawable.btn_circular_blue);
			inviteButton.setText(R.string.invite);
			inviteButton.setTextColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.TRACE(TAG, "");
		switch (requestCode) {
		case ContactsManager.SMS_REQUEST_CODE:
			// phone contacts were invited; continue with the pending e-mail contacts
			for (ContactInfo contactInfo : mobileContacts) {
				contactInfo.setSelected(true);
			}
			// Clearing the SMS queue before the e-mail step keeps invitePending from reopening the
			// SMS composer for the same contacts.
			mobileContacts.clear();
			if (!emailContacts.isEmpty()) {
				inviteEmailContacts();
			}
			// Refreshes the rows so the contacts just marked selected show their invited label and
			// a disabled button.
			contactsAdapter.notifyDataSetChanged();
			break;
		case ContactsManager.EMAIL_REQUEST_CODE:
			// e-mail contacts were invited
			for (ContactInfo contactInfo : emailContacts) {
				contactInfo.setSelected(true);
			}
			emailContacts.clear();
			contactsAdapter.notifyDataSetChanged();
			break;
		// The invite result goes to ContactsManager with a new callback, whose onResult refreshes
		// the list on the main thread.
		case ContactsManager.INVITE_CONTACT_REQUEST_CODE:
			ContactsManager.INSTANCE.handleInviteResult(getActivity(), new SyncResultCallback(), resultCode, intent); 
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The menu is registered but kept hidden, and onViewCreated's hideSearch turns it off
		// again until showSearch is called.
		setHasOptionsMenu(true);
		setMenuVisibility(false);
		// Rows show the default avatar while loading, for an empty URI and on failure. Photos are
		// cached in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.TRACE(TAG, "");
		Bundle bundle;
		// Saved state takes priority over the arguments, and the launching activity's extras are
		// the last fallback. If there is no bundle or no "userId" key, the session's user id is
		// used.
		if (savedInstanceState == null) {
			bundle = getArguments();
		} else {
			bundle = savedInstanceState;
		}
		if ( bundle == null ) {
			bundle = getActivity().getIntent().getExtras();
		}
		final int blurUserId =
				bundle != null ? bundle.getInt("userId", OncamApplication.getInstance().getSession().getUserId())
						: OncamApplication.getInstance().getSession().getUserId();
		// The adapter must exist before loadContacts(), because its callback writes straight into
		// contactsAdapter.
		contactsAdapter = new ContactsAdapter(dataSet, blurUserId);
		setAdapterSafely(contactsAdapter);
		loadContacts(blurUserId);
		// OKAY hides the coach mark and shows its progress variant. syncPhoneContacts later hides
		// both on success, or brings the coach mark back on error so the user can retry.
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "User clicked 'OKAY' button");
				coachMarkLayout.setVisibility(View.GONE);
				coachMarkLayoutProgress.setVisibility(View.VISIBLE);
				syncPhoneContacts();
			}
		});
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.TRACE(TAG, "User clicked 'Privacy Policy' text");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oncam_web_privacy)));
				startActivity(i);
			}
		});
		// The sync coach mark is offered only inside OncamContactsFavouritesActivity and only
		// while contacts have not been synced.
		if (getActivity() instanceof OncamContactsFavouritesActivity) {
			if (ContactsManager.hasSyncedContacts()) {
				Log.DEBUG(TAG, "user have already synced contacts");
			} else {
				Log.DEBUG(TAG, "user didnt sync contacts yet");
				coachMarkLayout.setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Views are stored in fields here because onActivityCreated, which runs after this method,
    	// attaches their listeners.
    	View view = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);
    	progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

		coachMarkLayout = (RelativeLayout) view.findViewById(R.id.coach_mark_layout);
		coachMarkLayoutProgress = (RelativeLayout) view.findViewById(R.id.coach_mark_layout_progress);
		okayButton = (TextView)view.findViewById(R.id.button_okay);
		privacyText = (TextView) view.findViewById(R.id.bottom_text3);
		scanQrButton = (Button) view.findViewById(R.id.scan_qr_code);
		scanQrButton.setOnClickListener(new ScanQrClickListener());
		return view;
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchView = (SearchView) view.findViewById(R.id.contact_search_view);

		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

		searchView.setOnQueryTextListener(this);

		// Undoes the menu setup from onCreate, so the options menu stays off until showSearch is
		// called.
		hideSearch();

		// The searchTextView label stands in for the collapsed search. Tapping it expands the
		// SearchView, and it stays hidden while the search is open and reappears on close.
		getView().findViewById(R.id.searchTextView).setOnClickListener(new SearchClickListener());

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				searchView.clearFocus();
				getView().findViewById(R.id.searchTextView).setVisibility(View.VISIBLE);
				// Returning false lets SearchView carry out its default close handling after focus
				// is cleared.
				return false;
			}
		});
	}

	/**
	 * A text change refilters the adapter. Any other call, such as a submit, only hides the
	 * keyboard and moves focus to the list. It returns true in every case.
	 */
	@Override
	public boolean forward(boolean fromTextChanged, boolean fromButtonClick, String newText, ActivityResultListener listener) {
		if (fromTextChanged) {
			if (contactsAdapter != null) {
				// filter always returns true, so a text change always triggers a refresh.
				if (contactsAdapter.filter(newText)) {
					contactsAdapter.notifyDataSetChanged();
				}
			}
		} else {
			if (searchView != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				searchView.clearFocus();
				getListView().requestFocus();
			}
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.TRACE(TAG, "");
		super.onCreateOptionsMenu(menu, inflater);
		// Only the first item of the inflated menu is made visible.
		MenuItem mi = menu.getItem(0);
		mi.setVisible(true);
	}

	/**
	 * SMS invites are sent first. The e-mail invites then follow from onActivityResult once the
	 * SMS composer returns, so the two composers open one after the other.
	 */
	public void invitePending() {
		if (!mobileContacts.isEmpty()) {
			invitePhoneContacts();
		} else if (!emailContacts.isEmpty()) {
			inviteEmailContacts();
		}
	}

	public void inviteEmailContacts() {
		if (!emailContacts.isEmpty()) {
			// Each address is the contact's first non-null value among email, email1 and email2. A
			// contact with none of them leaves null in its slot, so the array length matches the
			// queue.
			String[] addressees = new String[emailContacts.size()];
			int idx = 0;
			for (ContactInfo contact : emailContacts) {
				String address = null;
				if (contact.email != null) {
					address = contact.email;
				} else if (contact.email1 != null) {
					address = contact.email1;
				} else if (contact.email2 != null) {
					address = contact.email2;
				}
				addressees[idx++] = address;
			}
			ContactsManager.INSTANCE.openEmailComposer(getActivity(), addressees);
		}
	}

	public void invitePhoneContacts() {
		if (!mobileContacts.isEmpty()) {
			String[] addressees = new String[mobileContacts.size()];
			int idx = 0;
			// The number is chosen in this order: mobilePhone1, mobilePhone2, homePhone1,
			// homePhone2. For example, a contact with only homePhone2 set is texted at that
			// number.
			for (ContactInfo contact : mobileContacts) {
				String address = null;
				if (contact.mobilePhone1 != null) {
					address = contact.mobilePhone1;
				} else if (contact.mobilePhone2 != null) {
					address = contact.mobilePhone2;
				} else if (contact.homePhone1 != null) {
					address = contact.homePhone1;
				} else if (contact.homePhone2 != null) {
					address = contact.homePhone2;
				}
				addressees[idx++] = address;
			}
			// Unlike the e-mail composer, the SMS composer also receives a SyncResultCallback for
			// its result.
			ContactsManager.INSTANCE.openSmsComposer(getActivity(), addressees, new SyncResultCallback());
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		forward(true, false, newText, null);
		// Returning false leaves SearchView free to apply its default handling, such as showing
		// suggestions.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// forward returns true, so the submit counts as handled and SearchView does not launch its
		// own search intent.
		return forward(false, false, query, null);
	}

	public void showSearch(){
		setHasOptionsMenu(true);
		setMenuVisibility(true);
	}

	public void hideSearch(){
		setHasOptionsMenu(false);
		setMenuVisibility(false);
	}

	private void loadContacts(int userId) {
		ContactsManager.INSTANCE.loadContacts(new ContactsManager.ContactsCallback() {
			@Override
			public void onContactsLoaded(List<ContactInfo> result) {
				Log.DEBUG(TAG, "Finished loading contacts");
				// The progress bar is hidden whether or not a result arrived. A null result leaves
				// the current list unchanged.
				progressBar.setVisibility(View.GONE);
				if ( result == null ) {
					Log.ERROR(TAG, "null result");
				} else {
					// The lists are refilled in place rather than replaced, so the objects
					// filter() locks on stay the same.
					contactsAdapter.contacts.clear();
					contactsAdapter.contacts.addAll(result);
					contactsAdapter.positionIndex.clear();
					if (result != null) {
						// index of the first contact for each initial letter
						for (int i = 0; i < result.size(); i++) {
							String key;
							try {
								// A null or empty first name throws, so that contact gets no
								// section. For example, "anna", "Alex", "bob" give {A:0, B:2}.
								// Positions refer to the full list; getPositionForSection searches
								// the filtered one while a filter is active.
								key = result.get(i).firstname.substring(0, 1).toUpperCase();
							} catch (Exception e) {
								continue;
							}
							if (!contactsAdapter.positionIndex.containsKey(key)) {
								contactsAdapter.positionIndex.put(key, i);
							}
						}
					}
					// Titles are sorted alphabetically.
					contactsAdapter.sectionTitles = contactsAdapter.positionIndex.keySet().toArray(new String[contactsAdapter.positionIndex.size()]);
					Arrays.sort(contactsAdapter.sectionTitles);
					// Rebuilds filteredContacts, which getCount and getItem read, so new contacts
					// appear only after this call. With filterText null the whole list is copied.
					contactsAdapter.filter(contactsAdapter.filterText);
					contactsAdapter.notifyDataSetChanged();
				}
			}
		}, getActivity());
	}

	private void syncPhoneContacts() {
		Log.TRACE(TAG, "");
		// call() catches its own exceptions and reports them through showSyncError, while
		// onException handles failures that the task reports itself.
		asyncThread.post(new AsyncNetworkThread.ResultTask() {
			@Override
			public Void call() throws Exception {
				Log.TRACE(TAG, "call");
				try {
					ContactsManager.syncPhoneContacts(OncamContactsFragment.this.getActivity());
					AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
						@Override
						public void run() {
							Log.DEBUG(TAG, "run");
							// The fragment may have been detached while the sync ran, and the
							// dialog needs a live activity.
							if (OncamContactsFragment.this.getActivity() != null) {
								UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_success), null, OncamContactsFragment.this.getActivity(), null);
							}
							coachMarkLayout.setVisibility(View.GONE);
							coachMarkLayoutProgress.setVisibility(View.GONE);
						}
					});
				} catch (JSONException e) {
					Log.ERROR(TAG, "JSONException while syncing contacts");
					showSyncError(e);
				} catch (Exception e) {
					Log.ERROR(TAG, "Exception while syncing contacts");
					showSyncError(e);
				}
				return null;
			}
			
			@Override
			public void onException(Exception exception) {
				Log.ERROR(TAG, "onException while syncing contacts");
				showSyncError(exception);
			}
		});
	}

	/**
	 * Posted to the main thread because it is called from the worker thread. It brings back the
	 * coach mark so OKAY can retry, hides the progress, and reports the exception.
	 */
	private void showSyncError(final Exception e) {
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
			@Override
			public void run() {
				Log.ERROR(TAG, "Error syncing phone contacts.");
				coachMarkLayout.setVisibility(View.VISIBLE);
				coachMarkLayoutProgress.setVisibility(View.GONE);
				if (OncamContactsFragment.this.getActivity() != null) {
					UiUtils.showInfoDialog(getString(R.string.mobile_sync_contacts_error), null, OncamContactsFragment.this.getActivity(), null);
				}
				e.printStackTrace();
				OncamApplication.exceptionTrap(e);
			}
		});
	}

	/**
	 * Keeps the full list in contacts, the displayed subset in filteredContacts, and the first
	 * position of each initial letter for fast scrolling. getCount and getItem read only
	 * filteredContacts, so loaded contacts show only after filter() runs.
	 */
	class ContactsAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Sorted initial letters, set by the loadContacts callback and null before it runs.
		 * getSections and getPositionForSection read this array.
		 */
		private String[] sectionTitles = null;
		Map<String, Integer> positionIndex = new HashMap<String, Integer>();
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		List<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
		/**
		 * getView treats a contact whose user_id is in this list as invited.
		 */
		List<Integer> selectedIds = new ArrayList<Integer>();
		String filterText = null;

		final DataSetManager dataSet;
		final int userId;

		public ContactsAdapter(DataSetManager dataSet, int userId) {
			this.dataSet = dataSet;
			this.userId = userId;
		}

		@Override
		public int getCount() {
			synchronized (filteredContacts) {
				return filteredContacts.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (filteredContacts) {
				return (filteredContacts == null) ? null : filteredContacts.get(position);
			}
		}

        @Override
        public long getItemId(int position) {
            // The row id is simply the row's position in the filtered list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reset to the avatar, empty text and a hidden label before binding,
            // so nothing from its previous contact carries over.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_contact_list_element, null);
            }
            final ImageView image = (ImageView) convertView.findViewById(R.id.list_item_avatar);
            final TextView inviteText = (TextView) convertView.findViewById(R.id.txt_invite);
            final TextView text = (TextView) convertView.findViewById(R.id.list_item_text);
            final TextView inviteButton = (TextView) convertView.findViewById(R.id.invite_button);
            inviteText.setVisibility(View.GONE);
            image.setImageResource(R.drawable.avatar);
            text.setText(R.string.empty);
            final ContactInfo contact = (ContactInfo) getItem(position);
            if (contact != null) {
                // The contact is stored as the avatar's tag, and the photo loads only when the
                // contact has a photoUri.
                image.setTag(contact);
                if (contact.photoUri != null) {
                    ImageLoader.getInstance().displayImage(contact.photoUri, image, imageOptions);
                }
                UiUtils.setFullName(text, contact.firstname, contact.lastname);

                // A contact counts as invited if it is marked selected or if its user_id appears
                // in selectedIds.
                boolean isSelected = contact.isSelected() || selectedIds.contains(contact.user_id);
                setInviteState(isSelected, inviteText);

                inviteText.setTag(position);
				// The label becomes visible only for contacts marked selected. A match in
				// selectedIds alone styles the label but leaves it hidden.
				if (contact.isSelected()) {
					inviteText.setVisibility(View.VISIBLE);
				}
				// Once a contact is invited its button is disabled, so it cannot be queued again
				// from this row.
				inviteButton.setEnabled(!contact.isSelected());
                inviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each tap queues the contact, with phone taking precedence over e-mail. A
						// contact with neither is ignored. The lists are not checked, so repeated
						// taps before inviting add the contact again.
						if (!contact.isSelected()) {
							if (contact.isMobilePhoneExist() || contact.isHomePhoneExist()) {
								mobileContacts.add(contact);
							} else if (contact.isEmailExist()) {
								emailContacts.add(contact);
							}
						}
					}
				});

            } else {
                // A missing item shows an unstyled "invite" label with no click handler.
                setInviteState(false, inviteText);
                inviteText.setOnClickListener(null);
            }
            return convertView;
        }

		@Override
		public int getPositionForSection(int section) {
			// Section indexes past the last title map to the last row. For example, with titles
			// [A, B] and 10 rows, section 2 returns 9. Without a filter, the stored first position
			// is returned, such as B giving 2.
			if (section < sectionTitles.length) {
				// While a filter is active, the first filtered row with the section's letter is used.
				if (filterText != null && filterText.length() > 0) {
					synchronized (filteredContacts) {
						for (int i = 0; i < filteredContacts.size(); i++) {
							ContactInfo c = filteredContacts.get(i);
							if (c != null && c.firstname != null && c.firstname.length() > 0
									&& c.firstname.substring(0, 1).toUpperCase().equals(sectionTitles[section])) {
								return i;
							}
						}
					}
					// No filtered row starts with that letter, so the list jumps to the top.
					return 0;
				}
				return positionIndex.get(sectionTitles[section]);
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position reports section 0, whatever its letter.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sectionTitles;
		}

		/**
		 * Non-empty text keeps contacts whose first or last name contains it, ignoring case in the
		 * default locale. For example, "AN" matches "Joanna" and "Anders". Null or empty text
		 * copies the full list. Both branches lock filteredContacts before contacts, and the
		 * method always returns true.
		 */
		public boolean filter(final String newText) {
			if (newText != null && newText.length() != 0) {
				synchronized (filteredContacts) {
					filteredContacts.clear();

					synchronized (contacts) {
                        // The query is lower-cased once here and then compared against each
                        // lower-cased name.
                        final String namePart = newText.toLowerCase(Locale.getDefault());
                        filteredContacts.addAll(CollectionUtils.filter(contacts, newText, new CollectionUtils.BiPredicate<ContactInfo, String>() {
                            @Override
                            public boolean test(String s, ContactInfo contactInfo) {
                                return contactInfo != null &&
                                        (
                                                (contactInfo.firstname != null && contactInfo.firstname.toLowerCase(Locale.getDefault()).contains(namePart))
                                                        ||
                                                        (contactInfo.lastname != null && contactInfo.lastname.toLowerCase(Locale.getDefault()).contains(namePart))
                                        );
                            }
                        }));
					}
				}
			} else {
				synchronized (filteredContacts) {
					filteredContacts.clear();

					synchronized (contacts) {
						filteredContacts.addAll(contacts);
					}
				}
			}
			// Storing the text lets loadContacts reapply it and tells getPositionForSection
			// whether a filter is active.
			filterText = newText;
			return true;
		}

	}

	public void clearSearch() {
		if (searchView != null) {
			UiUtils.hideSoftKeyboard(getActivity(), searchView);
			// The false flag sets the empty query without submitting it.
			searchView.setQuery("", false);
			searchView.clearFocus();
		}
	}

	class SearchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Expands the SearchView, focuses it for typing, and hides the label that was tapped.
			searchView.setIconifiedByDefault(true);
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
			getView().findViewById(R.id.searchTextView).setVisibility(View.GONE);
		}
	}

	class ScanQrClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			UiUtils.openScanQRCodeScreen(getActivity());
		}
	}

	/**
	 * onResult posts the list update to the main-thread worker, because adapter changes must run
	 * on the UI thread. onBulkResult does nothing with its results.
	 */
	private class SyncResultCallback extends IOncamHTTPResponse.Stub {
		@Override
		public void onBulkResult(boolean success, HTTPObject[] result, Bundle bundle) throws RemoteException {
		}
	
		@Override
		public void onError(ParcelableException exception) throws RemoteException {
			Log.ERROR(TAG, "onError");
			exception.getException().printStackTrace();
			OncamApplication.exceptionTrap(exception.getException());
		}
	
		@Override
		public void onResult(boolean success, HTTPObject result, Bundle bundle) throws RemoteException {
			Log.TRACE(TAG, "onResult");
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				@Override
				public void run() {
					Log.TRACE(TAG, "run");
					// A negative selectedPosition skips the marking, but the list is refreshed
					// either way.
					if (selectedPosition >= 0) {
						ContactInfo contact = (ContactInfo) contactsAdapter.getItem(selectedPosition);
						contact.setSelected(true);
					}
					contactsAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
