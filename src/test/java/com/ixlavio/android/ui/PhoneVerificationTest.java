package com.ixlavio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.country.Country;
import com.ixlavio.android.host.AppHost;
import com.ixlavio.android.ui.v4.OncamMainActivity;
import com.ixlavio.android.util.AppPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;
import backend.BackendState;

/**
 * The older phone verification (the settings' "tell a friend" gate): pick the country,
 * confirm the number, then the code the stand-in sent; a missing number and a wrong code are
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("oncam.api.url", server.getServiceUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("oncam.api.url");
        server.stop();
    }

    private static String title(AppHost host) {
        Dialog d = host.dialog();
        assertNotNull(host.describe(), d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void numberIsVerifiedThroughTheOlderScreensAfterAWrongCode() {
        BackendState.User lea = server.getState().createUser("lea", "lea@mail.test", "secret12");
        new AppPreferences().edit().putBoolean("showStarterKitTutorialOverlay", false)
                .putInt("signedInByEmailUserId", lea.id).putString("signedInByEmailName", "Lea").commit();
        AppHost host = new AppHost();
        host.holdBack(OncamMainActivity.class);
        host.launch(4000);
        assertEquals(lea.id, host.app().getSession().getUserId());

        host.app().startActivity(new Intent(host.app(), OncamPhoneVerification.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        Activity phone = host.top();
        assertTrue(host.describe(), phone instanceof OncamPhoneVerification);

        // a number is needed
        assertTrue(host.tap("Select your country"));
        host.run(300);
        ListView list = (ListView) phone.findViewById(R.id.myListView);
        int us = -1;
        for (int i = 0; i < OncamPhoneVerification.countryList.size(); i++) {
            Country c = OncamPhoneVerification.countryList.get(i);
            if ("United States".equals(c.getName()))
                us = i;
        }
        assertTrue(us >= 0);
        list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
        host.run(300);
        // the phone entry comes back whole, its divider too
        assertEquals(View.VISIBLE, phone.findViewById(R.id.line).getVisibility());
        assertTrue(host.tap("OK"));
        host.run(300);
        assertEquals(host.app().getString(R.string.enter_phoneno_prompt),
                shadowOf((AlertDialog) host.dialog()).getTitle().toString());
        host.tap("OK");
        host.run(300);

        ((EditText) phone.findViewById(R.id.phnumber)).setText("5550303");
        assertTrue(host.tap("OK"));
        host.run(300);
        assertEquals(host.app().getString(R.string.number_confirm_prompt), title(host));
        assertTrue(host.tap("Yes"));
        host.run(2000);
        Activity token = host.top();
        assertTrue(host.describe(), token instanceof OncamTokenValidation);
        assertEquals("+15550303", ((TextView) token.findViewById(R.id.Heading)).getText().toString());

        String code = lea.pendingMobileToken;
        ((EditText) token.findViewById(R.id.verify_token)).setText(code.equals("0000") ? "1111" : "0000");
        assertTrue(host.tap("Verify code"));
        host.run(2000);
        assertEquals(host.app().getString(R.string.wrong_token_message), title(host));
        host.tap("OK");
        host.run(300);
        assertFalse(lea.phoneVerified);

        ((EditText) token.findViewById(R.id.verify_token)).setText(code);
        assertTrue(host.tap("Verify code"));
        host.run(2000);
        assertTrue(lea.phoneVerified);
        assertTrue(token.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        // the host hands the result back to the screen that asked for it, as Android does
        host.run(300);
        assertTrue(phone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
    }
}
