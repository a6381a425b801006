/*
 * Shows the device's contacts in a checkable, searchable list with alphabetical sections, and
 * sends invitations to them through the application's service. onActivityCreated builds the
 * ContactAdapter and starts loadContacts. Its callback fills allContacts, builds the first-letter
 * section index and refilters, while search text goes through onQueryTextChange and forward into
 * filterContacts. Check boxes and selectAllContacts keep selectedContacts in step with the rows.
 * inviteSelectedByEmail, and the dialog result in onActivityResult, send the request, and
 * InviteResponseHandler posts back to the main thread to dismiss the progress dialog and, on
 * success, show a toast and finish the activity.
 */
package com.ixlavio.android.ui.v4.fragments;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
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
 * Implements both the SearchView listener and ResultForwarder, so search events from the view
 * itself and from an outside caller go through the same forward method.
 */
public class InviteContactsFragment2 extends MeasuredListFragment implements SearchView.OnQueryTextListener, ResultForwarder {

    private static final String TAG = InviteContactsFragment2.class.getSimpleName();
    
    /**
     * Only this code is handled in onActivityResult, so any request started for the invite dialog
     * must use the same value or its result is ignored.
     */
    private static final int INVITE_REQUEST_CODE = 10029;
    
    private ProgressDialog progressDialog;
    /**
     * Taken from the application-wide DataSetManager when the field is initialised, and handed to
     * the adapter in onActivityCreated.
     */
    private DataSetManager dataset = DataSetManager.getInstance(OncamApplication.getInstance());
    private DisplayImageOptions displayOptions;
    
    private ProgressBar progressBar;
    private ContactAdapter contactAdapter = null;
    /**
     * Set only by selectAllContacts; nothing in this class resets it, so getView keeps selecting
     * every row it binds for the life of this fragment.
     */
    private boolean allSelected;
    private SearchView searchView = null;
    
    private int lastSectionIndex = -1;
    /**
     * One entry per selected contact: its mobile number if one exists, otherwise its home number.
     * This list is what inviteSelectedByEmail sends.
     */
    private ArrayList<String> selectedContacts = new ArrayList<String>();
    
    
    // /////////////////////////////////////
    // ////////////LIFECYCLE METHODS//////
    // /////////////////////////////////////
    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_oncam_contacts_fragment, null);
        // Kept in a field so the load callback can hide it once contacts arrive.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The options menu is registered but hidden here; showOptionsMenu makes it visible later.
        setHasOptionsMenu(true);
        setMenuVisibility(false);
        
        // The avatar drawable stands in while loading, for an empty URI and on failure, and images
        // are cached in memory and on disc so scrolling back does not reload them.
        displayOptions = new DisplayImageOptions.Builder()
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

        // Source of the user id, in order: saved state, then fragment arguments, then the
        // activity's intent extras. With no bundle, or no "userId" key, the session's user id is
        // used.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b == null) {
            b = getActivity().getIntent().getExtras();
        }
        
        // The adapter is created and set before loadContacts runs, because the load callback
        // writes straight into contactAdapter.
        contactAdapter = new ContactAdapter(dataset,
                b != null ? b.getInt("userId", OncamApplication.getInstance().getSession().getUserId()) : OncamApplication.getInstance().getSession().getUserId());
        setAdapterSafely(contactAdapter);

        loadContacts(b != null ? b.getInt("userId", OncamApplication.getInstance().getSession().getUserId()) : OncamApplication.getInstance().getSession().getUserId());
    }

    
    // /////////////////////////////////////
    // //////////JUSTFORTHIS CLASS//////////
    // /////////////////////////////////////
    
    @SuppressWarnings("deprecation")
    private void updateInviteButton(boolean invited, TextView button) {
        // true gives the grey "invited" look, false the blue "invite" look; background, label and
        // text colour change together.
        if (invited) {
            button.setBackgroundResource(R.drawable.btn_circular_grey);
            button.setText(R.string.invited);
            button.setTextColor(getResources().getColor(R.color.text_gray));
        } else {
            button.setBackgroundResource(R.drawable.btn_circular_blue);
            button.setText(R.string.invite);
            button.setTextColor(getResources().getColor(R.color.white));
        }
    }
    
    @SuppressWarnings("deprecation")
    private void styleSearchView(SearchView searchView) {
        // getIdentifier looks up the framework's inner search text field by name, so its colour,
        // background and IME action can be set directly.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

        EditText et = (EditText) searchView.findViewById(id);
        
        searchView.setBackgroundResource(android.R.color.transparent);

        et.setTextColor(getResources().getColor(R.color.black));
        et.setBackgroundResource(R.drawable.edit_text_holo_light);
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);            
    }

    /**
     * Packs the numbers into a JSON array string, for example ["a","b"], and sends it with the SMS
     * invitation text. Any exception is printed and swallowed, and no progress dialog is shown on
     * this path.
     */
    public void inviteByContacts(String numbers[]) {
        
        try {
            
            JSONArray jsonNumbers = new JSONArray();
            for (int i = 0; i < numbers.length; i++) {
                jsonNumbers.put(i, numbers[i]);
            }

            OncamApplication.getInstance().getService().inviteByContacts(OncamApplication.getInstance().getSession(), jsonNumbers.toString(),
                    getString(R.string.invitation_sms_message), new InviteResponseHandler());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as inviteByContacts, but the JSON array goes to the email invite call with the email
     * invitation text.
     */
    public void inviteByEmail(String emails[]) {
        
        try {
            
            JSONArray jsonNumbers = new JSONArray();
            for (int i = 0; i < emails.length; i++) {
                jsonNumbers.put(i, emails[i]);
            }

            OncamApplication.getInstance().getService().inviteByEmail(OncamApplication.getInstance().getSession(), jsonNumbers.toString(),
                    getString(R.string.invitation_email_message), new InviteResponseHandler());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With nothing selected it only shows an alert, and only if still attached. Otherwise it shows
     * a progress dialog, which InviteResponseHandler dismisses, or which the catch block dismisses
     * if the call throws.
     */
    public void inviteSelectedByEmail(){
    
        // Takes a snapshot, so later check-box changes do not alter what is sent.
        String emails[] = selectedContacts.toArray(new String[selectedContacts.size()]);
        
        if(emails.length == 0){
            if (getActivity() != null){
                UiUtils.showAlertDialog(getActivity(), R.string.none_selected_contacts);
            }
        }else{
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.show();
            
            try {
                
                JSONArray jsonNumbers = new JSONArray();
                for (int i = 0; i < emails.length; i++) {
                    jsonNumbers.put(i, emails[i]);
                }

                OncamApplication.getInstance().getService().inviteByEmail(OncamApplication.getInstance().getSession(), jsonNumbers.toString(),
                        getString(R.string.invitation_email_message), new InviteResponseHandler());
                
            } catch (Exception e) {
                e.printStackTrace();
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * The list is emptied here and refilled from every loaded contact. getView adds contacts
     * loaded later while allSelected stays true.
     */
    public void selectAllContacts(){
        
        allSelected = true;
        selectedContacts.clear();
        // Locks allContacts, the same lock filterContacts holds while copying from it.
        synchronized (contactAdapter.allContacts) {
            for (ContactInfo contact : contactAdapter.allContacts) {
                contact.setSelected(true);
                if(contact.isMobilePhoneExist()){
                    selectedContacts.add(contact.mobilePhone1);
                }else{
                    selectedContacts.add(contact.homePhone1);
                }
            }
        }
        // Rebinds the visible rows so their check boxes show the new selected state.
        contactAdapter.notifyDataSetChanged();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode){
            case INVITE_REQUEST_CODE:
                // 10024: cancelled, 10023: invite by e-mail, otherwise invite by contacts
                if(resultCode != InviteContactDialog.REQUEST_CODE_CANCEL && data != null){
                    // The dialog returns one recipient under "InviteUserData", wrapped here so the
                    // array-based invite methods can be reused.
                    String[] recipients = new String[]{data.getStringExtra("InviteUserData")};
                    if(resultCode == InviteContactDialog.REQUEST_CODE_EMAIL){
                        inviteByEmail(recipients);
                    }else{
                        inviteByContacts(recipients);
                    }
                }
            break;
        }
    }
    
    /**
     * allContacts is the full loaded list, and filteredContacts is what the ListView shows through
     * getCount and getItem. Section data comes from positions in allContacts, and filtered
     * positions are searched directly.
     */
    class ContactAdapter extends DataSetManager.BaseDataAdapter<ContactInfo> implements SectionIndexer {

        final DataSetManager dataset;
        final int userId;

        private String[] sectionTitles = null;
        /**
         * A TreeMap keeps the letters sorted, so sectionTitles comes out in alphabetical order.
         * Each value is the index of the first contact in allContacts whose first name starts with
         * that letter.
         */
        Map<String, Integer> letterPositions = new TreeMap<String, Integer>();

        List<ContactInfo> allContacts = new ArrayList<ContactInfo>();
        List<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
        List<Integer> sectionStarts = new ArrayList<Integer>();

        /**
         * Null until the first filter. It is kept so a reload can reapply the current search, and
         * so getPositionForSection knows whether a filter is active.
         */
        String filterText = null;

        public ContactAdapter(DataSetManager dataSet, int userId) {
            this.dataset = dataSet;
            this.userId = userId;
        }

        @Override
        public int getCount() {
            // Synchronized on the same list that filterContacts clears and refills, so the count
            // is never read halfway through a rebuild.
            synchronized (filteredContacts) {
                    return filteredContacts.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (filteredContacts) {
                return filteredContacts == null ? null : filteredContacts.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the filter changes.
            return position;
        }

        @SuppressLint({ "InflateParams", "NewApi", "UseValueOf" })
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                // inflate a new view
                v = LayoutInflater.from(getActivity()).inflate(R.layout.v4_invite_contact_list_element, null);
            }
            
            final ImageView avatarImageView = (ImageView) v.findViewById(R.id.list_item_avatar);
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.invite_button);
            final TextView nameTextView = (TextView) v.findViewById(R.id.list_item_text);
            
            // A recycled row may still show the previous contact, so avatar and name are reset
            // before binding.
            avatarImageView.setImageResource(R.drawable.avatar);
            nameTextView.setText(R.string.empty);
            
            final ContactInfo contact = (ContactInfo) getItem(position);
            
            // With allSelected set, a row bound here that is not yet selected is marked selected
            // and its number appended, so each number is added only once.
            if (allSelected && !contact.isSelected()) {
                contact.setSelected(true);
                if(contact.isMobilePhoneExist()){
                    selectedContacts.add(contact.mobilePhone1);
                }else{
                    selectedContacts.add(contact.homePhone1);
                }
            }
            // The old listener is removed before setChecked. Otherwise, binding a recycled row
            // would fire the previous row's listener and add or remove a number for the wrong
            // contact.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(contact.isSelected()); 

            if (contact != null) {
                avatarImageView.setTag(contact);
                if (contact.photoUri != null) {
                    // Only contacts with a photo URI load an image; the others keep the avatar set
                    // above.
                    ImageLoader.getInstance().displayImage(contact.photoUri, avatarImageView, displayOptions);
                }
                UiUtils.setFullName(nameTextView, contact.firstname, contact.lastname);
            }
            
            // A new listener is attached on each bind and captures this row's contact. Checking
            // adds the number and unchecking removes one matching entry, using the same
            // mobile-or-home rule.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setSelected(isChecked);
                    if(isChecked){
                        if(contact.isMobilePhoneExist()){
                            selectedContacts.add(contact.mobilePhone1);
                        }else{
                            selectedContacts.add(contact.homePhone1);
                        }
                    }else{
                        if(contact.isMobilePhoneExist()){
                            selectedContacts.remove(contact.mobilePhone1);
                        }else{
                            selectedContacts.remove(contact.homePhone1);
                        }
                    }
                }
            });

            return v;
        }

        /**
         * Contacts are supplied by loadContacts, not through the data set, so the loader callbacks
         * do nothing.
         */
        @Override
        public void onResults(int totalCount, final ContactInfo[] result, Object... loadResultArgs) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * No paging: the list is complete after one load.
         */
        @Override
        public boolean canLoadMore() {
            return false;
        }

        @Override
        public int getMaxBatchSize() {
            return 1;
        }

        @Override
        public int getBatchSize() {
            return 1;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // A section index past the last title maps to the last row; with 5 titles, index 7
            // gives getCount() - 1.
            if (sectionIndex >= sectionTitles.length)
                return getCount() - 1;
            // While a filter is active, the first filtered row with the section's letter is used.
            if (filterText != null && filterText.length() > 0) {
                synchronized (filteredContacts) {
                    for (int i = 0; i < filteredContacts.size(); i++) {
                        ContactInfo c = filteredContacts.get(i);
                        if (c != null && c.firstname != null && c.firstname.length() > 0
                                && c.firstname.substring(0, 1).toUpperCase().equals(sectionTitles[sectionIndex])) {
                            return i;
                        }
                    }
                }
                // No filtered row starts with that letter, so the list jumps to the top.
                return 0;
            }
            // With no filter, filteredContacts is a full copy of allContacts in the same order, so
            // the stored first-letter index is also the list position.
            return letterPositions.get(sectionTitles[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0, so the fast-scroll overlay is not tied to the row
            // on screen.
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sectionTitles;
        }

        /**
         * With null or empty text, every contact is copied across. Otherwise a contact is kept if
         * its first or last name contains the text, ignoring case in the default locale: "an"
         * keeps "Anna" and a last name of "Brandt". Both branches take filteredContacts first and
         * then allContacts. The method returns true in every case, so callers always refresh.
         */
        public boolean filterContacts(String filterText) {

            if (filterText == null || filterText.length() == 0) {
                synchronized (filteredContacts) {
                    filteredContacts.clear();
                    synchronized (allContacts) {
                        filteredContacts.addAll(allContacts);
                    }
                }
            } else {
                synchronized (filteredContacts) {
                    filteredContacts.clear();

                    synchronized (allContacts) {
                        
                     final String lower = filterText.toLowerCase(Locale.getDefault());
                        
                        filteredContacts.addAll(CollectionUtils.filter(allContacts, filterText,
                                new CollectionUtils.BiPredicate<ContactInfo, String>() {
                            @Override
                            public boolean test(String filterText, ContactInfo c) {
                                return c != null
                                        && ((c.firstname != null && c.firstname.toLowerCase(Locale.getDefault()).contains(lower))
                                                || (c.lastname != null && c.lastname
                                                .toLowerCase(Locale.getDefault()).contains(lower)));
                            }
                        }));
                    }
                }

            }
            // Stored only after the rebuild, for getPositionForSection and for reapplying after a
            // reload.
            this.filterText = filterText;
            return true;
        }
    }

    
    // /////////////////////////////////////
    // //////////INTERNAL CLASSES///////////
    // /////////////////////////////////////
    
    private class InviteResponseHandler extends IOncamHTTPResponse.Stub {
        
        @Override
        public void onResult(final boolean success, HTTPObject result, Bundle args) throws RemoteException {
            
            Log.TRACE(TAG, "onResult");
            
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                
                @Override
                public void run() {
                    Log.TRACE(TAG, "run");
                    
                    // The dialog is dismissed whatever the outcome; a failed result only does
                    // this, with no message.
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    
                    // Once a successful onResult arrives and the fragment is still attached, the
                    // toast is shown and the activity closes.
                    if(success && getActivity() != null){
                        Toast.makeText(getActivity(), R.string.invitation_sent_message, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });
        }
        
        /**
         * Invitations are single requests, so bulk results are ignored.
         */
        @Override
        public void onBulkResult(boolean success, HTTPObject[] results, Bundle args) throws RemoteException {
        }
        
        @Override
        public void onError(ParcelableException error) throws RemoteException {
            // The error is logged and passed to exceptionTrap, and the progress dialog is dismissed.
            Log.ERROR(TAG, "onError");
            error.getException().printStackTrace();
            OncamApplication.exceptionTrap(error.getException());
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                
                @Override
                public void run() {
                    // Only the dialog is touched here, so no check that the fragment is still
                    // attached is needed before dismissing.
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }
    
    /**
     * ContactsManager does the loading and calls back with the full list, or null on failure.
     */
    private void loadContacts(int userId) {
        Log.DEBUG(TAG, "Started loading contacts");

        ContactsManager.INSTANCE.loadContacts(new ContactsManager.ContactsCallback() {

            @Override
            public void onContactsLoaded(List<ContactInfo> result) {
                Log.DEBUG(TAG, "Finished loading contacts");
                // The progress bar is hidden even when the result is null, leaving the list empty.
                progressBar.setVisibility(View.GONE);
                if (result == null) {
                    Log.ERROR(TAG, "null result");
                } else {
                    // The adapter's master list is replaced in place, so its reference stays the
                    // same for the code that locks on it.
                    contactAdapter.allContacts.clear();
                    contactAdapter.allContacts.addAll(result);
                    contactAdapter.letterPositions.clear();
                    
                    if (result != null) {
                        for (int counter = 0; counter < result.size(); counter++) {
                            String firstLetter;
                            try {
                                // Contacts with a missing or empty first name throw here and are
                                // skipped, so they start no section. For Anna, Bob, alice, Ben at
                                // indices 0 to 3, "A" maps to 0, since "alice" finds A already
                                // present, and "B" maps to 1.
                                firstLetter = result.get(counter).firstname.substring(0, 1).toUpperCase();
                            } catch (Exception e) {
                                continue;
                            }
                            if (!contactAdapter.letterPositions.containsKey(firstLetter)) {
                                contactAdapter.letterPositions.put(firstLetter, counter);
                            }
                        }
                    }
                    
                    // The titles follow the map's sorted key order.
                    contactAdapter.sectionTitles = contactAdapter.letterPositions.keySet().toArray(new String[contactAdapter.letterPositions.size()]);
                    // Reapplies any active search so the list keeps matching the search box after
                    // a reload.
                    contactAdapter.filterContacts(contactAdapter.filterText);
                    
                    contactAdapter.notifyDataSetChanged();
                }
            }
        }, getActivity());
    }
    
    /**
     * Shared entry for search events: textChanged true means the query changed; anything else is
     * treated as a submit.
     */
    @Override
    public boolean forward(boolean textChanged, boolean submit, String newText, ActivityResultListener listener) {
        // A text change filters the list. Otherwise the keyboard is hidden and focus moves from the
        // search field to the list.
        if (textChanged) {
            // filterContacts always returns true, so the list is refreshed after every text
            // change.
            if (contactAdapter.filterContacts(newText))
                contactAdapter.notifyDataSetChanged();
        } else {
            if (searchView != null) {
                // Hides the keyboard and clears focus from the search field, then moves focus to
                // the list so it can be scrolled with keys.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
                ListView lv = getListView();
                lv.requestFocus();
            }
        }

        return true;
    }
    
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returns false so the SearchView still runs its own handling of the text change.
        forward(true, false, newText, null);
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // forward returns true, which marks the submit as handled and stops the SearchView's
        // default search action.
        return forward(false, false, query, null);
    }

    /**
     * Undoes the setMenuVisibility(false) made in onCreate.
     */
    public void showOptionsMenu() {
        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }
    
}
