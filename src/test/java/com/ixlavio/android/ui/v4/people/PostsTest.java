package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.service.http.HTTPServiceAPI;
import com.ixlavio.android.ui.v4.OncamProfilePostActivity;
import com.ixlavio.android.ui.v4.OncamProfilePostListActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The posts list joins the web news feed with the XMPP posts; a post written with
 * an @mention picked from the suggestions goes out tagged with that user.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest extends PeopleTestBase {

    /** Every visible text under the view, joined by " | ". */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void postsListShowsMyPostAndTheFeedOfThoseIFollow() throws Exception {
        BackendState state = server.getState();
        BackendState.User sam = state.createUser("sam", "sam@mail.test", "pw");
        BackendState.User tia = state.createUser("tia", "tia@mail.test", "pw");
        state.setFollow(sam.id, tia.id, true);
        state.addVideo(tia.id, "Beach day", "beach.mkv", "00:30");
        host = signIn("sam");
        // sam posted from another device
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(
                OncamXmppConnection.HOST, OncamXmppConnection.PORT, OncamXmppConnection.DOMAIN));
        other.connect();
        other.login(String.valueOf(sam.id), sam.jabberPassword, "phone");
        Message post = new Message("posts." + OncamXmppConnection.DOMAIN, Message.Type.chat);
        post.setSubtype("post");
        post.setBody("sunny day");
        other.sendPacket(post);
        Thread.sleep(500);
        other.disconnect();

        // as the Me page's "My posts" opens it
        Activity posts = open(host, OncamProfilePostListActivity.class, new Intent().putExtra("userid", sam.id), 4000);
        ListView list = (ListView) posts.findViewById(android.R.id.list);
        String shown = texts(list);
        assertTrue(shown, shown.contains("sunny day | "));
        assertTrue(shown, shown.contains("@sam"));
        assertTrue(shown, shown.contains("@tia recorded a video"));

        posts.findViewById(R.id.view_sendbar).performClick();
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof OncamProfilePostActivity);
    }

    @Test
    public void postsListPagesOnAfterAPullToRefresh() throws Exception {
        BackendState state = server.getState();
        BackendState.User yul = state.createUser("yul", "yul@mail.test", "pw");
        for (int i = 0; i < 35; i++)
            state.addVideo(yul.id, "Clip " + i, "clip" + i + ".mkv", "00:10");
        host = signIn("yul");
        Activity posts = open(host, OncamProfilePostListActivity.class, new Intent().putExtra("userid", yul.id), 6000);
        ListView list = (ListView) posts.findViewById(android.R.id.list);
        int shown = list.getAdapter().getCount();
        assertTrue("" + shown, shown > 20);

        // pull the list down from its top and let go
        View pull = posts.findViewById(R.id.list);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
        host.run(6000);
        assertEquals(shown, list.getAdapter().getCount());
    }

    @Test
    public void postsListPagesOnItsPostsWhenTheNewsFeedFails() throws Exception {
        BackendState.User ada = server.getState().createUser("ada", "ada@mail.test", "pw");
        host = signIn("ada");
        for (int i = 0; i < 15; i++)
            post("post " + i);
        host.run(2000);
        // the web service answers every request with an error
        String url = HTTPServiceAPI.URL;
        HTTPServiceAPI.URL = "http://127.0.0.1:" + server.getPort() + "/down";
        try {
            Activity posts = open(host, OncamProfilePostListActivity.class, new Intent().putExtra("userid", ada.id), 6000);
            assertEquals(15, ((ListView) posts.findViewById(android.R.id.list)).getAdapter().getCount());
        } finally {
            HTTPServiceAPI.URL = url;
        }
    }

    @Test
    public void postsListPagesOnItsNewsWhileTheMessagingConnectionIsDown() throws Exception {
        BackendState state = server.getState();
        BackendState.User bea = state.createUser("bea", "bea@mail.test", "pw");
        for (int i = 0; i < 35; i++)
            state.addVideo(bea.id, "Clip " + i, "clip" + i + ".mkv", "00:10");
        host = signIn("bea");
        OncamXmppConnection.getInstance().getConnection().disconnect();
        Activity posts = open(host, OncamProfilePostListActivity.class, new Intent().putExtra("userid", bea.id), 6000);
        int shown = ((ListView) posts.findViewById(android.R.id.list)).getAdapter().getCount();
        assertTrue("" + shown, shown > 20);
    }

    @Test
    public void postsThatArriveWhileTheListIsCoveredAreShownOnReturn() throws Exception {
        BackendState.User cid = server.getState().createUser("cid", "cid@mail.test", "pw");
        host = signIn("cid");
        post("hello there");
        host.run(2000);
        // the network is slow: the list's request goes out only once the post screen covers it
        CountDownLatch slow = new CountDownLatch(1);
        AsyncNetworkThread.getInstance("_xmpp").post(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
        });
        open(host, OncamProfilePostListActivity.class, new Intent().putExtra("userid", cid.id), 1000);
        open(host, OncamProfilePostActivity.class, new Intent(), 1000);
        slow.countDown();
        host.run(2000);
        host.top().finish();
        host.run(500);
        String shown = texts(host.top().findViewById(android.R.id.list));
        assertTrue(shown, shown.contains("hello there | "));
    }

    @Test
    public void postWithAMentionPickedFromSuggestionsIsTagged() throws Exception {
        BackendState state = server.getState();
        BackendState.User uma = state.createUser("uma", "uma@mail.test", "pw");
        BackendState.User vic = state.createUser("vic", "vic@mail.test", "pw");
        state.createUser("val", "val@mail.test", "pw");
        state.setFollow(uma.id, vic.id, true);
        host = signIn("uma");
        Activity write = open(host, OncamProfilePostActivity.class, new Intent(), 3000);

        // the post starts as "@"; an empty one is refused
        EditText input = (EditText) write.findViewById(R.id.edt_post);
        assertEquals("@", input.getText().toString());
        input.setText(" ");
        assertTrue(shadowOf(write).clickMenuItem(R.id.send_event));
        host.run(300);
        assertEquals(write.getString(R.string.pls_input_contents),
                ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.dialog().dismiss();

        input.setText("@v");
        input.setSelection(2);
        host.run(300);
        ListView suggestions = (ListView) write.findViewById(R.id.listView1);
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        host.run(300);
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("@vic"));
        input.append(" see you at #beach");
        assertTrue(shadowOf(write).clickMenuItem(R.id.send_event));
        host.run(1500);
        assertTrue(write.isFinishing());

        Object post = lastPost();
        assertEquals("@vic see you at #beach", field(post, "body"));
        assertEquals(uma.id, field(post, "userId"));
        assertTrue(((Set<?>) field(post, "tagged")).contains(vic.id));
    }

    @Test
    public void mentionTypedBeforeAnotherWordIsCompletedInPlace() throws Exception {
        BackendState state = server.getState();
        BackendState.User wes = state.createUser("wes", "wes@mail.test", "pw");
        BackendState.User zoe = state.createUser("zoe", "zoe@mail.test", "pw");
        state.setFollow(wes.id, zoe.id, true);
        host = signIn("wes");
        Activity write = open(host, OncamProfilePostActivity.class, new Intent(), 3000);

        // typing "z" right after the "@" of "@ see you"
        EditText input = (EditText) write.findViewById(R.id.edt_post);
        input.setText("@ see you");
        input.setSelection(1);
        input.getText().insert(1, "z");
        host.run(300);
        ListView suggestions = (ListView) write.findViewById(R.id.listView1);
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        host.run(300);
        assertEquals("@zoe see you", input.getText().toString());
    }

    @Test
    public void postSentWhileTheMessagingConnectionIsDownIsKeptAndReported() throws Exception {
        server.getState().createUser("dee", "dee@mail.test", "pw");
        host = signIn("dee");
        Activity write = open(host, OncamProfilePostActivity.class, new Intent(), 3000);
        EditText input = (EditText) write.findViewById(R.id.edt_post);
        input.setText("@ see you soon");
        OncamXmppConnection.getInstance().getConnection().disconnect();
        assertTrue(shadowOf(write).clickMenuItem(R.id.send_event));
        host.run(1500);
        assertFalse(write.isFinishing());
        assertEquals("@ see you soon", input.getText().toString());
        assertEquals(write.getString(R.string.not_able_to_connect_to_server),
                ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Posts the text as the signed-in user, through the app's own connection. */
    private static void post(String text) {
        Message post = new Message("posts." + OncamXmppConnection.DOMAIN, Message.Type.chat);
        post.setSubtype("post");
        post.setBody(text);
        OncamXmppConnection.getInstance().getConnection().sendPacket(post);
    }

    /** The last post the XMPP stand-in took in. */
    private static Object lastPost() throws Exception {
        Object services = field(xmpp, "services");
        List<?> posts = (List<?>) field(services, "posts");
        assertTrue(!posts.isEmpty());
        return posts.get(posts.size() - 1);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
