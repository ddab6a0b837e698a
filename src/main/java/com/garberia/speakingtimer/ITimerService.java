/*
 * Declares the binder contract through which a client subscribes and unsubscribes an
 * ITimerCallback with the timer service, plus the stub and proxy that carry those two calls
 * between processes. A service extends Stub and implements the two methods, and onTransact unpacks
 * each incoming transaction and calls them. A client passes the IBinder it got from binding to
 * asInterface. That returns the service object itself when both share a process, and otherwise a
 * Proxy whose methods write the interface token and the callback's binder into a parcel, then
 * block on transact. Stub and Proxy must agree on DESCRIPTOR and on the two transaction codes.
 */
package com.garberia.speakingtimer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of TimerService. Clients register an ITimerCallback to receive timer updates.
 */
public interface ITimerService extends IInterface {
    public void registerCallback(ITimerCallback cb) throws RemoteException;

    public void unregisterCallback(ITimerCallback cb) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements ITimerService {
        /**
         * Interface token that the proxy writes and enforceInterface checks; the same string keys
         * queryLocalInterface, so a client holding another value can neither find the local object
         * nor get past the check.
         */
        private static final java.lang.String DESCRIPTOR = "com.garberia.speakingtimer.ITimerService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly to callers in the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITimerService interface,
         * generating a proxy if needed.
         */
        public static ITimerService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof ITimerService)) {
                return ((ITimerService) iin);
            }
            // The binder belongs to another process, so calls go through Proxy and wait for the
            // service's reply.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than the three handled here fall through to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // enforceInterface rejects a parcel whose token isn't DESCRIPTOR, so a
                    // transaction meant for another interface never reaches registerCallback.
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(ITimerCallback.Stub.asInterface(data.readStrongBinder()));
                    // On success the reply carries a no-exception marker, which is what the
                    // proxy's readException reads back.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(ITimerCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Stub and proxy must use the same codes: they are offsets from FIRST_CALL_TRANSACTION, so
         * register is the first user code and unregister is the next.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Proxy that forwards calls to the remote binder.
         */
        private static class Proxy implements ITimerService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void registerCallback(ITimerCallback cb) throws RemoteException {
                transactCallback(Stub.TRANSACTION_registerCallback, cb);
            }

            public void unregisterCallback(ITimerCallback cb) throws RemoteException {
                transactCallback(Stub.TRANSACTION_unregisterCallback, cb);
            }

            /**
             * Sends the callback's binder and waits for the reply.
             */
            private void transactCallback(int code, ITimerCallback cb) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The service receives the callback's binder rather than the object; a null cb
                    // is sent as a null binder.
                    data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(code, data, reply, 0);
                    // An exception that the service recorded in the reply is rethrown here, on the
                    // caller's side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
