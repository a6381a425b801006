package com.ixlavio.android.util;

import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for database work, ordered by task priority rather than by arrival.
 */
public class DbTaskExecutor {
    private static volatile DbTaskExecutor instance = null;
    private static final int corePoolSize = 2;
    private static final int maxPoolSize = 3;
    private static final long keepAliveSeconds = 1;
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * The queue is unbounded, so the pool never grows past corePoolSize (2); ThreadPoolExecutor
     * adds threads up to maxPoolSize only when the queue refuses a task.
     */
    private PriorityBlockingQueue<Runnable> taskQueue;
    private ThreadPoolExecutor executor = null;

    public enum Priority {
        Ui_Task,
    }

    public static DbTaskExecutor getInstance() {
        if (instance == null) {
            synchronized (DbTaskExecutor.class) {
                if (instance == null) {
                    instance = new DbTaskExecutor();
                }
            }
        }
        return instance;
    }

    private DbTaskExecutor() {
        taskQueue = new PriorityBlockingQueue<>();
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, timeUnit, taskQueue,
                new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // With an unbounded queue, a task is rejected only once the executor is shut down,
                // and it is then dropped after logging.
                UiUtils.logLn("PG: DBThread: rejectedExecution: ");
            }
        }) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                UiUtils.logLn("PG: DBThread: beforeExecute: ");
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // t is non-null only when the task threw; it is logged and not rethrown, so the
                // worker thread carries on.
                if (t != null) {
                    UiUtils.logLn("PG: DBThread: afterExecute: exception");
                }
                UiUtils.logLn("PG: DBThread: afterExecute: ");
            }
        };
    }

    /**
     * Wraps a plain Runnable in a DbTask at the default priority of 10. A null Runnable is
     * ignored.
     */
    public void submit(final Runnable r) {
        if (r != null) {
            execute(new DbTask() {
                @Override
                public void run() {
                    r.run();
                }
            });
        }
    }

    /**
     * Only DbTask reaches the queue, so every queued element is Comparable, as
     * PriorityBlockingQueue requires for ordering.
     */
    public void execute(DbTask taskToExecute) {
        if (taskToExecute != null) {
            executor.execute(taskToExecute);
        }
    }

    /**
     * A lower priority value runs first: Ui_Task is 0 and the default is 10. Tasks with equal
     * priority have no guaranteed FIFO order.
     */
    public static abstract class DbTask implements Comparable, Runnable {
        private int priority = 10;
        private String id;

        @Override
        public int compareTo(Object o) {
            return compareByPriority((DbTask)o);
        }

        public DbTask() {
            this.id = "db_"+ UUID.randomUUID().toString() +"_"+System.currentTimeMillis();
        }

        public DbTask(Priority priority) {
            setPriority(priority);
            this.id = "db_"+ UUID.randomUUID().toString() +"_"+System.currentTimeMillis();
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(Priority priority) {
            // Only Ui_Task changes the value. A null or any other value keeps the current
            // priority.
            if (priority != null && priority == Priority.Ui_Task) this.priority = 0;
        }

        public String getId() {
            return id;
        }

        public int compareByPriority(DbTask that) {
            // Ascending order, so a priority of 0 is taken from the queue before 10.
            return new Integer(getPriority()).compareTo(that.getPriority());
        }

        @Override
        public String toString() {
            return "DBTask{" +
                    "priority=" + priority +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
