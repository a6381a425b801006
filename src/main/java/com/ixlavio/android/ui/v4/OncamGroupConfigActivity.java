/*
 * Hosts the group configuration fragment for one chat room and passes broadcast events on to it.
 * onCreate reads the room id, name and photo URL from the launching intent and registers the
 * exit-group and photo/subject receivers, which stay registered until onDestroy. The member-list
 * receiver is registered in onResume and removed in onPause. onPostCreate sends a member-list
 * fetch and keeps its packet id so the matching reply can be recognised. Back, Up and the send
 * item pass groupChanged to the fragment, and the activity finishes with RESULT_OK or
 * RESULT_CANCELED.
 */
package com.ixlavio.android.ui.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.callback.SimpleCallback;
import com.ixlavio.android.ui.v4.fragments.OncamGroupConfigFragment;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;

public class OncamGroupConfigActivity extends OncamFragmentBaseActivity implements SimpleCallback {
    private final String logTag = OncamGroupConfigActivity.class.getSimpleName();
    /**
     * Stays false until the first reply matching the pending fetch arrives; after that, a later
     * matching reply for a moderator rebuilds the group avatar instead.
     */
    private boolean memberListFetched = false;
    /**
     * Set only when a request-104 result comes back OK; passed to the fragment's save and update
     * calls so they know members were edited.
     */
    private boolean groupChanged = false;

    public String roomId;
    public String groupName;
    public String groupPhotoUrl;
    /**
     * Starts false and changes only through setModerator; it gates the send menu item and whether
     * Back tries to save.
     */
    public boolean moderator;
    private PrivateGroupBroadCastReceiver memberReceiver = new PrivateGroupBroadCastReceiver();
    private ExitGroupBroadCastReceiver exitGroupReceiver = new ExitGroupBroadCastReceiver();
    private ConversationBroadCastReceiver conversationReceiver = new ConversationBroadCastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These three extras are the only source of the room identity; a null roomId makes both
        // room-id comparisons in the receivers fail.
        this.roomId = intent.getStringExtra("userid");
        this.groupName = intent.getStringExtra("username");
        this.groupPhotoUrl = intent.getStringExtra("photourl");

        setContentView(R.layout.v4_oncam_groupconfig_layout);

        // Registered here rather than in onResume so that exit and photo/subject updates still
        // arrive while the activity is paused.
        registerReceiver(exitGroupReceiver, new IntentFilter("ExitGroup"));
        registerReceiver(conversationReceiver, new IntentFilter("privateRoomGetPhotoUrl"));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(this.groupName);

        // Runs after setContentView has inflated the fragment, because requestMemberList uses the
        // fragment without a null check.
        requestMemberList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item is inflated only for moderators; moderator is read when the menu is built.
        if (isModerator()) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.create_event_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public boolean isModerator() {
        return this.moderator;
    }


    @Override
    protected void onResume() {
        super.onResume();

        OncamApplication app = (OncamApplication) getApplication();
        // In the null app state the activity finishes cancelled and skips registration, which is
        // why onPause must tolerate an unregistered receiver.
        if (app.isAppNullState()) {
            finishWithResult(false);
        } else {
            // One receiver instance is registered with four single-action filters; the single
            // unregisterReceiver call in onPause removes all of them.
            registerReceiver(memberReceiver, new IntentFilter("FetchedRoomMemberList"));
            registerReceiver(memberReceiver, new IntentFilter("MemberRoleChanged"));
            registerReceiver(memberReceiver, new IntentFilter("clearHistoryPrivateRoom"));
            registerReceiver(memberReceiver, new IntentFilter("RemovingMemberByGuest"));

            OncamGroupConfigFragment editFrag  =(OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
            if (null != editFrag) {
                // Refreshes the member list so changes made while the activity was paused are
                // shown.
                editFrag.refreshMembers();
            }
        }

    }

    public void onPause() {
        // the receiver is not registered when onResume finished early
        try {
            unregisterReceiver(memberReceiver);
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        OncamGroupConfigFragment editFrag;
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                editFrag = (OncamGroupConfigFragment)getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                // A false return means nothing needs saving and the activity leaves cancelled; on
                // true it stays open here.
                if (!editFrag.trySaveGroup(groupChanged)) {
                    finishWithResult(false);
                }
                break;
            case R.id.send_event:
                editFrag = (OncamGroupConfigFragment)getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                editFrag.updateGroup(groupChanged);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 104 counts: members are fetched again and the group is
        // marked changed for the next save.
        if (requestCode == 104 && resultCode == RESULT_OK) {
            requestMemberList();
            groupChanged = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Packet id of the latest member-list fetch, or null once its reply has been handled; each new
     * request overwrites it, so only the newest reply counts.
     */
    private String pendingFetchPacketId = null;

    private void requestMemberList() {
        Log.TRACE(logTag, "");
        OncamGroupConfigFragment editFrag  =(OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
        // The dialog is dismissed when a FetchedRoomMemberList broadcast arrives.
        editFrag.showProgressDialog();
        pendingFetchPacketId = OncamXmppConnection.getInstance().sendXmppMessageForFetchingRoomMemberList(roomId);
    }

    /**
     * Without a result intent, only the result code tells the caller whether the group was kept.
     */
    public void finishWithResult(boolean ok) {

        if (ok) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(exitGroupReceiver);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(conversationReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the latest name and photo URL, which ConversationBroadCastReceiver may have updated,
     * so the caller can refresh its own display.
     */
    public void finishWithGroupChanged() {

        Intent data = new Intent();
        data.putExtra("groupchanged", true);
        data.putExtra("groupname", this.groupName);
        data.putExtra("groupavatar", this.groupPhotoUrl);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        OncamGroupConfigFragment editFrag;

        // Non-moderators cannot edit, so they leave cancelled without a save attempt.
        if (this.moderator) {
            editFrag  =(OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);

            if (!editFrag.trySaveGroup(groupChanged)) {
                finishWithResult(false);
            }
        } else {
            finishWithResult(false);
        }

    }

    @Override
    public void onDone() {
        OncamGroupConfigFragment editFrag;
        editFrag  =(OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
        editFrag.resetAvatar();

    }

    public class PrivateGroupBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.INFO(logTag, "action : " + action);

            OncamGroupConfigFragment editFrag = (OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);

            // Every reply refreshes the list, but only one whose packet id matches the pending
            // fetch changes state. Trace: the first matching reply sets memberListFetched; after a
            // 104 refetch, the next matching reply rebuilds the avatar for a moderator.
            if (action.equalsIgnoreCase("FetchedRoomMemberList")) {

                try {
                    editFrag.refreshMembers();

                    String packetId = intent.getStringExtra("fetchRoomMemberPacketid");
                    if (null != pendingFetchPacketId && null != packetId && (pendingFetchPacketId.equals(packetId))) {
                        if (memberListFetched && isModerator()) {
                            editFrag.rebuildGroupAvatar();
                        } else {
                            memberListFetched = true;
                        }

                        pendingFetchPacketId = null;
                    }

                } catch (Exception e) {
                    CommonUtils.printStackTrace(e);
                }

                // Outside the try, so the dialog closes even if the refresh throws.
                editFrag.dismissProgressDialog();
            } else if (action.equalsIgnoreCase("MemberRoleChanged")) {

                if (null != editFrag) {
                    editFrag.refreshMembers();
                }
            } else if (action.equalsIgnoreCase("clearHistoryPrivateRoom")) {
                editFrag = (OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                editFrag.onClearHistoryResult(intent);
            } else if (action.equalsIgnoreCase("RemovingMemberByGuest")) {
                editFrag = (OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                editFrag.onRemoveMemberResult(intent);
            }

        }

    }

    public class ConversationBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Guards against any other action reaching this receiver.
            if (!action.equalsIgnoreCase("privateRoomGetPhotoUrl")) {
                return;
            }

            String roomId = intent.getStringExtra("roomId");
            if (roomId != null) {
                // Broadcasts for other rooms are ignored.
                if (roomId.equals(OncamGroupConfigActivity.this.roomId)) {
                    String groupPhotoUrl = intent.getStringExtra("GroupPhotoUrl");
                    if (groupPhotoUrl != null) {
                        // Stored on the activity so finishWithGroupChanged returns the newest URL.
                        OncamGroupConfigActivity.this.groupPhotoUrl = groupPhotoUrl;
                        OncamGroupConfigFragment editFrag = (OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                        editFrag.updateAvatar(OncamGroupConfigActivity.this.groupPhotoUrl);
                    }

                    String groupName = intent.getStringExtra("PrivateRoomSubject") ;
                    if (groupName != null) {
                        OncamGroupConfigActivity.this.groupName = groupName;
                        // Title, stored name and fragment are all updated together so they show
                        // the same subject.
                        getActionBar().setTitle(groupName);
                        OncamGroupConfigFragment editFrag = (OncamGroupConfigFragment) getSupportFragmentManager().findFragmentById(R.id.v4_privategroup_editor_fragment);
                        editFrag.setGroupName(groupName);

                    }
                }
            }
        }

    }


    public class ExitGroupBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!action.equalsIgnoreCase("ExitGroup")) {
                return;
            }

            String groupId = intent.getStringExtra("groupid");
            if (groupId != null) {
                // Finishing with true tells the caller the group left the user's view.
                if (groupId.equals(OncamGroupConfigActivity.this.roomId)) {
                    OncamGroupConfigActivity.this.finishWithResult(true);
                }
            }
        }

    }
}
