package com.ixlavio.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixlavio.android.service.IOncamService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: owns the session, the bound web-service binder, the state machine that drives
 * the start flow, and the process-wide call, drop-in and push bookkeeping.
 */
public class OncamApplication extends Application {

    public static final String TAG = OncamApplication.class.getSimpleName();

    /**
     * Native event targets are delivered to every registered listener; each one picks its own.
     */
    public interface NativeEventListener {
        void onNativeEventReceived(NativeEvent event);
    }

    /**
     * One event raised by the native layer: a target id and what came with it.
     */
    public static class NativeEvent {
        private final int target;
        private final Object payload;

        public NativeEvent(int target, Object payload) {
            this.target = target;
            this.payload = payload;
        }

        public int getTarget() {
            return target;
        }

        public Object getPayload() {
            return payload;
        }
    }

    /**
     * The user's default picture in YUV (NV21), handed to the renderer before a remote frame
     * arrives.
     */
    public static class YuvBuffer {
        public byte[] data;
        public int width;
        public int height;
    }

    /**
     * Keeps weak references to watched objects and reports those still reachable after a
     * garbage collection.
     */
    public static class RefWatcher {
        private final Map<String, WeakReference<Object>> watched = new HashMap<String, WeakReference<Object>>();

        public void watch(Object watchedReference) {
            if (watchedReference == null)
                return;
            final String key = watchedReference.getClass().getName() + "@" + System.identityHashCode(watchedReference);
            synchronized (watched) {
                watched.put(key, new WeakReference<Object>(watchedReference));
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                    WeakReference<Object> ref;
                    synchronized (watched) {
                        ref = watched.remove(key);
                    }
                    if (ref != null && ref.get() != null)
                        android.util.Log.w(TAG, "possible leak: " + key + " still reachable");
                }
            }, 5000);
        }
    }

    /**
     * What is known of one call id: the last live-call state, where it was last announced from
     * (1 over XMPP, 2 by a push) and what came with it.
     */
    private static class CallIdEntry {
        String callState;
        byte source;
        String message;
        String type;
        String youtubeVideoId;
    }

    /** Source of a call id announced by a push. */
    private static final byte GCM_RECEIVED = 2;

    private static OncamApplication instance = null;
    private static RefWatcher refWatcher = null;

    private OncamSession session = null;
    private AppStateFlow fsm = null;
    private volatile IOncamService service = null;
    private OncamServiceCallback serviceCallback = null;

    private boolean passedLoginFlow = false;
    private int noOfActivityInStack = 0;

    private final Map<String, CallIdEntry> callIds = new HashMap<String, CallIdEntry>();
    private final Map<Integer, NativeEventListener> nativeEventListeners = new HashMap<Integer, NativeEventListener>();
    private BroadcastReceiver pushReceiver = null;

    // Live call and drop-in state
    private boolean inOncamLiveCall = false;
    private int liveCallType = 0;
    private int peerUserId = -1;
    private String oncamLiveCallId = "-1";
    private boolean appKilledDuringCall = false;
    private boolean inDropinService = false;
    private boolean inDropinHostActivity = false;
    private boolean inDropinGuestActivity = false;
    private long dropinServiceConnectionPointer = 0;

    private CountDownTimer muteDropinTimer = null;
    private long dropinTimerMillisUntilFinished = 0;
    private CountDownTimer mutePublicCallTimer = null;
    private long publicCallTimerMillisUntilFinished = 0;

    private YuvBuffer yuv = null;

    /**
     * Binds the web-service process; AppStateFlow waits until getService() answers.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IOncamService.Stub.asInterface(binder);
            android.util.Log.d(TAG, "service connected: " + name);
            // A bind asked for by bindServiceAndContinueState goes on to the state that follows
            // it; bindServiceOnlyState leaves the flow where it is.
            if (getFSM().getCurrentState() == AppStateFlow.bindServiceAndContinueState)
                getFSM().dispatchState(AppStateFlow.serviceBoundState);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            android.util.Log.d(TAG, "service disconnected: " + name);
        }
    };

    public OncamApplication() {
        super();
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // util.Log initialises the native logger as soon as it is used, so the engine is loaded
        // before anything logs.
        try {
            System.loadLibrary("oncam");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, "native library not loaded: " + e);
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new OncamActivityLifecycleCallbacks());
    }

    public static OncamApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public synchronized OncamSession getSession() {
        if (session == null)
            session = new OncamSession(this);
        return session;
    }

    public synchronized AppStateFlow getFSM() {
        if (fsm == null)
            fsm = new AppStateFlow();
        return fsm;
    }

    public IOncamService getService() {
        return service;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public synchronized OncamServiceCallback getServiceCallback() {
        if (serviceCallback == null)
            serviceCallback = new OncamServiceCallback(this);
        return serviceCallback;
    }

    /**
     * Version name of this build, sent with the session token request.
     */
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * True when the process runs without what the start flow sets up (it was restarted by the
     * system): no bound service or no signed-in user.
     */
    public boolean isAppNullState() {
        return service == null || session == null || session.getUserId() == 0;
    }

    /**
     * Brings a running call screen back to the front. Returns false when no call is running.
     */
    public boolean resumeCallIfRunning() {
        if (!inOncamLiveCall)
            return false;
        Intent intent = new Intent();
        intent.setClassName(this, "com.ixlavio.android.ui.OncamLiveChat");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return true;
    }

    /**
     * Called back on resume of the legacy tab screen: rebinds the web service if it was lost.
     */
    public void onResume() {
        if (service == null)
            getFSM().dispatchState(AppStateFlow.bindServiceOnlyState);
    }

    public boolean passedLoginFlow() {
        return passedLoginFlow;
    }

    public void setPassedLoginFlow(boolean passedLoginFlow) {
        this.passedLoginFlow = passedLoginFlow;
    }

    public synchronized void activityCreated() {
        noOfActivityInStack++;
    }

    public synchronized void activityDestroyed() {
        if (noOfActivityInStack > 0)
            noOfActivityInStack--;
    }

    public synchronized int getNoOfActivityInStack() {
        return noOfActivityInStack;
    }

    //
    // Push bookkeeping: a call id seen over XMPP or announced by a push is kept, so the same call
    // is not announced twice.
    //

    public boolean isCallIdExist(String callId) {
        synchronized (callIds) {
            return callIds.containsKey(callId);
        }
    }

    public boolean isGCMReceived(String callId) {
        synchronized (callIds) {
            CallIdEntry entry = callIds.get(callId);
            return entry != null && entry.source == GCM_RECEIVED;
        }
    }

    public void gcmReceived(String callId) {
        synchronized (callIds) {
            getCallIdEntry(callId).source = GCM_RECEIVED;
        }
    }

    public void setGCMMessage(String callId, byte source, String message, String type) {
        synchronized (callIds) {
            CallIdEntry entry = getCallIdEntry(callId);
            entry.source = source;
            entry.message = message;
            entry.type = type;
        }
    }

    public void setPnMessage(String callId, String message, String youtubeVideoId, byte source) {
        synchronized (callIds) {
            CallIdEntry entry = getCallIdEntry(callId);
            entry.source = source;
            entry.message = message;
            entry.youtubeVideoId = youtubeVideoId;
        }
    }

    public void setCallStateMapFor(String callId, String callState) {
        synchronized (callIds) {
            getCallIdEntry(callId).callState = callState;
        }
    }

    // Called with callIds held.
    private CallIdEntry getCallIdEntry(String callId) {
        CallIdEntry entry = callIds.get(callId);
        if (entry == null) {
            entry = new CallIdEntry();
            callIds.put(callId, entry);
        }
        return entry;
    }

    /**
     * Listens, while the app runs, for pushes delivered by Pushy and hands them to the push
     * handler, as the manifest's receiver does when the app is not running.
     */
    public synchronized void setPushListener() {
        if (pushReceiver != null)
            return;
        pushReceiver = new PushReceiver();
        registerReceiver(pushReceiver, new IntentFilter("pushy.me"));
    }

    //
    // Native layer events
    //

    public void registerNativeLayerEventListener(int type, NativeEventListener listener) {
        synchronized (nativeEventListeners) {
            nativeEventListeners.put(type, listener);
        }
    }

    public void unregisterNativeLayerEventListener(int type) {
        synchronized (nativeEventListeners) {
            nativeEventListeners.remove(type);
        }
    }

    /**
     * Called by the native layer (liboncam) for each event it raises.
     */
    protected static void nativeLayerEvent(int target, Object payload) {
        if (instance == null)
            return;
        NativeEventListener[] listeners;
        synchronized (instance.nativeEventListeners) {
            listeners = instance.nativeEventListeners.values().toArray(new NativeEventListener[0]);
        }
        NativeEvent event = new NativeEvent(target, payload);
        for (NativeEventListener listener : listeners)
            listener.onNativeEventReceived(event);
    }

    /**
     * The signed-in user's picture in NV21, made once from the app's default avatar.
     */
    public synchronized YuvBuffer getYuv() {
        if (yuv == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
            if (bitmap == null)
                return null;
            int width = bitmap.getWidth() & ~1;
            int height = bitmap.getHeight() & ~1;
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] nv21 = new byte[width * height * 3 / 2];
            int uvIndex = width * height;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int c = argb[j * width + i];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    nv21[j * width + i] = (byte) Math.max(0, Math.min(255, y));
                    if ((j & 1) == 0 && (i & 1) == 0) {
                        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                        nv21[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                    }
                }
            }
            yuv = new YuvBuffer();
            yuv.data = nv21;
            yuv.width = width;
            yuv.height = height;
        }
        return yuv;
    }

    //
    // Live call and drop-in state
    //

    public boolean isInOncamLiveCall() {
        return inOncamLiveCall;
    }

    public int getLiveCallType() {
        return liveCallType;
    }

    public int getPeerUserId() {
        return peerUserId;
    }

    public String getOncamLiveCallId() {
        return oncamLiveCallId;
    }

    /** Set by the call screen while it shows a call: its type code, 1:1 peer and call id. */
    public void setLiveCallState(boolean inCall, int callType, int peerId, String callId) {
        inOncamLiveCall = inCall;
        liveCallType = callType;
        peerUserId = peerId;
        oncamLiveCallId = callId;
    }

    public boolean isAppKilledDuringCall() {
        return appKilledDuringCall;
    }

    public void setAppKilledDuringCall(boolean appKilledDuringCall) {
        this.appKilledDuringCall = appKilledDuringCall;
    }

    public boolean isInDropin() {
        return inDropinService || inDropinHostActivity || inDropinGuestActivity;
    }

    public boolean isInDropinService() {
        return inDropinService;
    }

    public void setIsInDropinService(boolean inDropinService) {
        this.inDropinService = inDropinService;
    }

    public boolean isInDropinHostActivity() {
        return inDropinHostActivity;
    }

    public void setIsInDropinHostActivity(boolean inDropinHostActivity) {
        this.inDropinHostActivity = inDropinHostActivity;
    }

    public boolean isInDropinGuestActivity() {
        return inDropinGuestActivity;
    }

    public void setIsInDropinGuestActivity(boolean inDropinGuestActivity) {
        this.inDropinGuestActivity = inDropinGuestActivity;
    }

    public long getDropinServiceConnectionPointer() {
        return dropinServiceConnectionPointer;
    }

    public void setDropinServiceConnectionPointer(long dropinServiceConnectionPointer) {
        this.dropinServiceConnectionPointer = dropinServiceConnectionPointer;
    }

    public CountDownTimer getMuteDropinTimer() {
        return muteDropinTimer;
    }

    public void setMuteDropinTimer(CountDownTimer muteDropinTimer) {
        this.muteDropinTimer = muteDropinTimer;
    }

    public long getDropinTimerMillisUntilFinished() {
        return dropinTimerMillisUntilFinished;
    }

    public void setDropinTimerMillisUntilFinished(long millisUntilFinished) {
        this.dropinTimerMillisUntilFinished = millisUntilFinished;
    }

    public CountDownTimer getMutePublicCallTimer() {
        return mutePublicCallTimer;
    }

    public void setMutePublicCallTimer(CountDownTimer mutePublicCallTimer) {
        this.mutePublicCallTimer = mutePublicCallTimer;
    }

    public long getPublicCallTimerMillisUntilFinished() {
        return publicCallTimerMillisUntilFinished;
    }

    public void setPublicCallTimerMillisUntilFinished(long millisUntilFinished) {
        this.publicCallTimerMillisUntilFinished = millisUntilFinished;
    }

    //
    // Logging and messages
    //

    /**
     * Logs an exception that was caught and handled where it happened.
     */
    public static void exceptionTrap(Throwable e) {
        android.util.Log.e(TAG, "trapped exception", e);
    }

    /**
     * Levels as the native layer uses them: 1 error, up to 7 info, 8-9 debug, 10 and above
     * trace.
     */
    public static void log(int level, String tag, String message) {
        if (level <= 1)
            android.util.Log.e(tag, message);
        else if (level < 8)
            android.util.Log.i(tag, message);
        else if (level < 10)
            android.util.Log.d(tag, message);
        else
            android.util.Log.v(tag, message);
    }

    /**
     * Shows a message to the user as a toast, from any thread.
     */
    public static void alert(final String message) {
        if (instance == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A toast for debug builds only; release builds just log it.
     */
    public static void debugToast(String message) {
        android.util.Log.d(TAG, message);
        if (BuildConfig.DEBUG)
            alert(message);
    }

    public static synchronized RefWatcher getRefWatcher(FragmentActivity activity) {
        if (refWatcher == null)
            refWatcher = new RefWatcher();
        return refWatcher;
    }
}
