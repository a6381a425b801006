package com.ixlavio.android.ui.v4;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlavio.android.R;
import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one chat. Two signed-up users; the first uses the app's conversation screen,
 * the second a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends TwoPeople {

    private Intent chatWith(BackendState.User u) {
        return new Intent(host.app(), OncamConversationActivity.class)
                .putExtra("userid", u.id + "@" + OncamXmppConnection.DOMAIN)
                .putExtra("username", u.userName)
                .putExtra("firstname", u.firstName)
                .putExtra("lastname", u.lastName)
                .putExtra("userimage2", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void textGoesBothWaysAndComesBackAsHistory() throws Exception {
        host.app().startActivity(chatWith(pal));
        host.run(1500);
        OncamConversationActivity chat = (OncamConversationActivity) host.top();
        EditText input = (EditText) chat.findViewById(R.id.v4_oncam_conversation_input_text);
        input.setText("hello bob");
        chat.findViewById(R.id.v4_oncam_conversation_input_send).performClick();
        await(host, got, "<body>hello bob</body>");

        Message answer = new Message(me.id + "@" + OncamXmppConnection.DOMAIN, Message.Type.chat);
        answer.setBody("hi ann");
        other.sendPacket(answer);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 2; i++)
            host.run(100);
        List<ConversationMessage> shown = OncamXmppConnection.getInstance().getConversationList();
        assertEquals(2, shown.size());
        assertEquals("hi ann", shown.get(1).getMessage());

        // leaving and coming back fetches the stored history through 11storage
        chat.finish();
        host.run(500);
        OncamXmppConnection.getInstance().getConversationList().clear();
        host.app().startActivity(chatWith(pal));
        host.run(2000);
        shown = OncamXmppConnection.getInstance().getConversationList();
        assertEquals(host.describe(), 2, shown.size());
        assertEquals("hello bob", shown.get(0).getMessage());
    }

    @Test
    public void aHeldVoiceNoteReachesBobAndHisPlays() throws Exception {
        host.app().startActivity(chatWith(pal));
        host.run(1500);
        OncamConversationActivity chat = (OncamConversationActivity) host.top();
        holdToRecord(host, chat);
        // the recording went up to the web side's store and bob got its address
        String note = await(host, got, "subtype=\"audio\"");
        assertTrue(note, note.contains("{&quot;url&quot;:&quot;http:\\/\\/127.0.0.1:"));

        // bob's voice note: the app fetches it and plays it on a tap
        server.getState().storeFile("bob-note.m4a", new byte[4096], "audio/mp4");
        Message answer = new Message(me.id + "@" + OncamXmppConnection.DOMAIN, Message.Type.chat);
        answer.setSubtype("audio");
        answer.setBody("{\"url\":\"" + server.getDownloadUrl() + "bob-note.m4a\",\"duration\":\"3\"}");
        other.sendPacket(answer);
        ImageView play = tapPlay(host, (ListView) chat.findViewById(android.R.id.list), 1);
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** Taps the row of the list that shows the user (as a person taps a name in a list). */
    private void tapRowOf(BackendState.User u) {
        ListView list = (ListView) host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String id = item instanceof PeopleInfo ? ((PeopleInfo) item).userid
                    : item instanceof FollowerInfo ? String.valueOf(((FollowerInfo) item).user_id) : null;
            if (id != null && id.startsWith(String.valueOf(u.id))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + u.userName + " in " + host.describe());
    }

    @Test
    public void aContactPickedForANewChatOpensTheConversation() throws Exception {
        host.app().startActivity(new Intent(host.app(), OncamContactsChatActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        tapRowOf(pal);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamConversationActivity);
        assertTrue(((OncamConversationActivity) host.top()).userId.startsWith(pal.id + "@"));

        // the people picker in private-chat mode opens a conversation the same way
        host.top().finish();
        host.app().getSession().getContactStore().addNewRecentContact(
                new UserInfo(pal.id, pal.userName, pal.firstName + " " + pal.lastName, ""));
        host.app().startActivity(new Intent(host.app(), OncamGroupAddMembersActivity.class)
                .putExtra(OncamGroupAddMembersActivity.IS_PRIVATE_CHAT_EXTRA, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        tapRowOf(pal);
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof OncamConversationActivity);
        assertTrue(((OncamConversationActivity) host.top()).userId.startsWith(pal.id + "@"));
    }
}
