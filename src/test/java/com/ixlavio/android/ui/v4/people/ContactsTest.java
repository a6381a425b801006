package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamContactsFavouritesActivity;
import com.ixlavio.android.util.ContactsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the contacts and favourites screen: the people I follow, my phone's
 * contacts, syncing them to the server, inviting them by SMS and e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends PeopleTestBase {

    /** The row of the list whose name text is the given one. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.list_item_text);
            if (text != null && text.getText().toString().trim().equals(name))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** This phone's contacts, read again by the app (it keeps what it read last). */
    private void phoneBook() {
        PhoneContacts.install("Cara Phone", "+15550001", "Dan Mail", "dan@mail.test");
        ContactsManager.INSTANCE.syncContacts(host.app());
        host.run(1000);
    }

    private Activity openContactsPage(String user) throws Exception {
        host = signIn(user);
        phoneBook();
        Activity screen = open(host, OncamContactsFavouritesActivity.class, new Intent(), 3000);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(OncamContactsFavouritesActivity.PageIndex.PAGE_CONTACTS);
        host.run(1500);
        return screen;
    }

    private static ListView contactsList(Activity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.coach_mark_layout) != null)
                return (ListView) page.findViewById(android.R.id.list);
        }
        throw new AssertionError("no contacts page");
    }

    @Test
    public void peopleIFollowCanBeUnfollowedAndContactsPageListsThePhone() throws Exception {
        BackendState state = server.getState();
        BackendState.User ada = state.createUser("ada", "ada@mail.test", "pw");
        BackendState.User bea = state.createUser("bea", "bea@mail.test", "pw");
        state.user(bea.id).firstName = "Bea";
        state.user(bea.id).lastName = "Long";
        state.setFollow(ada.id, bea.id, true);
        host = signIn("ada");
        phoneBook();
        Activity screen = open(host, OncamContactsFavouritesActivity.class, new Intent(), 3000);

        ListView followers = (ListView) ((ViewGroup) ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(0))
                .findViewById(android.R.id.list);
        // the first page lists the people I follow
        TextView following = (TextView) row(followers, "Bea Long").findViewById(R.id.list_item_activity_mark);
        assertEquals(screen.getString(R.string.following), following.getText().toString());
        following.performClick();
        host.run(2000);
        assertFalse(state.follows(ada.id, bea.id));
        assertEquals(screen.getString(R.string.follow), following.getText().toString());

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(OncamContactsFavouritesActivity.PageIndex.PAGE_CONTACTS);
        host.run(1500);
        ListView contacts = contactsList(screen);
        row(contacts, "Cara Phone");
        row(contacts, "Dan Mail");
    }

    @Test
    public void syncSendsThePhoneContactsOnce() throws Exception {
        BackendState state = server.getState();
        BackendState.User eve = state.createUser("eve", "eve@mail.test", "pw");
        Activity screen = openContactsPage("eve");
        View page = (View) contactsList(screen).getParent().getParent();
        View coachMark = page.findViewById(R.id.coach_mark_layout);
        assertEquals(View.VISIBLE, coachMark.getVisibility());

        page.findViewById(R.id.button_okay).performClick();
        host.run(3000);
        String sent = state.contacts.get(eve.id);
        assertNotNull(sent);
        assertTrue(sent, sent.contains("+15550001") && sent.contains("dan@mail.test"));
        assertEquals(screen.getString(R.string.mobile_sync_contacts_success),
                ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, coachMark.getVisibility());
        assertTrue(ContactsManager.hasSyncedContacts());
    }

    @Test
    public void inviteByTextThenByMail() throws Exception {
        server.getState().createUser("fay", "fay@mail.test", "pw");
        Activity screen = openContactsPage("fay");
        ListView contacts = contactsList(screen);
        row(contacts, "Cara Phone").findViewById(R.id.invite_button).performClick();
        row(contacts, "Dan Mail").findViewById(R.id.invite_button).performClick();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.invite));
        ShadowActivity.IntentForResult sms = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        assertTrue(sms.intent.getDataString(), sms.intent.getDataString().contains("+15550001"));
        assertEquals(screen.getString(R.string.invitation_sms_message_new), sms.intent.getStringExtra("sms_body"));
        shadowOf(host.app()).clearNextStartedActivities();

        // back from the SMS app, the e-mail contacts come next
        shadowOf(screen).receiveResult(sms.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult mail = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertEquals("dan@mail.test", mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(host.app()).clearNextStartedActivities();
        host.run(300);
        assertEquals(View.VISIBLE, row(contacts, "Cara Phone").findViewById(R.id.txt_invite).getVisibility());
        assertFalse(row(contacts, "Cara Phone").findViewById(R.id.invite_button).isEnabled());
    }
}
