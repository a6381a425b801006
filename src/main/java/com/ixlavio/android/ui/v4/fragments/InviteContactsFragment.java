/*
 * Shows the phone's contacts in a searchable, letter-indexed list where each row has an invite
 * check box, and sends the chosen addresses to the app service as a JSON array. onActivityCreated
 * builds a ContactListAdapter and then starts loadContacts, whose callback fills the adapter's
 * full list, builds the letter-to-position index and reapplies any stored filter. Search text
 * flows through onQueryTextChange and forward into adapter.filter, while a submit hides the
 * keyboard. The row check boxes and selectAllContacts share the selectedEmails list and the
 * allSelected flag that inviteSelectedContacts reads. Every invite call reports back through
 * InviteResultCallback, which posts its work to a runnable that closes progressDialog and, on
 * success, finishes the activity.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ContactInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.ContactsManager;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Fragment that lets the user pick contacts and invite them.
 */
public class InviteContactsFragment extends MeasuredListFragment implements SearchView.OnQueryTextListener, ResultForwarder
{
	/**
	 * onActivityResult acts on this request code only; any other result is just passed to super.
	 */
	private static final int INVITE_REQUEST_CODE = 10029;
	private static final String TAG = InviteContactsFragment.class.getSimpleName();
	private DisplayImageOptions imageOptions;

	private DataSetManager dataset = DataSetManager.getInstance(OncamApplication.getInstance());

	private ProgressBar progressBar;
	private ContactListAdapter adapter = null;
	private SearchView searchView = null;

	private int selectedPosition = -1;

	/**
	 * Shared between inviteSelectedContacts and InviteResultCallback. The invites started from
	 * onActivityResult create no dialog, so the callback may find this null or holding an older
	 * dialog, which is why it checks both null and isShowing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set by selectAllContacts and read in getView. No method here sets it back to false.
	 */
	private boolean allSelected;
	/**
	 * Emails in the order they were checked; inviteSelectedContacts sends them in this order.
	 */
	private ArrayList<String> selectedEmails = new ArrayList<String>();

	private void setInviteButtonState(boolean inviteSelected, TextView inviteButton)
	{
		if (inviteSelected)
		{
			inviteButton.setBackgroundResource(R.drawable.btn_circular_grey);
			inviteButton.setText(R.string.invited);
			inviteButton.setTextColor(getResources().getColor(R.color.text_gray));
		}
		else
		{
			inviteButton.setBackgroundResource(R.drawable.btn_circular_blue);
			inviteButton.setText(R.string.invite);
			inviteButton.setTextColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case INVITE_REQUEST_CODE:
			{
				// A cancel result or a missing intent sends nothing. Otherwise the single
				// "InviteUserData" string is wrapped in a one-element array. REQUEST_CODE_EMAIL
				// sends an email invite, and any other non-cancel code sends a contact invite with
				// the SMS message text.
				if(resultCode != InviteContactDialog.REQUEST_CODE_CANCEL && data != null)
				{
					String userData = data.getStringExtra("InviteUserData");
					String[] items;
					items = new String[] { userData };

					if(resultCode == InviteContactDialog.REQUEST_CODE_EMAIL)
						inviteEmails(items);
					else
						inviteContacts(items);
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The options menu is registered but kept hidden until showOptionsMenu is called.
		setHasOptionsMenu(true);
		setMenuVisibility(false);
		// The same avatar drawable is used while loading, for an empty URI and on failure, so
		// every row shows a placeholder. Images are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Saved state holding a user id wins over the fragment arguments. The activity's intent
		// extras are read only when both are absent, and a missing "userId" falls back to the
		// session's user id.
		Bundle args = savedInstanceState == null || !savedInstanceState.containsKey("userId") ? getArguments(): savedInstanceState;

		if (args == null)
		{
			args = getActivity().getIntent().getExtras();
		}

		// The adapter must be assigned before loadContacts runs, because the load callback writes
		// straight into the adapter's lists and index.
		adapter = new ContactListAdapter(dataset, args == null ?
				                                          OncamApplication.getInstance().getSession().getUserId() :
				                                          args.getInt("userId", OncamApplication.getInstance().getSession().getUserId()));

		setAdapterSafely(adapter);

		loadContacts(args == null ? OncamApplication.getInstance().getSession().getUserId() : args.getInt("userId", OncamApplication.getInstance().getSession().getUserId()));
	}

	private void configureSearchView(SearchView v)
	{
		// Looks up the platform's internal query EditText by its resource name so its text colour,
		// background and IME action can be restyled.
		int searchSrcTextId = v.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText et = (EditText) v.findViewById(searchSrcTextId);
		v.setBackgroundResource(android.R.color.transparent);
		et.setTextColor(getResources().getColor(R.color.black));
		et.setBackgroundResource(R.drawable.edit_text_holo_light);
		et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The progress bar stays visible until the contacts-loaded callback hides it.
		View v = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		return v;
	}

	/**
	 * Binder callback for the invite service calls. Each handler posts its UI work through
	 * AsyncNetworkThread's main-thread instance instead of touching views directly.
	 */
	private class InviteResultCallback extends IOncamHTTPResponse.Stub
	{
		@Override
		public void onResult(final boolean success, HTTPObject responseObj, Bundle bundle) throws RemoteException
		{
			Log.TRACE(TAG, "onResult");
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
			{
				@Override
				public void run()
				{
					Log.TRACE(TAG, "run");
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					// The fragment may be detached by the time the result arrives, so the activity
					// is checked. A failed result only closes the dialog and leaves the screen
					// open.
					if (success && getActivity() != null)
					{
						Toast.makeText(getActivity(), R.string.invitation_sent_message, Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				}
			});
		}

		/**
		 * Bulk results are ignored by this screen.
		 */
		@Override
		public void onBulkResult(boolean b, HTTPObject[] httpObjects, Bundle bundle) throws RemoteException
		{
		}

		@Override
		public void onError(ParcelableException exc) throws RemoteException
		{
			// Errors are logged and reported to the application's exception trap, and the dialog
			// is closed. No message is shown to the user.
			Log.ERROR(TAG, "onError");
			exc.getException().printStackTrace();
			OncamApplication.exceptionTrap(exc.getException());
			AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	public void inviteContacts(String[] emails)
	{
		try
		{
			JSONArray email = new JSONArray();

			for (int i = 0; i < emails.length; i++)
			{
				email.put(i, emails[i]);
			}

			OncamApplication.getInstance().getService().inviteByContacts(OncamApplication.getInstance().getSession(),
			                                                             email.toString(), getString(R.string.invitation_sms_message), new InviteResultCallback());
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	public void inviteEmails(String[] emails)
	{
		try
		{
			JSONArray email = new JSONArray();

			for (int i = 0; i < emails.length; i++)
			{
				email.put(i, emails[i]);
			}

			OncamApplication.getInstance().getService().inviteByEmail(OncamApplication.getInstance().getSession(),
			                                                             email.toString(), getString(R.string.invitation_email_message), new InviteResultCallback());
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * An empty selection shows an alert and sends nothing. Otherwise a progress dialog stays up
	 * until InviteResultCallback dismisses it or the call fails.
	 */
	public void inviteSelectedContacts()
	{
		// Takes a snapshot of the list, so check-box changes during the call do not alter what is
		// sent.
		String[] emailTo = selectedEmails.toArray(new String[selectedEmails.size()]);
		if (emailTo.length == 0)
		{
			if (getActivity() != null)
			{
				UiUtils.showAlertDialog(getActivity(), R.string.none_selected_contacts);
			}
		}
		else
		{
			// The dialog is shown before the service call. On an exception it is closed here and
			// the error is reported; otherwise the callback closes it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.show();
			try
			{
				JSONArray email = new JSONArray();

				for (int i = 0; i < emailTo.length; i++)
				{
					email.put(i, emailTo[i]);
				}

				OncamApplication.getInstance().getService().inviteByEmail(OncamApplication.getInstance().getSession(),
				                                                          email.toString(),  getString(R.string.invitation_email_message), new InviteResultCallback());
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				OncamApplication.exceptionTrap(exc);
			}
		}
	}

	/**
	 * The list is cleared and then rebuilt by getView as rows are bound. Only contacts whose rows
	 * are drawn after this call have their emails added; off-screen contacts are added when they
	 * are scrolled into view.
	 */
	public void selectAllContacts()
	{
		allSelected = true;
		selectedEmails.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The ContactsManager.ContactsCallback is responsible for refreshing the data that the UI will display.
	 * We need to configure the section indexer data so that the fast scroller has something to work with.
	 * We also need to configure the contact array, and set the filtered contact array as well
	 */
	class ContactListAdapter extends DataSetManager.BaseDataAdapter<ContactInfo> implements SectionIndexer
	{
		final DataSetManager dataset;
		final int userId;
		private String sectionTitles[] = null;
		/**
		 * A TreeMap keeps the letters sorted, so sectionTitles comes out in alphabetical key
		 * order. Each value is an index into the full list, not the filtered one.
		 */
		Map<String, Integer> positionByLetter = new TreeMap<String, Integer>();
		List<ContactInfo> allContacts = new ArrayList<ContactInfo>();
		List<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
		List<Integer> positions = new ArrayList<Integer>();
		/**
		 * Remembered so that a contacts reload can reapply the active search.
		 */
		String filterQuery = null;

		public ContactListAdapter(DataSetManager dsm, int userId)
		{
			this.dataset = dsm;
			this.userId = userId;
		}

		/**
		 * Paging is unused: data arrives only through loadContacts, so batch sizes are 1 and
		 * nothing more can be loaded.
		 */
		@Override public int getMaxBatchSize() { return 1; }
		@Override public int getBatchSize() { return 1; }
		@Override public void onError(Exception e) {}
		@Override public void onResults(int page, ContactInfo[] results, Object... extra) {}
		@Override public boolean canLoadMore() {return false;}

		@Override
		public int getPositionForSection(int sectionIndex)
		{
			// An index past the last title maps to the last row. Otherwise it maps to the first
			// shown row whose first name starts with that letter, or the last row if none does.
			if (sectionIndex >= sectionTitles.length) return getCount() - 1;
			// Example: with titles ["A","M"] and shown rows [Anna, Bob, Mia], section 1 returns
			// index 2. If a search hides Mia, no row matches, so it returns getCount()-1, which is
			// 1.
			synchronized (filteredContacts)
			{
				for (int i = 0; i < filteredContacts.size(); i++)
				{
					ContactInfo c = filteredContacts.get(i);
					if (c != null && c.firstname != null && c.firstname.toUpperCase().startsWith(sectionTitles[sectionIndex])) return i;
				}
			}
			return getCount() - 1;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			// Every position reports section 0.
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			return sectionTitles;
		}

		/**
		 * Returns the number of elements in the data set.
		 *
		 * @return The number of elements in the data set. This returns the number of elements in the filtered data set.
		 */
		@Override
		public int getCount()
		{
			synchronized (filteredContacts)
			{
				return filteredContacts.size();
			}
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 *
		 * @param position Position of the item whose data we want within the adapter's
		 *                 data set.
		 * @return The data at the specified position from the <b>filtered</b> collection
		 *
		 */
		@Override
		public Object getItem(int position)
		{
			synchronized (filteredContacts)
			{
				// Indexes into the filtered list, so positions refer to what the list currently
				// shows.
				return filteredContacts == null? null: filteredContacts.get(position);
			}
		}

		/**
		 * Get the row ID for the item at a given position in the data set.
		 * @param position
		 * @return The  integer position
		 */
		@Override
		public long getItemId(int position)
		{
			// The id is the position itself, so an id changes when the filter changes.
			return position;
		}

		/**
		 * Builds the row for a contact, with its avatar, name and invite check box.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			if (v == null)
			{
				// The avatar and text are reset first, so a recycled row never keeps the previous
				// contact's picture or name.
				v = LayoutInflater.from(getActivity()).inflate(R.layout.v4_invite_contact_list_element, null);
			}

			ImageView photo = (ImageView) v.findViewById(R.id.list_item_avatar);
			final CheckBox inviteButton = (CheckBox) v.findViewById(R.id.invite_button);
			TextView text = (TextView) v.findViewById(R.id.list_item_text);
			photo.setImageResource(R.drawable.avatar);
			text.setText(R.string.empty);
			ContactInfo contactInfo = (ContactInfo) getItem(position);
			// After select-all, binding a row marks its contact selected and adds its email once,
			// guarded by the contains check.
			if (allSelected)
			{
				contactInfo.setSelected(true);
				if (!selectedEmails.contains(contactInfo.email))
				{
					selectedEmails.add(contactInfo.email);
				}
			}
			// The old listener is detached before setChecked; otherwise setting the check state
			// would fire a listener bound to the row's previous contact and change that contact's
			// email.
			inviteButton.setOnCheckedChangeListener(null);
			inviteButton.setChecked(contactInfo.isSelected());
			if (contactInfo != null)
			{
				photo.setTag(contactInfo);
				// When there is no photo URI, the avatar placeholder set above stays.
				if (contactInfo.photoUri != null)
				{
					ImageLoader.getInstance().displayImage(contactInfo.photoUri, photo, imageOptions);
				}
				UiUtils.setFullName(text, contactInfo.firstname, contactInfo.lastname);
			}

			final ContactInfo contact = contactInfo;
			inviteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Unchecking removes one occurrence of the email from the list.
					contact.setSelected(isChecked);
					if (isChecked) {
						selectedEmails.add(contact.email);
					} else {
						selectedEmails.remove(contact.email);
					}
				}
			});

			return v;
		}

		public boolean filter(final String query)
		{
			// A null or empty query copies every contact. Otherwise a contact matches when its
			// first or last name contains the query, ignoring case in the default locale. For
			// example, "an" matches first name "Anna" and last name "Brandt". Both branches take
			// the filteredContacts lock before the allContacts lock.
			if (query == null || query.length() == 0)
			{
				// return all the data
				synchronized(filteredContacts)
				{
					filteredContacts.clear();
					synchronized (allContacts) { filteredContacts.addAll(allContacts); }

				}
			}
			else
			{
				synchronized (filteredContacts)
				{
					filteredContacts.clear();
					synchronized (allContacts)
					{
						final String lowerQuery = query.toLowerCase(Locale.getDefault());
						filteredContacts.addAll(CollectionUtils.filter(allContacts, query, new CollectionUtils.BiPredicate<ContactInfo, String>()
						{
							@Override
							public boolean test(String query, ContactInfo item)
							{
								// The predicate ignores its own query argument and compares
								// against the captured lowerQuery.
								return item != null && ((item.firstname != null && item.firstname.toLowerCase(Locale.getDefault()).contains(lowerQuery)) || (item.lastname != null && item.lastname.toLowerCase(Locale.getDefault()).contains(lowerQuery)));
							}
						}));
					}
				}
			}

			// Always returns true, so forward always refreshes the list after filtering.
			filterQuery = query;
			return true;
		}
	}

	/**
	 * Shows the menu that onCreate hid.
	 */
	public void showOptionsMenu()
	{
		setHasOptionsMenu(true);
		setMenuVisibility(true);
	}

	@Override
	public boolean forward(boolean filterChanged, boolean isQueryInEditor, String query, ActivityResultListener listener)
	{
		// A text change refilters the list. A submit instead hides the soft keyboard, clears the
		// search focus and moves focus to the list. When searchView is null, a submit does
		// nothing.
		if (filterChanged)
		{
			if (adapter.filter(query))
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			if (searchView != null)
			{
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow((null == searchView) ? null :
						                                     searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				searchView.clearFocus();
				getListView().requestFocus();
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Returning false leaves the SearchView's default handling in place.
		forward(true, false, newText, null);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Clear the focus on the search view
		return forward(false, false, query, null);
	}

	private void loadContacts(int targetUserId)
	{
		Log.DEBUG(TAG, "Started loading contacts");
		// The progress bar is hidden whatever the result. A null result leaves the current lists
		// and index untouched.
		ContactsManager.INSTANCE.loadContacts(new ContactsManager.ContactsCallback()
		{
			@Override
			public void onContactsLoaded(List<ContactInfo> contacts)
			{
				Log.DEBUG(TAG, "Finished loading contacts");
				progressBar.setVisibility(View.GONE);
				if (contacts == null)
				{
					Log.ERROR(TAG, "null result");
				} else
				{
					adapter.allContacts.clear();
					adapter.allContacts.addAll(contacts);
					adapter.positionByLetter.clear();

					if (contacts != null)
					{
						// Keeps the first index for each upper-cased initial. For example, [Anna,
						// Al, Bob] gives {A=0, B=2}. A contact with a null or empty first name
						// throws in substring and is skipped.
						for (int i = 0; i < contacts.size(); i++)
						{
							String letter;
							try
							{
								letter = contacts.get(i).firstname.substring(0, 1).toUpperCase();
							} catch (Exception exc)
							{ // skip this item, as it has no firstname
								continue;
							}
							if (!adapter.positionByLetter.containsKey(letter))
							{
								adapter.positionByLetter.put(letter, i);
							}
						}
					}
					// The section titles follow the map's sorted key order.
					adapter.sectionTitles = adapter.positionByLetter.keySet().toArray(new String[adapter.positionByLetter.size()]);
					// Reapplies the stored query so an active search still holds after contacts
					// reload.
					adapter.filter(adapter.filterQuery);
					adapter.notifyDataSetChanged();
				}
			}
		}, getActivity());
	}
}
