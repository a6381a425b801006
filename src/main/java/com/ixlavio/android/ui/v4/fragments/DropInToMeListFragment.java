package com.ixlavio.android.ui.v4.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.network.DropinsHelper;
import com.ixlavio.android.ui.v4.OncamDropInMeRequestListActivity;
import com.ixlavio.android.ui.v4.OncamDropinsActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.components.PullToRefreshBase;
import com.ixlavio.android.ui.v4.components.PullToRefreshListView;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.ListSorter;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jivesoftware.smack.packet.IQ;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Shows the people the user can grant drop-in permission to, split into those already granted and those not granted yet.
 * The lists are read from OncamXmppConnection and refreshed through roster requests sent with DropinsHelper.
 * 
 * @see PeopleInfo
 * @see OncamXmppConnection
 */
public class DropInToMeListFragment extends BaseFragment {
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = DropInToMeListFragment.class.getSimpleName();
	
	/** The activity. */
	private OncamDropinsActivity activity;

	/** The network thread. */
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
	
	/** The people info. */
	private PeopleInfo selectedPerson; 
	
	/** The progress dialog. */
	private ProgressDialog progressDialog;
	
	/** The image options. */
	private DisplayImageOptions imageOptions;
	
	/** The request view. */
	private View requestView;
	
	/** The pending count view. */
	private TextView pendingCountView;
	
	/** The refresh list view. */
	private PullToRefreshListView refreshListView;
	
	/** The list view. */
	private ListView listView;
	
	/** The adapter. */
	private DropInAdapter adapter;
	
	/** The scroll listener. */
	private ScrollLoadListener scrollListener;
	
	/** The me non granted loaded. */
	private boolean meNonGrantedLoaded;
	
	/** The me granted loaded. */
	private boolean meGrantedLoaded;
	
	/** The request pending loaded. */
	private boolean requestPendingLoaded;
	
	/** The loading. */
	private boolean loading;
	
	/** The me granted people. */
	private ArrayList<PeopleInfo> meGrantedPeople = new ArrayList<PeopleInfo>();
	
	/** The me non granted people. */
	private ArrayList<PeopleInfo> meNonGrantedPeople = new ArrayList<PeopleInfo>();
	
	/** The page number. */
	private int pageNumber = 1;
	private boolean firstLoaded = false;

	/**
	 * Set on the first pending-list result, so the extra pending fetch in refreshListAdapter
	 * happens at most once per instance.
	 */
	private boolean requestPendingFetched = false;

	/**
	 * An empty query means reloadLists does no filtering.
	 */
	private String searchQuery = "";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.TRACE(LOG_TAG, "");
		imageOptions = new DisplayImageOptions.Builder()
	    .showImageOnLoading(R.drawable.avatar)
	    .showImageForEmptyUri(R.drawable.avatar)
	    .showImageOnFail(R.drawable.avatar)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .build();
		
		// The host must be OncamDropinsActivity or this cast throws. Its query field is used by
		// roster requests and by addToMeGranted and addToMeNonGranted.
		activity = (OncamDropinsActivity)getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.TRACE(LOG_TAG, "");
		// Source order: saved state first, then fragment arguments, then the activity's intent
		// extras.
		Bundle data = savedInstanceState != null ? savedInstanceState : getArguments();
		data = data == null ? getActivity().getIntent().getExtras() : data;
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		
		// start loading all contacts
		loadData();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create a fragment
		View mainView = inflater.inflate(R.layout.v4_oncam_dropin_view, null);
		Log.TRACE(LOG_TAG, "");
		((TextView)mainView.findViewById(R.id.txt_help)).setText(R.string.dropin_on_me_help_new);
		
		requestView = mainView.findViewById(R.id.view_request);
		pendingCountView = (TextView)mainView.findViewById(R.id.txt_cnt);

		// The adapter and scroll listener are created here, before onActivityCreated and onResume
		// call loadData, which uses both.
		adapter = new DropInAdapter();
		
		refreshListView = (PullToRefreshListView)mainView.findViewById(R.id.list);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.DEBUG(LOG_TAG, "user refreshed the list");
				// This only sends the three roster requests. The refresh spinner stays until a
				// later onRefreshComplete call.
				fetchRoster();
			}
			
		});
		
		listView = refreshListView.getRefreshableView();
		
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.drawable.transperent_color));
		listView.setDividerHeight(0);
		
		scrollListener = new ScrollLoadListener();
		
		// set request UI's onclick listener
		requestView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRequests();
			}
		});
		
		// showing request UI
		requestView.setVisibility(View.VISIBLE);
		
		return mainView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os
	 * .Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		UiUtils.hideViewIfChinaLocale(getActivity(), view.findViewById(R.id.txt_help));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.TRACE(LOG_TAG, "");
		// we want data to be refreshed everytime fragment is shown
		loadData();
	}
	
	/**
	 * Update pending count.
	 */
	
	private void updatePendingCount() {
		// Reads the connection's cached pending list; no request is sent here.
		int cnt = OncamXmppConnection.getInstance().getRequestPendingPeopleList().size();
		Log.DEBUG(LOG_TAG, "number of pending requests: " + cnt);
		pendingCountView.setText("" + cnt);
	}
	
	/**
	 * Loads the lists from the xmpp connection and refreshes the list view.
	 */
	public void loadData() {
		UiUtils.logLn("PM : 3182 : OncamDropInToMeListFragment : initLoadData");
		Log.TRACE(LOG_TAG, "");
		// Called from onActivityCreated, onResume and search submission, so each of these starts
		// again from page 1.
		loading = true;
		adapter.notifyDataSetChanged();
		
		pageNumber = 1;
		scrollListener.maxSeen = 0;
		// Stops the scroll listener from asking for page 2 until the row count grows past maxSeen,
		// which starts at 0 here.
		scrollListener.waitingForLoad = true;
		
		// people granted dropin permission
  	  	OncamXmppConnection.getInstance().getPeopleListGranted("MeGranted");
  	  	
  	  	// people not granted dropin permission
  	  	OncamXmppConnection.getInstance().getPeopleListGranted("MeNonGranted");
  	  	
  	  	// pending dropin permission requests
  	  	OncamXmppConnection.getInstance().getPeopleListGranted("RequestPending");
		reloadLists();
		updatePendingCount();
  	  	// All three flags are set once the cached lists are read, which lets onScroll act again.
  	  	meGrantedLoaded = true;
  	  	meNonGrantedLoaded = true;
  	  	requestPendingLoaded = true;
		adapter.reset();
		adapter.notifyDataSetChanged();
		refreshListView.onRefreshComplete();
	}
	
	/**
	 * Rebuilds both visible lists from the connection's cached lists, then filters them by
	 * searchQuery and sorts them by name.
	 */
	private void reloadLists() {
		OncamXmppConnection.getInstance().getPeopleListGranted("MeGranted");
  	  	OncamXmppConnection.getInstance().getPeopleListGranted("MeNonGranted");
  	  	OncamXmppConnection.getInstance().getPeopleListGranted("RequestPending");
		meGrantedPeople.clear();
		meNonGrantedPeople.clear();
  	  	// A null, empty or whitespace-only query shows every cached person.
  	  	if(searchQuery == null || searchQuery.trim().length() == 0) {
  	  		meGrantedPeople.addAll(OncamXmppConnection.getInstance().getMeGrantedPeopleList());
  	  		meNonGrantedPeople.addAll(OncamXmppConnection.getInstance().getMeNonGrantedPeopleList());
  	  	} else {
  	  		// The loops run over copies rather than over the connection's own lists.
  	  		List<PeopleInfo> meGrantedPeopleCopy = new ArrayList<PeopleInfo>(OncamXmppConnection.getInstance().getMeGrantedPeopleList());
  	  		List<PeopleInfo> meNonGrantedPeopleCopy = new ArrayList<PeopleInfo>(OncamXmppConnection.getInstance().getMeNonGrantedPeopleList());
  	  		for (PeopleInfo u : meGrantedPeopleCopy) {
				// A person matches when the lowercased "first last" contains the lowercased query,
				// or when the username as stored contains it. For example, query "Ann" matches
				// first name "Anna".
				String lc = (u.firstName.toLowerCase(Locale.US) + ' ' + u.lastName.toLowerCase(Locale.US));
				if ( lc.contains(searchQuery.toLowerCase(Locale.US)) || u.username.contains(searchQuery.toLowerCase(Locale.US)) ) {
					meGrantedPeople.add(u);
				}
			}
  	  		for (PeopleInfo u : meNonGrantedPeopleCopy) {
				String lc = (u.firstName.toLowerCase(Locale.US) + " " + u.lastName.toLowerCase(Locale.US));
				if ( lc.contains(searchQuery.toLowerCase(Locale.US)) || u.username.contains(searchQuery.toLowerCase(Locale.US)) ) {
					meNonGrantedPeople.add(u);
				}
			}
  	  	}
		// Sorting runs after filtering, so each section reaches the adapter in name order.
		ListSorter.sortByName(meGrantedPeople);
		ListSorter.sortByName(meNonGrantedPeople);


		adapter.reset();
		adapter.notifyDataSetChanged();
		refreshListView.onRefreshComplete();
	}
	
	/**
	 * Fetch roster.
	 */
	private void fetchRoster() {
		// people granted dropin permission
  	  	DropinsHelper.sendXmppMessageForFetchingRoster("MeGranted", activity.query, 0);
  	  	
  	  	// people not granted dropin permission, paged
  	  	DropinsHelper.sendXmppMessageForFetchingRoster("MeNonGranted", activity.query, pageNumber);
  	  	
  	  	// load pending dropin permission requests
  	  	DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
	}
	
	/**
	 * Open requests.
	 */
	private void openRequests() {
		Log.DEBUG(LOG_TAG, "User clicked to go to dropin requests Activity");
		Intent intent = new Intent(getActivity(), OncamDropInMeRequestListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Started from the host activity, so the result with request code 103 goes to the
		// activity's onActivityResult, not to this fragment.
		this.getActivity().startActivityForResult(intent, 103);
	}
	
	/**
	 * Build dropin command.
	 *
	 * @param personInfo
	 *            the person info
	 * @return the string
	 */
	private String buildDropinCommand(PeopleInfo personInfo) {
		// A fromRoster value of "1" produces "0"; any other value, null included, produces "1".
		String dropval = "";
		
		// check for already granted permission
		if (personInfo.getFromRoster()  != null && personInfo.getFromRoster().equals("1")) {
			dropval = "0"; // revoke
		} else {
			dropval = "1"; // grant
		}
		
		try {
			// define xml document and nodes
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// Ad-hoc command element with a submitted data form that holds one dropval field.
			Element rootElement = doc.createElementNS("http://jabber.org/protocol/commands", "command");
			rootElement.setAttribute("node", "dropincall");
			rootElement.setAttribute("action", "execute");
			Element e = doc.createElementNS("jabber:x:data", "x");
			e.setAttribute("type", "submit");
			Element field = doc.createElement("field");
			field.setAttribute("var", "dropval");
			Element value = doc.createElement("value");
			value.setTextContent(dropval);
	
			// integrate nodes
			field.appendChild(value);
			e.appendChild(field);
			rootElement.appendChild(e);
			doc.appendChild(rootElement);
	
			// parse xml document as string
			return documentToString(doc);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		// Returned when the document builder cannot be configured.
		return "";
	}

	/**
	 * Document to string.
	 *
	 * @param doc
	 *            the doc
	 * @return the string
	 */
	public String documentToString(Document doc) {
		// Stays null when the transform fails, so callers can receive null.
		String output = null;
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// No XML declaration is written, so the result can be used as a child element of
			// another stanza.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(domSource, result);
			output = writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
		return output;
	}

	/**
	 * Filters the lists by the submitted search query.
	 */
	public boolean onSearchSubmitted(boolean iconified, boolean focused, String query, ActivityResultListener acListener, SearchView mSearchView) {

	    // The keyboard is hidden and focus moved only while the search view is expanded and this
	    // page's view is there.
	    if (!iconified && mSearchView != null && getView() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mSearchView.clearFocus();
			refreshListView.requestFocus();
	    }

		// if fragment hasnt loaded yet, ignore search
		if(adapter == null) 
			return false;
		
		// The new query takes effect in the next reloadLists; loadData also resets paging to page
		// 1.
		searchQuery = query;
		loadData();
		
	    return true;
	}
	
	/**
	 * Send dropin permission.
	 *
	 * @param info
	 *            the info
	 */
	private void sendDropinPermission(final PeopleInfo info) {
		Log.DEBUG(LOG_TAG, "User clicked checkmark of user " + info.userid);

		// Marks the person as pending in the connection before the request is built or sent.
		OncamXmppConnection.getInstance().updatePeopleListPending(info,true);
		
		// build IQ request xml
		final IQ iqRequest = new IQ() {

              @Override
              public String getChildElementXML() {
            	  // Maps the current state to the value sent: "0" or "2" sends "1", "1" or "3"
            	  // sends "0", and anything else sends an empty value. dropin must not be null.
            	  // This runs each time the packet is serialized, so it reads info.dropin at that
            	  // moment.
            	  String dropVal = "";
	  	            if(info.dropin.equals("0") || info.dropin.equals("2")) {
	  	            	dropVal="1";
	  	            } else if (info.dropin.equals("1") || info.dropin.equals("3")) {
	  	            	dropVal="0";
	  	            }
	  	            
                  return "<command xmlns='http://jabber.org/protocol/commands' node='perm' action='execute'>" +
                                  "<x xmlns='jabber:x:data' type='submit'>" +
                                  "<field var='perm'>" +
                                  "<value>p_dropin</value>" +
                                  "</field>" +
                                  "<field var='value'>" +
                                  "<value>" + dropVal + "</value>" +
                                  "</field>" +
                                  "</x>" +
                                  "</command>"
                  ;
              }
		};

		iqRequest.setDefaultXmlns("jabber:client");
		// Addressed to the local part of the userid, before '@', on the perm domain.
		iqRequest.setTo(info.userid.split("@")[0] + "@perm.chat.example");
		iqRequest.setType(IQ.Type.SET);

		Log.INFO(LOG_TAG, "IQ xml : " + iqRequest.toXML());

		
		// Sent on the shared "_xmpp" network thread. Without a connection the packet is dropped
		// and only the progress dialog is hidden.
		networkThread.post(new AsyncNetworkThread.ResultTask<Void>() {

			@Override
			public Void call() throws Exception {

				if ( OncamXmppConnection.getInstance().getConnection() != null) {
					OncamXmppConnection.getInstance().getConnection().sendPacket(iqRequest);
				} else {
					hideProgressOnUiThread();
				}

				return null;
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(LOG_TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
				hideProgressOnUiThread();
			}
		});
	}

	private void hideProgressOnUiThread() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
			}
		});
	}
	
	/**
	 * Handles one list name per call. The cleared list is rebuilt right away by reloadLists below.
	 */
	public synchronized void refreshListAdapter(String listName) {
		Log.DEBUG(LOG_TAG, "refreshListAdapter(" + listName + ")");
		
		if (listName.equals("MeGranted")) {
			meGrantedPeople.clear();
			meGrantedLoaded = true;
		} else if (listName.equals("MeNonGranted")) {
			meNonGrantedPeople.clear();
			meNonGrantedLoaded = true;
		} else if (listName.equals("RequestPending")) {
			// Only the first pending result per instance gets here. If the cache is still empty at
			// that point, one more pending request is sent.
			if( !requestPendingFetched ) {
				int cnt = OncamXmppConnection.getInstance().getRequestPendingPeopleList().size();
				
				Log.DEBUG(LOG_TAG, "first time it loaded pending dropin permissions request number: " + cnt);
				requestPendingFetched = true;
				if( cnt <= 0 ) {
					DropinsHelper.sendXmppMessageForFetchingRoster("RequestPending", "", 0);
				}
			}
			
			updatePendingCount();
			
			requestPendingLoaded = true;
		}
		reloadLists();
		adapter.reset();
		adapter.notifyDataSetChanged();
		
		// if done loading already, add to adapter
		if (meGrantedLoaded && meNonGrantedLoaded && requestPendingLoaded) {
			if (adapter.isEmpty()) {
				meGrantedPeople.clear();
				meNonGrantedPeople.clear();
				
				
				Log.DEBUG(LOG_TAG, "empty adapter");
				
				// add dummy element to list
				meGrantedPeople.add(new PeopleInfo());
				refreshListView.onRefreshComplete();
				meGrantedPeople.remove(0);
				

				adapter.notifyDataSetChanged();
			
			} else {
				Log.DEBUG(LOG_TAG, "non-empty adapter");
				refreshListView.onRefreshComplete();
			}
		} 
		
		Log.DEBUG(LOG_TAG, "first loaded");
		firstLoaded = true;
		// Paging starts only after the first roster result arrives.
		this.listView.setOnScrollListener(scrollListener);
	}
	
	/**
	 * Called when a dropin permission update has completed.
	 * 
	 * @param result
	 *            "success" when the update succeeded
	 * 
	 * @param message
	 *            the message sent with the result
	 */
	public void onDropinUpdated(String result, String message) {
		// result must not be null. Any value other than "success" only hides progress and ends the
		// refresh.
		Log.INFO(LOG_TAG, "");
		
		// hide activity indication
		hideProgress();

		// mark as requested on database
		if (result.equals("success")) {
			// ALSO mark as requested on adapter items
			if (selectedPerson != null && selectedPerson.dropin != null) {
				Log.DEBUG(LOG_TAG, "updating granted dropin status");
				// States pair up as 0<->1 and 2<->3. Moving to 1 or 3 passes (false, true) to the
				// two update calls, moving to 0 or 2 passes (true, false), and an unknown value
				// stays as it is and passes (false, false).
				boolean isMeGranted = false;
				boolean isMeNonGranted = true;
				if (selectedPerson.dropin.equals("0")) {
					selectedPerson.dropin = "1";
				} else if (selectedPerson.dropin.equals("1")) {
					selectedPerson.dropin = "0";
					isMeGranted = true;
					isMeNonGranted = false;
				} else if (selectedPerson.dropin.equals("2")) {
					selectedPerson.dropin = "3";
				} else if (selectedPerson.dropin.equals("3")) {
					selectedPerson.dropin = "2";
					isMeGranted = true;
					isMeNonGranted = false;
				} else {
					isMeNonGranted = false;
				}
				
				adapter.notifyDataSetChanged();
				OncamXmppConnection.getInstance().updatePeopleListMeGranted(selectedPerson, isMeGranted);
				OncamXmppConnection.getInstance().updatePeopleListMeNonGranted(selectedPerson, isMeNonGranted);
				meGrantedPeople.clear();
				meNonGrantedPeople.clear();
				reloadLists();
				// Cleared so that a later result with no new click changes nobody. A second click
				// before the first result replaces this person.
				selectedPerson = null;
			}
		}
		refreshListView.onRefreshComplete();
	}
	
	/**
	 * Open profile.
	 *
	 * @param info
	 *            the info
	 */
	private void openProfile(PeopleInfo info) {
		Log.INFO(LOG_TAG, "");
		try {
			// The userid's local part must be numeric; otherwise the exception is caught and no
			// profile opens.
			int userId = Integer.parseInt(info.userid.split("@")[0]);
			this.startActivity(new Intent(getActivity(), OncamProfileActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("userid", userId)
			.putExtra("username", info.username)
			.putExtra("firstname", info.firstName)
			.putExtra("lastname", info.lastName)
			.putExtra("photourl", info.getUrl2())
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Show progress.
	 */
	private void showProgress() {
		Log.INFO(LOG_TAG, "");
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.please_wait));
		}
		progressDialog.show();
	}

	/**
	 * Hide progress.
	 */
	private void hideProgress() {
		Log.INFO(LOG_TAG, "");
		// Skips dismissal once the fragment is detached or when the dialog is not showing.
		if (getActivity() != null && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void removeFromLists(PeopleInfo p) {
		// Removes only the first entry with the same userid from each list; any later duplicates
		// stay.
		if (p == null || p.userid == null || p.userid.length() <= 0) {
			return;
		}
		for(int j = 0; j < meGrantedPeople.size(); j++) {
			if(p.userid.equals(meGrantedPeople.get(j).userid)) {
				meGrantedPeople.remove(j);
				break;
			}
		} 
		for(int j = 0; j < meNonGrantedPeople.size(); j++) {
			if(p.userid.equals(meNonGrantedPeople.get(j).userid)) {
				meNonGrantedPeople.remove(j);
				break;
			}
		} 
	}
	
	private void addToMeGranted(PeopleInfo p) {
		if (p == null || p.userid == null || p.userid.length() <= 0) {
			return;
		}
		// Removing first keeps the person out of the other section. The person is added back only
		// if they match the activity's query.
		removeFromLists(p);
		if( UiUtils.peopleInfoContainsQuery(p, activity.query)) {
			meGrantedPeople.add(p);
		}
	}
	
	private void addToMeNonGranted(PeopleInfo p) {
		if (p == null || p.userid == null || p.userid.length() <= 0) {
			return;
		}
		removeFromLists(p);
		if( UiUtils.peopleInfoContainsQuery(p, activity.query)) {
			meNonGrantedPeople.add(p);
		}
	}
	
	// called when the user reaches the end of the list, requests the next page
	private class ScrollLoadListener implements AbsListView.OnScrollListener {
		
		/**
		 * A page is requested when 15 or fewer rows lie below the visible window. Example: 50
		 * rows, 10 visible, first visible 25 gives 50 - 10 = 40 <= 15 + 25, so a page is
		 * requested.
		 */
		int threshold = 15;
		int maxSeen = 0;
		boolean waitingForLoad = true;
				
		@Override
		synchronized public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// No paging while any of the three lists is still loading.
			if (!(meNonGrantedLoaded && meGrantedLoaded && requestPendingLoaded)) {
				return;
			}
			
			// waiting for load means we just requested more results, so don't ask again until we get them
			if ( waitingForLoad ) {
				
				// Cleared only when the row count grows past the last seen total, so a page that
				// adds no rows leaves paging stopped.
				if ( totalItemCount > maxSeen ) {
					waitingForLoad = false;
					maxSeen = totalItemCount;
				}
				return;
			}
			if (totalItemCount - visibleItemCount <= threshold + firstVisibleItem) {
				
				// Only the non-granted list is paged, so only its flag is cleared below. onScroll
				// stays idle until that flag is set again.
				waitingForLoad = true;
				Log.INFO(LOG_TAG, "");
				
				// increase page number and query
				pageNumber++;
				fetchRoster();
				
				// reset loading flags
				meNonGrantedLoaded = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	}
	
	/**
	 * The Class DropInAdapter.
	 */
	@SuppressWarnings("unused")
	class DropInAdapter extends BaseAdapter {
		String[] headers = null;
		ArrayList<String> titles = new ArrayList<String>();
		

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			int count = 0;
			
			// Locks are taken in the same order here and in getItem, granted list first.
			synchronized (meGrantedPeople) {
				synchronized (meNonGrantedPeople) {
					count += meGrantedPeople.size();
					count += meNonGrantedPeople.size();
				}
			}
			
			return count;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// find out boundaries of subsets
			Object result;

			synchronized (meGrantedPeople) {
				synchronized (meNonGrantedPeople) {
					// first subset is the "dropin on me granted" person list
					if (position < meGrantedPeople.size()) {
						// Granted rows come first. For example, with 3 granted people, position 5
						// is non-granted index 2.
						result = meGrantedPeople.get(position);
					} else {
						// second subset is the not granted person list
						result = meNonGrantedPeople.get(position - meGrantedPeople.size());
					}

					return result;
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// rebuild view
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_drop_in_on_me_list_element, null);
				holder = new ViewHolder();
				holder.separatorView = convertView.findViewById(R.id.view_seperate_title);
				holder.titleView = (TextView)convertView.findViewById(R.id.txt_seperate_title);
				holder.avatarView = (RoundedImageView)convertView.findViewById(R.id.rimg_profile_avatar);
				holder.fullNameView = (TextView)convertView.findViewById(R.id.txt_fullname);
				holder.usernameView = (TextView)convertView.findViewById(R.id.txt_username);
				holder.checkmarkView = (ImageView)convertView.findViewById(R.id.img_checkmark);
				
				convertView.setTag(holder);

			} else {
				// reuse view
				holder = (ViewHolder) convertView.getTag();

			}

			// clear the recycled view
			holder.avatarView.setImageBitmap(null);
			holder.fullNameView.setText(R.string.empty);
			holder.usernameView.setText(R.string.empty);
			
			Object data = getItem(position);

			// apply on data
			if (data != null) {

					final PeopleInfo info = (PeopleInfo) data;
					// Row 0 carries the granted header, or the non-granted header when nobody is
					// granted. The non-granted header also sits on the first non-granted row, at
					// position meGrantedPeople.size().
					if ( position == 0 ) {
						if( meGrantedPeople.size() == 0 ) {
							holder.separatorView.setVisibility(View.GONE);
							if( meNonGrantedPeople.size() > 0 ) {
								holder.titleView.setText(R.string.grant_to_people_you_follow);
								holder.titleView.setTextColor(getResources().getColor(R.color.lightblue));
								holder.separatorView.setVisibility(View.VISIBLE);
							}
						} else {
							holder.titleView.setText(R.string.drop_in_permission_granted);
							holder.titleView.setTextColor(getResources().getColor(R.color.lightblue));
							holder.separatorView.setVisibility(View.VISIBLE);
						}
					} else {
						holder.separatorView.setVisibility(View.GONE);
						if( (position == meGrantedPeople.size()) && (meNonGrantedPeople.size() > 0) ) {
							holder.titleView.setText(R.string.grant_to_people_you_follow);
							holder.titleView.setTextColor(getResources().getColor(R.color.lightblue));
							holder.separatorView.setVisibility(View.VISIBLE);
						} else {
							holder.separatorView.setVisibility(View.GONE);
						}
					}
					
					// checkmark
					if(info.dropin.equals("1") || info.dropin.equals("3")) {
						holder.checkmarkView.setImageResource(R.drawable.ic_minus); // granted
					} else {
						holder.checkmarkView.setImageResource(R.drawable.ic_green_plus); // not granted
					}

					// full name
					UiUtils.setFullName(holder.fullNameView, info.firstName, info.lastName);

					// user name
					holder.usernameView.setText("@" + info.username);
					
					String imageUrl = info.getUrl1();
					// Falls back to the second URL when the first is null or empty.
					if (imageUrl == null || imageUrl.isEmpty()
							|| imageUrl.equals("")) {
						imageUrl = info.getUrl2();
					}
					ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView, imageOptions);
					
					holder.avatarView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openProfile(info);
						}
					});
					
					holder.checkmarkView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// show activity for this call
							showProgress();
							
							// keep selected userid since we don't know which user clicked when onDropinUpdated() returns with a result
							selectedPerson = info;
							
							// send xmpp request
							sendDropinPermission(info);
						}
					});
			}

			return convertView;
		}

		private void reset() {
		}
		
		// contact list view recycling base
		class ViewHolder {
			// seperator ui
			View separatorView;
			TextView titleView;
			
			// others
			RoundedImageView avatarView;
			TextView fullNameView;
			TextView usernameView;
			ImageView checkmarkView;
		}
	}
}
