/*
 * Wraps one native call connection, held as a long handle, behind a Java API for a call screen or
 * a background drop-in service. A create method first registers a delegate listener chosen by the
 * context's runtime class, then stores the handle returned by a native constructor. Most instance
 * operations are posted as tasks to the OSPConPoolManager pool; each task checks the destroyed
 * flag when it runs. destroy clears the active flag at once and posts the teardown, which
 * unregisters listeners, frees the handle, zeroes it and sets destroyed for good. Recording
 * callbacks are stored under this object's monitor and handed to the main-thread
 * AsyncNetworkThread when an outcome is reported.
 */
package com.ixlavio.android.client;

import android.content.Context;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.LMMD;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.network.OSPConPoolManager;
import com.ixlavio.android.network.OSPConPoolManager.OSPTask;
import com.ixlavio.android.service.OncamBackgroundDropinService;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.controls.DropinClientManager;
import com.ixlavio.android.ui.controls.DropinEventRelay;
import com.ixlavio.android.ui.controls.LiveChatDelegateListener;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;

/**
 * Class to deal with Native Client Connection Layer
 *
 */
public class ClientConnection {
    private static final String TAG = ClientConnection.class.getSimpleName();

    public static final int LMMDNV_PIP_CHECK_INTERVAL = 2000;
    public static final int START_XMPP_TIMEOUT = 15000;
    public static final int RECONNECTION_TIMEOUT = 30000;
    public static final int NO_AV_CHECK_INTERVAL = 30000;
    public static final int CALLER_LEFT_TOLERANCE = 5000;
    public static final int HOST_LEFT_CHK_INTERVAL_FOR_GROUPCALL = 60000;
    public static final int OSP_CON_CHECK_INTERVAL = 30000;
    public static final int DISCONNECTION_TRIGGER_WAIT = 1000;
    /**
     * The three recording handlers are read and written only inside blocks synchronized on this
     * object; whichever outcome method fires first clears all three, so each stored callback runs
     * at most once.
     */
    private Runnable startedGroupRecordingHandler = null;
    private Runnable stoppedGroupRecordingHandler = null;
    private Runnable failedGroupRecordingHandler = null;
    /**
     * Holds the native handle from the last create call; 0 means no native connection exists,
     * either because none was created or because the destroy task reset it.
     */
    private long connectionPointer = 0;
    /**
     * Set only by the destroy task and never cleared, so after teardown every create call and
     * every posted task does nothing.
     */
    private boolean destroyed = false;
    /**
     * Volatile, so the write in setInactive is seen by any thread calling waitForVideoFrame or
     * waitForVideoFrameServicePointer, which short-circuit to false once it is cleared.
     */
    private volatile boolean active = true;
    /**
     * initDelegateListener fills one of these three fields per call, depending on the context's
     * class; destroy unregisters each one that is non-null.
     */
    private LiveChatDelegateListener delegateListener = null;
    private DropinEventRelay delegateListenerDropin = null;
    /**
     * When non-null, the guest and one-to-one create methods also copy the handle into the
     * application, which is the pointer the ServicePointer methods and getConnectionPointer(true)
     * read.
     */
    private DropinClientManager delegateListenerBackgroundDropin = null;
    /**
     * Starts true; changed only inside posted tasks, so a read right after startTransmitVideo or
     * stopTransmitVideo can still show the old value until the task runs.
     */
    private boolean isVideoTransmitted = true;

    /**
     * Instantiates a new empty client connection
     */
    public ClientConnection() {
    }

    /**
     * Get the CLEAN BLACK constant
     *
     * @return the CLEAN BLACK constant
     */
    public static int getCleanblackGroupDrawModeConstant() {
        // The static wrappers need no connection handle. Only Exception is caught, so an Error
        // such as UnsatisfiedLinkError, thrown when the native library is not loaded, still
        // reaches the caller.
        Log.TRACE(TAG, "getCleanblackGroupDrawModeConstant");
        // 0 is returned both after an exception and when the native layer itself returns 0, so a
        // caller cannot tell the two apart from the value alone.
        int rval = 0;
        try {
            rval = staticGetCleanblackGroupDrawModeConstant();
            Log.DEBUG(TAG, "staticGetCleanblackGroupDrawModeConstant returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetCleanblackGroupDrawModeConstant.");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Get the PIP constant
     *
     * @return the PIP constant
     */
    public static int getPipGroupDrawModeConstant() {
        Log.TRACE(TAG, "getPipGroupDrawModeConstant");
        int rval = 0;
        try {
            rval = staticGetPipGroupDrawModeConstant();
            Log.DEBUG(TAG, "staticGetPipGroupDrawModeConstant returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetPipGroupDrawModeConstant.");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Set the draw mode constant
     *
     * @param roomDrawMode the new draw mode
     * @return the success of the setting
     */
    public static boolean setGroupDrawMode(int roomDrawMode) {
        Log.TRACE(TAG, "setGroupDrawMode(" + roomDrawMode + ")");
        // Stays false when the native call throws, so false covers both a refused setting and a
        // failed call.
        boolean rval = false;
        try {
            rval = staticSetGroupDrawMode(roomDrawMode);
            Log.DEBUG(TAG, "staticSetGroupDrawMode(" + roomDrawMode + ") returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetGroupDrawMode(" + roomDrawMode + ").");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Reset the draw mode camera frame
     *
     * @return the success of the resetting
     */
    public static boolean resetGroupDrawModeCameraFrame() {
        Log.TRACE(TAG, "resetGroupDrawModeCameraFrame");
        boolean rval = false;
        try {
            rval = staticResetGroupDrawModeCameraFrame();
            Log.DEBUG(TAG, "staticResetGroupDrawModeCameraFrame returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticResetGroupDrawModeCameraFrame.");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Set the selected point
     *
     * @param xCellSelected the x screen cell number of the point selected
     * @param yCellSelected the y screen cell number of the point selected
     * @param xDimCell      the x dimension of the screen cell
     * @param yDimCell      the y dimension of the screen cell
     * @return the success of the setting
     */
    public static boolean setSelectedPoint(int xCellSelected, int yCellSelected, int xDimCell, int yDimCell) {
        Log.TRACE(TAG, "setSelectedPoint(" + xCellSelected + ", " + yCellSelected + ", " + xDimCell + ", " + yDimCell + ")");
        boolean rval = false;
        try {
            rval = staticSetSelectedPoint(xCellSelected, yCellSelected, xDimCell, yDimCell);
            Log.DEBUG(TAG, "staticSetSelectedPoint(" + xCellSelected + ", " + yCellSelected + ", " + xDimCell + ", " + yDimCell + ") returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetSelectedPoint(" + xCellSelected + ", " + yCellSelected + ", " + xDimCell + ", " + yDimCell + ").");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Set the control buttons visible in the view
     *
     * @param enabled the control buttons should be set visible
     * @return the success of the setting
     */
    public static boolean setControlButtonsVisible(boolean enabled) {
        Log.TRACE(TAG, "setControlButtonsVisible(" + enabled + ")");
        boolean rval = false;
        try {
            rval = staticSetControlButtonsVisible(enabled);
            Log.DEBUG(TAG, "staticSetControlButtonsVisible(" + enabled + ") returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticSetControlButtonsVisible(" + enabled + ").");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * Get the lmmd and nv information
     *
     * @param clearBuffer flag passed to the native layer
     * @return the lmmd and nv information
     */
    public static ArrayList<LMMD> getLmmdNv(boolean clearBuffer) {
        Log.TRACE(TAG, "getLmmdNv(" + clearBuffer + ")");
        try {
            // The list comes straight from the native layer; a null result is passed through, and
            // the log line below handles it.
            ArrayList<LMMD> rval = staticGetLmmdNv(clearBuffer);
            Log.DEBUG(TAG, "staticGetLmmdNv(" + clearBuffer + ") returned array with size == " + ((rval == null) ? "null" : rval.size()));
            return rval;
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling staticGetLmmdNv(" + clearBuffer + ").");
            e.printStackTrace();
        }
        // Reached only after an exception, so callers must handle null both from this path and
        // from a null native result.
        return null;
    }

    /**
     * Get the native connection pointer
     *
     * @param checkDropin checks if service is already set
     * @return pointer to native connection
     */
    public long getConnectionPointer(boolean checkDropin) {
        // With checkDropin true and the application reporting an active drop-in service, the
        // application's stored handle is returned instead of this instance's field, even if the
        // two differ.
        if (checkDropin && OncamApplication.getInstance().isInDropinService()) {
            return OncamApplication.getInstance().getDropinServiceConnectionPointer();
        } else {
            return connectionPointer;
        }
    }

    /**
     * Create public call
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     */
    public void createPublic(Context context, String callId) {
        // Each create method follows the same order: register the delegate for the context, parse
        // the call id, call the native constructor, then store the handle it returns.
        UiUtils.logLn("PG: CALL-ID: createPublic: " + callId);
        // After destroy has run, the call is ignored and the handle stays 0, so a destroyed object
        // cannot be reused for a new call.
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createClientConnectionPublic(userInfo)");
            // Long.parseLong throws NumberFormatException for null or non-numeric text, for
            // example "12a"; "123" becomes 123L. The exception leaves the listener registered
            // above in place and the handle unchanged.
            long  actualCallId = Long.parseLong(callId);
            // The empty string fills the native constructor's options argument.
            connectionPointer = createClientConnectionPublic(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId,
                    "");
            Log.DEBUG(TAG, "createClientConnectionPublic constructor returned " + connectionPointer);
        }
    }

    /**
     * Create private group
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param admitted the admitted user ids
     */
    public void createPrivateGroup(Context context, String callId, int[] admitted) {
        UiUtils.logLn("PG: CALL-ID: createPrivateGroup: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            // A null or empty list is replaced by a one-element array holding the current session
            // user id, for example null becomes {ownUserId}; this also keeps the admitted[0] read
            // in the log line below in range.
            if (admitted == null || admitted.length <= 0) {
                Log.WARNING(TAG, "empty admitted users array");
                admitted = new int[]{OncamApplication.getInstance().getSession().getUserId()};
            }
            Log.DEBUG(TAG, "createClientConnectionPrivateGroup(userInfo, admitted), number of admitted users: " + admitted.length + ", first userId: "
                    + admitted[0]);
            long  actualCallId = Long.parseLong(callId);
            connectionPointer = createClientConnectionPrivateGroup(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, admitted,
                    "");
            Log.DEBUG(TAG, "createClientConnectionPrivateGroup constructor returned " + connectionPointer);
        }
    }

    /**
     * Create dropin or a private one to one call
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param call_type the type of the call
     */
    public void createDropinOrPrivateOneToOne(Context context, String callId,
                                              int call_type) {
        // Unlike the guest and one-to-one variants, this method, createPublic and
        // createPrivateGroup do not copy the handle into the application.
        UiUtils.logLn("PG: CALL-ID: createDropinOrPrivateOneToOne: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createClientConnectionDropinOrPrivateOneToOne(userInfo, " + call_type + ")");
            long  actualCallId = Long.parseLong(callId);
            connectionPointer = createClientConnectionDropinOrPrivateOneToOne(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, call_type,
                    "");
            Log.DEBUG(TAG, "createClientConnectionDropinOrPrivateOneToOne constructor returned " + connectionPointer);
        }
    }

    /**
     * Create a guest connection
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param token the guest user token
     * @param callType the guest's call type
     * @param guestVideo should guest use video
     */
    public void createGuest(Context context, String callId, String token, int
            callType, boolean guestVideo) {
        UiUtils.logLn("PG: CALL-ID: createGuest: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createClientConnectionGuest(userInfo, " + token + ", " + callType + ", " + guestVideo + ")");
            long  actualCallId = Long.parseLong(callId);
            // The arguments follow the native signature's order: guestVideo comes before token,
            // and callType fills the last int argument.
            connectionPointer = createClientConnectionGuest(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, guestVideo, token,
                    callType);
            // A non-null background drop-in delegate means the context was neither a live chat nor
            // a drop-in activity, so the handle is mirrored into the application for the
            // ServicePointer methods.
            if (delegateListenerBackgroundDropin != null) {
                OncamApplication.getInstance().setDropinServiceConnectionPointer(connectionPointer);
            }
            Log.DEBUG(TAG, "createClientConnectionGuest constructor returned " + connectionPointer);
        }
    }

    /**
     * Create the host connection for one to one call
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param peerid the host's peer id
     * @param peerNickname the host's peer nickname
     * @param isVideo is video call or not
     */
    public void createHostConnectionForOne2One(Context context, String callId, int peerid, String peerNickname, boolean isVideo) {
        UiUtils.logLn("PG: CALL-ID: createConnectionForOne2One: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createConnectionForOne2One(userInfo, " + callId + ", " + peerid + ", " + peerNickname + ", " + isVideo + ")");
            long  actualCallId = Long.parseLong(callId);
            // The host's peer id and nickname go straight to the native constructor; no check is
            // made on them here.
            connectionPointer = createHostConnectionForOne2One(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, peerid, peerNickname,
                    isVideo);
            if (delegateListenerBackgroundDropin != null) {
                OncamApplication.getInstance().setDropinServiceConnectionPointer(connectionPointer);
            }
            Log.DEBUG(TAG, "createConnectionForOne2One constructor returned " + connectionPointer);
        }
    }

    /**
     * Create guest connection for one to one call
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param guestName the name of the guest user
     * @param guestNameType the type of the guest's name
     */
    public void createGuestConnectionForOne2One(Context context, String callId, String guestName, int guestNameType) {
        UiUtils.logLn("PG: CALL-ID: createGuestConnectionForOne2One: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createGuestConnectionForOne2One(userInfo, " + callId + ", " + guestName + ", " + guestNameType + ")");
            long  actualCallId = Long.parseLong(callId);
            // The guest's name and its type go to the native constructor together with the session
            // user info.
            connectionPointer = createGuestConnectionForOne2One(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, guestName, guestNameType);
            if (delegateListenerBackgroundDropin != null) {
                OncamApplication.getInstance().setDropinServiceConnectionPointer(connectionPointer);
            }
            Log.DEBUG(TAG, "createGuestConnectionForOne2One constructor returned " + connectionPointer);
        }
    }

    /**
     * Create guest connection for a group call
     *
     * @param context the activity for the native backend layer
     * @param callId the id to address the call
     * @param isPublic is the call public
     * @param guestName the name of the guest user
     * @param guestNameType the type of the guest's name
     * @param guestAudio should guest use audio
     * @param guestVideo should guest use video
     */
    public void createGuestConnectionForGroup(Context context, String callId, boolean isPublic, String guestName, int guestNameType,
                                              boolean guestAudio, boolean guestVideo) {
        UiUtils.logLn("PG: CALL-ID: createClientGuestConnectionForGroup: " + callId);
        if (!destroyed) {
            initDelegateListener(context);
            Log.DEBUG(TAG, "createClientGuestConnectionForGroup(userInfo, " + callId + ", " + isPublic + ", " + guestName + ", " + guestNameType + " , " + guestAudio
                    + " , " + guestVideo + ")");
            long  actualCallId = Long.parseLong(callId);
            // The audio and video flags are passed as given; the isPublic flag selects the kind of
            // group call on the native side.
            connectionPointer = createGuestConnectionForGroup(OncamApplication.getInstance().getSession().getUserInfo(), actualCallId, isPublic, guestName,
                    guestNameType, guestAudio, guestVideo);
            if (delegateListenerBackgroundDropin != null) {
                OncamApplication.getInstance().setDropinServiceConnectionPointer(connectionPointer);
            }
            Log.DEBUG(TAG, "createClientGuestConnectionForGroup constructor returned " + connectionPointer);
        }
    }

    /**
     * Destroy this object and cleanup native stuff
     *
     * @param endedByUserAction did the user end conversation
     */
    public void destroy(final boolean endedByUserAction) {
        // Cleared synchronously before the teardown is posted, so frame-wait callers get false at
        // once even though the native teardown runs later on the pool.
        setInactive();
        Log.DEBUG(TAG, "destroying client connection");

        // Teardown runs asynchronously on the pool, so destroy returns before the native
        // destructor has been called.
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:destroy") {

            @Override
            public void run() {
                // A second destroy finds destroyed already set and does nothing, so listeners are
                // not unregistered twice and the handle is not freed twice.
                if (!destroyed) {
                    if (delegateListener != null) {
                        delegateListener.unregister();
                    }
                    if (delegateListenerDropin != null) {
                        delegateListenerDropin.unregister();
                    }
                    if (delegateListenerBackgroundDropin != null) {
                        // The application's copy of the handle is reset to 0 before the service
                        // delegate is unregistered.
                        OncamApplication.getInstance().setDropinServiceConnectionPointer(0);
                        delegateListenerBackgroundDropin.unregister();
                    }
                    Log.DEBUG(TAG, "calling destructor of " + connectionPointer + ", isSelfEnded? " + endedByUserAction);
                    // Skips the native destructor when no connection was ever created, for example
                    // when destroy follows a create that threw in parseLong.
                    if (0 != connectionPointer) {
                        destroyClientConnection(connectionPointer, endedByUserAction);
                    }
                    connectionPointer = 0;
                    destroyed = true;
                    Log.DEBUG(TAG, "destructor returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to destroy client connection.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Invite user with given username
     *
     * @param username the username to be invited
     */

    public void inviteUser(final String username) {
        // Work is posted to the pool, and destroyed is checked when the task runs, not when it is
        // posted; the native int result is discarded.
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:inviteUser") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "inviteUser(" + username + ")");
                    // Qualified with ClientConnection.this so the call inside the anonymous task
                    // reaches the enclosing class's private native overload that takes the handle.
                    ClientConnection.this.inviteUser(connectionPointer, username);
                    Log.DEBUG(TAG, "inviteUser(" + username + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to inviteUser.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Remove user with given username
     *
     * @param username the username to be removed
     */
    public void removeUser(final String username) {
        // Same pattern as inviteUser: the task runs later on the pool, does nothing after
        // teardown, and only logs an exception.
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:removeUser") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "removeUser(" + username + ")");
                    ClientConnection.this.removeUser(connectionPointer, username);
                    Log.DEBUG(TAG, "removeUser(" + username + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to removeUser.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Same as the five-argument overload with no callbacks, which also clears any stored start and
     * failure handlers.
     */
    public void startRecordingClient(String localfilename, String remotefilename, int recordduration) {
        startRecordingClient(localfilename, remotefilename, recordduration, null, null);
    }

    public void startRecordingClient(final String localfilename, final String remotefilename, final int recordduration, final Runnable successCallback, final Runnable errorCallback) {
        // Synchronized on the same monitor as the on-recording outcome methods, so an outcome
        // cannot fire between reading and replacing the handlers.
        synchronized (this) {
            if (this.startedGroupRecordingHandler != null) {
                onRecordingFailed(errorCallback);
            }
            // Only the start and failure handlers are replaced; any stored stop handler is left in
            // place.
            this.startedGroupRecordingHandler = successCallback;
            this.failedGroupRecordingHandler = errorCallback;
        }

        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:startRecordingClient") {
            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "startRecordingClient");
                    Log.DEBUG(TAG, "startRecordingClient localfilename = " + localfilename + " remotefilename=" + remotefilename);
                    ClientConnection.this.startRecordingClient(connectionPointer, localfilename, remotefilename, recordduration);
                    Log.DEBUG(TAG, "startRecordingClient returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to startRecordingClient.");
                e.printStackTrace();
                // Runs the stored failure handler, which is errorCallback unless an outcome has
                // fired meanwhile, and clears all three handlers.
                onRecordingFailed();
            }
        });
    }

    public void stopRecordingClient() {
        stopRecordingClient(null);
    }

    /**
     * Stores only the stop handler; the start and failure handlers set by an earlier start call
     * stay as they are.
     */
    public void stopRecordingClient(final Runnable callback) {
        synchronized (this) {
            this.stoppedGroupRecordingHandler = callback;
        }
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:stopRecordingClient") {
            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "stopRecordingClient");
                    // The native return value is joined into the log text and not checked.
                    UiUtils.logLn("PM : GROPRECORDING : Stop " + ClientConnection.this.stopRecordingClient(connectionPointer));
                    Log.DEBUG(TAG, "stopRecordingClient returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to stopRecordingClient.");
                e.printStackTrace();
                // An exception here runs the stored failure handler, not the callback passed to
                // this method.
                onRecordingFailed();
            }
        });
    }

    /**
     * Reports the flag kept by the video tasks, not a value read from the native layer.
     */
    public boolean isVideoTransmitted() {
        return isVideoTransmitted;
    }

    public void startTransmitVideo() {
        startTransmitVideo(null);
    }

    /**
     * The callback always runs on the main-thread AsyncNetworkThread. When video is already on, no
     * native call is made and the callback still gets (true, null); after teardown it gets false
     * with an exception.
     */
    public void startTransmitVideo(final ResultCallback callback) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:startTransmitVideo") {
            @Override
            public void run() {
                if (!destroyed) {
                    // Skips the native call when the flag already says true, so repeated starts do
                    // not repeat it.
                    if (!isVideoTransmitted) {
                        changeTransmitVideoState(connectionPointer, true);
                        isVideoTransmitted = true;
                    }
                    // The runnable is posted even when callback is null; the null check happens
                    // when it runs.
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(true, null);
                            }
                        }
                    });
                } else {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, new Exception("Operation is declained because we close this connection"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(final Throwable e) {
                // Any exception from the task is wrapped in a new Exception and given to the
                // callback on the main thread.
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, new Exception(e));
                        }
                    }
                });
            }
        });
    }

    public void stopTransmitVideo() {
        stopTransmitVideo(null);
    }

    /**
     * Unlike stopTransmitVideo, this sets the flag to false and calls the native layer whatever
     * the current flag is, and reports no result; exceptions are only printed.
     */
    public void forceStopVideo() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:forceStopVideo") {

            @Override
            public void run() {
                if (!destroyed) {
                    isVideoTransmitted = false;
                    changeTransmitVideoState(connectionPointer, false);
                }
            }

            @Override
            public void onException(Throwable e) throws RuntimeException {
                e.printStackTrace();
            }
        });
    }

    /**
     * Mirror of startTransmitVideo: skips the native call when the flag is already false, still
     * reports (true, null), and reports false once the connection is torn down.
     */
    public void stopTransmitVideo(final ResultCallback callback) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:stopTransmitVideo") {
            @Override
            public void run() {
                if (!destroyed) {
                    // With the flag false, for example right after forceStopVideo, no native call
                    // is made.
                    if (isVideoTransmitted) {
                        changeTransmitVideoState(connectionPointer, false);
                        isVideoTransmitted = false;
                    }
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(true, null);
                            }
                        }
                    });
                } else {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(false, new Exception("Operation is declained because we close this connection"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(final Throwable e) {
                AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, new Exception(e));
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the given callback to the main thread without touching the stored handlers; a null
     * callback posts nothing.
     */
    public synchronized void onRecordingFailed(final Runnable callback) {
        if (callback != null) {
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {

                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * Does nothing while no failure handler is stored; otherwise it takes that handler, clears all
     * three, and runs the taken handler on the main thread.
     */
    public synchronized void onRecordingFailed() {
        if (this.failedGroupRecordingHandler != null) {
            final Runnable callback = this.failedGroupRecordingHandler;
            // Clearing the start and stop handlers too means a later started or stopped
            // notification for this attempt finds nothing to run.
            this.startedGroupRecordingHandler = null;
            this.stoppedGroupRecordingHandler = null;
            this.failedGroupRecordingHandler = null;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {

                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * Fires only when a stop handler is stored; clearing the failure handler means an exception
     * after the stop was reported finds nothing to run.
     */
    public synchronized void onRecordingStopped() {
        if (this.stoppedGroupRecordingHandler != null) {
            final Runnable callback = this.stoppedGroupRecordingHandler;
            this.startedGroupRecordingHandler = null;
            this.stoppedGroupRecordingHandler = null;
            this.failedGroupRecordingHandler = null;

            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {

                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * Once started fires, the failure handler is gone too. Example: start(s, e) then started runs
     * s and drops e; stop(c) stores c, and stopped runs c.
     */
    public synchronized void onRecordingStarted() {
        if (startedGroupRecordingHandler != null) {
            final Runnable callback = startedGroupRecordingHandler;
            this.startedGroupRecordingHandler = null;
            this.stoppedGroupRecordingHandler = null;
            this.failedGroupRecordingHandler = null;
            AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {

                        callback.run();
                    }
                }
            });
        }
    }

    public void startGroupRecording(final String localfilename) {
        startGroupRecording(localfilename, null);
    }

    /**
     * Stores the callback as the failure handler only; no start handler is stored, so
     * onRecordingStarted finds none unless one was left by an earlier start.
     */
    public void startGroupRecording(final String localfilename, final Runnable callback) {
        synchronized (this) {
            this.failedGroupRecordingHandler = callback;
        }
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:startGroupRecording") {
            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "startGroupRecording(" + localfilename + ")");
                    // The native result is only logged, so a nonzero return does not trigger the
                    // failure handler; only an exception does.
                    UiUtils.logLn("PM : GROPRECORDING : Start " + ClientConnection.this.startGroupRecording(connectionPointer, localfilename));
                    Log.DEBUG(TAG, "startGroupRecording(" + localfilename + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to startGroupRecording(" + localfilename + ").");
                e.printStackTrace();
                onRecordingFailed();
            }
        });
    }

    /**
     * Stores no handler; an exception here runs whatever failure handler is stored.
     */
    public void stopGroupRecording(final String localfilename) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:stopGroupRecording") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "stopGroupRecording(" + localfilename + ")");
                    ClientConnection.this.stopGroupRecording(connectionPointer, localfilename);
                    Log.DEBUG(TAG, "stopGroupRecording(" + localfilename + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to stopGroupRecording(" + localfilename + ").");
                e.printStackTrace();
                onRecordingFailed();
            }
        });
    }

    /**
     * Like stopGroupRecording, it relies on the stored failure handler for exceptions and leaves
     * the others in place.
     */
    public void cancelGroupRecording(final String localfilename) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:cancelGroupRecording") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "cancelGroupRecording(" + localfilename + ")");
                    ClientConnection.this.cancelGroupRecording(connectionPointer, localfilename);
                    Log.DEBUG(TAG, "cancelGroupRecording(" + localfilename + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to cancelGroupRecording(" + localfilename + ").");
                e.printStackTrace();
                onRecordingFailed();
            }
        });
    }

    /**
     * Posted to the pool; after teardown the task does nothing, and an exception is only logged.
     */
    public void makePublic() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:makePublic") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "makePublic");
                    ClientConnection.this.makePublic(connectionPointer);
                    Log.DEBUG(TAG, "makePublic returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to makePublic.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, with no destroyed check, against the current
     * handle. Returns true only when the native call returns 0; for example {5} with a native
     * result of -1 gives false.
     */
    public boolean updateRoom(int[] admittedUsers) {
        boolean success = false;
        try {
            // A null or empty array is rejected before the native call, so false is returned
            // without contacting the native layer.
            if (admittedUsers != null && admittedUsers.length != 0) {
                Log.DEBUG(TAG, "updateRoom (number of admitted users: " + admittedUsers.length + ", first userId: " + admittedUsers[0] + ")");
                final int ret = updateRoom(connectionPointer, admittedUsers);
                Log.DEBUG(TAG, "updateRoom returned " + ret);
                if (ret == 0) {
                    success = true;
                }
            } else {
                Log.ERROR(TAG, "invalid admitted users array");
            }
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception trying to updateRoom.");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The hashtag text is handed to the native layer unchanged when the task runs.
     */
    public void setRoomTitle(final String hashTag) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:setRoomTitle") {
            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "setRoomTitle(" + hashTag + ")");
                    ClientConnection.this.setRoomTitle(connectionPointer, hashTag);
                    Log.DEBUG(TAG, "setRoomTitle(" + hashTag + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to setRoomTitle(" + hashTag + ").");
                e.printStackTrace();
            }
        });
    }

    public void makeVisible() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:makeVisible") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "makeVisible");
                    ClientConnection.this.makeVisible(connectionPointer);
                    Log.DEBUG(TAG, "makeVisible returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to makeVisible.");
                e.printStackTrace();
            }
        });
    }

    /**
     * enableAudioOnly and disableAudioOnly each post one task; the order in which they reach the
     * native layer follows the pool's order.
     */
    public void enableAudioOnly() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:enableAudioOnly") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "enableAudioOnly");
                    ClientConnection.this.enableAudioOnly(connectionPointer);
                    Log.DEBUG(TAG, "enableAudioOnly returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to enableAudioOnly.");
                e.printStackTrace();
            }
        });
    }

    public void disableAudioOnly() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:enableAudioOnly") {
            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "disableAudioOnly");
                    ClientConnection.this.disableAudioOnly(connectionPointer);
                    Log.DEBUG(TAG, "disableAudioOnly returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to disableAudioOnly.");
                e.printStackTrace();
            }
        });
    }

    /**
     * The value is passed unchanged to the native argument named bandwidth.
     */
    public void forceAudioOnlyPublishing(final int forcePublishing) {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:forceAudioOnlyPublishing") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "forceAudioOnlyPublishing(" + forcePublishing + ")");
                    ClientConnection.this.forceAudioOnlyPublishing(connectionPointer, forcePublishing);
                    Log.DEBUG(TAG, "forceAudioOnlyPublishing(" + forcePublishing + ") returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to forceAudioOnlyPublishing(" + forcePublishing + ").");
                e.printStackTrace();
            }
        });
    }

    /**
     * Takes no arguments; runs on the pool and is skipped once the connection is torn down.
     */
    public void forceAudioVideoPublishing() {
        OSPConPoolManager.getInstance().post(new OSPTask("ClientConnection:forceAudioVideoPublishing") {

            @Override
            public void run() {
                if (!destroyed) {
                    Log.DEBUG(TAG, "forceAudioVideoPublishing");
                    ClientConnection.this.forceAudioVideoPublishing(connectionPointer);
                    Log.DEBUG(TAG, "forceAudioVideoPublishing returned");
                }
            }

            @Override
            public void onException(Throwable e) {
                Log.ERROR(TAG, "Exception trying to forceAudioVideoPublishing.");
                e.printStackTrace();
            }
        });
    }

    /**
     * The frame and size methods below call the native layer directly on the caller's thread, with
     * no destroyed or active check; after teardown they pass the zeroed handle.
     */
    public void saveFirstVideoFrame(String filename) {
        saveFirstVideoFrame(connectionPointer, filename);
    }

    /**
     * The native int result is returned unchanged to the caller.
     */
    public int sendVideoFrame(byte[] frameBuffer, int frameFormat, int orientation, boolean isFrontCam, long timestamp, long durationNs, boolean isAutofocus, boolean isVideoImage) {
        return sendVideoFrame(connectionPointer, frameBuffer, frameFormat, orientation, isFrontCam, timestamp, durationNs, isAutofocus, isVideoImage);
    }

    /**
     * Same arguments as sendVideoFrame, but sent through the drop-in native entry point using this
     * instance's own handle.
     */
    public int sendDroppinVideoFrame(byte[] frameBuffer, int frameFormat, int orientation, boolean isFrontCam, long timestamp, long durationNs, boolean isAutofocus, boolean isVideoImage) {
        return sendDroppinVideoFrame(connectionPointer, frameBuffer, frameFormat, orientation, isFrontCam, timestamp, durationNs, isAutofocus, isVideoImage);
    }

    public int videoWidth() {
        return videoWidth(connectionPointer);
    }

    public int videoHeight() {
        return videoHeight(connectionPointer);
    }

    /**
     * Falls back to 0 when the native call throws.
     */
    public int getFrameId() {
        Log.TRACE(TAG, "getFrameId");
        int rval;
        try {
            rval = getFrameId(connectionPointer);
            Log.DEBUG(TAG, "getFrameId returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling getFrameId.");
            e.printStackTrace();
            rval = 0;
        }
        return rval;
    }

    /**
     * Falls back to false when the native call throws, the same answer as no metadata.
     */
    public boolean metadataPresent() {
        Log.TRACE(TAG, "metadataPresent");
        boolean rval;
        try {
            rval = metadataPresent(connectionPointer);
            Log.DEBUG(TAG, "metadataPresent returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataPresent.");
            e.printStackTrace();
            rval = false;
        }
        return rval;
    }

    /**
     * The metadata getters here and below fall back to -1 when the native call throws, so a
     * negative value marks a failed read.
     */
    public int metadataOutputWidth() {
        Log.TRACE(TAG, "metadataOutputWidth");
        int rval;
        try {
            rval = metadataOutputWidth(connectionPointer);
            Log.DEBUG(TAG, "metadataOutputWidth returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataOutputWidth.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    public int metadataOutputHeight() {
        Log.TRACE(TAG, "metadataOutputHeight");
        int rval;
        try {
            rval = metadataOutputHeight(connectionPointer);
            Log.DEBUG(TAG, "metadataOutputHeight returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataOutputHeight.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    public int metadataTileX() {
        Log.TRACE(TAG, "metadataTileX");
        int rval;
        try {
            rval = metadataTileX(connectionPointer);
            Log.DEBUG(TAG, "metadataTileX returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileX.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    public int metadataTileY() {
        Log.TRACE(TAG, "metadataTileY");
        int rval;
        try {
            rval = metadataTileY(connectionPointer);
            Log.DEBUG(TAG, "metadataTileY returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileY.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    public int metadataTileWidth() {
        Log.TRACE(TAG, "metadataTileWidth");
        int rval;
        try {
            rval = metadataTileWidth(connectionPointer);
            Log.DEBUG(TAG, "metadataTileWidth returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileWidth.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    public int metadataTileHeight() {
        Log.TRACE(TAG, "metadataTileHeight");
        int rval;
        try {
            rval = metadataTileHeight(connectionPointer);
            Log.DEBUG(TAG, "metadataTileHeight returned " + rval);
        } catch (Exception e) {
            Log.ERROR(TAG, "Exception calling metadataTileHeight.");
            e.printStackTrace();
            rval = -1;
        }
        return rval;
    }

    /**
     * Short-circuits: once setInactive has run, false is returned without calling the native wait.
     */
    public boolean waitForVideoFrame() {
        return (active && waitForVideoFrame(connectionPointer));
    }

    /**
     * The input value and the display arguments go to the native layer unchanged; the native int
     * result is dropped.
     */
    public void recvVideoFrame(long input, int thumbWidth, int thumbHeight, boolean saveToContentProvider, boolean isGroupCall, float callType, float screenDensity) {
        recvVideoFrame(connectionPointer, input, thumbWidth, thumbHeight, saveToContentProvider, isGroupCall, callType, screenDensity);
    }

    /**
     * The ServicePointer methods use the handle stored in the application instead of this
     * instance's field, and act only while the application reports an active drop-in service.
     */
    public void saveFirstVideoFrameServicePointer(String filename) {
        if (OncamApplication.getInstance().isInDropinService()) {
            saveFirstVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), filename);
        } else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
    }

    public int sendVideoFrameServicePointer(byte[] frameBuffer, int frameFormat, int orientation, boolean isFrontCam, long timestamp, long durationNs, boolean isAutofocus, boolean isVideoImage) {
        // -1 is returned when no drop-in service is active; otherwise the native result is passed
        // through.
        int rval = -1;
        if (OncamApplication.getInstance().isInDropinService()) {
            rval = sendDroppinVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), frameBuffer, frameFormat, orientation, isFrontCam, timestamp, durationNs, isAutofocus, isVideoImage);
        } else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return rval;
    }

    public int videoWidthServicePointer() {
        // -1 means no drop-in service was active, not a real width.
        int rval = -1;
        if (OncamApplication.getInstance().isInDropinService()) {
            rval = videoWidth(OncamApplication.getInstance().getDropinServiceConnectionPointer());
        } else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return rval;
    }

    public int videoHeightServicePointer() {
        int rval = -1;
        if (OncamApplication.getInstance().isInDropinService()) {
            rval = videoHeight(OncamApplication.getInstance().getDropinServiceConnectionPointer());
        } else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
        return rval;
    }

    public boolean waitForVideoFrameServicePointer() {
        // Three checks in order: this connection still active, a drop-in service active, then the
        // native wait on the service's handle.
        return (active && OncamApplication.getInstance().isInDropinService() && waitForVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer()));
    }

    public void recvVideoFrameServicePointer(long input, int thumbWidth, int thumbHeight, boolean saveToContentProvider, boolean isGroupCall, float callType, float screenDensity) {
        if (OncamApplication.getInstance().isInDropinService()) {
            recvVideoFrame(OncamApplication.getInstance().getDropinServiceConnectionPointer(), input, thumbWidth, thumbHeight, saveToContentProvider, isGroupCall, callType, screenDensity);
        } else {
            Log.WARNING(TAG, "Dropin service is no longer active");
        }
    }

    /**
     * Registers the delegate listener matching the kind of context
     *
     * @param context the live chat, dropin activity or background dropin service
     */
    private void initDelegateListener(Context context) {
        // Chooses by runtime class, so a subclass of either activity type takes that branch.
        if (context instanceof OncamLiveChat) {
            delegateListener = new LiveChatDelegateListener((OncamLiveChat) context);
            delegateListener.register();
        } else if (context instanceof OncamDropinTransparentActivity) {
            delegateListenerDropin = new DropinEventRelay((OncamDropinTransparentActivity) context);
            delegateListenerDropin.register();
        } else {
            // Any other context, including null, reaches this branch; a non-null context of
            // another class throws ClassCastException at this cast.
            delegateListenerBackgroundDropin = new DropinClientManager((OncamBackgroundDropinService) context);
            delegateListenerBackgroundDropin.register();
        }
    }

    /**
     * Mark this connection inactive
     */
    public void setInactive() {
        // Only the flag changes here; native resources are freed by the destroy task.
        active = false;
        Log.TRACE(TAG, "");
    }

    /**
     * Each instance native takes the handle from a create method as its first argument; the public
     * wrappers above supply connectionPointer or the application's drop-in handle.
     */
    private native int cancelGroupRecording(long nativeObjectPointer, String localfilename);

    /**
     * Called only from the three video tasks, each after checking that the connection has not been
     * torn down.
     */
    private native int changeTransmitVideoState(long nativeObjectPointer, boolean isVideoTransmitted);

    /**
     * DROPIN / PRIVATE ONE TO ONE constructor
     *
     * @param userInfo Object
     * @param call_id  the id to address the call
     * @param call_type the type of the call
     * @param opts     New Opts String
     * @return pointer to native connection
     */
    private native long createClientConnectionDropinOrPrivateOneToOne(UserInfo userInfo, long call_id, int call_type, String opts);

    private native long createClientConnectionGuest(UserInfo userInfo, long call_id, boolean guest_video, String guestNickName, int guestnicktype);

    private native long createClientConnectionPrivateGroup(UserInfo userInfo, long call_id, int[] admitted, String opts);

    /**
     * PUBLIC constructor
     *
     * @param userInfo the user info
     * @param call_id the id to address the call
     * @param opts the options string
     * @return pointer to native connection
     */
    private native long createClientConnectionPublic(UserInfo userInfo, long call_id, String opts);

    private native long createGuestConnectionForGroup(UserInfo seshInfo, long callId, boolean isPublic, String guestName, int guestNickNameType, boolean guestAudio, boolean guestVideo);

    private native long createGuestConnectionForOne2One(UserInfo seshInfo, long callId, String guestName, int guestNickNameType);

    private native long createHostConnectionForOne2One(UserInfo seshInfo, long callId, int peerid, String userNickName, boolean isVideo);

    /**
     * Called only from the destroy task, and only with a nonzero handle.
     */
    private native int destroyClientConnection(long nativeObjectPointer, boolean isSelfEnded);

    private native int disableAudioOnly(long nativeObjectPointer);

    private native int enableAudioOnly(long nativeObjectPointer);

    private native int forceAudioOnlyPublishing(long nativeObjectPointer, int bandwidth);

    private native int forceAudioVideoPublishing(long nativeObjectPointer);

    private native int getFrameId(long nativeObjectPointer);

    private native int inviteUser(long nativeObjectPointer, String nickname);

    private native int makePublic(long nativeObjectPointer);

    private native int makeVisible(long nativeObjectPointer);

    private native int metadataOutputHeight(long nativeObjectPointer);

    private native int metadataOutputWidth(long nativeObjectPointer);

    private native boolean metadataPresent(long nativeObjectPointer);

    private native int metadataTileHeight(long nativeObjectPointer);

    private native int metadataTileWidth(long nativeObjectPointer);

    private native int metadataTileX(long nativeObjectPointer);

    private native int metadataTileY(long nativeObjectPointer);

    private native int recvVideoFrame(long nativeObjectPointer, long input, int thumbWidth, int thumbHeight, boolean saveToContentProvider, boolean isGroupCall, float callType, float screenDensity);

    private native int removeUser(long nativeObjectPointer, String nickname);

    private native int saveFirstVideoFrame(long nativeObjectPointer, String filename);

    private native int sendDroppinVideoFrame(long nativeObjectPointer, byte[] frameBuffer, int frameFormat, int orientation, boolean isFrontCam, long timestamp, long durationNs, boolean isAutofocus, boolean isVideoImage);

    private native int sendVideoFrame(long nativeObjectPointer, byte[] frameBuffer, int frameFormat, int orientation, boolean isFrontCam, long timestamp, long durationNs, boolean isAutofocus, boolean isVideoImage);

    private native int setRoomTitle(long nativeObjectPointer, String hashtag);

    /**
     * The static natives need no connection handle and are reached only through the public static
     * wrappers at the top of the class.
     */
    private static native int staticGetCleanblackGroupDrawModeConstant();

    private static native ArrayList<LMMD> staticGetLmmdNv(boolean clearbuffer);

    private static native int staticGetPipGroupDrawModeConstant();

    private static native boolean staticResetGroupDrawModeCameraFrame();

    private static native boolean staticSetControlButtonsVisible(boolean enabled);

    private static native boolean staticSetGroupDrawMode(int roomDrawMode);

    private static native boolean staticSetSelectedPoint(int xCellSelected, int yCellSelected, int xDimCell, int yDimCell);

    private native int startGroupRecording(long nativeObjectPointer, String localfilename);

    private native int startRecordingClient(long nativeObjectPointer, String localfilename, String remotefilename, int recordduration);

    private native int stopGroupRecording(long nativeObjectPointer, String localfilename);

    private native int stopRecordingClient(long nativeObjectPointer);

    /**
     * Its result is the only native int return this class checks; 0 counts as success in
     * updateRoom.
     */
    private native int updateRoom(long nativeObjectPointer, int[] admitted);

    private native int videoHeight(long nativeObjectPointer);

    private native int videoWidth(long nativeObjectPointer);

    private native boolean waitForVideoFrame(long nativeObjectPointer);

    /**
     * Public, takes no handle, and has no Java wrapper here, so callers invoke it directly and get
     * no exception handling from this class.
     */
    public native int drawVideoFrame(byte[] imageData, int width, int height, boolean videoOnly);

}
