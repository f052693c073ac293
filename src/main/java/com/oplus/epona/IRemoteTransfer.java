/*
 * Defines a Binder interface for handing a Request to another process. Code 1 carries sendRequest,
 * which blocks for a Response returned in the reply parcel; code 2 carries transfer, which sends
 * the Request with an ITransferCallback binder and returns nothing. The stub decodes parcels on
 * the serving side and the proxy encodes them on the calling side, so both must keep one order:
 * interface token, presence flag, Request, then callback binder.
 */
package com.oplus.epona;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteTransfer extends IInterface {
    void transfer(Request request, ITransferCallback callback) throws RemoteException;
    Response sendRequest(Request request) throws RemoteException;

    /**
     * Server side, extended by the implementation; attaching itself under the descriptor makes
     * queryLocalInterface return this object to callers in the same process.
     */
    abstract class IRemoteTransferStub extends Binder implements IRemoteTransfer {
        public IRemoteTransferStub() {
            this.attachInterface(this, "com.oplus.epona.IRemoteTransfer");
        }

        public final IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for handled codes; codes other than 1, 2 and the interface query fall
         * through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Request request = null;
            IInterface callback = null;
            // IBinder.INTERFACE_TRANSACTION is answered below with the descriptor only, before
            // any other code is checked.
            if(code != IBinder.INTERFACE_TRANSACTION) {
                if(code != 1) {
                    if(code != 2) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    // Rejects data whose interface token differs from the one the proxy
                    // writes.
                    data.enforceInterface("com.oplus.epona.IRemoteTransfer");
                    // A zero flag means the proxy sent a null Request, so request stays null and
                    // is passed on as null.
                    if(data.readInt() != 0) {
                        request = Request.CREATOR.createFromParcel(data);
                    }

                    // A null binder leaves callback null, and transfer is still called with it.
                    IBinder binder = data.readStrongBinder();
                    if(binder != null) {
                        // In the same process the binder is the callback stub itself and is used
                        // directly; across processes it is wrapped in a proxy that transacts back.
                        IInterface localInterface = binder.queryLocalInterface("com.oplus.epona.ITransferCallback");
                        if((localInterface != null) && ((localInterface instanceof ITransferCallback))) {
                            callback = localInterface;
                        }
                        else {
                            callback = new ITransferCallback.ITransferCallbackStub.ITransferCallbackProxy(binder);
                        }
                    }

                    transfer(request, (ITransferCallback)callback);
                    reply.writeNoException();
                    return true;
                }

                // Code 1: a synchronous request whose Response goes into the reply.
                data.enforceInterface("com.oplus.epona.IRemoteTransfer");
                if(data.readInt() != 0) {
                    request = Request.CREATOR.createFromParcel(data);
                }

                Response response = sendRequest(request);
                reply.writeNoException();
                if(response != null) {
                    // Presence flag, then the Response.
                    reply.writeInt(1);
                    response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
                else {
                    reply.writeInt(0);
                }

                return true;
            }

            reply.writeString("com.oplus.epona.IRemoteTransfer");
            return true;
        }

        /**
         * Client side: wraps a remote IBinder and turns each method call into a transact with the
         * matching code.
         */
        public static final class IRemoteTransferProxy implements IRemoteTransfer {
            public final IBinder remote;

            public IRemoteTransferProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void transfer(Request request, ITransferCallback callback) throws RemoteException {
                // data carries the request and reply receives the answer. Both are recycled in
                // finally, even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.epona.IRemoteTransfer");
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null callback is sent as a null binder, which the stub turns back into a
                    // null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a two-way call, so the thread blocks until the stub has
                    // run transfer and written the reply.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Mirrors transfer but uses code 1 and reads a Response back instead of sending a
             * callback.
             */
            public final Response sendRequest(Request request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Response result;
                try {
                    data.writeInterfaceToken("com.oplus.epona.IRemoteTransfer");
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag the stub writes after writeNoException; zero yields
                    // a null result.
                    if (reply.readInt() != 0) {
                        result = Response.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
