/*
 * Lets the signed-in user write a text post, suggest @mentions while typing, and send the post as
 * an XMPP message. onCreate fills the header from the session user, pre-fills the input and asks
 * three services for follow and favourite lists, which land in a shared UserSuggestionAdapter.
 * Each text edit runs onPostTextChanged, which uses applyMention to find the word at the cursor;
 * dispatchToken then filters and shows the suggestion popup for "@" words. Picking a suggestion
 * calls applyMention again to swap the word for "@username". The send menu item runs sendPost,
 * which turns known mentioned usernames into user ids in a tags extension before sending on the
 * "_xmpp" network thread.
 */
package com.ixlavio.android.ui.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.FavoriteUserInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.FriendUserInfo;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.RoundedImageView;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class OncamProfilePostActivity extends OncamFragmentBaseActivity {
	
	private static final String logTag = OncamProfilePostActivity.class.getSimpleName();
	private RoundedImageView avatarView;
	private TextView fullNameView;
	private TextView nicknameView;
	private EditText postInput;
	private ProgressDialog progressDialog;
	private DisplayImageOptions avatarOptions;
	private AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp"); /**** XMPP Communication would use XMPP Thread ****/
	private int userId;
	private String username;
	/**
	 * True only while applyMention rewrites the input. Its setText fires the text watcher again,
	 * and onPostTextChanged and updatePopupLayout return at once while this is set, so the rewrite
	 * cannot start a second filtering pass.
	 */
	private boolean filtering = false;
	/**
	 * Null until the first updatePopupLayout inflates it. hidePopup does nothing while it is null.
	 */
	private View suggestionPopup = null;
	/**
	 * Created on first use by getSuggestionAdapter. The network callbacks fill it, the popup list
	 * shows it, and sendPost searches its allUsers to turn mentions into ids.
	 */
	private UserSuggestionAdapter suggestionAdapter = null;
	
	/**
	 * True when the profile being posted to belongs to the session user. This decides how the
	 * input is pre-filled.
	 */
	private boolean isOwnProfile(){
		return this.userId == OncamApplication.getInstance().getSession().getUserId();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(logTag, "onCreate");
        
        setContentView(R.layout.v4_oncam_profile_post_layout);
        
        avatarOptions = new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.drawable.avatar)
	            .showImageForEmptyUri(R.drawable.avatar)
	            .showImageOnFail(R.drawable.avatar)
	            .cacheInMemory(true)
	            .cacheOnDisc(true)
	            .build();
        
        // Without a "userid" extra the session's user id is used, which makes isOwnProfile()
        // true.
        this.userId = getIntent().getIntExtra("userid", OncamApplication.getInstance().getSession().getUserId());
        this.username = getIntent().getStringExtra("username");
        
        avatarView = (RoundedImageView) findViewById(R.id.rimg_profile_avatar);
        fullNameView = (TextView) findViewById(R.id.txt_fullname);
        nicknameView = (TextView) findViewById(R.id.txt_nickname);
        postInput = (EditText) findViewById(R.id.edt_post);
        // The header always shows the session user, whichever profile userId points at.
        ImageLoader.getInstance().displayImage(OncamApplication.getInstance().getSession().getUser().getProfilePictureUrl(), avatarView, avatarOptions);
        UiUtils.setFullName(fullNameView, OncamApplication.getInstance().getSession().getUser().getFirstName(), OncamApplication.getInstance().getSession().getUser().getLastName());
        nicknameView.setText("@" + OncamApplication.getInstance().getSession().getUser().getUserName());
        
        
        /**
         * Listen on text changes to update the mention suggestions
         */
        postInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				onPostTextChanged();
			}
		});
        
        // When userId is not the session's user id, the text starts as "@username " with the
        // cursor at the end. For "ann", "@ann " trims to length 4, and adding one gives cursor 5.
        if(!this.isOwnProfile()){
        	postInput.setText("@" + this.username + " ");
        	postInput.setSelection(postInput.getText().toString().trim().length() + 1);
        } else {
        	// The own-profile input starts as "@" with the cursor after it. applyMention then
        	// yields the token "@", so the filter becomes "" and every loaded user matches.
        	postInput.setText("@");
        	postInput.setSelection(1);
        }
        
        // The first call inflates the popup and attaches the suggestion list. Later calls only
        // move and resize it.
        updatePopupLayout();
    	
    	// Results arrive later through the callback, which re-runs onPostTextChanged so the popup
    	// reflects the new users.
    	loadUserSuggestions();
		
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.TRACE(logTag, "onPostCreate");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        Log.TRACE(logTag, "");
        super.onResume();
        // Closes the screen when the application reports its null state, so nothing below runs
        // against missing session data.
        if(((OncamApplication)getApplication()).isAppNullState())
        	finish();
        
    }

    @Override
    public void onPause() {
        Log.TRACE(logTag, "");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.create_event_menu, menu);
        // The event menu is reused, with its send item retitled as the post action.
        menu.findItem(R.id.send_event).setTitle(R.string.post);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.send_event:
                // An empty or blank post shows an alert and sends nothing. Otherwise the keyboard
                // is hidden before sending.
                if (hasPostContent()){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(postInput.getWindowToken(), 0);
                    
                	sendPost();
                }
                break;
            default:
                break;
        }

        // Every item counts as handled, including ones this switch ignores.
        return true;
    }
    
    /**
     * Finds the word under the cursor and decides whether the suggestion popup shows. An empty
     * input, a null token or a blank token hides it. Anything else goes to dispatchToken.
     */
    public void onPostTextChanged() {
        if (!this.filtering) { // prevent re-processing events occurring within the loop
            String postText = postInput.getText().toString();
            if ( (postText != null) && (postText.length() > 0) ) {
                final int selStart = postInput.getSelectionStart();
                final int selEnd = postInput.getSelectionEnd();
                // With a null view and null replacement, applyMention only extracts the token. The
                // text is trimmed, but the selection comes from the untrimmed text, so a cursor
                // after a trailing space lies past the end. For "@ann " the cursor at 5 exceeds
                // length 4, the token is null, and the popup hides.
                String token = applyMention(postText.trim(), selStart, selEnd, null, null);
                if ( (token != null) && (token.length() != 0) && (token.trim().length() != 0) ) {
                    dispatchToken(token, selStart, selEnd);
                } else {
                    hidePopup();
                }
            } else {
                hidePopup();
            }
        }
    }
    
    /**
     * Fills the suggestion adapter from three lists for the session user: followings, followers
     * and favourites. All three share one callback, and each list reports through onBulkResult.
     */
    private void loadUserSuggestions(){
    	Log.INFO(logTag, "");
        try {
        	
        	// onResult is left empty because these lists reach the callback through onBulkResult.
        	// Service errors are logged and passed to the application's exception trap.
        	IOncamHTTPResponse.Stub responseCallback = new IOncamHTTPResponse.Stub() {
    			
    			@Override
    			public void onResult(boolean success, HTTPObject result, Bundle extras) throws RemoteException {
    				
    			}
    			
    			@Override
    			public void onError(final ParcelableException error) throws RemoteException {
    				Log.ERROR(logTag, "webservice for profile page returned error");
    				OncamApplication.exceptionTrap(error.getException());
    			}
    			
    			@Override
    			public void onBulkResult(boolean success, final HTTPObject[] results, Bundle extras)
    					throws RemoteException {
    				// The class of the first element picks the branch, and every element is then
    				// cast to that class. Adapter changes happen on the UI thread because the list
    				// view reads the adapter there.
    				if ((null != results) && (results.length > 0) && (results[0] instanceof FriendUserInfo)) {
	    	            runOnUiThread(new Runnable(){
	    	                public void run() {
	    	            		long sortOrder = 0;
	    	                    UserSuggestionAdapter adapter = getSuggestionAdapter();
	    	                    if (null != results) {
	    	                        for (HTTPObject obj : results) {
	    	                            FriendUserInfo pi = (FriendUserInfo)obj;
	    	                            SuggestedUser suggestedUser = new SuggestedUser();
	    	                            suggestedUser.userId = pi.user_id;
	    	                            suggestedUser.username = pi.username;
	    	                            // Friend entries have no separate name, so the username
	    	                            // doubles as the display name.
	    	                            suggestedUser.displayName = pi.username;
	    	                            suggestedUser.imageUrl = pi.image_url;
	    	                            // sortOrder counts from 0 within each batch, in the order
	    	                            // the service returned the users.
	    	                            suggestedUser.sortOrder = sortOrder++;
	    	                            adapter.addUser(suggestedUser);
	    	                        }
	    	                    }
	    	                    adapter.refresh();
	    	                }
	    	            });
    				}
    				else if ((null != results) && (results.length > 0) && (results[0] instanceof FavoriteUserInfo)) {
	    	            runOnUiThread(new Runnable(){
	    	                public void run() {
	    	            		long sortOrder = 0;
	    	                    UserSuggestionAdapter adapter = getSuggestionAdapter();
	    	                    if (null != results) {
	    	                        for (HTTPObject obj : results) {
	    	                            FavoriteUserInfo pi = (FavoriteUserInfo)obj;
	    	                            SuggestedUser suggestedUser = new SuggestedUser();
	    	                            suggestedUser.userId = pi.user_id;
	    	                            suggestedUser.username = pi.username;
	    	                            // Favourites show "first last" as the display name.
	    	                            suggestedUser.displayName = pi.firstName + " " + pi.lastName;
	    	                            suggestedUser.imageUrl = pi.image_url;
	    	                            suggestedUser.sortOrder = sortOrder++;
	    	                            adapter.addUser(suggestedUser);
	    	                        }
	    	                    }
	    	                    adapter.refresh();
	    	                }
	    	            });
    				} else if ((null != results) && (results.length > 0) && (results[0] instanceof FollowerInfo)) {
	    	            runOnUiThread(new Runnable(){
	    	                public void run() {
	    	            		long sortOrder = 0;
	    	                    UserSuggestionAdapter adapter = getSuggestionAdapter();
	    	                    if (null != results) {
	    	                        for (HTTPObject obj : results) {
	    	                            FollowerInfo pi = (FollowerInfo)obj;
	    	                            SuggestedUser suggestedUser = new SuggestedUser();
	    	                            suggestedUser.userId = pi.user_id;
	    	                            suggestedUser.username = pi.username;
	    	                            suggestedUser.displayName = pi.name;
	    	                            suggestedUser.imageUrl = pi.thumbimage;
	    	                            suggestedUser.sortOrder = sortOrder++;
	    	                            adapter.addUser(suggestedUser);
	    	                        }
	    	                    }
	    	                    adapter.refresh();
	    	                }
	    	            });
    				}
    				
    				 // Runs after every bulk result, even an empty one, so an open popup is
    				 // filtered again against the enlarged user list.
    				 runOnUiThread(new Runnable() {
    	                 public void run() {
    	                     onPostTextChanged(); // re-apply based on updated data
    	                 }
    	            });
    			}
    		};
    		
        	// A RemoteException from any of these calls skips the calls after it and is trapped
        	// below.
        	OncamApplication.getInstance().getService().getFollowingsList(false, OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getSession(), 1, responseCallback);
            OncamApplication.getInstance().getService().getFollowersList(false, OncamApplication.getInstance().getSession().getUserId(), OncamApplication.getInstance().getSession(), 1, responseCallback);
            OncamApplication.getInstance().getService().v4_getFavoriteUsersList(false, OncamApplication.getInstance().getSession().getUserId(), responseCallback);
        }
        catch (RemoteException e) {
            Log.ERROR(logTag, "Exception: " + e.getMessage());
            OncamApplication.exceptionTrap(e);
        }
    }
    
    private String applyMention(String text, int start, int end, EditText textView, String newText) {
        String token = null;
        int maxLength = text.length();
        if (maxLength > 0) { // text is not empty
            // start must lie within the text; unless replacing, ignore
            // the 0,0 selection and a cursor directly after a space
            if ( (start <= maxLength) && (
                   (textView != null) ||
                   ( (start != end || start != 0) && // not 0,0
                   !(start == end && start >= 1 && (text.charAt(Math.max(1, Math.min(maxLength, start))-1) == ' ') ) // not a space after mention
                   ))) {

                // look backwards for whitespace immediately preceding target
                int ws = start > 0 ? start - 1 : start;
                if (ws < maxLength) {
                    while ( (ws > 0) && !((text.charAt(ws) == ' ') || (text.charAt(ws) == 10) || (text.charAt(ws) == 13)) ) { 
                        ws--; 
                    }
                }
                start = ws;
                
                // look forwards for whitespace immediately following target
                int nws = end;
                if ( (end < maxLength) && (end >= 1) ) {
                    while( (nws < maxLength) && !( 
                            (text.charAt(nws-1) == ' ') || 
                            (text.charAt(start) == 10) || 
                            (text.charAt(start) == 13))) { 
                        nws++; 
                    }
                }
                end = nws;

                // Clamped so that substring stays inside the text even when the scans run past
                // either end.
                int p1 = Math.max(0, Math.min(text.length()-1, start));
                // end already lies just past the space that ends the token, so the next word
                // stays out. A selection end taken from the untrimmed text can pass
                // text.length(), so p2 is clamped. Otherwise substring would throw.
                int p2 = Math.max(0, Math.min(text.length(), end));
                token = text.substring(p1, p2).trim();
                // if a token and result are specified then complete selected token with result
                if ( (textView != null) && (newText != null) ) {
                    // Set before setText so the watcher's nested call to onPostTextChanged returns
                    // immediately. It is cleared only after the popup is hidden.
                    this.filtering = true; // prevent recursion in filtering
                    // lts excludes the whitespace at p1, so a single blank is added back. For "hi
                    // @an" replaced by "@ann", lts "hi" becomes "hi @ann".
                    String lts = text.substring(0, p1);
                    String gts = text.substring(p2, text.length());
                    String ts = new String();
                    if (lts != null) {
                        ts += lts;
                        if ((ts.length() > 0) && (ts.charAt(ts.length() - 1) != ' '))
                            ts += ' '; // insert blank after lesser-than substring
                    }
                    ts += newText;
                    // The cursor goes right after the inserted mention. In the example above that
                    // is position 7, before any following text.
                    int newCursPos = ts.length();
                    if (gts != null) {
                        if ((gts.length() > 0) && (gts.charAt(0) != ' '))
                            ts += ' '; // insert blank before greater-than substring
                        ts += gts;
                    }
                    // The rebuilt text is trimmed, and the cursor is clamped to the untrimmed
                    // length. With empty lts and gts the result is just newText.
                    textView.setText(ts.trim());
                    newCursPos = Math.min(ts.length(), newCursPos);
                    textView.setSelection(newCursPos, newCursPos);
                    
                    hidePopup();
                    this.filtering = false;
                }
            }
        }
        return token;
    }

    /**
     * Routes a token by its first character. "@" filters user suggestions, "#" goes to the hashtag
     * handler, and anything else hides the popup.
     */
    private void dispatchToken(String token, int start, int end) {
        if (token.length() > 0) {
            if (token.charAt(0) == '@') {
                filterUsers(token, start, end);
            }
            else if (token.charAt(0) == '#') {
                handleHashtag(token, start, end);
            }
            else {
                hidePopup();
            }
        }
    }
    
    private void filterUsers(String token, int start, int end) {
        UserSuggestionAdapter adapter = getSuggestionAdapter();
        if (token.charAt(0) == '@') {
            adapter.setFilter(token.substring(1));
        }
        else {
            adapter.setFilter(token);
        }
        updatePopupLayout();
    }
    
    /**
     * Hashtags get no suggestions; the popup only closes.
     */
    private void handleHashtag(String token, int start, int end) {
        hidePopup();
    }
    
    /**
     * Places the popup just under the text line that holds the cursor and sizes it to the space
     * left in the layout. Nothing happens while filtering is set.
     */
    private void updatePopupLayout() {
        if (!this.filtering) { // prevent recursive calls from filtering
            
            // compute where to locate Popup. Relative to TextView.
            // Find line where target starts, and then set below that.
            float y = 0;
            int lineHeight = 0;
            int ht = 0;
            if (postInput != null) {
                float inputY = postInput.getY(); 
                lineHeight = postInput.getLineHeight();
                Layout l = postInput.getLayout();
                if (l != null) {
                    final int lineIndex = l.getLineForOffset(postInput.getSelectionStart());
                    // Popup top is the input's Y, plus the cursor line's baseline, plus one line
                    // of space. Example: Y 100, baseline 40, line height 30 gives y = 170.
                    y = inputY + (l.getLineBaseline(lineIndex) + lineHeight/*space after line*/);
                    ht = lineIndex * lineHeight;
                }
            }
            
            // -1 is the value of MATCH_PARENT, so without the container the popup fills its
            // parent's height.
            int adjHt = -1;
            View inputLayout = findViewById(R.id.profile_post_layout);
            if (inputLayout != null) {
            	inputLayout.requestLayout();
                adjHt = (int)((float)inputLayout.getHeight() - y) - ht;
            }
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adjHt);
            params.leftMargin = 20;
            params.rightMargin = 20;
            params.gravity = Gravity.TOP;

            // The first call inflates the popup, adds it over the content and wires the list.
            // Later calls reuse that view with new params and offset.
            if (suggestionPopup == null) {
            	suggestionPopup = LayoutInflater.from(this).inflate(R.layout.v4_oncam_profile_post_popup_layout, null);
                addContentView(suggestionPopup, params);
                suggestionPopup.setVisibility(View.VISIBLE);
                suggestionPopup.setTranslationY(y);
                setupSuggestionList();
            }
            else {
                suggestionPopup.setVisibility(View.VISIBLE);
                suggestionPopup.setLayoutParams(params);
                suggestionPopup.setTranslationY(y);
                suggestionPopup.requestLayout();
            }
        }
    }
    
    private void hidePopup() {
        if (this.suggestionPopup != null) {
            this.suggestionPopup.setVisibility(View.GONE);
        }
    }
    
    /**
     * Lazily creates the single adapter, so callers may use it before or after the popup exists.
     */
    private UserSuggestionAdapter getSuggestionAdapter() {
        if (null == suggestionAdapter) {
            this.suggestionAdapter = new UserSuggestionAdapter(this);
        }
        return this.suggestionAdapter;
    }

    /**
     * Binds the popup's list to the shared adapter. A tap replaces the word at the cursor with "@"
     * plus the chosen username.
     */
    private void setupSuggestionList() {
        ListView listView = (ListView)suggestionPopup.findViewById(R.id.listView1);
        if (listView != null) {
            listView.setAdapter(getSuggestionAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position refers to the filtered visibleUsers, not allUsers.
                    String result = "@"+getSuggestionAdapter().getUserAt(position).username;
                    int start = postInput.getSelectionStart();
                    int end = postInput.getSelectionEnd();
                    // The text is trimmed like in onPostTextChanged, so both calls find the same
                    // token for the same selection.
                    String text = postInput.getText().toString().trim();
                    hidePopup();
                    applyMention(text, start, end, postInput, result);
                }
            });
        }
    }
    /**
     * One suggestion row. Its natural order, and UsernameComparator below, both compare usernames
     * case-sensitively with String.compareTo.
     */
    private class SuggestedUser implements Comparable {
        public int userId;         
        public String username;    
        public String displayName; 
        public String imageUrl;
        public long sortOrder;
        
        @Override
        public int compareTo(Object other) { /* compares by username */
            return compareUsername((SuggestedUser)other);
        }
        
        public int compareUsername(SuggestedUser suggestedUser) {
            return username.compareTo(suggestedUser.username);
        }
    }
    
    /**
     * Used by sortUsers and by the binary search in indexOfUser, so both use the same ordering.
     */
    private class UsernameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByUsername((SuggestedUser)o1, (SuggestedUser)o2);
        }
        public int compareByUsername(SuggestedUser su1, SuggestedUser su2) {
            return su1.username.compareTo(su2.username);
        }
    }

    
    /**
     * Builds and sends the post. Every "@"-separated piece of the body counts as a possible
     * mention, and its id is taken from the loaded suggestions or else from the XMPP connection's
     * people list. Matches are sent as a tags extension.
     */
    private void sendPost(){
    	Log.INFO(logTag, "");
    	final String body = postInput.getText().toString().trim();
    	
        // The message is addressed to a fixed service JID as a chat message, with subtype post.
        final Message xmppMessage =  new Message("posts.messaging.example", Message.Type.chat);
        xmppMessage.setBody(body);
        xmppMessage.setSubtype(Message.Type.post.toString());
        String tags = "";
        
        // Example: "hi @ann and @bob" splits into "hi ", "ann and " and "bob", giving candidate
        // words "hi", "ann" and "bob". Text before the first "@" is looked up as well.
        String[] all_words = body.split("@");
        if ((null != all_words) && (all_words.length > 0)) {
            for (int i = 0; i < all_words.length; i++) {
            	if ((null != all_words[i]) && (all_words[i].trim().length() > 0) ) {
            		String word = all_words[i].trim();
            		if (word.contains(" ")) {
	                	word = word.split(" ")[0];
	                }
            		String mID = "";
            		// The first case-insensitive username match in allUsers wins. Users loaded but
            		// hidden by the current filter still match.
            		if((suggestionAdapter != null) && (suggestionAdapter.allUsers != null) && (suggestionAdapter.allUsers.size() > 0)){
            			for(int j = 0; j < suggestionAdapter.allUsers.size(); j++){
            				if(suggestionAdapter.allUsers.get(j).username.equalsIgnoreCase(word)){
            					mID = "" + suggestionAdapter.allUsers.get(j).userId;
            					break;
            				}
            			}
                	}
            		// When the suggestions hold no match, the connection's people list is searched
            		// next.
            		if(mID != null && mID.trim().isEmpty()){
                		List<PeopleInfo> peopleInfos = OncamXmppConnection.getInstance().getPeopleInfos();
                		for(int j = 0; j < peopleInfos.size(); j++){
                			if(peopleInfos.get(j).username.equalsIgnoreCase(word)){
                				// People ids are stored as JIDs; the part before "@" is kept as
                				// the numeric id.
                				mID = "" + peopleInfos.get(j).userid.split("@")[0];
            					break;
                			}
                		}
                	}
                	// Each matched word adds "<tag>id</tag>". A word mentioned twice is tagged
                	// twice.
                	if(!mID.equals(""))
                		tags += "<tag>" + mID + "</tag>";
            	}
            }
        }
        if(!tags.equals("")){
        	final String tag = tags;
        	// The extension writes "<tags>" plus the collected tag elements plus "</tags>"
        	// directly through toXML.
        	xmppMessage.addExtension(new PacketExtension() {
    			
    			@Override
    			public String toXML() {
    				return "<tags>" + tag + "</tags>";
    			}
    			
    			@Override
    			public String getNamespace() {
    				return "";
    			}
    			
    			@Override
    			public String getElementName() {
    				return "";
    			}
    		});
        }
        Log.INFO(logTag, "IQ xml : " + xmppMessage.toXML());
        
        // Sending runs on the shared "_xmpp" network thread. onResult closes the screen once the
        // post is sent; without a connection onException reports it and the post stays.
        networkThread.post(new AsyncNetworkThread.ResultTask() {

			@Override
			public Object call() throws Exception {
				// The send runs here, and the return value goes to onResult, while a thrown
				// exception goes to onException.
				return sendXmpp();
			}
			
			@Override
			public void onResult(Object result) {
				finishAfterSend((Void)result);
			}
			
			public Void sendXmpp() throws Exception {
    			UiUtils.logLn("PM: 3124 " + xmppMessage.toXML());
                // Without a live connection this throws, so onException shows the alert and the
                // screen stays open with the text.
                if(OncamXmppConnection.getInstance().getConnection() != null){
                	OncamXmppConnection.getInstance().getConnection().sendPacket(xmppMessage);
                } else {
                	throw new IllegalStateException("Not connected to server.");
                }
                return null;
			}
			
			@Override
			public void onException(Exception ex) {
				Log.ERROR(logTag, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
				showAlert(R.string.not_able_to_connect_to_server);
			}
			
			public void finishAfterSend(Void result) {
				// Success closes the post screen.
				finish();
			}
		});
    }
    
    /**
     * Returns false and shows an alert when the input is empty after trimming.
     */
    private boolean hasPostContent(){
        String postContent = postInput.getText().toString().trim();
        if(postContent.equals("")){
            showAlert(R.string.pls_input_contents);
            return false;
        }

        return true;
    }
    
    @Override
    public void showProgressDialog() {
		// The dialog is built once and reused. It is indeterminate and cannot be cancelled by the
		// user.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.loading));
		}
		progressDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		// Dismissal is posted through the main-thread task queue, so this can be called from any
		// thread.
		AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

			@Override
			public void run() {
				if (OncamProfilePostActivity.this != null) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});
	}
	
	public void showAlert(final int resId){
	   	   // Posted through the main-thread queue so network callbacks can call it. The alert has
	   	   // a single OK button that cancels it.
	   	   AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
				
				@Override
				public void run() {
					if(OncamProfilePostActivity.this != null){
						AlertDialog.Builder builder = new AlertDialog.Builder(OncamProfilePostActivity.this);
						builder.setMessage(resId);
						builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
							     dialog.cancel();
							}
						});
						AlertDialog alertDialog = builder.create();
						
						try{
							alertDialog.show();
						}catch(Exception e){}
						
					}
				}
			});
	}
    
    /**
     * Holds every loaded user in allUsers and the prefix-matching subset in visibleUsers, which
     * the list displays. A null prefix shows every user. refresh sorts both lists by username.
     */
    private class UserSuggestionAdapter extends BaseAdapter {
        Context context = null;
        String filterPrefix = null;
        ArrayList<SuggestedUser> allUsers = new ArrayList<SuggestedUser>();
        ArrayList<SuggestedUser> visibleUsers = new ArrayList<SuggestedUser>();
        
        public UserSuggestionAdapter(Context context) {
            this.context = context;
        }
        
        void sortUsers() {
            Collections.sort(allUsers, new UsernameComparator());
            Collections.sort(visibleUsers, new UsernameComparator());
        }
        
        /**
         * Returns binarySearch's result over allUsers with UsernameComparator. A negative value
         * means no equal username was found.
         */
        long indexOfUser(String username) {
            SuggestedUser target = new SuggestedUser();
            target.username = username;
            return (long)Collections.binarySearch(allUsers, target, new UsernameComparator());
        }
        
        @Override
        public int getCount() {
            return visibleUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleUsers.get(position);
        }
        
        public void addUser(SuggestedUser user)
        {
            // Usernames reported as present are skipped, so a user who is both follower and
            // following is added once. New users join visibleUsers only when they match the
            // current prefix.
            if (indexOfUser(user.username) < 0) { /* ignore dups */ 
                allUsers.add(user);
                if (filterPrefix == null) {
                    visibleUsers.add(user);
                }
                else if (user.username.startsWith(filterPrefix)) {
                    visibleUsers.add(user);
                }
            }
        }
        
        public void refresh() {
            sortUsers();
            this.notifyDataSetChanged(); // alerts ListView that data set has been changed
        }
        
        /**
         * Rebuilds visibleUsers from allUsers with a case-sensitive prefix test. An empty prefix
         * keeps everyone.
         */
        public void setFilter(String prefix) {
            this.filterPrefix = prefix;
            visibleUsers.clear();
            for (int i = 0; i < allUsers.size(); ++i) {
                SuggestedUser user = allUsers.get(i);
                if (user.username.startsWith(filterPrefix)) {
                    visibleUsers.add(user);
                }
            }
            this.notifyDataSetChanged(); // alerts ListView that data set has been changed
        }    
        
        public SuggestedUser getUserAt(int position) {
            return (SuggestedUser)getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestedUser suggestedUser = getUserAt(position);
            
            View view = null;
            // Each call inflates a new row and ignores convertView.
            view = LayoutInflater.from(context).inflate(R.layout.v4_oncam_profile_post_popup_item_layout, parent, false);
            TextView fullNameView = (TextView)view.findViewById(R.id.itemFirstLine);
            TextView usernameView = (TextView)view.findViewById(R.id.itemSecondLine);
            ImageView userImageView = (ImageView)view.findViewById(R.id.icon);
            
            UiUtils.setFullName(fullNameView, suggestedUser.displayName);
            usernameView.setText("@"+suggestedUser.username);
            // An empty image URL shows the default avatar without asking the image loader.
            if(suggestedUser.imageUrl.length() > 0){
	            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.drawable.avatar)
	            .showImageForEmptyUri(R.drawable.avatar)
	            .showImageOnFail(R.drawable.avatar)
	            .cacheInMemory(true)
	            .cacheOnDisc(true)
	            .build();
	            ImageLoader.getInstance().displayImage(suggestedUser.imageUrl, userImageView, imageOptions);
            } else {
            	userImageView.setImageResource(R.drawable.avatar);
            }
            return view;
        }
    }
}
