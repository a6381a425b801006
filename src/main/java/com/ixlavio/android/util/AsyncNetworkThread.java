/*
 * Keeps one Handler-backed worker per name in a static map, created lazily by getInstance. The
 * name ":main" (or null) binds to the main looper. Any other name starts a HandlerThread, and the
 * constructor waits up to 5 seconds for that thread's looper, because the handler is only assigned
 * once the looper is prepared. post wraps a ResultTask so that call runs on the worker, onResult
 * receives its value on the same thread, and any exception goes to onException. stop quits the
 * thread and drops the map entry, so the next getInstance with that name builds a new worker.
 */
package com.ixlavio.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncNetworkThread {
    public static final String TAG = AsyncNetworkThread.class.getSimpleName();

    /**
     * Keyed by thread name; getInstance and stop synchronize on this map object itself.
     */
    private static Map<String, AsyncNetworkThread> _instances = new HashMap<String, AsyncNetworkThread>();

    private final String _name;
    private Handler _handler = null;
    private HandlerThread _looperThread = null;
    /**
     * For a worker thread this is replaced in onLooperPrepared; only the ":main" instance keeps
     * the main looper.
     */
    private Looper _looper = Looper.getMainLooper();

    private AsyncNetworkThread(String threadName) {
        _name = threadName;
        if (threadName != null) {
            if (":main".equals(threadName)) {
                _looperThread = null;
                _looper = Looper.getMainLooper();
                _handler = new Handler(_looper);
            } else {
                // The latch has a count of one and is released from onLooperPrepared on the new
                // thread.
                final CountDownLatch signal = new CountDownLatch(1);
                UiUtils.logLn("PG: NO_INCOMING: ONCAM_THREAD_POOL: AsyncNetworkThread: starting: threadName: " + threadName);
                // onLooperPrepared runs on the new thread before its loop starts, so the Handler
                // is bound to that thread's looper.
                _looperThread = new HandlerThread(threadName) {
                    @Override
                    protected void onLooperPrepared() {
                        UiUtils.logLn("PG: NO_INCOMING: ONCAM_THREAD_POOL: AsyncNetworkThread: onLooperPrepared: threadName: " + threadName);
                        _looper = _looperThread.getLooper();
                        _handler = new Handler(_looper);
                        signal.countDown();
                    }
                };
                _looperThread.start();
                try {
                    // The boolean from await is ignored; if it times out or is interrupted,
                    // construction still completes.
                    signal.await(5000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                UiUtils.logLn("PG: NO_INCOMING: ONCAM_THREAD_POOL: AsyncNetworkThread: started: threadName: " + threadName);
            }
        }
    }

    public boolean post(final ResultTask<? extends Object> task) {
        UiUtils.logLn("PG: NO_INCOMING: ONCAM_THREAD_POOL: AsyncNetworkThread: post: " + task);
        // Returns Handler.post's result, which is false if the looper is quitting.
        return _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.invoke();
                } catch (Exception e) {
                    // Catches exceptions thrown by either call or onResult; the default
                    // onException rethrows them as a RuntimeException on the handler thread.
                    task.onException(e);
                } 
            }
        });
    }

    public boolean post(Runnable runnable) {
        return _handler.post(runnable);
    }

    /**
     * For the ":main" instance _looperThread is null, so nothing happens and its map entry
     * remains.
     */
    public void stop() {
        if (_looperThread != null) {
            _looperThread.quit();
            synchronized (_instances) {
                _instances.remove(_name);
            }
        }
    }

    public static AsyncNetworkThread getInstance(String threadNameSuffix) {
        // null and ":main" therefore share a single instance.
        if (threadNameSuffix == null) threadNameSuffix = ":main";
        synchronized (_instances) {
            AsyncNetworkThread instance = _instances.get(threadNameSuffix);
            if (instance == null) {
                _instances.put(threadNameSuffix, (instance = new AsyncNetworkThread(threadNameSuffix)));
            }
            return instance;
        }
    }

    public int getThreadId() {
        // -1 means the instance runs on the main looper.
        return (_looperThread != null) ? _looperThread.getThreadId() : -1;
    }

    public static abstract class ResultTask<V> implements Callable<V> {

        /**
         * Private, so only the Runnable built in post runs it: call first, then optional timing,
         * then onResult with the value.
         */
        private void invoke() throws Exception {
            long startTime = System.currentTimeMillis();
            V res = call();

            // Elapsed time is only measured when logging is enabled.
            if (UiUtils.UiUtils_LOG_ENABLED) {
                long callTime = System.currentTimeMillis() - startTime;
                if (Thread.currentThread().getName().equals("")) {
                    UiUtils.logLn(callTime + getClass().getEnclosingMethod().getName());
                }
            }

            onResult(res);
        }

        public void onResult(V result) {
        }


        public void onException(Exception ex) throws RuntimeException {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Extends the raw ResultTask; threadName is used only by toString.
     */
    public static abstract class ConnectionCallable extends ResultTask {

        private String threadName;

        public ConnectionCallable(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public String toString() {
            return "ConnectionCallable{" +
                    "threadName='" + threadName + '\'' +
                    '}';
        }
    }


    /**
     * Name suffixes used as getInstance keys; each non-null value becomes its own HandlerThread
     * name.
     */
    public static abstract class ThreadNameSuffix {

        public static final String EMPTY_SUFFIX = "";
        public static final String NETWORK_SUFFIX = "_netpld";
        public static final String SYNC_SUFFIX = "_syncctc";
        public static final String CLIENT_CONNECTION_SUFFIX = "_clientconnection";
        public static final String CAMERA_CAPTURE_SUFFIX = "_cameracapture";
        public static final String DEFAULT_SUFFIX = EMPTY_SUFFIX;
        public static final String XMPP_HELPER_SUFFIX = "_xmpphelper";
        public static final String DB_OPERATION_SUFFIX = "_dboperation";

        // null selects the main looper thread in getInstance
        public static final String MAIN_THREAD_NAME = null;

    }

 
}
