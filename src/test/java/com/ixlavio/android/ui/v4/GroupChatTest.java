package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.ConversationMessage;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A private group's chat room. Two signed-up members of one group; the first uses the
 * app's chat room screen, the second a plain XMPP client in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends TwoPeople {

    private BackendState.Group group;
    private MultiUserChat palRoom;

    @Override
    protected void before(BackendState state) {
        group = group(state, "hikers", me, me, pal);
    }

    @Before
    public void palJoins() throws Exception {
        palRoom = new MultiUserChat(other, group.id + "@conference.messaging.example");
        palRoom.join(String.valueOf(pal.id));
    }

    private Intent room() {
        return new Intent(host.app(), OncamChatRoomActivity.class)
                .putExtra("userid", group.id)
                .putExtra("username", group.name)
                .putExtra("roomavatar", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private List<String> shown(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((ConversationMessage) list.getAdapter().getItem(i)).getMessage());
        return texts;
    }

    @Test
    public void membersTalkInTheRoomAndItsHistoryComesBack() throws Exception {
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("hello hikers");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
        await(host, got, "<body>hello hikers</body>");

        Message answer = palRoom.createMessage();
        answer.setBody("hi ann");
        palRoom.sendMessage(answer);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++)
            host.run(100);
        assertEquals(host.describe(), Arrays.asList("hello hikers", "hi ann"), shown(list));

        // leaving and coming back fetches the room's stored history through grpstorage
        chat.finish();
        host.run(500);
        host.app().startActivity(room());
        host.run(2500);
        chat = (OncamChatRoomActivity) host.top();
        list = (ListView) chat.findViewById(android.R.id.list);
        assertEquals(host.describe(), Arrays.asList("hello hikers", "hi ann"), shown(list));
    }

    @Test
    public void anOwnMessageDeletedInTheRoomStaysGoneFromItsHistory() throws Exception {
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("hello hikers");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
        await(host, got, "<body>hello hikers</body>");
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // the room's echo gives the message its timestamp, which selecting it needs
        for (int i = 0; i < 50 && ((ConversationMessage) list.getAdapter().getItem(0)).getTimestamp() == null; i++)
            host.run(100);

        list.getAdapter().getView(0, null, list).performLongClick();
        chat.findViewById(R.id.selected_top_bar).performClick();
        host.run(300);
        assertTrue(host.describe(), host.tap(host.app().getString(R.string.v4_confirm_delete_chat_message)));
        host.run(1000);
        assertEquals(host.describe(), Arrays.asList(), shown(list));

        // the room's stored history no longer has it either
        chat.finish();
        host.run(500);
        host.app().startActivity(room());
        host.run(2500);
        list = (ListView) host.top().findViewById(android.R.id.list);
        assertEquals(host.describe(), Arrays.asList(), shown(list));
    }

    @Test
    public void aHeldVoiceNoteReachesTheRoomAndBobsPlays() throws Exception {
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        holdToRecord(host, chat);
        String note = await(host, got, "subtype=\"audio\"");
        assertTrue(note, note.contains("type=\"groupchat\"") && note.contains("{&quot;url&quot;:&quot;http:\\/\\/127.0.0.1:"));

        server.getState().storeFile("bob-note.m4a", new byte[4096], "audio/mp4");
        Message answer = palRoom.createMessage();
        answer.setSubtype("audio");
        answer.setBody("{\"url\":\"" + server.getDownloadUrl() + "bob-note.m4a\",\"duration\":\"3\"}");
        palRoom.sendMessage(answer);
        ImageView play = tapPlay(host, (ListView) chat.findViewById(android.R.id.list), 1);
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theOwnerClearsTheRoomsHistory() throws Exception {
        Message old = palRoom.createMessage();
        old.setBody("old news");
        palRoom.sendMessage(old);
        host.app().startActivity(new Intent(host.app(), OncamGroupConfigActivity.class)
                .putExtra("userid", group.id).putExtra("username", group.name).putExtra("photourl", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(2000);
        assertTrue(host.describe(), host.tap("Clear history"));
        host.run(1000);
        host.top().finish();

        host.app().startActivity(room());
        host.run(2500);
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        assertEquals(host.describe(), Arrays.asList(), shown(list));
    }

    @Test
    public void aNonMemberGetsNoneOfAPrivateGroupsTalk() throws Exception {
        synchronized (server.getState()) {
            group.members.remove(me.id);
            group.ownerId = pal.id;
        }
        host.app().startActivity(room());
        host.run(1500);
        OncamChatRoomActivity chat = (OncamChatRoomActivity) host.top();
        Message secret = palRoom.createMessage();
        secret.setBody("members only");
        palRoom.sendMessage(secret);
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("let me in");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();

        await(host, got, "<body>members only</body>");
        host.run(2000);
        assertEquals(null, seen(got, "let me in"));
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        assertFalse(shown(list).contains("members only"));
    }
}
