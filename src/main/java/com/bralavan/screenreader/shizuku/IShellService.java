/*
 * Binder contract between the app and a shell service running under Shizuku. The service side
 * extends Stub and answers exec and destroy in onTransact. Clients wrap the binder with
 * asInterface, which returns the Stub directly within the same process or a Proxy otherwise. Proxy
 * writes the interface token and arguments into a Parcel and makes the transaction. The Stub
 * checks the token, reads the arguments in the same order, and writes an exception header and then
 * the result. Both sides must agree on codes, argument order and the null flag before the Bundle.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of ShellService, the Shizuku user service, written out the way AIDL generates
 * it. destroy uses the transaction code Shizuku reserves for stopping a user service.
 */
public interface IShellService extends IInterface {
    String DESCRIPTOR = "com.bralavan.screenreader.shizuku.IShellService";

    /** Runs cmd with sh; the Bundle holds ShellService.K_CODE and ShellService.K_OUT. */
    Bundle exec(String cmd, int timeoutMs) throws RemoteException;

    /** Called by Shizuku when the user service is removed. */
    void destroy() throws RemoteException;

    /** Local side, extended by ShellService. */
    abstract class Stub extends Binder implements IShellService {
        /**
         * exec uses the first user transaction code.
         */
        static final int TRANSACTION_exec = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_destroy = 16777115;

        public Stub() {
            // This registration is what lets queryLocalInterface find this object within the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        // In the same process the Stub itself is returned; otherwise a Proxy over the binder.
        public static IShellService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IShellService) {
                return (IShellService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query that clients use to identify the interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_exec:
                    // The parcel must start with this descriptor's token; Binder rejects one that
                    // does not.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads a String and then an int, the order in which Proxy.exec writes them.
                    Bundle result = exec(data.readString(), data.readInt());
                    // Writes the exception header first, which Proxy reads back with readException
                    // before the payload.
                    reply.writeNoException();
                    // 1 marks a non-null Bundle, which follows.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_destroy:
                    data.enforceInterface(DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** Remote side: writes each call into a transaction on the binder. */
        private static final class Proxy implements IShellService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle exec(String cmd, int timeoutMs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    data.writeInt(timeoutMs);
                    // Flags 0 make the call synchronous, so reply is filled when transact returns.
                    this.remote.transact(TRANSACTION_exec, data, reply, 0);
                    // An exception written by the remote side is thrown here.
                    reply.readException();
                    // Reads the flag int first: 0 means null, any other value means a Bundle
                    // follows.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Recycled in finally, so the pooled parcels return even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
