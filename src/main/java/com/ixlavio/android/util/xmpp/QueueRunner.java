/*
 * Polls the manager's queue on its own thread about once a second until stopped. Each pass sorts
 * the NEW (300) commands by descending priority and, when nothing is ACTIVE, marks the top one
 * active and hands it to processCommand; when a higher-priority command waits behind an active one
 * it asks the manager to stop the current command instead. A pass counter stops the runner after
 * maxWaitingTime passes, and on exit it clears the queue if it is still the latest runner.
 */
package com.ixlavio.android.util.xmpp;

import android.content.Context;

import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueueRunner extends Thread{

    private int maxWaitingTime;
    private int waitingCounter;
    private boolean quit;
    private boolean running;
    private Context context;

    private long startedAt;

    CommandQueueManager queueManager;

    public QueueRunner(Context context, CommandQueueManager queueManager, long startedAt) {
        this.queueManager = queueManager;
        this.context = context;
        this.startedAt = startedAt;
    }


    @Override
    public void start() {
        // running is set before the thread starts, so isRunning is already true when
        // startQueueRunner checks again and no second runner is launched in that gap.
        running = true;

        super.start();
    }


    public void setMaxWaitingTime(int maxWaitingTime) {
        this.maxWaitingTime = maxWaitingTime;
    }

    public void run() {

        while (!isQuitting()) {

            Command activeCommand = queueManager.findActiveCommand();

            UiUtils.logLn("RTM: QueueRunner : run : maxWaitingTime: " + maxWaitingTime + " : waitingCounter: " + waitingCounter);
            UiUtils.logLn("RTM: QueueRunner : run : Loop:Start : " + queueManager.getQueueMap());

            CopyOnWriteArrayList<Command> commands = queueManager.snapshotQueue();
            List<Command> sortableCommands = new ArrayList<Command>();

            if (commands != null) {
                if (!commands.isEmpty()) {

                    // Collect commands with status 300 (new)
                    for (Command command : commands) {
                        if (command.getStatus() == 300) {
                            sortableCommands.add(command);
                        }
                    }

                    if (!sortableCommands.isEmpty()) {
                        /**
                         * Sort queue order by command priority && Find highest priority commands
                         */
                        UiUtils.logLn("RTM: QueueRunner : run : before sort : " + sortableCommands);

                        // Comparing the second command's priority to the first sorts descending,
                        // so priorities 3 and 9 come out as 9 then 3 and index 0 is the highest.
                        Collections.sort(sortableCommands, new Comparator() {
                            @Override
                            public int compare(Object object1, Object object2) {
                                return compareCommands((Command)object1, (Command)object2);
                            }

                            public int compareCommands(Command command, Command command2) {
                                return command2.getPriority().compareTo(command.getPriority());
                            }
                        });

                        UiUtils.logLn("RTM: QueueRunner : run : after sort : " + sortableCommands);

                        // activeCommand was read at the start of the pass, so it may have been
                        // marked IGNORED (303) since; either way nothing is being processed and
                        // this command is dispatched.
                        Command highestPriorityCommand = sortableCommands.get(0);

                        // Status 303 marks an ignored command
                        if (activeCommand == null || activeCommand.getStatus() == 303) {
                            // Each dispatch restarts the wait window; the increment below then
                            // makes the counter 1.
                            waitingCounter = 0;

                            queueManager.markActive(highestPriorityCommand);

                            /**
                             * Set highest priority command ACTIVE state
                             * Send highest priority command to the processCommand for processing
                             */
                            queueManager.processCommand(highestPriorityCommand);

                        } else if (highestPriorityCommand.getPriority() > activeCommand.getPriority()) {
                            /**
                             * If new commands queue priorities are higher than current processing command priority
                             * then stop current processing command and re-try again to process new command
                             */
                            queueManager.stopCurrentCommand();

                        }

                    } else {
                        /** Sorted commands => empty */

                        if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
                            stopRunner();

                        }
                    }

                    // The counter grows on every pass, even while a command stays ACTIVE, so with
                    // maxWaitingTime 45 a runner that dispatches nothing more stops on the pass
                    // that raises it to 46; zero turns the limit off.
                    waitingCounter++;

                    if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
                        stopRunner();
                    }

                } else {
                    /** Commands => empty */

                    waitingCounter++;

                    if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
                        stopRunner();
                    }

                }

            } else {
                /** Commands => null */

                waitingCounter++;

                if (maxWaitingTime != 0 && waitingCounter > maxWaitingTime) {
                    stopRunner();
                }

            }

            UiUtils.logLn("RTM: QueueRunner : run : Loop:End : " + queueManager.getQueueMap());

            // An interrupt only cuts the one-second pause short; the loop goes on until quit is
            // set.
            try {sleep(1000);} catch (Exception e) {}

        }

        running = false;
        // On exit the whole queue is cleared, unless a newer runner has started meanwhile (it owns
        // the commands queued since this one was stopped).
        if (queueManager.isLatestRunner(this)) queueManager.clearQueueMap();
    }


    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Clears running at once, so startQueueRunner may start a newer runner while this thread is
     * still in its last pass; isLatestRunner is then false for this one, and it leaves the queue
     * alone on exit.
     */
    public synchronized void stopRunner() {
        running = false;
        quit = true;
        UiUtils.logLn("RTM: QueueRunner : quit : " + quit);
    }

    public synchronized boolean isQuitting() {
        return quit;
    }
}
