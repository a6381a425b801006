/*
 * Declares a Binder callback with three one-way calls, carrying a String, an HTTPObject or a
 * ParcelableException, built on the same Stub and Proxy pattern as IOncamHTTPResponse.
 * Stub.asInterface returns the local object in the same process and a Proxy otherwise. Each Proxy
 * method marshals its argument into a Parcel and sends it one-way. Stub.onTransact unmarshals it
 * and calls the matching abstract method, so both sides must agree on each method's Parcel layout
 * and code.
 */
package com.ixlavio.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.util.ParcelableException;

/**
 * The interface Oncam service callback.
 */
public interface IOncamServiceCallback extends IInterface {

  /**
   * On oncam token.
   *
   * @param token the token
   * @throws RemoteException the remote exception
   */
  void onOncamToken(String token) throws RemoteException;

  /**
   * On login.
   *
   * @param e the e
   * @throws RemoteException the remote exception
   */
  void onLogin(HTTPObject e) throws RemoteException;

  /**
   * On error.
   *
   * @param e the e
   * @throws RemoteException the remote exception
   */
  public void onError(ParcelableException e) throws RemoteException;

  /**
   * The type Stub.
   */
  public static abstract class Stub extends Binder implements
          IOncamServiceCallback {

    /**
     * Checked by enforceInterface on every call; changing it breaks calls from components still
     * using the old string.
     */
    private static final String DESCRIPTOR = "com.ixlavio.android.service.IOncamServiceCallback";

    /**
     * Instantiates a new Stub.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * As interface i oncam service callback.
     *
     * @param obj the obj
     * @return the i oncam service callback
     */
    public static IOncamServiceCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // Same-process callers get the object itself and skip Parcel marshalling entirely.
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IOncamServiceCallback) {
        return (IOncamServiceCallback) iInterface;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * The constant TRANSACTION_onOncamToken.
     */
    static final int TRANSACTION_onOncamToken = (IBinder.FIRST_CALL_TRANSACTION + 0);

    /**
     * The constant TRANSACTION_onLogin.
     */
    static final int TRANSACTION_onLogin = (IBinder.FIRST_CALL_TRANSACTION + 1);

    /**
     * The constant TRANSACTION_onError.
     */
    static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onOncamToken: {
          data.enforceInterface(DESCRIPTOR);
          // No presence flag for the String: Parcel encodes a null string itself and readString
          // returns null for it.
          String token = data.readString();

          this.onOncamToken(token);
          return true;
        }
        case TRANSACTION_onLogin: {
          data.enforceInterface(DESCRIPTOR);
          HTTPObject e = null;
          // 1 means an HTTPObject follows in the Parcel; 0 means the sender passed null.
          if (0 != data.readInt()) {
            e = HTTPObject.CREATOR.createFromParcel(data);
          }

          this.onLogin(e);
          return true;
        }
        case TRANSACTION_onError: {
          data.enforceInterface(DESCRIPTOR);
          ParcelableException e = null;
          if (0 != data.readInt()) {
            e = ParcelableException.CREATOR.createFromParcel(data);
          }

          this.onError(e);
          return true;
        }
        default:
          // Codes this interface does not define fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IOncamServiceCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Gets interface descriptor.
       *
       * @return the interface descriptor
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void onOncamToken(String token)
              throws RemoteException {
        // The Parcel comes from a pool and is returned by recycle in finally, including when
        // transact throws.
        Parcel in = Parcel.obtain();
        try {
          in.writeInterfaceToken(DESCRIPTOR);
          in.writeString(token);
          // One-way: the call returns once the transaction is sent, without waiting for
          // onOncamToken to run on the other side.
          mRemote.transact(Stub.TRANSACTION_onOncamToken, in, null,
                  IBinder.FLAG_ONEWAY);
        } finally {
          in.recycle();
        }
      }

      @Override
      public void onLogin(HTTPObject e)
              throws RemoteException {
        Parcel in = Parcel.obtain();
        try {
          in.writeInterfaceToken(DESCRIPTOR);
          // Presence flag first, then the object's own fields, in the order the
          // TRANSACTION_onLogin case reads them.
          if (null != e) {
            in.writeInt(1);
            e.writeToParcel(in, 0);
          } else {
            in.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onLogin, in, null,
                  IBinder.FLAG_ONEWAY);
        } finally {
          in.recycle();
        }
      }

      @Override
      public void onError(ParcelableException e)
              throws RemoteException {
        Parcel in = Parcel.obtain();
        try {
          in.writeInterfaceToken(DESCRIPTOR);
          if (null != e) {
            in.writeInt(1);
            e.writeToParcel(in, 0);
          } else {
            in.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onError, in, null,
                  IBinder.FLAG_ONEWAY);
        } finally {
          in.recycle();
        }
      }
    }
  }

}
