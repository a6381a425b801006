package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamBlockUnBlockUserActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On another user's profile: what it shows, follow and unfollow, what that user may
 * do with me (perm IQ), block and report.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends PeopleTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsNameCountsAndFollowBar() throws Exception {
        BackendState state = server.getState();
        BackendState.User ann = state.createUser("ann", "ann@mail.test", "pw");
        BackendState.User bob = state.createUser("bob", "bob@mail.test", "pw");
        BackendState.User cy = state.createUser("cy", "cy@mail.test", "pw");
        state.setFollow(cy.id, bob.id, true);
        state.setFollow(bob.id, ann.id, true);
        host = signIn("ann");

        Activity profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", bob.id), 3000);
        System.out.println(host.describe());
        assertTrue(host.describe(), profile instanceof OncamProfileActivity);
        assertEquals("@bob", text(profile, R.id.txt_nickname));
        assertEquals("1", text(profile, R.id.txt_followers));
        assertEquals("1", text(profile, R.id.txt_following));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_followbar).getVisibility());
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.txt_follow));
    }

    @Test
    public void followAndUnfollowFromTheProfile() throws Exception {
        BackendState state = server.getState();
        BackendState.User dee = state.createUser("dee", "dee@mail.test", "pw");
        BackendState.User eli = state.createUser("eli", "eli@mail.test", "pw");
        host = signIn("dee");
        Activity profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", eli.id), 3000);

        assertTrue(profile.findViewById(R.id.txt_follow).performClick());
        host.run(2000);
        assertTrue(state.follows(dee.id, eli.id));
        assertEquals(profile.getString(R.string.unfollow), text(profile, R.id.txt_follow));

        profile.findViewById(R.id.txt_follow).performClick();
        host.run(2000);
        assertFalse(state.follows(dee.id, eli.id));
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.txt_follow));
    }

    @Test
    public void dropInGrantedOnLeavingAndPrivateCallRevokedAtOnce() throws Exception {
        BackendState state = server.getState();
        BackendState.User fin = state.createUser("fin", "fin@mail.test", "pw");
        BackendState.User gus = state.createUser("gus", "gus@mail.test", "pw");
        state.setFollow(fin.id, gus.id, true);
        host = signIn("fin");
        Activity profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", gus.id), 3000);
        View privateCall = profile.findViewById(R.id.img_private_call);
        View dropIn = profile.findViewById(R.id.img_drop_in_call);
        // calls are open to those one follows until revoked; drop-ins are not
        assertTrue(privateCall.isSelected());
        assertFalse(dropIn.isSelected());

        privateCall.performClick();
        dropIn.performClick();
        assertTrue(dropIn.isSelected());
        profile.finish();
        host.top();
        host.run(2000);
        assertTrue(state.user(fin.id).dropInOnMe.containsKey(gus.id));

        profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", gus.id), 3000);
        assertFalse(profile.findViewById(R.id.img_private_call).isSelected());
        assertTrue(profile.findViewById(R.id.img_drop_in_call).isSelected());
    }

    @Test
    public void blockFromTheProfileOptions() throws Exception {
        BackendState state = server.getState();
        BackendState.User hal = state.createUser("hal", "hal@mail.test", "pw");
        BackendState.User ivy = state.createUser("ivy", "ivy@mail.test", "pw");
        state.setFollow(ivy.id, hal.id, true);
        host = signIn("hal");
        Activity profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", ivy.id), 3000);

        assertTrue(shadowOf(profile).clickMenuItem(R.id.settings));
        host.run(1500);
        ListView options = (ListView) host.dialog().findViewById(R.id.options_list_view);
        assertEquals(profile.getString(R.string.block), options.getAdapter().getItem(0));
        assertEquals(profile.getString(R.string.report_abuse), options.getAdapter().getItem(1));
        options.performItemClick(null, 0, 0);
        host.run(2000);
        assertTrue(state.blockedBy(hal.id).contains(ivy.id));
        assertFalse(state.follows(ivy.id, hal.id));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void followMadeOnTheWebReachesTheFollowedUserOverXmpp() throws Exception {
        BackendState state = server.getState();
        BackendState.User jan = state.createUser("jan", "jan@mail.test", "pw");
        BackendState.User kai = state.createUser("kai", "kai@mail.test", "pw");
        host = signIn("jan");
        final List<String> heard = new ArrayList<String>();
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("GotNewFollower"));

        // kai follows jan from another device, through the web side only
        HttpURLConnection web = (HttpURLConnection) new URL(server.getServiceUrl() + "?method=setFollowState").openConnection();
        web.setDoOutput(true);
        web.getOutputStream().write(("userId=" + kai.id + "&followId=" + jan.id + "&state=true").getBytes("UTF-8"));
        assertEquals(200, web.getResponseCode());
        web.disconnect();
        for (int i = 0; i < 30 && heard.isEmpty(); i++)
            host.run(200);

        assertTrue(state.follows(kai.id, jan.id));
        assertEquals(Arrays.asList("GotNewFollower"), heard);
    }

    @Test
    public void blockedListUnblocksAndDropsTheRow() throws Exception {
        BackendState state = server.getState();
        BackendState.User lia = state.createUser("lia", "lia@mail.test", "pw");
        BackendState.User mo = state.createUser("mo", "mo@mail.test", "pw");
        state.blockedBy(lia.id).add(mo.id);
        host = signIn("lia");
        Activity blocked = open(host, OncamBlockUnBlockUserActivity.class, new Intent(), 3000);

        ListView list = (ListView) blocked.findViewById(android.R.id.list);
        assertEquals("@mo", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_text_username)).getText().toString());
        assertEquals("UNBLOCK", ((TextView) list.getChildAt(0).findViewById(R.id.txt_block_unblock)).getText().toString());
        list.getChildAt(0).findViewById(R.id.txt_block_unblock).performClick();
        host.run(2000);
        assertFalse(state.blockedBy(lia.id).contains(mo.id));
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void blockedListShowsItsSecondPage() throws Exception {
        BackendState state = server.getState();
        BackendState.User pia = state.createUser("pia", "pia@mail.test", "pw");
        for (int i = 0; i < 11; i++)
            state.blockedBy(pia.id).add(state.createUser("pb" + i, "pb" + i + "@mail.test", "pw").id);
        host = signIn("pia");
        Activity blocked = open(host, OncamBlockUnBlockUserActivity.class, new Intent(), 3000);

        // scrolling to the last row of the first page of 10 brings the 11th user
        ListView list = (ListView) blocked.findViewById(android.R.id.list);
        for (int i = 0; i < 2; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            host.run(2000);
        }
        assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void emptyBlockedListClosesItsLoadingDialog() throws Exception {
        server.getState().createUser("nia", "nia@mail.test", "pw");
        host = signIn("nia");
        open(host, OncamBlockUnBlockUserActivity.class, new Intent(), 3000);
        assertEquals(host.describe(), null, host.dialog());
    }
}
