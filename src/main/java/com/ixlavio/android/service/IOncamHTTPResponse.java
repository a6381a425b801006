/*
 * Defines a Binder callback that carries HTTP results between components, in the shape AIDL
 * generates. A sender gets an IOncamHTTPResponse from Stub.asInterface: in the same process it
 * receives the target object and calls it directly, otherwise it receives a Proxy. The Proxy
 * writes the arguments into a Parcel and sends a one-way transaction. On the receiving side
 * Stub.onTransact reads them back in the same order and calls the abstract methods a subclass
 * implements, so write order, read order and transaction codes must match on both sides.
 */
package com.ixlavio.android.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixlavio.android.model.HTTPObject;
import com.ixlavio.android.util.ParcelableException;

/**
 * The interface Oncam http response.
 */
public interface IOncamHTTPResponse extends IInterface {
    /**
     * On result.
     *
     * @param success the success
     * @param obj     the obj
     * @param extra   the extra
     * @throws RemoteException the remote exception
     */
    public void onResult(boolean success, HTTPObject obj, Bundle extra)
            throws RemoteException;

    /**
     * On bulk result.
     *
     * @param success the success
     * @param objects the objects
     * @param extra   the extra
     * @throws RemoteException the remote exception
     */
    public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra)
            throws RemoteException;


    /**
     * On error.
     *
     * @param e the e
     * @throws RemoteException the remote exception
     */
    public void onError(ParcelableException e)
            throws RemoteException;

    /**
     * The type Stub.
     */
    public abstract static class Stub extends Binder implements IOncamHTTPResponse {
        /**
         * Written as the interface token of every call and checked by enforceInterface on receipt;
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.ixlavio.android.service.IOncamHTTPResponse";

        /**
         * Instantiates a new Stub.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it and asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * As interface i oncam http response.
         *
         * @param obj the obj
         * @return the i oncam http response
         */
        public static IOncamHTTPResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the Binder lives in this process, so calls go straight to
            // the object without marshalling.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IOncamHTTPResponse) {
                return (IOncamHTTPResponse) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * One code per method, as offsets from FIRST_CALL_TRANSACTION; a new method needs a fresh
         * offset, and changing an existing one breaks senders built with the old value.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onBulkResult = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // The only case that writes to reply; the method calls below arrive one-way and
                // write nothing back.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    // Throws SecurityException when the caller's token is not DESCRIPTOR, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror the Proxy writes: an int for success, then a 1 or 0 flag before
                    // each nullable object; success true, obj null and extra present arrive as 1,
                    // 0, 1, then the Bundle.
                    boolean success = 0 != data.readInt();
                    HTTPObject obj = null;
                    if (0 != data.readInt()) {
                        obj = HTTPObject.CREATOR.createFromParcel(data);
                    }
                    Bundle extra = null;
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onResult(success, obj, extra);
                    return true;
                }
                case TRANSACTION_onBulkResult: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean success = 0 != data.readInt();
                    // No presence flag: writeTypedArray stores the length itself, -1 for a null
                    // array, and createTypedArray returns null in that case.
                    HTTPObject[] objects = data.createTypedArray(HTTPObject.CREATOR);
                    Bundle extra = null;
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onBulkResult(success, objects, extra);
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
                    // Codes not defined here go to Binder, which handles the framework's own
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The type Proxy.
         */
        private static class Proxy implements IOncamHTTPResponse {
            /**
             * The remote Binder every call is sent through; asBinder returns it rather than the
             * proxy.
             */
            private IBinder mRemote;

            /**
             * Instantiates a new Proxy.
             *
             * @param remote the remote
             */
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
            public void onResult(boolean success, HTTPObject obj, Bundle extra)
                    throws RemoteException {
                // The Parcel comes from a shared pool, and recycle in finally returns it even when
                // transact throws.
                Parcel in = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeInt(success ? 1 : 0);
                    if (null != obj) {
                        in.writeInt(1);
                        obj.writeToParcel(in, 0);
                    } else {
                        in.writeInt(0);
                    }
                    if (null != extra) {
                        in.writeInt(1);
                        extra.writeToParcel(in, 0);
                    } else {
                        in.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply Parcel is passed and nothing the receiver throws comes back;
                    // RemoteException still reports a failed send.
                    mRemote.transact(Stub.TRANSACTION_onResult, in, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    in.recycle();
                }
            }

            @Override
            public void onBulkResult(boolean success, HTTPObject[] objects, Bundle extra)
                    throws RemoteException {
                Parcel in = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeInt(success ? 1 : 0);
                    // A null array is allowed here; the matching read in onTransact gives null
                    // back.
                    in.writeTypedArray(objects, 0);
                    if (null != extra) {
                        in.writeInt(1);
                        extra.writeToParcel(in, 0);
                    } else {
                        in.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onBulkResult, in, null,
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
