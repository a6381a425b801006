package com.ixlavio.android.client;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixlavio.android.service.OncamBackgroundDropinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Connecting a call: the media connection made through ClientConnection tells the listener
 * registered for the call's screen (here the background drop-in service) that it is up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallConnectionTest {

    static {
        System.loadLibrary("oncam");
    }

    @Test
    public void createdConnectionReportsEstablishedToItsListener() {
        OncamBackgroundDropinService service = Robolectric.setupService(OncamBackgroundDropinService.class);
        ClientConnection connection = service.connection;

        connection.createGuestConnectionForOne2One(service, "42", "guest", 0);

        assertNotEquals(0, connection.getConnectionPointer(false));
        assertTrue(service.UIHandler.hasMessages(16));   // MSG_CONNECTION_SUCCESS
        assertTrue(service.UIHandler.hasMessages(14));   // MSG_PUBLISHING_STARTED
        connection.destroy(true);
    }
}
