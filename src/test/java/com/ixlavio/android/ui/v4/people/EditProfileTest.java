package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamEditProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Edit my profile (names checked before sending, the server's refusal shown, the saved
 * values kept in the session).
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends PeopleTestBase {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String message() {
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    @Test
    public void editNamesRefusedWhenEmptyOrTakenThenSaved() throws Exception {
        BackendState state = server.getState();
        BackendState.User lou = state.createUser("lou", "lou@mail.test", "pw");
        state.createUser("mia", "mia@mail.test", "pw");
        host = signIn("lou");
        Activity edit = open(host, OncamEditProfileActivity.class, new Intent(), 1500);
        assertEquals("lou", ((EditText) edit.findViewById(R.id.v4_oncam_profile_editor_username)).getText().toString());

        type(edit, R.id.v4_oncam_profile_editor_firstname, " ");
        assertTrue(host.tap(edit.getString(R.string.edit_profile_save)));
        host.run(300);
        assertEquals(edit.getString(R.string.fname_length_zero_alert), message());

        type(edit, R.id.v4_oncam_profile_editor_firstname, "Louis");
        type(edit, R.id.v4_oncam_profile_editor_surname, "Lane");
        type(edit, R.id.v4_oncam_profile_editor_username, "mia");
        host.tap(edit.getString(R.string.edit_profile_save));
        host.run(2000);
        assertTrue(message().startsWith(edit.getString(R.string.v4_edit_profile_error)));
        assertEquals("lou", state.user(lou.id).userName);

        type(edit, R.id.v4_oncam_profile_editor_username, "louis");
        host.tap(edit.getString(R.string.edit_profile_save));
        host.run(2000);
        assertEquals("Louis", state.user(lou.id).firstName);
        assertEquals("Lane", state.user(lou.id).lastName);
        assertEquals("louis", state.user(lou.id).userName);
        assertEquals("Louis", OncamApplication.getInstance().getSession().getUser().getFirstName());
        assertTrue(edit.isFinishing());
    }
}
