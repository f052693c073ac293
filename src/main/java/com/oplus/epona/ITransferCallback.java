package com.oplus.epona;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransferCallback extends IInterface {
    void onReceive(Response response) throws RemoteException;

    abstract class ITransferCallbackStub extends Binder implements ITransferCallback {
        public static final int DEFAULT_FLAGS = 0;

        public ITransferCallbackStub() {
            this.attachInterface(this, "com.oplus.epona.ITransferCallback");
        }

        public final IBinder asBinder() {
            return this;
        }

        /**
         * Same layout as IRemoteTransfer: the INTERFACE_TRANSACTION code returns the descriptor,
         * code 1 delivers onReceive, and any other code goes to Binder.
         */
        public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            if(code != 1598968902) {
                if(code != 1) {
                    return super.onTransact(code, parcel, reply, flags);
                }

                parcel.enforceInterface("com.oplus.epona.ITransferCallback");
                // A presence int of 0 delivers a null Response to onReceive.
                Response response = parcel.readInt() != 0 ? Response.CREATOR.createFromParcel(parcel) : null;
                onReceive(response);
                // Written only after onReceive returns normally.
                reply.writeNoException();
                return true;
            }

            reply.writeString("com.oplus.epona.ITransferCallback");
            return true;
        }

        public static final class ITransferCallbackProxy implements ITransferCallback {
            public final IBinder remote;

            public ITransferCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the token, the presence int, then the Response, in the order the stub reads
             * them. Both parcels are recycled in finally.
             */
            public final void onReceive(Response response) throws RemoteException {
                Parcel parcel2 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel2.writeInterfaceToken("com.oplus.epona.ITransferCallback");
                    if (response != null) {
                        parcel2.writeInt(1);
                        response.writeToParcel(parcel2, 0);
                    } else {
                        parcel2.writeInt(0);
                    }
                    if (!this.remote.transact(1, parcel2, parcel, 0)) {
                        int defaultFlags = ITransferCallbackStub.DEFAULT_FLAGS;
                    }
                    // Rethrows an exception raised by the receiver's onReceive.
                    parcel.readException();
                } finally {
                    parcel.recycle();
                    parcel2.recycle();
                }
            }
        }
    }
}
