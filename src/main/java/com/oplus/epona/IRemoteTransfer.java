package com.oplus.epona;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTransfer extends IInterface {
    void transfer(Request request, ITransferCallback callback) throws RemoteException;
    Response sendRequest(Request request) throws RemoteException;

    abstract class IRemoteTransferStub extends Binder implements IRemoteTransfer {
        public static final int DEFAULT_FLAGS = 0;

        public IRemoteTransferStub() {
            this.attachInterface(this, "com.oplus.epona.IRemoteTransfer");
        }

        public final IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            Request request = null;
            IInterface callback = null;
            // 1598968902 is IBinder.INTERFACE_TRANSACTION. It is answered below with the
            // descriptor only, before any other code is checked.
            if(code != 1598968902) {
                // Code 1 is sendRequest, which replies with a Response. Code 2 is transfer, which
                // answers through the callback binder.
                if(code != 1) {
                    if(code != 2) {
                        return super.onTransact(code, parcel, reply, flags);
                    }

                    // Rejects a parcel whose interface token differs from the one the proxy
                    // writes.
                    parcel.enforceInterface("com.oplus.epona.IRemoteTransfer");
                    // A leading int 0 marks a null Request; any other value means a Request
                    // follows.
                    if(parcel.readInt() == 0) {
                        request = null;
                    }
                    else {
                        request = Request.CREATOR.createFromParcel(parcel);
                    }

                    IBinder binder = parcel.readStrongBinder();
                    // A null binder leaves callback null, and transfer receives null.
                    if(binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.oplus.epona.ITransferCallback");
                        // Within the same process the local object is used directly; otherwise
                        // calls go through a binder proxy.
                        if((localInterface != null) && ((localInterface instanceof ITransferCallback))) {
                            callback = localInterface;
                        }
                        else {
                            callback = new ITransferCallback.ITransferCallbackStub.ITransferCallbackProxy(binder);
                        }
                    }

                    transfer(request, (ITransferCallback)callback);
                    // Written only after transfer returns; an exception thrown by transfer skips
                    // it.
                    reply.writeNoException();
                    return true;
                }

                parcel.enforceInterface("com.oplus.epona.IRemoteTransfer");
                if(parcel.readInt() != 0) {
                    request = Request.CREATOR.createFromParcel(parcel);
                }

                Response response = sendRequest(request);
                reply.writeNoException();
                if(response != null) {
                    // Presence flag, then the Response. Flag 1 is
                    // Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    reply.writeInt(1);
                    response.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }

                return true;
            }

            reply.writeString("com.oplus.epona.IRemoteTransfer");
            return true;
        }

        public static final class IRemoteTransferProxy implements IRemoteTransfer {
            public final IBinder remote;

            public IRemoteTransferProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void transfer(Request request, ITransferCallback callback) throws RemoteException {
                // parcel2 carries the request and parcel receives the reply. Both are recycled in
                // finally, even when transact throws.
                Parcel parcel2 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    // The write order must mirror the reads in onTransact for code 2: token,
                    // presence int, Request, callback binder.
                    parcel2.writeInterfaceToken("com.oplus.epona.IRemoteTransfer");
                    if (request != null) {
                        parcel2.writeInt(1);
                        request.writeToParcel(parcel2, 0);
                    } else {
                        parcel2.writeInt(0);
                    }
                    parcel2.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (!this.remote.transact(2, parcel2, parcel, 0)) {
                        int defaultFlags = IRemoteTransferStub.DEFAULT_FLAGS;
                    }
                    // Rethrows an exception that the remote side wrote into the reply.
                    parcel.readException();
                } finally {
                    parcel.recycle();
                    parcel2.recycle();
                }
            }

            public final Response sendRequest(Request request) throws RemoteException {
                Parcel parcel2 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                Response result;
                try {
                    parcel2.writeInterfaceToken("com.oplus.epona.IRemoteTransfer");
                    if (request != null) {
                        parcel2.writeInt(1);
                        request.writeToParcel(parcel2, 0);
                    } else {
                        parcel2.writeInt(0);
                    }
                    // Code 1 must match the sendRequest branch in onTransact.
                    if (!this.remote.transact(1, parcel2, parcel, 0)) {
                        int defaultFlags = IRemoteTransferStub.DEFAULT_FLAGS;
                    }
                    parcel.readException();
                    // The reply layout is the status from writeNoException, a presence int, then
                    // the Response if that int is nonzero.
                    if (parcel.readInt() != 0) {
                        result = (Response) Response.CREATOR.createFromParcel(parcel);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    parcel.recycle();
                    parcel2.recycle();
                }
            }
        }
    }
}
