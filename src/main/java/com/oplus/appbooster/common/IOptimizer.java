/*
 * Defines a binder interface through which a caller, named by an app name string, registers
 * callbacks, fetches service info, checks a package list, starts, pauses, resumes or stops
 * optimization, and stops the service. Stub is the receiving side: onTransact reads each call's
 * arguments from the incoming parcel, calls the matching abstract method and writes the result
 * back. Proxy is the calling side: it writes the same arguments in the same order, sends them
 * under the matching transaction code and reads the reply. Both sides must agree on the
 * descriptor, the codes and the field order of each parcel. A fallback implementation such as
 * Default can be installed once through Stub.setDefaultImpl.
 */
package com.oplus.appbooster.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Extends IInterface, so every implementation, including Default, Stub subclasses and Proxy, must
 * supply asBinder.
 */
public interface IOptimizer extends IInterface {
    /**
     * Default implementation for IOptimizer.
     */
    class Default implements IOptimizer {

        @Override
        public boolean registerCallback(String appName, IOptimizeCallback callback) {
            // Every Default method reports refusal: boolean calls give false, and fetchServiceInfo
            // and asBinder give null, so a fallback of this type never throws.
            return false;
        }

        @Override
        public boolean unregisterCallback(String appName, IOptimizeCallback callback) {
            return false;
        }

        @Override
        public ServiceInfo fetchServiceInfo(String appName) {
            return null;
        }

        @Override
        public boolean checkPackageList(String appName) {
            return false;
        }

        @Override
        public boolean startOptimize(String appName, OptimizeMode optimizeMode) {
            return false;
        }

        @Override
        public boolean pauseOptimize(String appName) {
            return false;
        }

        @Override
        public boolean resumeOptimize(String appName) {
            return false;
        }

        @Override
        public boolean stopOptimize(String appName) {
            return false;
        }

        /**
         * Returns null because a Default instance is not backed by any binder object.
         */
        public IBinder asBinder() {
            return null;
        }

        @Override public boolean stopService(String appName) {
            return false;
        }
    }

    /**
     * Each boolean result is whatever the receiving implementation returns, carried back across
     * the process boundary as an int 1 or 0.
     */
    boolean registerCallback(final String appName, IOptimizeCallback callback);

    /**
     * Only unregisterCallback and stopService declare RemoteException; their Proxy versions let it
     * propagate directly instead of passing it through rethrowUnchecked.
     */
    boolean unregisterCallback(final String appName, IOptimizeCallback callback)
        throws RemoteException;

    /**
     * A null result is sent as a leading int 0 in the reply, with no further bytes.
     */
    ServiceInfo fetchServiceInfo(final String appName);

    boolean checkPackageList(final String appName);

    /**
     * optimizeMode may be null; it travels as an int presence flag, followed by the parcelable's
     * fields only when the flag is 1.
     */
    boolean startOptimize(final String appName, final OptimizeMode optimizeMode);

    boolean pauseOptimize(final String appName);

    boolean resumeOptimize(final String appName);

    boolean stopOptimize(final String appName);

    boolean stopService(final String appName) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IOptimizer {
        /**
         * Written at the head of every request, checked by enforceInterface on receipt, and used
         * as the key for queryLocalInterface, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.oplus.appbooster.common.IOptimizer";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, and Proxy and Stub switch on
         * the same constants, so inserting or reordering one changes the wire protocol on both
         * sides; for example stopService is FIRST_CALL_TRANSACTION + 8.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_fetchServiceInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_checkPackageList = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_startOptimize = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pauseOptimize = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resumeOptimize = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_stopOptimize = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 8;

        /**
         * Local-side IPC implementation stub class.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it, as used by
            // asInterface, returns the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IOptimizer interface,
         * generating a proxy if needed.
         */
        public static IOptimizer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is in this process and was attached under this descriptor, so
            // in-process callers skip parceling entirely.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IOptimizer))) {
                return ((IOptimizer) iInterface);
            }
            // Any other binder, such as one from another process, gets a fresh Proxy on every
            // call; wrappers are not cached.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder, so it returns this, whereas Proxy returns the remote
            // binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                // Answers a query for the interface name with the descriptor alone, without
                // enforceInterface or a no-exception marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // enforceInterface checks the token that Proxy wrote with writeInterfaceToken;
                    // the reads after it must follow Proxy's write order exactly: app name string,
                    // then callback binder.
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName = data.readString();
                    // A null binder yields a null callback, and a callback living in this process
                    // is used directly rather than through its proxy.
                    final com.oplus.appbooster.common.IOptimizeCallback serviceCallback = IOptimizeCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _result = registerCallback(callingPackageName, serviceCallback);
                    // The no-exception marker must precede the result because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName2 = data.readString();
                    final com.oplus.appbooster.common.IOptimizeCallback serviceCallback2 = IOptimizeCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean _result2 = unregisterCallback(callingPackageName2, serviceCallback2);
                    reply.writeNoException();
                    reply.writeInt(((_result2) ? 1 : 0));
                    return true;
                case TRANSACTION_fetchServiceInfo:
                    data.enforceInterface(DESCRIPTOR);
                    final String callerPackageName = data.readString();
                    final ServiceInfo fetchedInfo = fetchServiceInfo(callerPackageName);
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the parcelable's fields, or 0
                    // alone for null; Proxy.fetchServiceInfo reads the flag before calling
                    // createFromParcel.
                    if ((fetchedInfo != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE flags this write as a return value rather
                        // than an argument.
                        fetchedInfo.writeToParcel(reply,
                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_checkPackageList:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName3 = data.readString();
                    final boolean _result3 = checkPackageList(callingPackageName3);
                    reply.writeNoException();
                    reply.writeInt(((_result3) ? 1 : 0));
                    return true;
                case TRANSACTION_startOptimize:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName4 = data.readString();
                    final com.oplus.appbooster.common.OptimizeMode optimizeMode;
                    // Reads the presence flag written by Proxy.startOptimize: nonzero means an
                    // OptimizeMode follows and is rebuilt through its CREATOR, zero means the
                    // caller passed null.
                    if ((0 != data.readInt())) {
                        optimizeMode = com.oplus.appbooster.common.OptimizeMode.CREATOR.createFromParcel(data);
                    } else {
                        optimizeMode = null;
                    }
                    final boolean _result4 = startOptimize(callingPackageName4, optimizeMode);
                    reply.writeNoException();
                    reply.writeInt(((_result4) ? 1 : 0));
                    return true;
                case TRANSACTION_pauseOptimize:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName5 = data.readString();
                    final boolean _result5 = pauseOptimize(callingPackageName5);
                    reply.writeNoException();
                    reply.writeInt(((_result5) ? 1 : 0));
                    return true;
                case TRANSACTION_resumeOptimize:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName6 = data.readString();
                    final boolean _result6 = resumeOptimize(callingPackageName6);
                    reply.writeNoException();
                    reply.writeInt(((_result6) ? 1 : 0));
                    return true;
                case TRANSACTION_stopOptimize:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName7 = data.readString();
                    final boolean _result7 = stopOptimize(callingPackageName7);
                    reply.writeNoException();
                    reply.writeInt(((_result7) ? 1 : 0));
                    return true;
                case TRANSACTION_stopService:
                    data.enforceInterface(DESCRIPTOR);
                    final String callingPackageName8 = data.readString();
                    final boolean _result8 = stopService(callingPackageName8);
                    reply.writeNoException();
                    reply.writeInt(((_result8) ? 1 : 0));
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // transactions and otherwise returns false, telling the caller that the code
                    // was not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy class wrapper for the IOptimizer interface
         * on the client side.
         */
        public static class Proxy implements com.oplus.appbooster.common.IOptimizer {
            /**
             * The binder every call is sent through; it is assigned only in the constructor.
             */
            private IBinder mRemote;
            /**
             * One process-wide fallback shared by every Proxy, used when transact returns false;
             * setDefaultImpl refuses a second assignment, though the field itself is public.
             */
            public static com.oplus.appbooster.common.IOptimizer sDefaultImpl;

            /**
             * Constructor of Proxy.
             */
            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same descriptor that Stub checks, without any remote call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean registerCallback(final String appName,
                    com.oplus.appbooster.common.IOptimizeCallback callback) {
                // The outer try passes any Throwable, including a RemoteException from transact,
                // through rethrowUnchecked, because this method does not declare RemoteException.
                try {
                    // Both parcels come from Parcel's pool and are returned by recycle in the
                    // finally block on every path out of the inner try, including the fallback
                    // return and exceptions.
                    final android.os.Parcel _data = android.os.Parcel.obtain();
                    final android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        // Write order must match Stub.onTransact: interface token, app name, then
                        // the callback's binder or null.
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                        final android.os.IBinder _remote = this.mRemote;
                        // A false result from transact means the receiving side did not handle the
                        // code; only then, and only if a fallback is set, is the call answered
                        // locally and the reply left unread.
                        if (!_remote.transact(TRANSACTION_registerCallback, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().registerCallback(appName, callback);
                        }
                        // Rethrows an exception the receiving side wrote into the reply; otherwise
                        // it consumes the no-exception marker so that readInt lands on the result.
                        _reply.readException();
                        // Any nonzero int counts as true; Stub writes 1 or 0.
                        return (_reply.readInt() != 0);
                    } finally {
                        // Neither parcel may be used after this point, because recycled parcels go
                        // back to the shared pool.
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean unregisterCallback(final String appName,
                    com.oplus.appbooster.common.IOptimizeCallback callback)
                    throws RemoteException {
                // Parcels are obtained outside any catch, so a RemoteException from transact or
                // readException reaches the caller as the declared checked exception.
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appName);
                    _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    android.os.IBinder _remote = this.mRemote;
                    if (!_remote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0)
                        && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().unregisterCallback(appName, callback);
                    }
                    _reply.readException();
                    return (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public com.oplus.appbooster.common.ServiceInfo fetchServiceInfo(final String packageName) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    com.oplus.appbooster.common.ServiceInfo _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(packageName);
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_fetchServiceInfo, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            // On this fallback path the reply is never read, yet the finally block
                            // still recycles both parcels.
                            return Stub.getDefaultImpl().fetchServiceInfo(packageName);
                        }
                        _reply.readException();
                        // A 0 flag means the service returned null; otherwise the ServiceInfo is
                        // rebuilt from the bytes that follow.
                        if ((0 != _reply.readInt())) {
                            _result = com.oplus.appbooster.common.ServiceInfo.CREATOR.createFromParcel(_reply);
                        } else {
                            _result = null;
                        }
                        return _result;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean checkPackageList(final String appName) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_checkPackageList, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().checkPackageList(appName);
                        }
                        _reply.readException();
                        return (0 != _reply.readInt());
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean startOptimize(String appName,
                    com.oplus.appbooster.common.OptimizeMode optimizeMode) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        // Presence flag for the nullable optimizeMode: 1 followed by its fields,
                        // or 0 alone; Stub.onTransact reads it back the same way. Flags 0 marks it
                        // as an argument, not a return value.
                        if ((optimizeMode != null)) {
                            _data.writeInt(1);
                            optimizeMode.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_startOptimize, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().startOptimize(appName, optimizeMode);
                        }
                        _reply.readException();
                        return (0 != _reply.readInt());
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            /**
             * pauseOptimize, resumeOptimize and stopOptimize share one shape: token and app name
             * out, then a 1 or 0 result back, each under its own transaction code.
             */
            @Override
            public boolean pauseOptimize(final String appName) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_pauseOptimize, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().pauseOptimize(appName);
                        }
                        _reply.readException();
                        return (_reply.readInt() != 0);
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean resumeOptimize(final String appName) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_resumeOptimize, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().resumeOptimize(appName);
                        }
                        _reply.readException();
                        return (_reply.readInt() != 0);
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean stopOptimize(final String appName) {
                try {
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeString(appName);
                        android.os.IBinder _remote = this.mRemote;
                        if (!_remote.transact(TRANSACTION_stopOptimize, _data, _reply, 0)
                            && (Stub.getDefaultImpl() != null)) {
                            return Stub.getDefaultImpl().stopOptimize(appName);
                        }
                        _reply.readException();
                        return (_reply.readInt() != 0);
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
            }

            @Override
            public boolean stopService(final String appName) throws RemoteException {
                // Like unregisterCallback, this call has no rethrowUnchecked wrapper, so a
                // RemoteException from transact or readException propagates as declared.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appName);
                    android.os.IBinder _remote = this.mRemote;
                    if (!_remote.transact(TRANSACTION_stopService, _data, _reply, 0)
                        && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().stopService(appName);
                    }
                    _reply.readException();
                    return (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Rethrows a checked exception (e.g. RemoteException) without declaring it.
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                // The cast to type parameter T is unchecked and erased at run time, so the
                // original Throwable, checked or not, is thrown unchanged while the compiler sees
                // only T. The RuntimeException return type lets callers write throw
                // rethrowUnchecked(...), yet no value is ever returned.
                throw (T) thrown;
            }
        }

        /**
         * Retrieve default implementation for IOptimizer.
         */
        public static IOptimizer getDefaultImpl() {
            // Reads the static field shared by all Proxy instances; it is null until
            // setDefaultImpl succeeds.
            return Proxy.sDefaultImpl;
        }

        /**
         * Sets the default implementation for IOptimizer.
         */
        public static boolean setDefaultImpl(final IOptimizer impl) {
            // Once any fallback is set, every further call throws IllegalStateException, even one
            // with a null argument.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl leaves the field unset and returns false, so a later call can still
            // install one.
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }
}
