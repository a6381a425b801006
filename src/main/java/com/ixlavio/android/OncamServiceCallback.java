package com.ixlavio.android;

import android.os.RemoteException;

import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.service.IOncamServiceCallback;
import com.ixlavio.android.util.ParcelableException;

/**
 * Receives service results over the binder and turns each one into a dispatch on the application's
 * state machine.
 */
public class OncamServiceCallback extends IOncamServiceCallback.Stub {

    private final OncamApplication app;
    private final AppStateFlow stateMachine;

    public OncamServiceCallback(OncamApplication app) {
        super();
        this.app = app;
        stateMachine = this.app.getFSM();
    }

    @Override
    public void onLogin(HTTPObject result) throws RemoteException {
        /** Login response received.
         *  Update state machine
         */
        stateMachine.dispatchState(AppStateFlow.kOncamLoginSucceeded, result);
    }

    @Override
    public void onOncamToken(String token) throws RemoteException {
        /**
         * Stores the received Oncam token in the session and advances the state machine
         * if the Facebook session has already succeeded.
         */
        app.getSession().oncamToken = token;
        // The token is stored in every case. The flow only advances when it is waiting after a
        // successful Facebook session; otherwise only the stored value changes.
        if (stateMachine.getCurrentState() == AppStateFlow.facebookSessionSucceededState) {
            stateMachine.dispatchState(AppStateFlow.sessionTokenReceivedState, token);
        }

    }

    @Override
    public void onError(ParcelableException e) throws RemoteException {
        stateMachine.dispatchState(AppStateFlow.serviceErrorState, e);
    }
}
