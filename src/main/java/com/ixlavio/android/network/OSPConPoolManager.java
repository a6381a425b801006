/*
 * Runs OSPTask jobs one at a time on a single worker thread, taking queued jobs in priority order.
 * submit passes each task through newTaskFor, which wraps it in a ComparableFutureTask so the
 * PriorityBlockingQueue can order it by the wrapped task's compareTo. FutureTask captures anything
 * the task throws, so afterExecute unwraps the failure with get and hands it to the task's
 * onException. The rejection handler does the same for jobs the pool refuses. getInstance lazily
 * creates the one shared manager.
 */
package com.ixlavio.android.network;

import com.ixlavio.android.util.UiUtils;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OSPConPoolManager {

    /**
     * Core and maximum are both 1, so there is exactly one worker, and the keep-alive time never
     * applies because no thread beyond the core one is created.
     */
    private static final int INITIAL_NUMBER_OF_CORES = 1;
    private static final int MAX_NUMBER_OF_CORES = 1;
    private static final long KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static volatile OSPConPoolManager instance;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Unbounded, so the pool never grows past its core thread. Every element must be Comparable,
     * which is why newTaskFor returns ComparableFutureTask; a plain Runnable would fail the
     * queue's comparison.
     */
    private PriorityBlockingQueue<Runnable> pQueue;


    private OSPConPoolManager() {
        pQueue = new PriorityBlockingQueue<Runnable>();
        threadPoolExecutor = new ThreadPoolExecutor(
                INITIAL_NUMBER_OF_CORES,
                MAX_NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                pQueue,
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Only a ComparableFutureTask wrapping an OSPTask gets an onException
                        // callback; any other rejected runnable is just logged.
                        UiUtils.logLn("PG: OSPConPoolManager: rejectedExecution: runnable: " + r);
                        if (r != null) {
                            if (r instanceof ComparableFutureTask) {
                                Object object = ((ComparableFutureTask) r).getObject();
                                if (object != null && object instanceof OSPTask) {
                                    ((OSPTask) object).onException(new RuntimeException("Job rejected by thread pool: " + r));
                                }
                            }
                        }
                    }
                }
        ) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                UiUtils.logLn("PG: OSPConPoolManager: beforeExecute: R: " + r);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                if (r != null) {
                    if (r instanceof ComparableFutureTask) {
                        Object object = ((ComparableFutureTask) r).getObject();
                        // FutureTask's run catches the task's exception, so t arrives null even on
                        // failure. get on a finished task returns at once and rethrows the stored
                        // failure as ExecutionException, whose cause is the task's own exception.
                        if (t == null && ((ComparableFutureTask) r).isDone()) {
                            try {
                                ((ComparableFutureTask) r).get();
                            } catch (ExecutionException e) {
                                t = e.getCause();
                            } catch (CancellationException e) {
                                // Cancelled work is not passed on as a failure.
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag that catching InterruptedException
                                // cleared.
                                Thread.currentThread().interrupt();
                            }
                        }
                        // The default onException throws, so an OSPTask that does not override it
                        // makes afterExecute throw on the worker thread.
                        if (object != null && object instanceof OSPTask) {
                            if (t != null && t instanceof Throwable) {
                                UiUtils.logLn("PG: OSPConPoolManager: afterExecute: exception: R: " + r);
                                ((OSPTask) object).onException(t);
                            }
                        }
                    }
                }
                UiUtils.logLn("PG: OSPConPoolManager: afterExecute:  R: " + r);
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                // Both newTaskFor overrides keep the submitted object, letting comparison,
                // callbacks and toString reach the original OSPTask.
                return new ComparableFutureTask<T>(runnable, value);
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                return new ComparableFutureTask<T>(callable);
            }

        };
    }

    public static OSPConPoolManager getInstance() {
        // Double-checked locking on a volatile field: only the first caller that finds it null
        // under the class lock builds the pool.
        if (instance == null) {
            synchronized (OSPConPoolManager.class) {
                if (instance == null) {
                    instance = new OSPConPoolManager();
                }
            }
        }
        return instance;
    }

    public void post(OSPTask task) {
        // A null task is ignored. The Future from submit is discarded, so failures surface only
        // through onException.
        if (task != null) {
            threadPoolExecutor.submit(task);
        }
    }

    /**
     * Subclasses supply run; the queue orders them by priority through compareTo.
     */
    public static abstract class OSPTask implements Comparable<OSPTask>, Runnable {
        private String threadLabel;
        private int priority;
        private String id;

        private OSPTask() {}

        public OSPTask(String label) {
            threadLabel = label;
            // A random UUID plus the creation time makes each id distinct; it appears only in
            // toString.
            id = "osp_" + UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Set the priority before posting; the queue does not reorder a task already waiting when
         * its priority changes later.
         */
        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void onException(Throwable exception) throws RuntimeException {
            throw new RuntimeException(exception);
        }

        @Override
        public int compareTo(OSPTask another) {
            // Ascending order, and the queue takes the least element first, so priority 1 runs
            // before priority 5. Equal priorities have no set order.
            Integer first = new Integer(this.getPriority());
            Integer second = new Integer(another.getPriority());
            return first.compareTo(second);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OSPTask{");
            sb.append(" threadLabel='").append(threadLabel).append('\'');
            sb.append(", priority=").append(priority);
            sb.append(", id='").append(id).append('\'');
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * Non-static inner class, so each instance is tied to the manager that created it.
     */
    protected class ComparableFutureTask<V> extends FutureTask<V> implements Comparable<ComparableFutureTask<V>> {
        private Object object;

        public ComparableFutureTask(Callable<V> callable) {
            super(callable);
            this.object = callable;
        }

        public ComparableFutureTask(Runnable runnable, V result) {
            super(runnable, result);
            this.object = runnable;
        }

        @Override
        public int compareTo(ComparableFutureTask<V> another) {
            int value = 0;

            if (this == another) {
                value = 0;
            } else {
                if (another == null) {
                    value = -1;
                } else {
                    // Delegates only when both wrapped objects have exactly the same class;
                    // otherwise the result stays 0. Two OSPTasks from different anonymous
                    // subclasses therefore compare equal whatever their priorities, and a null
                    // other sorts after this task.
                    if (this.object != null && another.object != null && this.object.getClass().equals(another.object.getClass())) {
                        if (this.object instanceof Comparable) {
                            Comparable comparable = (Comparable) this.object;
                            value = comparable.compareTo(another.object);
                        }
                    }
                }
            }

            return value;
        }

        public Object getObject() {
            return object;
        }

        @Override
        public String toString() {
            // Delegates to the wrapped task, so pool log lines show the OSPTask label, priority
            // and id.
            return object != null ? object.toString() : super.toString();
        }
    }

}
