/*
 * Hosts the private-group editor fragment and passes group events on to it. The menu's send item
 * calls the fragment's createGroup, and onDone, the SimpleCallback hook, clears its avatar. While
 * the activity is resumed, a receiver listens for "privateRoomAdded" and "privateRoomSetPrivate"
 * broadcasts, hands their pending ids to the fragment, and asks the XMPP connection to fetch info
 * for any room id the intent carries. Registration in onResume is paired with unregistration in
 * onPause.
 */
package com.ixlavio.android.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.callback.SimpleCallback;
import com.ixlavio.android.ui.v4.fragments.OncamAddPrivateGroupFragment;
import com.ixlavio.android.util.OncamXmppConnection;

import java.util.Arrays;

public class OncamAddPrivateGroupActivity extends OncamFragmentBaseActivity implements SimpleCallback {
    
    private PrivateGroupBroadCastReceiver privateGroupReceiver = new PrivateGroupBroadCastReceiver();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_oncam_privategroup_add_layout);
    }
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        android.app.ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        getActionBar().setTitle(getResources().getString(R.string.create_an_privategroup));
    }
    
    /**
     * Inflates create_event_menu, whose send_event item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.create_event_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // In the null state the activity finishes without registering, which is why onPause guards
        // unregisterReceiver.
        if (((OncamApplication) this.getApplication()).isAppNullState()) {
            this.finish();
        } else {
            // The same receiver is registered once per action name, and its onReceive tells the
            // two apart by action.
            registerReceiver(privateGroupReceiver, new IntentFilter(
                    "privateRoomAdded"));
            
            registerReceiver(privateGroupReceiver, new IntentFilter(
                    "privateRoomSetPrivate"));
            
        }
    }
    
    @Override
    public void onPause() {
        
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after onResume took the null-state branch; the exception is printed and
        // the pause goes on.
        try {
            unregisterReceiver(privateGroupReceiver);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            
            case R.id.send_event:
                // The editor fragment is looked up by its layout id each time it is needed rather
                // than kept in a field.
                FragmentManager manager = getSupportFragmentManager();
                OncamAddPrivateGroupFragment fragment = (OncamAddPrivateGroupFragment) manager
                        .findFragmentById(R.id.v4_privategroup_editor_fragment);
                fragment.createGroup();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
    
    @Override
    public void onDone() {
        FragmentManager manager = getSupportFragmentManager();
        OncamAddPrivateGroupFragment fragment = (OncamAddPrivateGroupFragment) manager
                .findFragmentById(R.id.v4_privategroup_editor_fragment);
        fragment.clearAvatar();
    }
    
    public class PrivateGroupBroadCastReceiver extends BroadcastReceiver {
        /**
         * Extra keys a sender uses: the pending id of an add, the pending id of a set-private, and
         * the room id.
         */
        public static final String GROUP_ADD_PENDING_ID_KEY = "GroupAddPendingId";
        public static final String SET_PRIVATE_PENDING_ID_KEY = "PrivateSetPendingId";
        public static final String ROOM_ID_KEY = "Room_Id";
        
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            
            FragmentManager manager = getSupportFragmentManager();
            OncamAddPrivateGroupFragment fragment = (OncamAddPrivateGroupFragment) manager
                    .findFragmentById(R.id.v4_privategroup_editor_fragment);
            
            // Action names are compared case-insensitively; an add passes only its pending id,
            // while a set-private passes its pending id and its room id.
            if (action.equalsIgnoreCase("privateRoomAdded")) {
                
                fragment.updateRoomSubject(i
                        .getStringExtra(PrivateGroupBroadCastReceiver.GROUP_ADD_PENDING_ID_KEY));
                
            } else if (action.equalsIgnoreCase("privateRoomSetPrivate")) {
                fragment.onRoomInfoRefreshed(
                        i.getStringExtra(PrivateGroupBroadCastReceiver.SET_PRIVATE_PENDING_ID_KEY),
                        i.getStringExtra(PrivateGroupBroadCastReceiver.ROOM_ID_KEY));
                
            }
            
            // Runs for either action: when a room id is present, info for that single room is
            // fetched, e.g. an intent whose Room_Id is "r1" fetches the list ["r1"].
            String id = i.getStringExtra(PrivateGroupBroadCastReceiver.ROOM_ID_KEY);
            if (id != null) {
                OncamXmppConnection.getInstance().fetchRoomInfoByIds(Arrays.asList(id));
            }
            
        }
        
    }
    
}
