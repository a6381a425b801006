package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.RecommendedUserInfo;
import com.ixlavio.android.ui.v4.OncamContactsSearchActivity;
import com.ixlavio.android.ui.v4.OncamFollowActivity;
import com.ixlavio.android.ui.v4.OncamProfileActivity;
import com.ixlavio.android.ui.v4.OncamRecommendedUsersActivity;
import com.ixlavio.android.ui.v4.dataset.DataSetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Another user's followers and following, and the people search, each with its
 * follow toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleListsTest extends PeopleTestBase {

    /** The user names the list shows, row by row. */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.list_item_text_username);
            if (name != null)
                sb.append(sb.length() > 0 ? " " : "").append(name.getText());
        }
        return sb.toString();
    }

    @Test
    public void followersOfAProfileAndFollowingOneBack() throws Exception {
        BackendState state = server.getState();
        BackendState.User jo = state.createUser("jo", "jo@mail.test", "pw");
        BackendState.User kit = state.createUser("kit", "kit@mail.test", "pw");
        BackendState.User lee = state.createUser("lee", "lee@mail.test", "pw");
        BackendState.User max = state.createUser("max", "max@mail.test", "pw");
        state.setFollow(lee.id, kit.id, true);
        state.setFollow(max.id, kit.id, true);
        state.setFollow(kit.id, max.id, true);
        host = signIn("jo");
        Activity profile = open(host, OncamProfileActivity.class, new Intent().putExtra("userid", kit.id), 3000);

        profile.findViewById(R.id.view_followers).performClick();
        host.run(3000);
        Activity followers = host.top();
        assertTrue(host.describe(), followers instanceof OncamFollowActivity);
        ListView list = (ListView) followers.findViewById(android.R.id.list);
        assertEquals("@lee @max", names(list));

        list.getChildAt(0).findViewById(R.id.list_item_activity_mark).performClick();
        host.run(2000);
        assertTrue(state.follows(jo.id, lee.id));

        followers.finish();
        host.top();
        host.run(500);
        profile.findViewById(R.id.view_following).performClick();
        host.run(3000);
        assertEquals("@max", names((ListView) host.top().findViewById(android.R.id.list)));
    }

    @Test
    public void followersLoadedThroughTheDataSetShowNoDebugToast() throws Exception {
        BackendState state = server.getState();
        BackendState.User tam = state.createUser("tam", "tam@mail.test", "pw");
        BackendState.User uma = state.createUser("uma", "uma@mail.test", "pw");
        state.setFollow(uma.id, tam.id, true);
        host = signIn("tam");
        final StringBuilder got = new StringBuilder();
        DataSetManager.getInstance(host.app()).loadFollowers(new DataSetManager.SimpleCallback<FollowerInfo>() {
            @Override
            public void onResults(int loadId, FollowerInfo[] results, Object... requestParams) {
                for (FollowerInfo f : results)
                    got.append(f.username);
            }
        }, tam.id);
        host.run(3000);
        assertEquals("uma", got.toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPeopleAndFollowOneFound() throws Exception {
        BackendState state = server.getState();
        BackendState.User ned = state.createUser("ned", "ned@mail.test", "pw");
        state.createUser("oskar", "oskar@mail.test", "pw");
        BackendState.User oslo = state.createUser("oslo", "oslo@mail.test", "pw");
        state.createUser("pia", "pia@mail.test", "pw");
        host = signIn("ned");

        Activity search = open(host, OncamContactsSearchActivity.class,
                new Intent().putExtra("search_string", "os"), 3000);
        ListView list = (ListView) search.findViewById(R.id.list);
        assertEquals("@oskar @oslo", names(list));

        View followOslo = list.getChildAt(1).findViewById(R.id.list_item_activity_mark);
        assertFalse(followOslo.isSelected());
        followOslo.performClick();
        host.run(2000);
        assertTrue(state.follows(ned.id, oslo.id));
        assertTrue(list.getChildAt(1).findViewById(R.id.list_item_activity_mark).isSelected());
    }

    @Test
    public void recommendedPeopleLeaveOutThoseIFollowAndCanBeFollowed() throws Exception {
        BackendState state = server.getState();
        BackendState.User quy = state.createUser("quy", "quy@mail.test", "pw");
        BackendState.User rex = state.createUser("rex", "rex@mail.test", "pw");
        BackendState.User solUser = state.createUser("sol", "sol@mail.test", "pw");
        state.setFollow(quy.id, rex.id, true);
        host = signIn("quy");

        Activity recommended = open(host, OncamRecommendedUsersActivity.class, new Intent(), 3000);
        ListView list = (ListView) recommended.findViewById(android.R.id.list);
        int sol = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((RecommendedUserInfo) list.getAdapter().getItem(i)).username;
            assertFalse(name.equals("rex"));
            if (name.equals("sol"))
                sol = i;
        }
        assertTrue(sol >= 0);

        list.setSelection(sol);
        host.run(300);
        list.getChildAt(sol - list.getFirstVisiblePosition()).findViewById(R.id.list_item_activity_mark).performClick();
        host.run(2000);
        assertTrue(state.follows(quy.id, solUser.id));
    }
}
