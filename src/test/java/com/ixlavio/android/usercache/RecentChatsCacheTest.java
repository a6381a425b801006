package com.ixlavio.android.usercache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.UnreadConversation;
import com.ixlavio.android.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Contacts and conversations saved through the session's cache come back as the recent-chats
 * list (RecentChatsView) reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OncamApplication.class)
public class RecentChatsCacheTest {

    private static UnreadConversation message(String senderId, String text, long timestamp) {
        UnreadConversation message = new UnreadConversation();
        message.senderId = senderId;
        message.lastmessage = text;
        message.unreadCount = 1;
        message.timestamp = timestamp;
        return message;
    }

    /** The recent chats of the signed-in user, as RecentChatsView queries them. */
    private static List<UserContact> recentChats(OncamSession session) {
        return CacheHelper.getInstance(OncamApplication.getInstance()).getUserContactDao().queryBuilder()
                .where(UserContactDao.Properties.Section.eq("0"),
                        UserContactDao.Properties.ContactOwner.eq("" + session.getCurrentUser().getUserId()),
                        UserContactDao.Properties.FullName.like("%%"))
                .orderDesc(UserContactDao.Properties.LastContacted).list();
    }

    @Test
    public void chatSavedThroughTheCacheShowsInRecentChats() {
        OncamSession session = OncamApplication.getInstance().getSession();
        session.setUser(new UserInfo(7001, "me", "Me Myself", ""));

        session.getContactStore().addNewRecentContact(new UserInfo(42, "bob", "Bob Stone", "http://img/42.png"));
        session.getUnreadConversationStore().saveUnreadMessage(message("42", "hello", 1000));
        session.getUnreadMessageStore().saveUnreadMessage(message("42", "are you there?", 2000));

        List<UserContact> recents = recentChats(session);
        assertEquals(1, recents.size());
        assertEquals("42", recents.get(0).getUserId());
        assertEquals("Bob Stone", recents.get(0).getFullName());
        UnreadConversation shown = session.getMessageCache().getUnreadMessageFromLast("42");
        assertEquals("are you there?", shown.lastmessage);
        assertEquals(2, shown.unreadCount);

        // Opening the conversation again keeps one row, and reading it clears the count.
        session.getContactStore().addNewRecentContact(new UserInfo(42, "bob", "Bob Stone", "http://img/42.png"));
        session.getContactStore().resetUnreadStatus("42");
        assertEquals(1, recentChats(session).size());
        assertEquals(0, session.getMessageCache().getUnreadMessageFromLast("42").unreadCount);
    }

    @Test
    public void mediaMessageShowsOnceDownloaded() {
        OncamSession session = OncamApplication.getInstance().getSession();
        session.setUser(new UserInfo(7002, "me", "Me Myself", ""));
        UnreadConversation audio = message("43", "", 3000);
        audio.messageType = "audio";
        audio.mediaUrl = "http://files/43.m4a";

        session.getUnreadMessageStore().saveUnreadMediaMessage(audio);
        assertTrue(session.getMessageCache().hasPandingMediaMessage("43"));

        UnreadConversation next = session.getMessageCache().getNextDownloadMediaMessage("43");
        next.sdCardMediaPath = "/sdcard/43.m4a";
        session.getMessageCache().updateMediaMessageLocalPath(next);
        // downloaded, it waits to be played ("press and hold to open") until it is taken to play
        assertTrue(session.getMessageCache().hasPandingMediaMessage("43"));
        assertEquals("audio", session.getMessageCache().getUnreadMessageFromLast("43").messageType);
        assertEquals(1, session.getMessageCache().popDownlodedMediaMediaMessage("43").size());
        assertFalse(session.getMessageCache().hasPandingMediaMessage("43"));
    }
}
