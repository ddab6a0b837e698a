package com.garberia.speakingtimer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for timer updates. Both sides must agree on the descriptor, the transaction
 * code and the argument order.
 */
public interface ITimerCallback extends IInterface {
    /**
     * Reports the current timer values. IPC calls are dispatched through a
     * binder thread pool, so implementations are not called on the main thread.
     */
    public void timerChanged(int hours, int minutes, int seconds) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements ITimerCallback {
        /**
         * Written as the interface token and checked by enforceInterface, so it must be identical
         * in the caller and the callee.
         */
        private static final java.lang.String DESCRIPTOR = "com.garberia.speakingtimer.ITimerCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITimerCallback interface,
         * generating a proxy if needed.
         */
        public static ITimerCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Within one process this returns the local object, and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && iin instanceof ITimerCallback)) {
                return ((ITimerCallback) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the binder framework.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_timerChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match Proxy's write order: hours, minutes, seconds.
                    int hours = data.readInt();
                    int minutes = data.readInt();
                    int seconds = data.readInt();
                    this.timerChanged(hours, minutes, seconds);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Peers built with a different code would not reach timerChanged.
         */
        static final int TRANSACTION_timerChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Proxy that forwards calls to the remote binder.
         */
        private static class Proxy implements ITimerCallback {
            private IBinder mRemote;

            /** Constructor is simply given the remote binder. */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends the timer values to the remote side as a one-way call.
             */
            public void timerChanged(int hours, int minutes, int seconds) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(hours);
                    data.writeInt(minutes);
                    data.writeInt(seconds);
                    // One-way with a null reply: the caller does not wait, so returning does not
                    // mean the callback has run.
                    mRemote.transact(Stub.TRANSACTION_timerChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the parcel goes back to the pool even if transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
