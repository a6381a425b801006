package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamEditEventActivity;
import com.ixlavio.android.ui.v4.fragments.OncamEditEventFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Create an event (fields checked in order, hashtag suggestions, date and time pickers,
 * the picture, createEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class EventTest extends PeopleTestBase {

    private String sendAndRead(Activity editor) {
        assertTrue(shadowOf(editor).clickMenuItem(R.id.send_event));
        host.run(300);
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    private void pickDate(Activity editor, int field, Calendar when) {
        editor.findViewById(field).performClick();
        host.run(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
    }

    private void pickTime(Activity editor, int field, int hour) {
        editor.findViewById(field).performClick();
        host.run(300);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
    }

    @Test
    public void createAnEventOnceEveryFieldIsRight() throws Exception {
        BackendState state = server.getState();
        BackendState.User wes = state.createUser("wes", "wes@mail.test", "pw");
        state.hashtagId("beachparty");
        host = signIn("wes");
        Activity editor = open(host, OncamEditEventActivity.class, new Intent(), 1500);

        assertEquals(editor.getString(R.string.enter_event_name), sendAndRead(editor));
        ((EditText) editor.findViewById(R.id.v4_oncam_event_editor_name)).setText("Beach party");
        ((EditText) editor.findViewById(R.id.v4_oncam_event_editor_description)).setText("Bring a towel");
        AutoCompleteTextView hashtag = (AutoCompleteTextView) editor.findViewById(R.id.v4_oncam_add_event_hash_tag);
        hashtag.setText("beach");
        host.run(1500);
        assertEquals(1, hashtag.getAdapter().getCount());
        assertEquals("beachparty", hashtag.getAdapter().getItem(0));
        hashtag.setText("beachparty");
        assertEquals(editor.getString(R.string.enter_event_date_time), sendAndRead(editor));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(editor, R.id.v4_oncam_event_editor_date, day);
        pickTime(editor, R.id.v4_oncam_event_editor_time, 18);
        pickDate(editor, R.id.v4_oncam_event_editor_end_date, day);
        pickTime(editor, R.id.v4_oncam_event_editor_end_time, 17);
        assertEquals(editor.getString(R.string.edate_greaterthan_sdate), sendAndRead(editor));
        pickTime(editor, R.id.v4_oncam_event_editor_end_time, 21);
        assertEquals(editor.getString(R.string.select_event_image), sendAndRead(editor));

        // the crop screen leaves the picture where the editor reads it
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        temp.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(temp);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        OncamEditEventFragment fragment = (OncamEditEventFragment) ((android.support.v4.app.FragmentActivity) editor)
                .getSupportFragmentManager().findFragmentById(R.id.v4_event_editor_fragment);
        fragment.onActivityResult(OncamEditEventFragment.REQUEST_CROP_IMAGE, Activity.RESULT_OK, null);

        assertTrue(shadowOf(editor).clickMenuItem(R.id.send_event));
        host.run(2500);
        assertTrue(editor.isFinishing());
        BackendState.Event event = null;
        for (BackendState.Event e : state.events.values())
            if (e.hostId == wes.id)
                event = e;
        assertNotNull(event);
        assertEquals("Beach party", event.title);
        assertEquals("Bring a towel", event.description);
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(event.from);
        assertEquals(18, from.get(Calendar.HOUR_OF_DAY));
        assertEquals(day.get(Calendar.DAY_OF_MONTH), from.get(Calendar.DAY_OF_MONTH));
        // the editor sends a two-digit year ("12/20/26 18:30"): the event is in this century
        assertEquals(day.get(Calendar.YEAR), from.get(Calendar.YEAR));
    }
}
