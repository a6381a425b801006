/*
 * Follows the app's activities to track foreground state and mic access. The static appOpened is
 * set on every resume and cleared on every pause. Create and destroy events are passed to the
 * application as paired calls. Mic access stops on any resume and restarts two seconds after a
 * pause if nothing has come back to the front. After login, a resume can also notify the drop-in
 * service. When an activity was opened from a push notification, it detects the country, picks a
 * Pushy or GCM token and reports the notification as read through the app's service.
 */
package com.ixlavio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.gcm.GCMRegistrar;
import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.util.CommonUtils;
import com.ixlavio.android.util.CountryDetector;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.ParcelableException;
import com.ixlavio.android.util.UiUtils;
import com.ixlavio.android.util.mic_access_maintainer.MicAccessMaintainer;

import me.pushy.sdk.Pushy;

public class OncamActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = OncamActivityLifecycleCallbacks.class.getSimpleName();
    /**
     * Android pauses the old activity before resuming the new one, so this flag is false only
     * briefly during in-app switches and stays false once the app is left.
     */
    public static boolean appOpened = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Paired with activityDestroyed in onActivityDestroyed, so the application sees every
        // creation and destruction.
        OncamApplication.getInstance().activityCreated();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        appOpened = true;
        Log.TRACE(TAG, "is app opened:" + OncamActivityLifecycleCallbacks.appOpened);
        // Any activity coming to the front ends maintained access; onActivityPaused's delayed
        // check is what starts it again.
        MicAccessMaintainer.stopMaintainingAccess(activity);

        // Drop-in and notification handling run only for a user who has finished login; before
        // that, a resume only sets the flag and the mic state.
        if (OncamApplication.getInstance().passedLoginFlow()) {
            if (activity == null)
                Log.ERROR(TAG, "null activity");
            else {
                if (OncamApplication.getInstance().isInDropinService()) {
                    Log.DEBUG(TAG, "dropin Service active and app might be going to foreground now. Starting dropin Activity (if not yet started).");
                    // Sent on every resume while the drop-in service is active; the receivers
                    // decide whether the drop-in activity still needs starting.
                    activity.sendBroadcast(new Intent("maximized_dropin_with_service"));
                }

                // getIntent returns the launching intent on each resume unless the activity
                // replaces it, so this branch can run again on later resumes of the same activity.
                if (activity.getIntent() != null && activity.getIntent().hasExtra("push_notification_clicked")) {//Check if this activity was started from a push notification click
                    String className = activity.getClass() != null ? activity.getClass().getSimpleName() : "";
                    Log.DEBUG(TAG, "Activity " + className + " was started from click in Push Notification");

                    // Skipped here so the read mark is sent only once, by the code that parses the
                    // gcm_parameter extra.
                    if (activity.getIntent().hasExtra("gcm_parameter")) {
                        Log.DEBUG(TAG, "pn_mark_read webservice will get called once GCM_Parameter is parsed");
                    } else {
                        Log.DEBUG(TAG, "calling pn_mark_read webservice");
                        // Country detection completes asynchronously, and the read mark is sent
                        // only from this listener; requestCode and responseCode are only logged.
                        CountryDetector countryDetector = new CountryDetector(activity.getApplicationContext(), new CountryDetector.ResultListener() {
                            @Override
                            public void onResult(String isoCountryCode, int requestCode, int responseCode) {
                                UiUtils.logLn("PG: PUSHY_GCM: result: " + isoCountryCode + " : requestCode: " + requestCode + " : responseCode: " + responseCode);
                                String deviceToken = "";
                                //Devices in China use Pushy, all others use GCM
                                if (isoCountryCode != null && isoCountryCode.equalsIgnoreCase("cn")) {
                                    try {
                                        // If registration throws, the token stays empty and the
                                        // read mark below is still sent with it.
                                        deviceToken = Pushy.register(OncamApplication.getInstance());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        UiUtils.logLn("PG: PUSHY_GCM: unable to register Pushy PN: " + e.getMessage());
                                    }
                                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: PushyToken: OncamActivityLifecycleCallbacks: " + deviceToken);
                                } else {
                                    try {
                                        // Reads the id stored by an earlier GCM registration
                                        // rather than starting a new one.
                                        deviceToken = GCMRegistrar.getRegistrationId(OncamApplication.getInstance());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        UiUtils.logLn("PG: PUSHY_GCM: unable to register GCM PN: " + e.getMessage());

                                    }
                                    UiUtils.logLn("PG: PUSHY_GCM: PUSH_TOKEN: GCMToken: OncamActivityLifecycleCallbacks: " + deviceToken);
                                }
                                try {
                                    // The service answers through this binder stub: success and
                                    // errors are only logged, and bulk results are ignored.
                                    IOncamHTTPResponse.Stub httpResponse = new IOncamHTTPResponse.Stub() {
                                        @Override
                                        public void onResult(boolean success, HTTPObject result, Bundle entities) throws RemoteException {
                                            Log.DEBUG(TAG, "pn_mark_read returned successfully");
                                        }

                                        @Override
                                        public void onBulkResult(boolean success, HTTPObject[] results, Bundle entities) throws RemoteException {

                                        }

                                        @Override
                                        public void onError(ParcelableException e) throws RemoteException {
                                            Log.ERROR(TAG, "ParcelableException thrown while calling pn_mark_read.");
                                            e.getException().printStackTrace();
                                        }
                                    };

                                    // The second catch below keeps any failure other than
                                    // RemoteException from escaping the listener.
                                    OncamApplication.getInstance().getService().v4_pnMarkRead(deviceToken, 1, httpResponse);
                                } catch (RemoteException e) {
                                    Log.ERROR(TAG, "RemoteException thrown while calling pn_mark_read.");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log.ERROR(TAG, "Exception thrown while calling pn_mark_read.");
                                    e.printStackTrace();
                                }
                            }
                        });
                        countryDetector.detect();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause; if the user is only switching screens, the next activity's
        // resume sets it again.
        appOpened = false;
        Log.TRACE(TAG, "is app opened:" + appOpened);
        //Maintain mic access if the app is still closed shortly after pausing, i.e. no other activity has been resumed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both conditions are read when the 2000 ms delay ends rather than at pause time,
                // and the first one stops back-to-back pauses from starting access twice.
                if (!MicAccessMaintainer.isAccessMaintained() && !CommonUtils.isAppOpened())
                    MicAccessMaintainer.startMaintainingAccess(activity);
            }

        }, 2000);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Balances the activityCreated call made in onActivityCreated.
        OncamApplication.getInstance().activityDestroyed();
    }
}
