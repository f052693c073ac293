/*
 * Defines the Binder callback through which a Response is delivered to whoever passed it to
 * IRemoteTransfer.transfer. Its one call, code 1 onReceive, is laid out as interface token,
 * presence flag, then the Response; the stub decodes it for a local implementation and the proxy
 * encodes it for a remote one.
 */
package com.oplus.epona;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransferCallback extends IInterface {
    void onReceive(Response response) throws RemoteException;

    abstract class ITransferCallbackStub extends Binder implements ITransferCallback {
        public ITransferCallbackStub() {
            this.attachInterface(this, "com.oplus.epona.ITransferCallback");
        }

        public final IBinder asBinder() {
            return this;
        }

        /**
         * Unlike IRemoteTransfer's stub, this onTransact is final, so implementations only
         * override onReceive.
         */
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if(code != IBinder.INTERFACE_TRANSACTION) {
                if(code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }

                data.enforceInterface("com.oplus.epona.ITransferCallback");
                // A zero presence flag delivers a null Response to onReceive.
                Response response = data.readInt() != 0 ? Response.CREATOR.createFromParcel(data) : null;
                onReceive(response);
                reply.writeNoException();
                return true;
            }

            reply.writeString("com.oplus.epona.ITransferCallback");
            return true;
        }

        /**
         * Built by IRemoteTransfer's stub when the callback binder comes from another process.
         */
        public static final class ITransferCallbackProxy implements ITransferCallback {
            public final IBinder remote;

            public ITransferCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void onReceive(Response response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.epona.ITransferCallback");
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Two-way transact, so the caller blocks until the other side's onReceive
                    // returns and writes the reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
