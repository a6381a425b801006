/*
 * Runs web-service requests in the background and tracks them so they can be cancelled. One shared
 * instance owns a thread pool whose work queue is a PriorityBlockingQueue. post wraps each WSTask
 * in a ComparableFutureTask, which lets the queue order it by the task's priority, and records the
 * resulting Future in futureMap under the task id. The pool's afterExecute hook and its rejection
 * handler drop that id again, and cancelAllPendingTask works on a snapshot of the map. execute is
 * separate: it builds an InbuiltWSTask, which performs one HTTP GET or POST and hands the body
 * text to a WSCallback, and runs it on its own thread.
 */
package com.ixlavio.android.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlavio.android.util.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;

/**
 * The type Ws pool manager.
 */
public class WSPoolManager {

    private static final int INITIAL_NUMBER_OF_CORES = 2;
    private static final int MAX_NUMBER_OF_CORES = 3;
    /**
     * Threads above the core size that sit idle for this long (one second) are ended.
     */
    private static final long KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Unbounded and ordered by compareTo, so the least element runs next; its offer never fails,
     * so the rejection handler below is reached only once the pool has been shut down, for example
     * after resetPool.
     */
    private PriorityBlockingQueue<Runnable> pQueue;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Keyed by WSTask.id; the synchronizedMap wrapper guards single calls, but compound steps and
     * iteration still lock on the map itself, as the code here does.
     */
    private Map<String, Future> futureMap;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile WSPoolManager instance;

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static WSPoolManager getInstance(){

        // The unlocked check avoids taking the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each building one.
        if (instance == null){
            synchronized (WSPoolManager.class) {
                if (instance == null) {
                    instance = new WSPoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reset pool.
     */
    public void resetPool(){

        UiUtils.logLn("PG: WSPoolManager: reset");

        // shutdownNow stops the pool for good, interrupts running workers and returns the queued
        // tasks that never started, as their ComparableFutureTask wrappers; futureMap is not
        // cleared here.
        List<Runnable> runnableList = threadPoolExecutor.shutdownNow();
        if (runnableList != null && !runnableList.isEmpty()) {

            UiUtils.logLn("PG: WSPoolManager: reset: removed all pending task");

            Iterator iterator = runnableList.iterator();
            while (iterator.hasNext()){
                UiUtils.logLn("PG: WSPoolManager: reset: R: " + iterator.next());
            }
        }
    }

    /**
     * Cancel task.
     *
     * @param futureTask            the future task
     * @param mayInterruptIfRunning the may interrupt if running
     */
    public void cancelTask(FutureTask futureTask, boolean mayInterruptIfRunning){
        // Cancelling a queued task leaves it in the queue; when a worker reaches it, its run
        // returns at once. With mayInterruptIfRunning true, a running task's thread is
        // interrupted.
        futureTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Cancel all pending task.
     *
     * @param mayInterruptIfRunning the may interrupt if running
     */
    public void cancelAllPendingTask(boolean mayInterruptIfRunning){

        UiUtils.logLn("PG: OSPConPoolManager: cancelAllPendingTask");

        if (futureMap != null && !futureMap.isEmpty()){
            CopyOnWriteArrayList<Future> futureList;

            // Iterating the values of a synchronized map needs the map's lock, so they are copied
            // under it; cancel then runs without the lock, which afterExecute takes to remove
            // entries.
            synchronized (futureMap) {
                futureList = new CopyOnWriteArrayList<Future>(futureMap.values());
            }

            for (Future future : futureList){
                UiUtils.logLn("PG: OSPConPoolManager: cancelAllPendingTask: F: " + future);
                // Nothing is removed here; a cancelled task leaves futureMap when a worker
                // dequeues it and afterExecute runs.
                future.cancel(mayInterruptIfRunning);
            }
        }
    }

    private WSPoolManager() {

        this.pQueue     = new PriorityBlockingQueue<Runnable>();
        this.futureMap  = Collections.synchronizedMap(new HashMap<String, Future>());
        // Two core threads, at most three, a one-second keep-alive and pQueue as the queue; the
        // overrides below keep futureMap in step with the pool and make every submitted task
        // comparable.
        this.threadPoolExecutor = new ThreadPoolExecutor(
                INITIAL_NUMBER_OF_CORES,
                MAX_NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                this.pQueue,
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {

                        UiUtils.logLn("PG: WSPoolManager: rejectedExecution: ");

                        // The handler runs on the thread calling submit, before submit returns;
                        // since the wrapper is cancelled, post then sees a finished Future and
                        // does not record it.
                        String id = wsTaskId(runnable);
                        if (id != null){
                            synchronized (futureMap){
                                futureMap.remove(id);
                            }
                        }
                        if (runnable instanceof Future){
                            ((Future) runnable).cancel(false);
                        }
                    }
                }
        ){

            @Override
            protected void beforeExecute(Thread thread, Runnable runnable) {
                super.beforeExecute(thread, runnable);
                UiUtils.logLn("PG: WSPoolManager: beforeExecute: ");
            }

            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                super.afterExecute(runnable, throwable);

                // runnable is the wrapper the pool ran, so wsTaskId unwraps it to reach the WSTask
                // id; this runs whether the task finished, threw or had been cancelled.
                String id = wsTaskId(runnable);
                if (id != null){
                    synchronized (futureMap){
                        futureMap.remove(id);
                    }
                }

                // FutureTask catches what the task throws and keeps it for get, so throwable is
                // normally null for tasks that came through submit.
                if (throwable != null){
                    UiUtils.logLn("PG: WSPoolManager: afterExecute: exception");
                }
                UiUtils.logLn("PG: WSPoolManager: afterExecute: ");
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                // submit routes every task through newTaskFor; returning a ComparableFutureTask is
                // what lets PriorityBlockingQueue compare the queued entries.
                return new ComparableFutureTask<T>(runnable, value);
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                return new ComparableFutureTask<T>(callable);
            }
        };
    }

    /**
     * Post.
     *
     * @param task the ws task
     */
    public void post(WSTask task){
        if (task != null){
            // The returned Future is the ComparableFutureTask made in newTaskFor, not task
            // itself.
            Future future = threadPoolExecutor.submit(task);

            synchronized (futureMap) {
                // isDone is read under the same lock the removal paths take, so a task that
                // already finished or was refused is skipped, and a pending one is stored before
                // afterExecute can remove it.
                if (!future.isDone()) {
                    futureMap.put(task.id, future);
                }
            }
        }
    }

    private String wsTaskId(Runnable runnable) {
        // For a ComparableFutureTask it looks at the wrapped object; anything that is not a WSTask
        // gives null, which callers treat as nothing to remove.
        Object task = runnable instanceof ComparableFutureTask ? ((ComparableFutureTask<?>) runnable).object : runnable;
        return task instanceof WSTask ? ((WSTask) task).id : null;
    }

    /**
     * Execute.
     *
     * @param context    the context
     * @param config     the config
     * @param inputData  the input data
     * @param wsCallback the ws callback
     */
    public void execute(Context context, WSConfig config, Map<String, Object> inputData, WSCallback wsCallback){

        // The task is fully configured before its thread starts, so run sees the config and
        // callback; the callback is then invoked on that new thread, not the caller's.
        InbuiltWSTask inbuiltWSTask = new InbuiltWSTask(context, inputData);
        inbuiltWSTask.updateDefaultConfig(config);
        inbuiltWSTask.registerCallback(wsCallback);

        //Using thread instead of Pool
        new Thread(inbuiltWSTask).start();
    }

    /**
     * Parse json t.
     *
     * @param <T>      the type parameter
     * @param response the response
     * @param clazz    the clazz
     * @return the t
     */
    private <T> T parseJSON(String response, Class<T> clazz) {

        GsonBuilder gsonb = new GsonBuilder();

        Gson gson = gsonb.create();
        return gson.fromJson(response, clazz);
    }

    /**
     * The type Ws task.
     */
    public static abstract class WSTask implements Comparable<WSTask>, Runnable {

        /**
         * Defaults to 0; compareTo orders by it, so in the pool's queue a lower number is taken
         * first and equal priorities come out in no fixed order.
         */
        private int priority;
        private String id;

        /**
         * Instantiates a new Ws task.
         */
        public WSTask() {
            super();

            // A random UUID plus the creation time in milliseconds, used as the futureMap key.
            this.id = "ws_" + UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
        }

        /**
         * Gets priority.
         *
         * @return the priority
         */
        public int getPriority() {
            return priority;
        }

        /**
         * Sets priority.
         *
         * @param priority the priority
         */
        public void setPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(WSTask another) {
            // Ascending: a task of priority 1 compares less than one of priority 5 and is dequeued
            // first.
            return new Integer(getPriority()).compareTo(new Integer(another.getPriority()));
        }

        @Override
        public String toString() {
            return "DBTask{" +
                    "priority=" + priority +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * The type Inbuilt ws task.
     */
    public static class InbuiltWSTask extends WSTask {

        /**
         * Set by the constructor and the two setters before run; data may be null, which gives an
         * empty query or form body.
         */
        private Context context;
        private WSConfig config;
        private Map<String, Object> data;
        private WSCallback wsCallback;

        private InbuiltWSTask(Context context, Map<String, Object> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Register callback.
         *
         * @param wsCallback the ws callback
         */
        public void registerCallback(WSCallback wsCallback){
            this.wsCallback = wsCallback;
        }

        /**
         * Update default config.
         *
         * @param wsConfig the ws config
         */
        public void updateDefaultConfig(WSConfig wsConfig){
            this.config = wsConfig;
        }

        @Override
        public void run() {

            String responseString;
            // A missing config falls back to a default WSConfig, and a null method means GET.
            if (config == null) {
                config = new WSConfig();
            }

            HttpClient httpClient = new DefaultHttpClient();
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpClientParams.setRedirecting(httpParams, true);

                String method = config.getMethod();
                if (method == null) method = "get";

                String url = config.getBaseURL();
                // The sub-URL is appended as plain text, so any separator between the two parts
                // has to be part of one of them.
                if (config.getSubURL() != null) {
                    url = url + config.getSubURL();
                }

                HttpResponse response = null;
                if (method.equalsIgnoreCase("get")) {

                    // Each entry becomes a pair; values go through string concatenation, so a null
                    // value is sent as the text "null" and the number 3 as "3".
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    if (data != null && !data.isEmpty()) {
                        Set<String> keys = data.keySet();
                        for (String key : keys) {
                            String value = data.get(key) + "";
                            nameValuePairs.add(new BasicNameValuePair(key, value));
                        }
                    }

                    // Pairs are escaped and joined in the map's iteration order, e.g. {q=a b, n=2}
                    // gives q=a+b&n=2; the '?' is added even for an empty list, leaving a trailing
                    // '?'.
                    String queryString = URLEncodedUtils.format(nameValuePairs, "utf-8");
                    url += "?" + queryString;

                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setParams(httpParams);

                    response = httpClient.execute(httpGet);
                } else {
                    // Any method other than get, ignoring case, is sent as POST.
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setParams(httpParams);

                    if (config != null && config.getContentType() != null) {
                        httpPost.setHeader("Content-Type", config.getContentType().toString());
                    }

                    // Only APPLICATION_JSON sends the whole data map as JSON; any other content
                    // type, or none, sends form pairs built the same way as the GET query.
                    if (config != null && config.getContentType() != null
                            && config.getContentType() == WSConfig.ContentType.APPLICATION_JSON) {

                        Gson gson = new Gson();
                        String requestBody = gson.toJson(data);

                        httpPost.setEntity(new StringEntity(requestBody, "UTF-8"));
                    } else {

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        if (data != null && !data.isEmpty()) {
                            Set<String> keys = data.keySet();
                            for (String key : keys) {
                                String value = data.get(key) + "";
                                nameValuePairs.add(new BasicNameValuePair(key, value));
                            }
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    }

                    response = httpClient.execute(httpPost);
                }

                if (response != null) {
                    // The body is decoded as UTF-8 line by line; readLine drops line breaks, so a
                    // body of "a", newline, "b" becomes "ab".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    StringBuilder builder = new StringBuilder();
                    try {
                        for (String line = null; (line = reader.readLine()) != null; ) {
                            builder.append(line);
                        }
                    } finally {
                        reader.close();
                    }
                    responseString = builder.toString();
                } else {
                    responseString = "";
                }
            } catch (Exception e) {
                // Failures reach the same callback as null; a reply, even an empty one, is never null.
                responseString = null;
            } finally {
                // Runs on success and failure alike, releasing the connections of the client made
                // for this run.
                httpClient.getConnectionManager().shutdown();
            }

            // The callback runs only after the client is shut down; with no callback registered,
            // the result is dropped.
            if (wsCallback != null) {
                wsCallback.onResponse(context, responseString);
            }
        }
    }

    /**
     * Queued by the pool in place of each submitted task; object keeps the original callable or
     * runnable so the queue can order by it and the hooks can find the WSTask id.
     */
    protected class ComparableFutureTask<V>
            extends FutureTask<V>
            implements Comparable<ComparableFutureTask<V>> {

        private Object object;

        @SuppressWarnings("unchecked")
        public ComparableFutureTask(Callable<V> callable) {
            super(callable);
            object = callable;
        }

        @SuppressWarnings("unchecked")
        public ComparableFutureTask(Runnable runnable, V result) {
            super(runnable, result);
            object = runnable;
        }

        @Override
        public int compareTo(ComparableFutureTask<V> o) {
            // Stays 0 (equal) unless both wrapped objects exist, share one exact class and are
            // Comparable; two InbuiltWSTask wrappers compare by priority, while different WSTask
            // subclasses count as equal.
            int result = 0;

            if (this != o) {
                if(o == null) {
                    result = -1;
                } else {

                    if(object != null && o.object != null) {
                        if(object.getClass().equals(o.object.getClass())) {
                            if(object instanceof Comparable) {
                                @SuppressWarnings("unchecked")
                                Comparable<Object> comparable = (Comparable<Object>) object;
                                result = comparable.compareTo(o.object);
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public String toString() {
            // Delegating to the wrapped task makes the log lines in resetPool and
            // cancelAllPendingTask show the task's own text.
            return object != null ? object.toString() : super.toString();
        }

    }
}
