package com.ixlavio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlavio.android.host.TwoPeople;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The XMPP presence check (OncamXmppConnection.ping(): a POST to https://<xmpp host>:443/presence
 * through WSPoolManager, at the login and every 27 s): while the server has the user online the
 * fail counter stays 0; when it answers not online, the check is retried at once and the second
 * failure queues the reconnect command 4008.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceCheckTest extends TwoPeople {

    @Test
    public void theServerAnsweringNotOnlineTwiceQueuesTheReconnect() throws Exception {
        Map<Integer, ?> queue = CommandQueueManager.getInstance(host.app()).getQueueMap();
        Field failures = OncamXmppConnection.class.getDeclaredField("pingFailCounter");
        failures.setAccessible(true);
        // the check at the login: the server has Ann's session
        host.run(2000);
        assertEquals(0, failures.getInt(OncamXmppConnection.getInstance()));
        assertFalse(queue.containsKey(CommandQueueManager.PING_FAILED));

        // the server loses her session while the app's socket stays open: the next check fails
        // and so does its retry
        server.getState().setOnline(me.id, false);
        for (int i = 0; i < 200 && !queue.containsKey(CommandQueueManager.PING_FAILED); i++)
            host.run(200);
        assertTrue("no reconnect queued", queue.containsKey(CommandQueueManager.PING_FAILED));
    }
}
