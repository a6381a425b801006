package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 37-39: create a private group, manage it, list my groups. Two signed-up users who follow
 * each other; the first uses the app, the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends TwoPeople {

    private BackendState.Group group;

    @Override
    protected void before(BackendState state) {
        group = group(state, "hikers", me, me, pal);
    }

    @Test
    public void job37_aNewGroupOfPickedPeopleOpensItsRoom() throws Exception {
        host.app().getSession().getContactStore().addNewRecentContact(
                new UserInfo(pal.id, pal.userName, pal.firstName + " " + pal.lastName, ""));
        host.app().startActivity(new Intent(host.app(), OncamGroupAddMembersActivity.class)
                .putExtra("creatingnewgroup", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        Activity picker = host.top();
        assertTrue(host.describe(), picker instanceof OncamGroupAddMembersActivity);
        ListView people = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < people.getAdapter().getCount(); i++)
            if (((FollowerInfo) people.getAdapter().getItem(i)).user_id == pal.id)
                people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
        picker.findViewById(R.id.createNewGroupTextView).performClick();
        for (int i = 0; i < 100 && !(host.top() instanceof OncamChatRoomActivity); i++)
            host.run(100);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);

        // the group stands on the server, private, with both of us, and bob was invited
        String groupId = ((OncamChatRoomActivity) host.top()).groupId;
        BackendState.Group group = server.getState().groups.get(groupId);
        assertEquals(me.id, group.ownerId);
        assertTrue(group.members.contains(pal.id));
        await(host, got, "<invite");
    }

    @Test
    public void job39_myGroupsAreListedAndOneOpensItsRoom() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamGroupListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        Activity list = host.top();
        assertTrue(host.describe(), list instanceof OncamGroupListActivity);
        assertTrue(host.describe(), host.describe().contains("hikers"));
        ListView rooms = (ListView) list.findViewById(R.id.list);
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamChatRoomActivity);
        assertEquals(group.id, ((OncamChatRoomActivity) host.top()).groupId);
    }

    @Test
    public void job38_theOwnerRenamesAndMutesTheGroup() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamGroupConfigActivity.class)
                .putExtra("userid", group.id).putExtra("username", group.name).putExtra("photourl", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        OncamGroupConfigActivity config = (OncamGroupConfigActivity) host.top();
        assertEquals(host.describe(), "2", ((TextView) config.findViewById(R.id.groupmember_count_txt)).getText().toString());
        assertTrue(config.isModerator());

        // mute for eight hours
        config.findViewById(R.id.v4_mute_group).performClick();
        host.run(300);
        Dialog mute = host.dialog();
        mute.findViewById(R.id.view_eight_hours).performClick();
        mute.findViewById(R.id.txt_ok).performClick();
        host.run(1000);
        assertTrue(host.describe(), ((TextView) config.findViewById(R.id.txt_mute_amount)).getText().length() > 0);

        // rename
        ((EditText) config.findViewById(R.id.v4_oncam_pgrouptitle_editor)).setText("summit crew");
        shadowOf(config).clickMenuItem(R.id.send_event);
        for (int i = 0; i < 50 && !config.isFinishing(); i++)
            host.run(100);
        assertTrue(host.describe(), config.isFinishing());
        assertEquals("summit crew", server.getState().groups.get(group.id).name);
    }

    @Test
    public void job41_fourDigitsOfAPassCodeShowTheirGroup() throws Exception {
        host.app().startActivity(new Intent(host.app(), JoinGroupByPassCodeStepOne.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        EditText code = (EditText) host.top().findViewById(R.id.dummy);
        for (char digit : "2468".toCharArray())
            code.append(String.valueOf(digit));
        assertEquals("8", ((EditText) host.top().findViewById(R.id.pass_code_textfield_digit4)).getText().toString());
        host.run(4000);
        assertTrue(host.describe(), host.top() instanceof JoinGroupByPassCodeStepTwo);
        assertEquals("2468", ((TextView) host.top().findViewById(R.id.pass_code)).getText().toString());
        assertTrue(host.describe(), host.describe().contains("Test Group"));
    }
}
