/*
 * Lets the user pick contacts for a new chat, using a ContactsView built in code and placed in the
 * layout's list container. A SearchView feeds query text straight to that list. Its open, search
 * and close events toggle a placeholder label and the view's width through setSearchExpanded. Both
 * action bars are hidden, so the layout's own back arrow closes the screen, and a button opens the
 * group list.
 */
package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.view.ContactsView;

/**
 * This class is used for displaying list of contacts for starting up new chat.
 */
public class OncamContactsChatActivity extends OncamFragmentBaseActivity {

    /**
     * Built in code rather than taken from the layout; it also serves as the SearchView's query
     * listener.
     */
    private ContactsView contactsList;

    private LinearLayout listContainer;

    private SearchView searchView;

    private Button selectGroupButton;

    private ImageView backArrow;

    private TextView searchTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView; both bars are hidden later anyway.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.v4_oncam_newchat_layout);
        backArrow=(ImageView)findViewById(R.id.backArrow);
        
        contactsList = new ContactsView(this);
        contactsList.setEnableDivider(true);
        RelativeLayout listContainer = (RelativeLayout) findViewById(R.id.listcontainer);
        // The ContactsView is added to the container found by id, so the layout must provide a
        // RelativeLayout with that id.
        listContainer.addView(contactsList);
        
        selectGroupButton = (Button) findViewById(R.id.selectGroupButton);
        
        
        searchView = (SearchView) findViewById(R.id.searchView);
        // Each text change or submit in the search box goes straight to the contact list to filter
        // it.
        searchView.setOnQueryTextListener(contactsList);
        searchTextView = (TextView) findViewById(R.id.searchTextView);
        searchTextView.setOnClickListener(new SearchTextClickListener());
        // Tapping the search view hides the label, widens the box, switches the list to user
        // search, expands the view, and then resets the contacts to start from a full list.
        searchView.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                searchTextView.setVisibility(View.GONE);
                setSearchExpanded(true);
                contactsList.showSearchUsers();
                searchView.onActionViewExpanded();
                contactsList.resetContacts();
                
            }
        });
        
        // Undoes what opening did: the label comes back, the box shrinks and user search results
        // are hidden. Returning false keeps SearchView's default close behaviour of clearing the
        // query and collapsing.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        
        @Override
        public boolean onClose() {
            searchTextView.setVisibility(View.VISIBLE);
            setSearchExpanded(false);
            contactsList.hideSearchUsers();
            
            return false;
        }
    });
        
        // Fires when the search icon itself expands the view; it only widens the box and hides the
        // label, leaving the list mode unchanged.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setSearchExpanded(true);
                searchTextView.setVisibility(View.GONE);
                
            }
        });
        
        backArrow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        
        selectGroupButton.setOnClickListener(new GroupListClickListener());
        
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Both the compat bar and the platform bar are hidden, so the screen shows only its own
        // header.
        getActionBar().hide();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * An expanded search takes the full row width (MATCH_PARENT), and a collapsed one shrinks to
     * its icon (WRAP_CONTENT). The params must be set back on the view for the new width to be
     * laid out.
     */
    private void setSearchExpanded(boolean isExpanded){
        ViewGroup.LayoutParams params = searchView.getLayoutParams();
        if(isExpanded){
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }else{
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        
        searchView.setLayoutParams(params);
    }
    
    class SearchTextClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // setIconified(false) opens the text field, and requestFocusFromTouch focuses it even
            // in touch mode, so a tap on the placeholder label behaves like opening the search.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true); 
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
            findViewById(R.id.searchTextView).setVisibility(View.GONE);
            setSearchExpanded(true);
        }
    }
    
    class GroupListClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), OncamGroupListActivity.class);            
            // CLEAR_TOP means that if the group list is already in the task, the activities above
            // it are closed instead of a second copy being stacked.
            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        
    }
    
}
