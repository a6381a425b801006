package com.ixlavio.android.ui.v4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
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

import org.jivesoftware.smackx.muc.MultiUserChat;

import java.io.FileOutputStream;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Create a private group, manage it, list my groups. Two signed-up users who follow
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
    public void aNewGroupOfPickedPeopleOpensItsRoom() throws Exception {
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
    public void myGroupsAreListedAndOneOpensItsRoom() throws Exception {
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
    public void theOwnerRenamesAndMutesTheGroup() throws Exception {
        OncamGroupConfigActivity config = openConfig(group);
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

    private OncamGroupConfigActivity openConfig(BackendState.Group group) {
        host.app().startActivity(new Intent(host.app(), OncamGroupConfigActivity.class)
                .putExtra("userid", group.id).putExtra("username", group.name).putExtra("photourl", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        return (OncamGroupConfigActivity) host.top();
    }

    private Intent lastStarted() {
        return host.startedIntents().get(host.startedIntents().size() - 1);
    }

    @Test
    public void theOwnerTakesAPhotoCropsItAndItBecomesTheGroupPhoto() throws Exception {
        OncamGroupConfigActivity config = openConfig(group);
        config.findViewById(R.id.v4_oncam_pgrouplogo_editor_image).performClick();
        host.run(300);
        assertTrue(host.describe(), host.tap("Take a photo"));
        host.run(300);
        // the camera app puts its picture where it was asked to, and comes back
        Intent camera = lastStarted();
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 90, 40));
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(config).receiveResult(camera, Activity.RESULT_OK, null);
        host.run(1000);
        Activity crop = host.top();
        assertTrue(host.describe(), crop instanceof OncamCropImageActivity);
        shadowOf(crop).clickMenuItem(R.id.done);
        shadowOf(config).receiveResult(lastStarted(), shadowOf(crop).getResultCode(), null);
        host.run(500);

        shadowOf(config).clickMenuItem(R.id.send_event);
        for (int i = 0; i < 50 && !config.isFinishing(); i++)
            host.run(100);
        assertTrue(host.describe(), config.isFinishing());
        assertTrue(server.getState().groups.get(group.id).photoUrl.length() > 0);
    }

    @Test
    public void theOwnerDeletesTheGroup() throws Exception {
        MultiUserChat palRoom = new MultiUserChat(other, group.id + "@conference.messaging.example");
        palRoom.join(String.valueOf(pal.id));
        OncamGroupConfigActivity config = openConfig(group);
        assertTrue(host.tap("Delete and exit group"));
        // the room is gone: bob is put out of it
        await(host, got, "<item affiliation=\"none\" role=\"none\">");
        for (int i = 0; i < 50 && !config.isFinishing(); i++)
            host.run(100);
        assertTrue(config.isFinishing());
        assertFalse(server.getState().groups.containsKey(group.id));
    }

    @Test
    public void aMemberExitsTheGroup() throws Exception {
        BackendState.Group bobs = group(server.getState(), "climbers", pal, pal, me);
        OncamGroupConfigActivity config = openConfig(bobs);
        assertFalse(config.isModerator());
        assertTrue(host.describe(), host.tap("Exit group"));
        for (int i = 0; i < 50 && !config.isFinishing(); i++)
            host.run(100);
        assertTrue(config.isFinishing());
        assertFalse(bobs.members.contains(me.id));
    }

    @Test
    public void fourDigitsOfAPassCodeShowTheirGroup() throws Exception {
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
