/*
 * Drives the app's start-up, login, sign-out and exit flow as a set of BaseEvent states held in
 * one static StateMachine. Each state is an anonymous BaseEvent whose dispatch does that step's
 * work: launching an activity, binding or unbinding the service, or calling the service with a
 * callback. Some states then call transitionTo to hand control to the next state. The static block
 * builds the machine after every state field exists, and log-off rebuilds it from scratch. Two
 * pieces of static data are shared by the states: the machine itself, and pendingIntent, which
 * carries notification extras from the tutorial step to whichever screen the login path opens
 * later.
 */
package com.ixlavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.ixlavio.android.events.Event;
import com.ixlavio.android.events.BaseEvent;
import com.ixlavio.android.events.StateMachine;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.service.OncamBackgroundService;
import com.ixlavio.android.ui.OncamSplash;
import com.ixlavio.android.ui.v4.FacebookAuthHelper;
import com.ixlavio.android.ui.v4.OncamFacebookEmailActivity;
import com.ixlavio.android.ui.v4.OncamFacebookIntermediateActivity;
import com.ixlavio.android.ui.v4.OncamIntroSlidesActivity;
import com.ixlavio.android.ui.v4.OncamLoginActivity;
import com.ixlavio.android.ui.v4.OncamSignupActivity;
import com.ixlavio.android.ui.v4.fragments.ExistingUserFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.AppPreferences;
import com.ixlavio.android.util.xmpp.CommandQueueManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * STATES:
 * initialState
 * showTutorialState
 * bindServiceAndContinueState
 * serviceBoundState
 */
public final class AppStateFlow {

        /**
         * Used as the log tag for every message in this class and as the name given to the
         * StateMachine when it is built.
         */
        private final static String TAG = AppStateFlow.class.getSimpleName();
        /**
         * The one machine that every transitionTo call and every getCurrentState read go through.
         * registerStateTransitions assigns a new instance here, both at class load and again
         * during log-off.
         */
        private static StateMachine stateMachine = null;
        /**
         * Launch intent that showTutorialState keeps only when it carries a gcm_parameter extra.
         * serviceBoundState and the two Facebook failure states copy its extras onto the screen
         * they start. The signup branch sets it back to null, so those extras are dropped.
         */
        private static Intent pendingIntent = null;
        
        final static void registerStateTransitions()
        {
                // Creating a new machine discards any previous one, so the calls below make up the
                // whole transition table. During log-off the old machine is reset before this runs
                // again.
                stateMachine = new StateMachine(TAG);
                
                // Register App States
                stateMachine.addInitialState(initialState);
                // Each addState call registers the first state against the state passed second.
                // This forms the chain initial, tutorial, bind-and-continue, service-bound, and
                // then on into the Facebook and login states. Each addIndependentState entry is
                // registered with no such predecessor.
                stateMachine.addState(showTutorialState, initialState);
                stateMachine.addIndependentState(bindServiceOnlyState);
                stateMachine.addState(bindServiceAndContinueState, showTutorialState);
                stateMachine.addState(serviceBoundState, bindServiceAndContinueState);

                // idleState and serviceBoundState are both registered against
                // bindServiceAndContinueState, so the chain branches at that point.
                stateMachine.addState(idleState, bindServiceAndContinueState);
                // The three Facebook outcomes (not-exist, failed, succeeded) are each registered
                // against createFacebookSessionState. Only the succeeded branch continues on to
                // the token and login states.
                stateMachine.addState(createFacebookSessionState, serviceBoundState);
                stateMachine.addState(facebookSessionNotExistState, createFacebookSessionState);
                stateMachine.addState(facebookSessionFailedState, createFacebookSessionState);
                stateMachine.addState(facebookSessionSucceededState, createFacebookSessionState);
                stateMachine.addState(sessionTokenReceivedState, facebookSessionSucceededState);
                stateMachine.addState(oncamLoginSucceededState, sessionTokenReceivedState);
                stateMachine.addState(oncamLoginFailedState, sessionTokenReceivedState);

                // states that has no dependency to others
                stateMachine.addIndependentState(bindBackgroundServiceState);
                // These auxiliary, log-off, exit and error states have no predecessor. Other
                // states enter them directly: facebookSessionSucceededState moves to reOpenState,
                // and the exit dialog moves to exitState.
                stateMachine.addIndependentState(reOpenState);
                stateMachine.addIndependentState(syncUserInfoState);
                stateMachine.addIndependentState(serviceErrorState);
                stateMachine.addIndependentState(logOffState);
                stateMachine.addIndependentState(exitAttemptState);
                stateMachine.addIndependentState(exitState);

                // Called last, after every state has been added to the new machine.
                stateMachine.build();
        }
        
        //
        // Initial States
        //
        
        public static final BaseEvent initialState = new BaseEvent() {
                // Overrides nothing except the serial id. It is registered through addInitialState
                // and is the state that showTutorialState is registered against.
                private static final long serialVersionUID = 3890584890349853490L;
        };
        
        public static final BaseEvent showTutorialState = new BaseEvent() {
                private static final long serialVersionUID = 3116320343994378029L;

                // An optional args[0] is the Intent that started the app. The method then either
                // shows the intro slides once or goes straight on to binding the service.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_ShowTutorial");

                        // add pendingIntent param
                        pendingIntent = null;
                        // pendingIntent is reset just before this check, so a notification intent
                        // from an earlier entry never carries over. It is kept only when args[0]
                        // is an Intent with a gcm_parameter extra; a plain launcher intent leaves
                        // it null.
                        if (args != null && args.length > 0 
                                        && args[0] != null && args[0] instanceof Intent) {
                                if (((Intent)args[0]).hasExtra("gcm_parameter"))
                                        pendingIntent = (Intent)args[0];
                        }
                        
                        // show starter kit, only if it's first time.
                        AppPreferences myPrefs = new AppPreferences();
                        // The flag defaults to true, so a fresh install shows the slides. It is
                        // written false before the activity starts, so the slides appear at most
                        // once. Log-off also writes it false when it rebuilds the preferences.
                        if (myPrefs.getBoolean("showStarterKitTutorialOverlay", true) == true)
                        {
                                Log.DEBUG(TAG, "Showing intro slides");
                                myPrefs.edit().putBoolean("showStarterKitTutorialOverlay", false).commit();

                                Intent i = new Intent(OncamApplication.getInstance(), OncamIntroSlidesActivity.class);
                                // The slides activity receives bindServiceAndContinueState under
                                // the extra setFinalState. This branch makes no transition itself,
                                // unlike the else branch, which moves on at once.
                                i.putExtra("setFinalState", bindServiceAndContinueState);
                                // NEW_TASK is required because the activity is started from the
                                // application object rather than from an activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                OncamApplication.getInstance().startActivity(i);
                        } 
                        else 
                        {
                                Log.DEBUG(TAG, "No need to show intro slides");
                                AppStateFlow.transitionTo(bindServiceAndContinueState,OncamApplication.getInstance());
                        }
                }
                
        };

        //
        // App Level States
        //
        public static final BaseEvent bindServiceOnlyState = new BaseEvent() {

                private static final long serialVersionUID = 1470721878335165373L;

                // Makes sure the service is bound and then returns without moving to any other
                // state, unlike bindServiceAndContinueState. It binds with BIND_NOT_FOREGROUND
                // instead of BIND_AUTO_CREATE.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_BindService");

                        if (OncamApplication.getInstance().getService() != null) {
                                Log.DEBUG(TAG, "Service already bound");
                        } else {
                                Log.DEBUG(TAG, "Binding service");
                                Context ctx = OncamApplication.getInstance();
                                // Wait the service to be bound
                                Intent i = new Intent("com.ixlavio.android.service.OncamService.BIND");
                                // Android 5 and later start and bind services by explicit intent only.
                                i.setPackage(ctx.getPackageName());
                                // The service is started as well as bound, so on Android it keeps
                                // running after the binding is released until it is stopped.
                                ctx.startService(i);
                                // bindService only reports whether the request was accepted, which
                                // is logged as registered or NOT registered. The bound interface
                                // arrives asynchronously, which is why the wait loop follows.
                                boolean success = ctx.bindService(i, OncamApplication.getInstance().getServiceConnection(),
                                        Context.BIND_NOT_FOREGROUND);
                                Log.DEBUG(TAG,"service " + (success ? "" : "NOT ")
                                        + "registered for connection " + OncamApplication.getInstance().getServiceConnection()
                                        + " / Thread: " + Thread.currentThread()
                                        + "; context:" + ctx);

                                // Polls every 200 ms with no limit on the number of rounds,
                                // blocking the calling thread until getService returns non-null.
                                // An interrupted sleep is logged and passed to exceptionTrap, and
                                // polling carries on.
                                while (OncamApplication.getInstance().getService() == null) {
                                        Log.DEBUG(TAG, "Waiting service to be bound");
                                        try {
                                                Thread.sleep(200);
                                        } catch (Exception e) {
                                                Log.ERROR(TAG, "Thread.sleep exception");
                                                OncamApplication.exceptionTrap(e);
                                        }
                                }
                                Log.DEBUG(TAG, "Service bound");
                                Log.DEBUG(TAG,"service " + (success ? "" : "NOT ")
                                        + "registered for connection " + OncamApplication.getInstance().getServiceConnection()
                                        + " / Thread: " + Thread.currentThread()
                                        + "; context:" + ctx);
                        }
                }
        };
        /* END OF bindServiceState */

        public static final BaseEvent bindServiceAndContinueState = new BaseEvent() {

                private static final long serialVersionUID = 1470721878335165373L;

                // Runs the same binding sequence as bindServiceOnlyState but binds with
                // BIND_AUTO_CREATE and BIND_DEBUG_UNBIND. When the service is already bound it
                // moves straight on to serviceBoundState.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_BindService");

                        if (OncamApplication.getInstance().getService() != null) {
                                Log.DEBUG(TAG, "Service already bound");
                                AppStateFlow.transitionTo(serviceBoundState);
                        } else {
                                Log.DEBUG(TAG, "Binding service");
                                Context ctx = OncamApplication.getInstance();
                                // Wait the service to be bound
                                Intent i = new Intent("com.ixlavio.android.service.OncamService.BIND");
                                // Android 5 and later start and bind services by explicit intent only.
                                i.setPackage(ctx.getPackageName());
                                ctx.startService(i);
                                // BIND_AUTO_CREATE creates the service for this binding if it is
                                // not running. BIND_DEBUG_UNBIND is the Android flag that adds
                                // debugging help for mismatched unbind calls.
                                boolean success = ctx.bindService(i, OncamApplication.getInstance().getServiceConnection(),
                                        Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
                                Log.DEBUG(TAG,"service " + (success ? "" : "NOT ")
                                        + "registered for connection " + OncamApplication.getInstance().getServiceConnection() 
                                        + " / Thread: " + Thread.currentThread()
                                        + "; context:" + ctx);
                                
                                // Once the wait ends the method returns. Unlike the already-bound
                                // branch, it makes no transition here.
                                while (OncamApplication.getInstance().getService() == null) {
                                        Log.DEBUG(TAG, "Waiting service to be bound");
                                        try {
                                                Thread.sleep(200);
                                        } catch (Exception e) {
                                                Log.ERROR(TAG, "Thread.sleep exception");
                                                OncamApplication.exceptionTrap(e);
                                        }
                                }
                                Log.DEBUG(TAG, "Service bound");
                                Log.DEBUG(TAG,"service " + (success ? "" : "NOT ")
                                        + "registered for connection " + OncamApplication.getInstance().getServiceConnection()
                                        + " / Thread: " + Thread.currentThread()
                                        + "; context:" + ctx);
                        }
                }
        };

        
        public static final BaseEvent serviceBoundState = new BaseEvent() {

                private static final long serialVersionUID = 2460973250462717333L;

                // Registers the application's service callback, then picks the first screen from
                // three cases in order: a pending signup, a user still held in the in-memory
                // session, or no session at all.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_ServiceBound");
                        try {
                                // If registration throws RemoteException, every branch below is
                                // skipped: no screen is started and the error goes to
                                // exceptionTrap.
                                OncamApplication.getInstance().getService().registerCallback(OncamApplication.getInstance().getServiceCallback());

                                Log.DEBUG(TAG, "service callback registered");

                                AppPreferences myPrefs = new AppPreferences();
                                // signupAttempt is written by clearAppDataAndRestart from its
                                // args[1]. For example, a log-off dispatched with (activity, true)
                                // makes the restarted app land on OncamSignupActivity. The flag is
                                // reset to false so later starts do not repeat it.
                                if (myPrefs.getBoolean("signupAttempt", false) == true) { 
                                        Log.DEBUG(TAG, "Signup attempt");
                                        // The signup screen receives no notification extras, so
                                        // the remembered intent is dropped here.
                                        pendingIntent = null;
                                        myPrefs.edit().putBoolean("signupAttempt", false).commit();

                                        OncamApplication.getInstance().startActivity(
                                                        new Intent(OncamApplication.getInstance(),
                                                                        OncamSignupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                                                                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                } else {
                                        // A non-zero user id means the session object still holds
                                        // a user in this process, so OncamLoginActivity opens with
                                        // loggedIn true. An id of zero falls through to the splash
                                        // screen with loginAttempt true.
                                        if (OncamApplication.getInstance().getSession().getUserId() != 0) {
                                                // session still present in RAM memory
                                                Log.DEBUG(TAG, "Login attempt but session still active in RAM memory");
                                                Intent i = new Intent(OncamApplication.getInstance(), OncamLoginActivity.class);
                                                i.putExtra("loggedIn", true);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                               
                                                // Copies every extra of the remembered launch intent
                                                // onto the new screen, not only gcm_parameter.
                                                if (pendingIntent != null && pendingIntent.hasExtra("gcm_parameter"))
                                                        i.putExtras(pendingIntent.getExtras());
                                                OncamApplication.getInstance().startActivity(i);
                                        } else {
                                                // we launch the first activity... the one supposed to do the login
                                                Log.DEBUG(TAG, "Login attempt and no session is active in RAM memory");
                                                Intent i = new Intent(OncamApplication.getInstance(), OncamSplash.class);
                                                i.putExtra("loginAttempt", true);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                if (pendingIntent != null && pendingIntent.hasExtra("gcm_parameter"))
                                                        i.putExtras(pendingIntent.getExtras());
                                                OncamApplication.getInstance().startActivity(i);
                                        }
                                }
                        } catch (RemoteException e) {
                                Log.ERROR(TAG, "Error trying to register service callback.");
                                OncamApplication.exceptionTrap(e);
                        }
                }
        };

        public static final BaseEvent idleState = new BaseEvent() {
                private static final long serialVersionUID = 351531272839291668L;

                // Does nothing when entered. It exists in the table as a state registered after
                // bindServiceAndContinueState.
                @Override
                public void dispatch(Object... args) {
                }
        };

        //
        // Session Creation States
        //
        public static final BaseEvent createFacebookSessionState = new BaseEvent() {
                private static final long serialVersionUID = 2917704558559316146L;

                // Hands the work to the session object. This state makes no transition itself.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_CreateFacebookLoginSession");
                        OncamApplication.getInstance().getSession().createFacebookLoginSession();
                }
        };

        public static final BaseEvent facebookSessionFailedState = new BaseEvent() {
                private static final long serialVersionUID = 6376249023301584348L;

                // Opens the login screen with loggedIn taken from
                // ExistingUserFragment.isSignedInByEmail, so a user signed in by email can still
                // arrive as logged in. Notification extras are forwarded the same way as in
                // serviceBoundState.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_FacebookLoginSessionFailed");
                		Log.DEBUG(TAG, "user is not logged in to the oncam app via fb, but he may be logged in via email.");
                		Intent i = new Intent(OncamApplication.getInstance(), OncamLoginActivity.class);
                		i.putExtra("loggedIn", ExistingUserFragment.isSignedInByEmail());
                		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		
                		if (pendingIntent != null && pendingIntent.hasExtra("gcm_parameter"))
                        {
                                i.putExtras(pendingIntent.getExtras());
                        }
                        
                		OncamApplication.getInstance().startActivity(i);
                }
        };

        public static final BaseEvent facebookSessionNotExistState = new BaseEvent() {
                private static final long serialVersionUID = -6858853116630283468L;

                // Produces the same result as a failed Facebook session; the two states differ
                // only in their trace message.
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_FacebookLoginSessionNotExist");
                        Log.DEBUG(TAG, "user is not logged in to the oncam app via fb, but he may be logged in via email.");
                        Intent i = new Intent(OncamApplication.getInstance(), OncamLoginActivity.class);
                		i.putExtra("loggedIn", ExistingUserFragment.isSignedInByEmail());
                		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		
                		if (pendingIntent != null && pendingIntent.hasExtra("gcm_parameter"))
                        {
                                i.putExtras(pendingIntent.getExtras());
                        }
                        
                        OncamApplication.getInstance().startActivity(i);
                }
        };


        public static final BaseEvent facebookSessionSucceededState = new BaseEvent() {
                private static final long serialVersionUID = 4302984332891109682L;
                
                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_FacebookLoginSessionSucceeded");
                        
                        // The service is checked first because the token request needs it. Without
                        // a service the app is torn down and relaunched through reOpenState
                        // instead of continuing.
                        if (OncamApplication.getInstance().getService() == null)
                        {
                                Log.ERROR(TAG,"The webservices process has not been initialized properly or has been killed");
                                AppStateFlow.transitionTo(reOpenState);
                        } 
                        else
                        {
                                try 
                                {
                                        // Asks the service for a session token for the current
                                        // user id. Nothing here waits for the answer or moves to
                                        // sessionTokenReceivedState, and a RemoteException is only
                                        // passed to exceptionTrap.
                                        OncamApplication.getInstance()
                                        .getService()
                                        .requestSessionToken(OncamApplication.getInstance().getSession().getUserId());
                                } 
                                catch (RemoteException e) 
                                {	
                                        OncamApplication.exceptionTrap(e);
                                }
                        }        
                }
        };
        
        public static final BaseEvent sessionTokenReceivedState = new BaseEvent() {
                private static final long serialVersionUID = -6635090798833087216L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_OncamSessionTokenReceived");

                    // CLEAR_TASK together with NEW_TASK empties the existing task before the email
                    // activity starts, so back navigation cannot return to earlier screens.
                    OncamApplication.getInstance().startActivity(
                    new Intent(OncamApplication.getInstance(),
                                    OncamFacebookEmailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
        };

        public static final BaseEvent oncamLoginSucceededState = new BaseEvent() {
                private static final long serialVersionUID = -5773261181715857402L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_OncamLoginSucceeded");
                        // args[0] must be the UserInfo of the logged-in user; if it is missing or
                        // of another type, this line throws. The value is stored before the
                        // Facebook check, so the session holds it even when no Facebook session is
                        // valid.
                        OncamApplication.getInstance().getSession().setUserInfo((UserInfo) args[0]);
                        boolean logged = FacebookAuthHelper.isFullyAuthorised();
                        // Without full Facebook authorisation this state only logs and opens no
                        // screen. With it, the intermediate activity starts in a cleared task.
                        if (!logged)
                        {
                                Log.DEBUG(TAG, "No valid facebook session.");
                        }
                        else
                        {
                        	OncamApplication.getInstance()
                    		.startActivity(
                                    new Intent(OncamApplication.getInstance(),
                                    		OncamFacebookIntermediateActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
               }
        };


        public static final BaseEvent oncamLoginFailedState = new BaseEvent() {
                private static final long serialVersionUID = 4620070043539966399L;

                @Override
                public void dispatch(Object... args) {
                        // Only logs at error level; no screen change or retry happens here.
                        Log.ERROR(TAG, "State_OncamLoginFailed");
                }
        };


        //
        // Aux States
        //
        public static final BaseEvent bindBackgroundServiceState = new BaseEvent() {
                private static final long serialVersionUID = 1L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_BindOncamBackgroundService");
                        OncamApplication applicationContext = OncamApplication.getInstance();
                        // The reconnect command is queued only when the application, its session
                        // and the session's user info all exist. Before any user info has been
                        // stored, this state does nothing.
                        if (applicationContext != null && OncamApplication.getInstance().getSession() != null) {
                        	if (OncamApplication.getInstance().getSession().getUserInfo() != null)
                        	{
                        		// Queues the FSM_RECONNECT command through getInstance.
                        		CommandQueueManager.getInstance(applicationContext).enqueueCommand(CommandQueueManager.FSM_RECONNECT);
                        	}
                        }
                }
        };

        public static final BaseEvent syncUserInfoState = new BaseEvent() {
                private static final long serialVersionUID = 100L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_SyncUserInfo");
                        // Requests the current user's profile from the service, passing true as
                        // the first argument. The answer comes back through the stub below, which
                        // runs as a binder callback.
                        try {
                                OncamApplication.getInstance().getService().getProfileUserInfo(true,
                                OncamApplication.getInstance().getSession().getUserId(), new IOncamHTTPResponse.Stub() {

                                                @Override
                                                public void onResult(boolean isSuccessful, final HTTPObject result,
                                                                Bundle parameters) throws RemoteException {
                                                        // The result is handled on the AsyncNetworkThread
                                                        // named by MAIN_THREAD_NAME rather than inside the
                                                        // binder callback itself.
                                                        AsyncNetworkThread  .getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                                                                        .post(new AsyncNetworkThread.ResultTask<Object>() {

                                                                                @Override
                                                                                public Object call() throws Exception {
                                                                                        Log.TRACE(TAG,
                                                                                                        "State_SyncUserInfo : call()");
                                                                                        // The result is treated as a UserInfo. Its jabber
                                                                                        // password is filled from the signedInByEmailJabber
                                                                                        // preference, or an empty string if none is stored,
                                                                                        // before it replaces the session's user info.
                                                                                        UserInfo ui = (UserInfo) result;
                                                                                        ui.setJabberPassword(new AppPreferences().getString(
                                                                                                        "signedInByEmailJabber",
                                                                                                        ""));
                                                                                        OncamApplication.getInstance().getSession().setUserInfo(ui);
                                                                                        return null;
                                                                                }

                                                                        });
                                                }

                                                @Override
                                                public void onError(ParcelableException exception) throws RemoteException {
                                                        // A failure is only logged and printed, so the
                                                        // session keeps its previous user info.
                                                        Log.ERROR(TAG, "State_SyncUserInfo : onError");
                                                        exception.getException().printStackTrace();

                                                }

                                                @Override
                                                public void onBulkResult(boolean isSuccessful, HTTPObject[] result, Bundle parameters)
                                                                throws RemoteException {
                                                        // Bulk results are only traced and otherwise
                                                        // ignored.
                                                        Log.TRACE(TAG, "State_SyncUserInfo : onBulkResult");

                                                }
                                        });
                        } catch (Exception e) {
                                // Any exception while making the request, including a missing
                                // service or session, is logged and printed rather than passed to
                                // the caller.
                                Log.ERROR(TAG, "State_SyncUserInfo : Error");
                                e.printStackTrace();
                        }
                }
        };

        //
        // Log Off
        //
        public static final BaseEvent logOffState = new BaseEvent() {
                private static final long serialVersionUID = -6854772396522066554L;
                
                // Deletes depth-first: a directory's children go before the directory itself,
                // because File.delete fails on a non-empty directory. It stops at the first child
                // that cannot be deleted and returns false, leaving the rest in place. For
                // example, if dir/a fails, then dir/b and dir both remain. For a plain file it
                // returns the result of delete.
                boolean deleteRecursively(File file) {
                        boolean isDeleted = false;
                        if (file != null && file.isDirectory()) {
                                String[] fileList = file.list();
                                for (int i = 0; i < fileList.length; i++) {
                                        if (!deleteRecursively(new File(file, fileList[i])))
                                                return isDeleted;
                                }
                        }
                        isDeleted = file.delete();
                        return isDeleted;
                }

                // Signs out two GCM tokens one after the other, then wipes data and restarts.
                // Nothing happens unless args[0] is a Context. If it is also an Activity, a
                // please-wait dialog is shown and passed down so it can be dismissed at the end.
                private void performSignOut(final Object...args){
                        
                        Activity activity = null;
                        ProgressDialog pd = null;
                        
                        if (args != null && args.length > 0 
                                && args[0] != null && args[0] instanceof Context
                                ) {
                                
                                if (args[0] instanceof Activity) {
                                        activity = (Activity) args[0];
                                        pd = new ProgressDialog(activity);
                    pd.setMessage(activity.getString(R.string.please_wait));
                    pd.show();
                                }
                                
                                AppPreferences appPreferences = new AppPreferences();
                                // If no first token is stored, the fixed default string is what
                                // gets sent to the service as the token.
                                String idToken = appPreferences.getString("gcmRegisteredId", "unable to retrieve GCM token");
                                
                                UiUtils.logLn("PG: Token: removing first token");
                                
                                try {
                                
                                        // Final copies are needed because the anonymous callback
                                        // below captures these locals.
                                        final ProgressDialog fpd = pd;
                                        final Activity factivity = activity;
                                        
                                        OncamApplication.getInstance().getService().signOutWithGCM(
                                                        OncamApplication.getInstance().getSession(),
                                                        idToken,
                                                        new IOncamHTTPResponse.Stub() {

                                                                // Success and error both continue to the second
                                                                // token, so a failed first sign-out does not stop
                                                                // the rest of the log-off.
                                                                @Override
                                                                public void onResult(boolean isSuccessful, HTTPObject result,
                                                                                Bundle parameters) throws RemoteException {
                                                                        removeSecondToken(factivity, fpd, args);
                                                                }
        
                                                                @Override
                                                                public void onError(ParcelableException exception)
                                                                                throws RemoteException {
                                                                        removeSecondToken(factivity, fpd, args);
                                                                }
        
                                                                @Override
                                                                public void onBulkResult(boolean isSuccessful,
                                                                                HTTPObject[] result, Bundle parameters)
                                                                                throws RemoteException {
                                                                }
                                        
                                        });
                                        
                                } catch (RemoteException e) {
                                        // When the call cannot be made at all, it is treated like
                                        // a failed sign-out and also moves on to the second token.
                                        Log.ERROR(TAG, "");
                                        e.printStackTrace();
                                        removeSecondToken(activity, pd, args);
                                } catch (Exception e) {
                                        Log.ERROR(TAG, "");
                                        e.printStackTrace();
                                        removeSecondToken(activity, pd, args);
                                }
                        }
                }
                
                // Reads gcmSecondRegisteredId, which defaults to null, and either goes straight to
                // the wipe or signs that token out first. Every path ends in
                // clearAppDataAndRestart. When an activity was passed, that call runs on its UI
                // thread so the progress dialog can be dismissed there.
                private void removeSecondToken(final Activity activity, final ProgressDialog pd, final Object... args) {
                
                        AppPreferences appPreferences = new AppPreferences();
                        String idToken = appPreferences.getString("gcmSecondRegisteredId", null);
                        UiUtils.logLn("PG: Token: removing second token" + (idToken == null ? ": null" : ""));
                        // With no second token stored, the service is not called a second time.
                        if(idToken == null){
                                if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                        Log.TRACE(TAG, "");
                                                        if (pd != null && pd.isShowing())
                                                                pd.dismiss();
                                                        clearAppDataAndRestart(args);
                                                }
                                        });
                                } else {
                                        clearAppDataAndRestart(args);
                                }
                        } else {
                                
                                try {
                                        OncamApplication.getInstance().getService().signOutWithGCM(
                                                        OncamApplication.getInstance().getSession(),
                                                        idToken,
                                                        new IOncamHTTPResponse.Stub() {
                
                                                                // Both outcomes of the second sign-out lead to the
                                                                // same wipe and restart; only the trace level
                                                                // differs between them.
                                                                @Override
                                                                public void onResult(boolean isSuccessful, HTTPObject result,
                                                                                Bundle parameters) throws RemoteException {
                                                                        UiUtils.logLn("PG: Token: second token removed");
                                                                        if (activity != null) {
                                                                                activity.runOnUiThread(new Runnable() {
                                                                                        
                                                                                        @Override
                                                                                        public void run() {
                                                                                                Log.TRACE(TAG, "");
                                                                                                if (pd != null && pd.isShowing())
                                                                                                        pd.dismiss();
                                                                                                clearAppDataAndRestart(args);
                                                                                        }
                                                                                });
                                                                        } else {
                                                                                clearAppDataAndRestart(args);
                                                                        }
                                                                }

                                                                @Override
                                                                public void onError(ParcelableException exception)
                                                                                throws RemoteException {
                                                                
                        
                                                                        if (activity != null) {
                                                                                activity.runOnUiThread(new Runnable() {
                                                                                        
                                                                                        @Override
                                                                                        public void run() {
                                                                                                Log.ERROR(TAG, "");
                                                                                                if (pd != null && pd.isShowing())
                                                                                                        pd.dismiss();
                                                                                                clearAppDataAndRestart(args);
                                                                                        }
                                                                                });
                                                                        } else {
                                                                                clearAppDataAndRestart(args);
                                                                        }
                                                                }
        
                                                                @Override
                                                                public void onBulkResult(boolean isSuccessful,
                                                                                HTTPObject[] result, Bundle parameters)
                                                                                throws RemoteException {
                                                                }
                                        
                                        });
                                        
                                } catch (Exception e) {
                                        // If the second call cannot be made, the wipe runs
                                        // directly on the current thread.
                                        e.printStackTrace();
                                        clearAppDataAndRestart(args);
                                }
                        }
                        
                        
                }
                
                // Clears the in-memory session first, whatever args holds. Every later step needs
                // args[0] to be a Context: its data directory is pruned, the service is released,
                // preferences are rebuilt and the process restarts.
                private void clearAppDataAndRestart(final Object... args) {
                        Log.TRACE(TAG, "");
                        OncamApplication.getInstance().getSession().clear();

                        //Keep the required dirs and delete the rest
                        Set<String> not2delete = new HashSet<String>();
                        // Only top-level entries of the data directory are checked against these
                        // names. For example, with children {cache, databases, files}, files is
                        // deleted and the other two are kept whole.
                        not2delete.add("lib");
                        not2delete.add("cache");
                        not2delete.add("databases");

                        if (args != null && args.length > 0 
                                        && args[0] != null && args[0] instanceof Context) {

                                Context ctx = (Context) args[0];
                        
                                File cacheDir = ctx.getCacheDir();
                                // The data directory is taken to be the parent of getCacheDir,
                                // which is the app's private directory on Android.
                                File appDir = new File(cacheDir.getParent());
                                if (appDir.exists()) {
                                        String[] children = appDir.list();
                                        for (String s : children) {
                                                if (!not2delete.contains(s)) {
                                                        deleteRecursively(new File(appDir, s));
                                                }
                                        }
                                }
                                Log.DEBUG(TAG, "cache files cleared");

                                // Unregister & unbind the process/service.
                                OncamApplication oncamApp = OncamApplication.getInstance();
                                
                                // The mute drop-in timer is cancelled only if one exists.
                                if (oncamApp.getMuteDropinTimer() != null)
                                        oncamApp.getMuteDropinTimer().cancel();
        
                                
                                // Any failure while unregistering is printed and ignored, so the
                                // unbind below still runs.
                                try {
                                        // we must unregister the service callback we registered before.
                                        oncamApp.getService().unregisterCallback(oncamApp.getServiceCallback());
                                } 
                                catch (RemoteException e) {
                                        e.printStackTrace();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                                
                                Log.DEBUG(TAG,"unbinding service " + oncamApp.getServiceConnection()
                                                + " / Thread: " + Thread.currentThread() + "; context:" + oncamApp);
        
                                oncamApp.unbindService(oncamApp.getServiceConnection());
                                Log.TRACE(TAG, "unbindService called");
        
                                // The old machine is reset and a fresh one built with the same
                                // registrations, so the static table starts over.
                                stateMachine.reset();
                            	registerStateTransitions();
                            	
                                // clear part of the private prefs, but the starter kit tutorial flag, that must be set to false.
                                
                                boolean signupAttempt = false;
                                boolean timeOutLogIn = false;
                                
                                // Optional args[1] and args[2] are Boolean flags for signupAttempt
                                // and timeoutFBLogin, each false when absent. For example,
                                // (activity, true) gives signupAttempt true and timeoutFBLogin
                                // false.
                                if (args.length >= 2) {
                                        signupAttempt = (Boolean) args[1];
                                }
                                
                                if (args.length >= 3) {
                                        timeOutLogIn = (Boolean) args[2];
                                }
                                
                                AppPreferences prefs = new AppPreferences();
                                // The two coach values are read before the clear so they can be
                                // written back. Every other preference is lost.
                                int coachCameraView = prefs.getInt("coachCameraView", 0);
                                boolean coachDropin = prefs.getBoolean("coachDropins", false);

                                
                                // The clear and the new values go out in one commit, which keeps
                                // the tutorial flag false so the restarted app skips the intro
                                // slides.
                                new AppPreferences()
                                	.edit()
                                	.clear()
                                	.putBoolean("showStarterKitTutorialOverlay", false)
                                	.putBoolean("signupAttempt", signupAttempt)
                                	.putBoolean("timeoutFBLogin", timeOutLogIn)
                                	.putInt("coachCameraView", coachCameraView)
                                	.putBoolean("coachDropins", coachDropin)
                                	.commit();
                                
        
                                Log.DEBUG(TAG, "cleared some of the PersonalPreferences");
                                
                                Context context = ctx;
                                // The package's launcher intent is started in a new, cleared task,
                                // and System.exit then ends the current process. The app therefore
                                // comes back as a fresh process through its normal entry point.
                                Intent intent = context.getPackageManager()
                                                .getLaunchIntentForPackage( context.getPackageName() );
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                
                                context.startActivity(intent);
                                System.exit(0);
                        }
                }

                @Override
                public void dispatch(final Object... args) {
                        // Sign-out runs as a task posted to the AsyncNetworkThread named by
                        // MAIN_THREAD_NAME, not on the caller's thread. args are passed through
                        // unchanged; clearAppDataAndRestart reads them as (Context, signupAttempt,
                        // timeoutFBLogin).
                        Log.TRACE(TAG, "State_LogOff");

                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME)
                        .post(new AsyncNetworkThread.ResultTask<Object>() {
                                
                                @Override
                                public Object call() throws Exception {
                                        Log.TRACE(TAG, "call()");
                                        performSignOut(args);
                                        return args;
                                }
                        });
                }
        };

        
        //
        // Exit
        //
        public static final BaseEvent exitAttemptState = new BaseEvent() {

                private static final long serialVersionUID = 626102668291601489L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_ExitAttempt");

                        // args[0] must be an Activity. It serves as the dialog's context and is
                        // forwarded to exitState when Yes is chosen; No only dismisses the dialog
                        // and the app keeps running.
                        final Activity activity = (Activity) args[0];
                        AlertDialog.Builder ad = new AlertDialog.Builder(activity);

                        ad.setTitle("");
                        ad.setMessage(R.string.msg_exit_attempt);
                        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                }
                        });

                        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        AppStateFlow.transitionTo(exitState, activity);
                                }
                        });
                        ad.create().show();
                }
        };

        public static final BaseEvent exitState = new BaseEvent() {

                private static final long serialVersionUID = -4822820755214288546L;

                @Override
                public void dispatch(Object... args) {
                        Log.TRACE(TAG, "State_Exit");
                        // args[0] must be an Activity. The teardown steps run in order inside one
                        // try, so a failure in any step skips the ones after it. The activity is
                        // still finished and the process exits either way.
                        final Activity activity = (Activity) args[0];
                        try {
                                OncamApplication applicationContext = OncamApplication.getInstance();
                                applicationContext.stopService(new Intent(applicationContext, OncamBackgroundService.class));
                                applicationContext.getSession().close();

                                applicationContext.getService().unregisterCallback(applicationContext.getServiceCallback());
                                Log.TRACE(TAG, "unregisterCallback called");

                                applicationContext.unbindService(applicationContext.getServiceConnection());
                                Log.TRACE(TAG, "unbindService called");

                        } catch (Exception e) {
                                OncamApplication.exceptionTrap(e);
                        }
                        activity.finish();
                        System.exit(0);
                }
        };
        
        public static final BaseEvent reOpenState = new BaseEvent() {
                private static final long serialVersionUID = -4811520755214323546L;

                @Override
                public void dispatch(final Object... args) {
                        Log.TRACE(TAG, "State_ReOpen");
        
                        // Performs the same teardown as exitState but keeps the process alive,
                        // then relaunches the app's launcher activity.
                        final OncamApplication applicationContext = OncamApplication.getInstance();
                        try {
                                applicationContext.stopService(new Intent(applicationContext, OncamBackgroundService.class));
                                applicationContext.getSession().close();
        
                                applicationContext.getService().unregisterCallback(applicationContext.getServiceCallback());
                                Log.TRACE(TAG, "unregisterCallback called");
        
                                applicationContext.unbindService(applicationContext.getServiceConnection());
                                Log.TRACE(TAG, "unbindService called");
                                
                                
                        } catch (Exception e) {
                                OncamApplication.exceptionTrap(e);        
        
                        }
                        // restart app.
                        Intent mStartActivity = OncamApplication.getInstance().getApplicationContext().getPackageManager()
                                        .getLaunchIntentForPackage("com.ixlavio.android");
                        // The launch intent is looked up by the fixed package name
                        // com.ixlavio.android rather than by getPackageName.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        OncamApplication.getInstance().getApplicationContext().startActivity(mStartActivity);
                }
        };

        //
        // ERRORS
        //
        public static final BaseEvent serviceErrorState = new BaseEvent() {
                private static final long serialVersionUID = -3573809938013958604L;

                @Override
                public void dispatch(Object... args) {
                        Log.ERROR(TAG, "State_OnServiceError");
                        // args[0] must be the ParcelableException reported by the service. It is
                        // shown as a debug toast and its wrapped exception's stack trace is
                        // logged; no transition follows.
                        final ParcelableException error = (ParcelableException) args[0];
                        OncamApplication.debugToast("Got service exception: " + error);
                        String stacktrace = android.util.Log.getStackTraceString(error.getException());
                        Log.ERROR(TAG, stacktrace);
                }
        };
        
        // Names some callers use for the states above.
        public static final BaseEvent REOPEN_STATE = reOpenState;
        /**
         * Each alias refers to the same object as its state, so a transition through either name
         * behaves the same.
         */
        public static final BaseEvent LOG_OFF_STATE = logOffState;
        public static final BaseEvent kOncamLoginSucceeded = oncamLoginSucceededState;

        // static block to set the whole state transition matrix
        static
        {
                // Static initializers run in textual order, so by this point every state field
                // above has been assigned. Placed earlier, the registration would receive null
                // states.
                registerStateTransitions();
        }
        
        /* ################################################################### */
        /* ############################# SHORTCUT METHODS ################### */
        /* ################################################################### */
        
        public void dispatchState(Event e, Object... args)
        {
                // Every one of dispatchState, dispatch, processEvent, moveToState and changeState
                // only calls the static transitionTo, and getCurrentState reads the shared static
                // machine, so every instance sees the same state.
                transitionTo(e, args);
        }
        
        // Other names callers use for dispatchState.
        public void dispatch(Event e, Object... args) { transitionTo(e, args); }
        public void processEvent(Event e, Object... args) { transitionTo(e, args); }
        public void moveToState(Event e, Object... args) { transitionTo(e, args); }
        public void changeState(Event e, Object... args) { transitionTo(e, args); }

        public Event getCurrentState()
        {
                return AppStateFlow.stateMachine.getCurrentState();
        }
        
        public static void transitionTo(Event toEvent, Object... args)
        {
                // setNextState records the target together with its arguments, then moveTo is
                // called with whatever the machine reports as its next state. States such as
                // showTutorialState and exitAttemptState call this from within their own dispatch
                // or dialog handlers.
                stateMachine.setNextState(toEvent, args);
                stateMachine.moveTo(stateMachine.getNextState());
        }
        
}
