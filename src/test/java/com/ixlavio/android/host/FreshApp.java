package com.ixlavio.android.host;

import com.ixlavio.android.client.ClientConnection;
import com.ixlavio.android.client.ClientDelegate;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.TopBarController;
import com.ixlavio.android.ui.controls.AddVideoPopupManager;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.TimerManager;
import com.ixlavio.android.util.xmpp.CommandQueueManager;
import com.ixlavio.android.util.xmpp.QueueRunner;
import com.ixlavio.android.util.xmpp.RosterPaginator;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Each test starts the app as a new process would. Robolectric gives every test a new Application
 * but keeps the app's classes, so the XMPP side's singletons are those the test before left: its
 * connection, still signed in, and its presence check's timer, which went on firing in the next
 * test and, with no user in the new session yet, put the earlier user (read through the old
 * context) into it, so the app signed in and connected as him and took the test's own connect
 * command as done ("XMPP not connected"); the reconnect queue with its runner threads and waiting
 * timers, whose answers posted to the main thread Robolectric dropped at that test's end (a
 * command left active swallows the next connect command); the roster paging. So are the calls the
 * test left open: each call screen or drop-in service still listening to the media engine kept
 * its native connection, whose roster thread went on handing room changes to that old screen in
 * the next test (its TopBarController, since released or made anew, failed there), and the call
 * screen's singletons. Before each test's application is made they are stopped (the connection
 * closed with its listener off, so it queues no reconnect; each call's media connection
 * destroyed as the app ends a call, which takes its listener off and stops its roster thread) and
 * dropped. Robolectric finds this through
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FreshApp implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            OncamXmppConnection xmpp = (OncamXmppConnection) take(OncamXmppConnection.class);
            if (xmpp != null) {
                Timer presence = (Timer) get(xmpp, "timer");
                if (presence != null)
                    presence.cancel();
                XMPPConnection connection = (XMPPConnection) get(xmpp, "mConnection");
                if (connection != null) {
                    connection.removeConnectionListener((ConnectionListener) get(xmpp, "oncamConnectionListener"));
                    connection.disconnect();
                }
            }
            CommandQueueManager queue = (CommandQueueManager) take(CommandQueueManager.class);
            if (queue != null) {
                Map<?, ?> runners = (Map<?, ?>) get(queue, "runnerByTime");
                List<Object> all = new ArrayList<Object>();
                synchronized (runners) {
                    all.addAll(runners.values());
                }
                all.add(get(queue, "queueRunner"));
                for (Object runner : all) {
                    if (runner != null) {
                        ((QueueRunner) runner).stopRunner();
                        ((QueueRunner) runner).join(2000);
                    }
                }
            }
            TimerManager timers = (TimerManager) take(TimerManager.class);
            if (timers != null) {
                Map<?, ?> active = (Map<?, ?>) get(timers, "activeTimers");
                synchronized (active) {
                    for (Object code : new ArrayList<Object>(active.keySet()))
                        timers.cancelTimer((Integer) code);
                }
                ((Map<?, ?>) get(timers, "callbacks")).clear();
            }
            take(RosterPaginator.class);
            List<ClientConnection> calls = new ArrayList<ClientConnection>();
            Set<?> listeners = (Set<?>) get(ClientDelegate.getInstance(), "_listeners");
            synchronized (listeners) {
                // each listener's relay holds its call screen or drop-in service, which holds the connection
                for (Object listener : listeners) {
                    Object relay = get(listener, "this$0");
                    for (Field owner : relay.getClass().getDeclaredFields())
                        for (Field held : owner.getType().getFields())
                            if (held.getType() == ClientConnection.class) {
                                owner.setAccessible(true);
                                calls.add((ClientConnection) held.get(owner.get(relay)));
                            }
                }
            }
            for (ClientConnection call : calls) {
                call.destroy(false);
                for (int i = 0; i < 100 && !(Boolean) get(call, "destroyed"); i++)
                    Thread.sleep(20);
            }
            take(OncamLiveChat.class);
            take(TopBarController.class);
            take(AddVideoPopupManager.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The class's singleton, which the next getInstance() makes anew. */
    private static Object take(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
