package com.ixlavio.android.util.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.ConnectionDetector;
import com.ixlavio.android.util.OncamXmppConnection;
import com.ixlavio.android.util.TimerManager;
import com.ixlavio.android.util.UiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queues XMPP reconnect commands by priority and drives them through a QueueRunner
 * and the waiting timer on request code 4.
 * Command status values: 300 = new, 302 = active, 303 = ignored.
 */
public class CommandQueueManager {

    /** Maximum wait time in seconds (45). */
    public static final int MAX_WAIT_SECONDS = 45;

    /**
     * Lazily created singleton; getInstance creates it and getExistingInstance only returns it.
     */
    private static volatile CommandQueueManager instance;

    /** Priority lookup: command code → priority (higher value wins). */
    private Map<Integer, Integer> indexByCode;

    /** Human-readable name lookup: command code → command name. */
    private Map<Integer, String> messageByCode;

    /** Pending commands keyed by command code. */
    private Map<Integer, Command> queueMap;

    /** Active QueueRunner instances keyed by start time. */
    private Map<Long, QueueRunner> runnerByTime;

    /**
     * The most recently started runner; startQueueRunner checks only this one before starting
     * another.
     */
    private QueueRunner queueRunner;
    private ConnectionDetector connectionDetector;

    /**
     * Set on each timer tick and cleared before each dispatch; processCommand reads it to skip a
     * PING_FAILED that comes soon after RESPONSE_6.
     */
    private LastConResponse lastResponse;
    /**
     * Replaced on every getInstance call, so broadcasts and the service start use the latest
     * caller's context.
     */
    private Context context;

    // ═══════════════════════════════════════════════════════════
    //  Command code constants
    // ═══════════════════════════════════════════════════════════

    public static final int FSM_RECONNECT            = 4000;
    public static final int BACKGROUND_SERVICE        = 4001;
    public static final int MAIN_ACTIVITY             = 4002;
    public static final int RECONNECT_TIMEOUT         = 4003;
    public static final int CON_CLOSED                = 4004;
    public static final int CON_CLOSED_ON_ERROR       = 4005;
    public static final int CONNECT_EXCEPTION         = 4006;
    public static final int LOGIN_EXCEPTION           = 4007;
    public static final int PING_FAILED               = 4008;
    public static final int NET_BACK                  = 4009;

    // ═══════════════════════════════════════════════════════════
    //  Construction — private constructor initializes lookup maps
    // ═══════════════════════════════════════════════════════════

    private CommandQueueManager() {
        // Each map is synchronized, but multi-step work (get then setStatus, iteration) still
        // locks the map object itself, as a synchronizedMap requires for iteration.
        queueMap    = Collections.synchronizedMap(new HashMap<Integer, Command>());
        indexByCode = Collections.synchronizedMap(new HashMap<Integer, Integer>());
        messageByCode = Collections.synchronizedMap(new HashMap<Integer, String>());
        runnerByTime = Collections.synchronizedMap(new HashMap<Long, QueueRunner>());

        initCodeMaps();
    }

    /**
     * Double-checked creation. The ConnectionDetector is built only from the first caller's
     * context, while context is overwritten on every call.
     */
    public static CommandQueueManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (CommandQueueManager.class) {
                if (instance == null) {
                    CommandQueueManager created = new CommandQueueManager();
                    created.connectionDetector = new ConnectionDetector(ctx);
                    instance = created;
                }
            }
        }
        // Runs outside the lock on every call, including calls that did not create the instance.
        instance.context = ctx;
        return instance;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static CommandQueueManager getExistingInstance() {
        return instance;
    }

    // ═══════════════════════════════════════════════════════════
    //  Timer registration
    // ═══════════════════════════════════════════════════════════

    private void registerTimerCallback() {
        WaitingTimerListener listener = new WaitingTimerListener();
        try {
            // If registration throws IllegalArgumentException, the listener on code 4 is removed
            // and this new one registered, so each dispatch ends up with a fresh listener.
            TimerManager.getInstance().registerCallback(4, listener);
        } catch (IllegalArgumentException e) {
            TimerManager.getInstance().removeCallback(4);
            TimerManager.getInstance().registerCallback(4, listener);
        }

        // Configured after registration; the 45-second timeout matches the runner's idle limit.
        TimerManager.TimerConfig cfg = TimerManager.getInstance().getTimerConfig(4);
        cfg.showProgress    = false;
        cfg.timeoutSeconds  = MAX_WAIT_SECONDS;
    }

    // ═══════════════════════════════════════════════════════════
    //  Queue accessors
    // ═══════════════════════════════════════════════════════════

    public Map<Integer, Command> getQueueMap() {
        // Live map; callers that iterate it must synchronize on it.
        return queueMap;
    }

    /** Thread-safe snapshot of queue values. */
    public CopyOnWriteArrayList<Command> snapshotQueue() {
        synchronized (queueMap) {
            // The copy is taken under the lock so callers can iterate it afterwards without
            // holding the lock.
            return new CopyOnWriteArrayList<>(queueMap.values());
        }
    }

    /** Find any command currently in ACTIVE (stopped-for-processing) state. */
    public Command findActiveCommand() {
        synchronized (queueMap) {
            for (Command c : queueMap.values()) {
                // Returns the first ACTIVE command found; with more than one, which one comes back
                // depends on HashMap order.
                if (c.getStatus() == 302) return c;
            }
        }
        return null;
    }

    /** Mark a command as ACTIVE (paused while processing). */
    public void markActive(Command c) {
        synchronized (queueMap) {
            // The command's type must already be queued; if it is not, get returns null and this
            // throws.
            queueMap.get(c.getType()).setStatus(302);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Lookup map initialization (called once from constructor)
    // ═══════════════════════════════════════════════════════════

    private void initCodeMaps() {
        synchronized (indexByCode) {
            // The runner dispatches the highest value first, so NET_BACK (9) outranks PING_FAILED
            // (8) and FSM_RECONNECT (0) comes last.
            indexByCode.put(FSM_RECONNECT,      0);
            indexByCode.put(BACKGROUND_SERVICE, 1);
            indexByCode.put(MAIN_ACTIVITY,      2);
            indexByCode.put(RECONNECT_TIMEOUT,  3);
            indexByCode.put(CON_CLOSED,         4);
            indexByCode.put(CON_CLOSED_ON_ERROR,5);
            indexByCode.put(CONNECT_EXCEPTION,  6);
            indexByCode.put(LOGIN_EXCEPTION,    7);
            indexByCode.put(PING_FAILED,        8);
            indexByCode.put(NET_BACK,           9);
        }

        synchronized (messageByCode) {
            // Gives each new Command its name; the map is keyed by code, like the priority map.
            messageByCode.put(CON_CLOSED,          "CON_CLOSED");
            messageByCode.put(CON_CLOSED_ON_ERROR,  "CON_CLOSED_ON_ERROR");
            messageByCode.put(NET_BACK,              "NET_BACK");
            messageByCode.put(MAIN_ACTIVITY,         "MAIN_ACTIVITY");
            messageByCode.put(FSM_RECONNECT,         "FSM_RECONNECT");
            messageByCode.put(CONNECT_EXCEPTION,     "CONNECT_EXCEPTION");
            messageByCode.put(LOGIN_EXCEPTION,       "LOGIN_EXCEPTION");
            messageByCode.put(PING_FAILED,           "PING_FAILED");
            messageByCode.put(RECONNECT_TIMEOUT,     "RECONNECT_TIMEOUT");
            messageByCode.put(BACKGROUND_SERVICE,    "BACKGROUND_SERVICE");
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Enqueue
    // ═══════════════════════════════════════════════════════════

    /**
     * Add a command to the queue.  If it was previously marked IGNORED the
     * status is flipped back to NEW.  The QueueRunner is then started unless
     * it is already running.
     */
    public void enqueueCommand(int commandCode) {
        UiUtils.logLn("RTM: queue : commandName : " + commandCode);
        UiUtils.logLn("RTM: queue : before : queueMap : " + queueMap);

        // Sampled once per call and stored only when a new Command is created.
        boolean backgrounded = !CommonUtils.isAppOpened();
        Command existing;

        synchronized (queueMap) {
            existing = queueMap.get(commandCode);

            // The queue holds at most one command per code. A NEW or ACTIVE entry is left as is;
            // only an IGNORED one is revived.
            if (existing != null) {
                // Re-activate from IGNORED
                if (existing.getStatus() == 303) {
                    existing.setStatus(300);
                    // A fresh id means a timer abort carrying the previous dispatch's id no longer
                    // matches in onCancel.
                    existing.setId(System.currentTimeMillis());
                }
            }
        }

        if (existing == null) {
            Command cmd = new Command();
            cmd.setId(System.currentTimeMillis());

            synchronized (messageByCode) {
                cmd.setName(messageByCode.get(commandCode));
            }
            cmd.setType(commandCode);

            synchronized (indexByCode) {
                cmd.setPriority(indexByCode.get(commandCode));
            }

            cmd.setTimestamp(Long.valueOf(System.currentTimeMillis()));
            cmd.setBackground(backgrounded);
            cmd.setStatus(300);

            synchronized (queueMap) {
                queueMap.put(commandCode, cmd);
            }
        }

        UiUtils.logLn("RTM: queue : after : queueMap : " + queueMap);

        // Runs for new and existing entries alike, so a stopped runner is restarted by any
        // enqueue.
        startQueueRunner();
    }

    // ═══════════════════════════════════════════════════════════
    //  Queue runner lifecycle
    // ═══════════════════════════════════════════════════════════

    /** Start a new QueueRunner if one is not already running. */
    private void startQueueRunner() {
        // isRunning turns false as soon as stopRunner is called, before that thread's loop has
        // exited, so a new runner can start while the old one finishes its last pass.
        boolean alreadyRunning = (queueRunner != null && queueRunner.isRunning());

        if (!alreadyRunning) {
            long now = System.currentTimeMillis();
            QueueRunner runner = new QueueRunner(context, instance, now);
            runner.setMaxWaitingTime(MAX_WAIT_SECONDS);

            synchronized (runnerByTime) {
                // Every runner is recorded so cancelAllTimers can stop all of them, not only the
                // latest.
                runnerByTime.put(now, runner);
            }

            queueRunner = runner;
            queueRunner.start();
            UiUtils.logLn("RTM: trigger: QueueRunner : start new");
        } else {
            UiUtils.logLn("RTM: trigger: QueueRunner : already running");
        }
    }

    boolean isLatestRunner(QueueRunner runner) {
        return queueRunner == runner;
    }

    private void stopQueueRunner() {
        if (queueRunner != null) {
            // Stops only the latest runner; earlier ones in runnerByTime are untouched.
            queueRunner.stopRunner();
        }
    }

    /** Abort the current command via TimerManager. */
    public void stopCurrentCommand() {
        // The command is looked up only for the log; the abort goes to timer code 4 as a whole.
        Command c = findActiveCommand();
        UiUtils.logLn("RTM: stopCurrentCommand : " + c);

        TimerManager.getInstance().cancelTimer(4);
    }

    /** Stop all QueueRunners if there are no NEW or ACTIVE commands left. */
    private void stopIfIdle() {
        synchronized (queueMap) {
            // An empty queue also stops every runner.
            if (queueMap.isEmpty()) {
                cancelAllTimers();
                return;
            }

            CopyOnWriteArrayList<Command> snapshot = new CopyOnWriteArrayList<>(queueMap.values());
            boolean hasWork = false;

            for (Command c : snapshot) {
                // The queue counts as idle when every entry is IGNORED (303).
                if (c.getStatus() == 300
                        || c.getStatus() == 302) {
                    hasWork = true;
                    break;
                }
            }

            if (!hasWork) {
                cancelAllTimers();
            }
        }
    }

    /** Cancel all active QueueRunner instances and clear the runner map. */
    private void cancelAllTimers() {
        synchronized (runnerByTime) {
            if (!runnerByTime.isEmpty()) {
                // keySet is iterated under the map's own lock, as a synchronizedMap requires.
                for (Long key : runnerByTime.keySet()) {
                    QueueRunner runner = runnerByTime.get(key);
                    if (runner != null) runner.stopRunner();
                }
            }
        }
        synchronized (runnerByTime) {
            // Cleared under a second lock after all runners have been told to stop.
            runnerByTime.clear();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Command dispatch
    // ═══════════════════════════════════════════════════════════

    /**
     * Route a command based on its type.  MAIN_ACTIVITY, FSM_RECONNECT and
     * BACKGROUND_SERVICE are ignored while connected and authenticated;
     * PING_FAILED is ignored within one ping interval of a response 6.
     * Otherwise "xmpp_reconnect" is broadcast and the waiting timer is started.
     */
    public void processCommand(Command cmd) {
        UiUtils.logLn("RTM: processCommand : " + cmd);

        synchronized (queueMap) {
            Command tracked = queueMap.get(cmd.getType());
            // findActiveCommand below can also return another command that was already ACTIVE.
            if (tracked != null) tracked.setStatus(302);

            Command stopped = findActiveCommand();
            if (stopped != null) stopped.setStatus(302);
        }

        // Main activity / FSM / background: nothing to do while connected
        if (cmd.getType() == MAIN_ACTIVITY
                || cmd.getType() == FSM_RECONNECT
                || cmd.getType() == BACKGROUND_SERVICE) {

            // These three types are only triggers; with a live, authenticated connection they are
            // marked IGNORED and no reconnect is started.
            if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                synchronized (queueMap) {
                    Command tracked = queueMap.get(cmd.getType());
                    // Assumes the command is still queued; get would return null if the queue was
                    // cleared in between.
                    tracked.setStatus(303);

                    // Any other ACTIVE command is set to IGNORED too, so stopIfIdle can see the
                    // queue as idle.
                    Command stopped = findActiveCommand();
                    if (stopped != null) stopped.setStatus(303);
                }
                stopIfIdle();
                return; // ignore command
            }

        } else if (cmd.getType() == PING_FAILED
                && lastResponse != null
                && lastResponse.getResponse() == LastConResponse.RESPONSE_6) {

            int keepAliveInterval = OncamXmppConnection.getInstance().getPingInterval();
            // The ping interval is multiplied by 1000, so it is taken as seconds. With an interval
            // of 30, a PING_FAILED up to 30 000 ms after a RESPONSE_6 tick is ignored.
            if (System.currentTimeMillis() < (lastResponse.getResTimestamp() + keepAliveInterval * 1000)) {

                synchronized (queueMap) {
                    Command tracked = queueMap.get(cmd.getType());
                    tracked.setStatus(303);

                    Command stopped = findActiveCommand();
                    if (stopped != null) stopped.setStatus(303);
                }
                stopIfIdle();
                return; // ignore command
            }
        }

        // Broadcast that the connection was lost
        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
            @Override
            public void run() {
                // The broadcast is posted to another thread, so it may go out after this method
                // has returned and the timer has started.
                Intent i = new Intent("xmpp_reconnect");
                i.putExtra("RequestCode", 4);
                i.putExtra("msg", "ConnectionLost");
                context.sendBroadcast(i);
            }
        });

        // Prepare & schedule
        lastResponse = null;
        // lastResponse was cleared just above so an older RESPONSE_6 cannot suppress a later
        // PING_FAILED; the listener is registered again on every dispatch, before the timer
        // starts.
        registerTimerCallback();

        // The timer carries the command id; onCancel acts only when the ACTIVE command still has
        // this id.
        TimerManager.getInstance().startTimerWithDelay(4, cmd.getId());
        // Status 1 under the type's code as text means dispatched with no service started yet;
        // onTick starts the service only in this state.
        TimerManager.getInstance().putStatus(4, "" + cmd.getType(), 1);
    }

    /** True if at least one command is NEW or ACTIVE. */
    public boolean hasActiveCommand() {
        synchronized (queueMap) {
            // An empty queue never has active work.
            if (queueMap.isEmpty()) return false;

            CopyOnWriteArrayList<Command> snapshot = new CopyOnWriteArrayList<>(queueMap.values());
            for (Command c : snapshot) {
                if (c.getStatus() == 300
                        || c.getStatus() == 302) {
                    return true;
                }
            }
        }
        return false;
    }

    private void cancelWaitingTimer() {
        // After removal, timer code 4 has no listener until the next processCommand registers one.
        TimerManager.getInstance().removeCallback(4);
    }

    /** Start the XmppConService when the network is available. */
    private void reconnectService(int commandType) {
        // With no connection the status stays 1 and no service is started.
        if (connectionDetector.isConnectingToInternet()) {
            // Status 2 records that the service start was issued for this type.
            TimerManager.getInstance().putStatus(4, "" + commandType, 2);
            context.startService(new Intent(context, XmppConService.class));
        }
    }

    public void clearQueueMap() {
        synchronized (queueMap) {
            queueMap.clear();
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  TimerListener for the xmpp_reconnect channel
    // ═══════════════════════════════════════════════════════════

    class WaitingTimerListener implements TimerManager.TimerListener {

        @Override
        public void onFinish(final int requestCode, final int timerResponse,
                           long remainingMs, Map<String, Integer> status, Map<String, String> message) {

            // Timers of any other request code are ignored.
            if (requestCode != 4) return;

            if (queueRunner != null) {
                // The result is recorded only while a runner exists; processCommand uses it to
                // judge PING_FAILED.
                lastResponse = new LastConResponse(findActiveCommand(), timerResponse);
            }

            UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : isRunning(QR) : " +
                    queueRunner.isRunning());
            UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : " + queueMap);

            UiUtils.logLn("RTM: WT:C: requestCode: " + requestCode);
            UiUtils.logLn("RTM: WT:C: timerResponse: " + timerResponse);
            UiUtils.logLn("RTM: WT:C: status: " + status);
            UiUtils.logLn("RTM: WT:C: message: " + message);

            // Every timer end ends the current dispatch: the ACTIVE command becomes IGNORED whatever
            // the response.
            Command stopped = findActiveCommand();
            if (stopped != null) {
                stopped.setStatus(303);
            }

            // RESPONSE_6 stops every runner and empties the queue, dropping pending commands too.
            if (timerResponse == LastConResponse.RESPONSE_6) {
                cancelAllTimers();

                synchronized (queueMap) {
                    queueMap.clear();
                }

                UiUtils.logLn("RTM: *************************** SUCCESS ************************");
            } else {
                // Otherwise stop the runners once no work is left
                stopIfIdle();
            }

            UiUtils.logLn("RTM: GenericWaitingTimer : complete : start : isRunning(QR) : " +
                    queueRunner.isRunning());
            UiUtils.logLn("RTM: GenericWaitingTimer : complete : stop : " + queueMap);

            // Listeners receive the raw timer response together with the request code.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent("xmpp_reconnect");
                    i.putExtra("RequestCode", requestCode);
                    i.putExtra("TimerResponse", timerResponse);
                    context.sendBroadcast(i);
                }
            });

            // The callback is removed after each tick, so at most one tick is handled per
            // dispatch.
            cancelWaitingTimer();

            // On response 5 retry after two seconds
            if (timerResponse == LastConResponse.RESPONSE_5) {
                // new Handler() binds to the current thread's Looper, so this path needs onFinish to
                // run on a Looper thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() { retryConnect(); }
                }, 2000);
            }
        }

        @Override
        public void onTick(final int requestCode, int pending,
                             boolean isCancelled, Map<String, Integer> status, Map<String, String> message) {

            UiUtils.logLn("RTM: WT:P: requestCode: " + requestCode);
            UiUtils.logLn("RTM: WT:P: waitingCounter: " + pending);
            UiUtils.logLn("RTM: WT:P: status: " + status);
            UiUtils.logLn("RTM: WT:P: message: " + message);

            Command stopped = findActiveCommand();

            // Acts only for code 4, a timer that was not cancelled, and an ACTIVE command.
            if (requestCode == 4 && !isCancelled && status != null && stopped != null) {
                String channelKey = "" + stopped.getType();
                if (status.get(channelKey) != null) {
                    int channelStatus = status.get(channelKey);
                    // Status 2 written by reconnectService means a later finish for the same type
                    // does not start the service again.
                    if (channelStatus == 1) {
                        reconnectService(stopped.getType());
                    }
                }
            }
        }

        @Override
        public void onCancel(int requestCode, long commandId) {
            UiUtils.logLn("RTM: WT: Abort : requestCode: " + requestCode);
            if (requestCode != 4) return;

            Command stopped = findActiveCommand();

            // The id check makes an abort from an earlier dispatch of this type do nothing.
            if (stopped != null && stopped.getId() == commandId) {
                stopped.setStatus(303);

                stopIfIdle();
                cancelWaitingTimer();

                // The aborted type is queued again only when nothing else is pending and the
                // connection is still down.
                if (!hasActiveCommand() && !OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                    // Without saved user info the aborted command is dropped instead of retried.
                    if (UiUtils.loadUserInfo(context) == null) {
                        UiUtils.logLn("PG: XMPP: Unable to find UserInfo, so aborted command ignored");
                    } else {
                        // The entry is still in the queue as IGNORED, so enqueue revives it with a
                        // new id and restarts a runner.
                        CommandQueueManager.getInstance(context).enqueueCommand(stopped.getType());
                    }
                }
            }
        }

        /** Queue RECONNECT_TIMEOUT when nothing is pending and the connection is down. */
        private void retryConnect() {
            // Nothing is queued while another command is NEW or ACTIVE.
            if (hasActiveCommand()) return;

            if (OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                // Already connected: a RESPONSE_6 broadcast is sent instead of queuing a
                // reconnect.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent("xmpp_reconnect");
                        i.putExtra("RequestCode", 4);
                        i.putExtra("TimerResponse", LastConResponse.RESPONSE_6);
                        context.sendBroadcast(i);
                    }
                });
            } else {
                CommandQueueManager.getInstance(context).enqueueCommand(RECONNECT_TIMEOUT);
            }
        }
    }
}
