package com.ixlavio.android.ui.v4.people;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.OncamSettingsActivity;
import com.ixlavio.android.ui.v4.fragments.OncamGiftFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Buying points goes through the store, which here always refuses; gifts are sent from
 * the balance the server holds, and one dearer than the balance is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftTest extends PeopleTestBase {

    /** The gift showing the given points in the gift strip. */
    private static View gift(ViewGroup strip, String points) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView text = (TextView) strip.getChildAt(i).findViewById(R.id.textView);
            if (text.getText().toString().equals(points))
                return strip.getChildAt(i);
        }
        throw new AssertionError("no gift of " + points);
    }

    @Test
    public void purchaseRefusedAndGiftsSentFromTheServersBalance() throws Exception {
        BackendState state = server.getState();
        BackendState.User oli = state.createUser("oli", "oli@mail.test", "pw");
        state.user(oli.id).giftBalance = 30;
        host = signIn("oli");
        Activity settings = open(host, OncamSettingsActivity.class, new Intent(), 2000);
        OncamGiftFragment gifts = (OncamGiftFragment) settings.getFragmentManager().findFragmentById(R.id.v4_oncam_gift_fragment);
        assertTrue(gifts.isHidden());

        settings.findViewById(R.id.buyPointsTextView).performClick();
        host.run(1000);
        assertTrue(gifts.isVisible());
        TextView balance = (TextView) settings.findViewById(R.id.currentBalanceTextView);
        assertEquals("Balance : 30 stream pts", balance.getText().toString());
        ListView topUps = (ListView) settings.findViewById(R.id.giftTopUpListView);
        assertEquals(3, topUps.getChildCount());
        assertTrue(host.tap("$0.99"));
        host.run(1000);
        assertNotNull(host.describe(), host.dialog());
        assertEquals(settings.getString(R.string.ppv_purchase_unsuccessful),
                ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.dialog().dismiss();
        assertEquals(30, state.user(oli.id).giftBalance);
        assertTrue(state.purchases.isEmpty());

        // the call screen opens the gift strip
        gifts.showGiftList();
        host.run(1000);
        ViewGroup strip = (ViewGroup) settings.findViewById(R.id.giftTwoWayView);
        gift(strip, "50pts").performClick();
        host.run(1000);
        assertEquals(settings.getString(R.string.low_gift_balance), ShadowToast.getTextOfLatestToast());
        assertEquals(30, state.user(oli.id).giftBalance);

        gift(strip, "25pts").performClick();
        host.run(2000);
        assertEquals(5, state.user(oli.id).giftBalance);
        assertEquals("Balance : 5 stream pts", balance.getText().toString());
    }
}
