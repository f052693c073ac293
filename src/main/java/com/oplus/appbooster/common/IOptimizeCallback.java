/*
 * Client code extends Stub to receive the service's progress events, and the service wraps the
 * client's binder with asInterface and calls the returned object. Each Proxy method writes the
 * interface token and its arguments into a parcel and sends it under its code. Stub.onTransact
 * reads the arguments back in the same order and calls the implementation, then writes the
 * no-exception marker that the proxy reads. When the far side does not handle a code, a
 * process-wide default implementation, set once through setDefaultImpl, is called instead.
 */
package com.oplus.appbooster.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder contract the app booster service uses to report to its clients (the service calls, the
 * client implements Stub). Same layout as IOptimizer: descriptor, positional transaction codes,
 * and a leading 1 or 0 before every Parcelable so a null survives the trip. AppInfo lists travel
 * as their size followed by each element (-1 for a null list).
 */
public interface IOptimizeCallback extends IInterface {
    /**
     * Default implementation for IOptimizeCallback: every call does nothing.
     */
    class Default implements IOptimizeCallback {
        @Override public void onPackageListInitialized(List<AppInfo> appList) {}
        @Override public void onPackageListInitializedBatched(int batch, List<AppInfo> appList) {}
        @Override public void onPackageInfoChecking() {}
        @Override public void onOptimizeUpdate(float progress, AppInfo appInfo, long usedMillis) {}
        @Override public void onOptimizing(float progress, AppInfo appInfo) {}
        @Override public void onOptimizingUpdate(float progress, AppInfo appInfo) {}
        @Override public void onOptimizeInterrupted(InterruptReason reason) {}
        @Override public void onOptimizeFinished() {}
        @Override public void onOptimizeCompleted(long usedMillis) {}
        @Override public void onOptimizeStarted(List<AppInfo> appList) {}
        @Override public void onOptimizePaused() {}
        @Override public void onOptimizeStateUpdate(OptimizeState state) {}

        /**
         * Returns null because this object is not backed by any binder.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * A null list passed by the sender arrives as null, because writeAppList encodes it as -1.
     */
    void onPackageListInitialized(List<AppInfo> appList) throws RemoteException;

    /**
     * Batches 0 and up carry the list in parts; batch -1 with an empty list marks the end.
     */
    void onPackageListInitializedBatched(int batch, List<AppInfo> appList) throws RemoteException;

    void onPackageInfoChecking() throws RemoteException;

    /**
     * progress and usedMillis travel as a raw float and long. Only appInfo carries a presence
     * marker, so only it can arrive null.
     */
    void onOptimizeUpdate(float progress, AppInfo appInfo, long usedMillis) throws RemoteException;

    void onOptimizing(float progress, AppInfo appInfo) throws RemoteException;

    void onOptimizingUpdate(float progress, AppInfo appInfo) throws RemoteException;

    /**
     * reason may be null. It is sent with its own 1 or 0 marker written inline, not through
     * writeAppInfo.
     */
    void onOptimizeInterrupted(InterruptReason reason) throws RemoteException;

    void onOptimizeFinished() throws RemoteException;

    void onOptimizeCompleted(long usedMillis) throws RemoteException;

    void onOptimizeStarted(List<AppInfo> appList) throws RemoteException;

    void onOptimizePaused() throws RemoteException;

    void onOptimizeStateUpdate(OptimizeState state) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IOptimizeCallback {
        /**
         * Must be identical in both processes. obtain writes it as the interface token,
         * enforceInterface checks it, and asInterface finds the local Stub by it.
         */
        private static final String DESCRIPTOR = "com.oplus.appbooster.common.IOptimizeCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and both sides must
         * agree on them. Inserting a method in the middle shifts every later code, so calls
         * between builds that differ would reach the wrong method.
         */
        static final int TRANSACTION_onPackageListInitialized = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onPackageListInitializedBatched = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPackageInfoChecking = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onOptimizeUpdate = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onOptimizing = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onOptimizingUpdate = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onOptimizeInterrupted = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onOptimizeFinished = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onOptimizeCompleted = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onOptimizeStarted = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_onOptimizePaused = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_onOptimizeStateUpdate = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface finds
            // it and asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IOptimizeCallback interface, generating a proxy if
         * needed. In the same process the Stub itself is returned.
         */
        public static IOptimizeCallback asInterface(IBinder obj) {
            // A null binder gives null, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // In the binder's own process this returns the Stub that the constructor registered,
            // and calls then run directly without parceling. Across processes it is null, and a
            // Proxy wraps the binder.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IOptimizeCallback))) {
                return ((IOptimizeCallback) iInterface);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            // Answers the descriptor query with the descriptor itself and returns without writing
            // an exception marker.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPackageListInitialized:
                    // enforceInterface consumes the token that obtain wrote and rejects a parcel
                    // written for another interface. Every case does this first, so the arguments
                    // that follow line up.
                    data.enforceInterface(DESCRIPTOR);
                    onPackageListInitialized(readAppList(data));
                    break;
                case TRANSACTION_onPackageListInitializedBatched: {
                    data.enforceInterface(DESCRIPTOR);
                    // batch is read before the list because the proxy writes it first. For
                    // example, batch 2 carrying one app arrives as 2, then size 1, then marker 1,
                    // then the AppInfo fields.
                    final int batch = data.readInt();
                    onPackageListInitializedBatched(batch, readAppList(data));
                    break;
                }
                case TRANSACTION_onPackageInfoChecking:
                    data.enforceInterface(DESCRIPTOR);
                    onPackageInfoChecking();
                    break;
                case TRANSACTION_onOptimizeUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order mirrors the proxy's write order: float, then marker plus
                    // AppInfo, then long. Swapping any two would misread every field after them.
                    final float progress = data.readFloat();
                    final AppInfo appInfo = readAppInfo(data);
                    final long usedMillis = data.readLong();
                    onOptimizeUpdate(progress, appInfo, usedMillis);
                    break;
                }
                case TRANSACTION_onOptimizing: {
                    data.enforceInterface(DESCRIPTOR);
                    final float progress = data.readFloat();
                    onOptimizing(progress, readAppInfo(data));
                    break;
                }
                case TRANSACTION_onOptimizingUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    final float progress = data.readFloat();
                    onOptimizingUpdate(progress, readAppInfo(data));
                    break;
                }
                case TRANSACTION_onOptimizeInterrupted: {
                    data.enforceInterface(DESCRIPTOR);
                    final InterruptReason reason;
                    // A 0 marker means the sender passed null. Only a nonzero marker is followed
                    // by an InterruptReason body.
                    if ((0 != data.readInt())) {
                        reason = InterruptReason.CREATOR.createFromParcel(data);
                    } else {
                        reason = null;
                    }
                    onOptimizeInterrupted(reason);
                    break;
                }
                case TRANSACTION_onOptimizeFinished:
                    data.enforceInterface(DESCRIPTOR);
                    onOptimizeFinished();
                    break;
                case TRANSACTION_onOptimizeCompleted:
                    data.enforceInterface(DESCRIPTOR);
                    onOptimizeCompleted(data.readLong());
                    break;
                case TRANSACTION_onOptimizeStarted:
                    data.enforceInterface(DESCRIPTOR);
                    onOptimizeStarted(readAppList(data));
                    break;
                case TRANSACTION_onOptimizePaused:
                    data.enforceInterface(DESCRIPTOR);
                    onOptimizePaused();
                    break;
                case TRANSACTION_onOptimizeStateUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    final OptimizeState state;
                    if ((0 != data.readInt())) {
                        state = OptimizeState.CREATOR.createFromParcel(data);
                    } else {
                        state = null;
                    }
                    onOptimizeStateUpdate(state);
                    break;
                }
                default:
                    // Codes not listed here go to Binder's own onTransact, which handles the
                    // framework's codes and otherwise returns false. No exception marker is
                    // written on that path.
                    return super.onTransact(code, data, reply, flags);
            }
            // Every handled call ends with the marker that the proxy's readException consumes. An
            // implementation that throws never reaches this line.
            reply.writeNoException();
            return true;
        }

        /**
         * Size, then each element with its presence marker; -1 is a null list.
         */
        static void writeAppList(Parcel out, List<AppInfo> list) {
            // A null list becomes -1 and an empty list 0, so readAppList can tell them apart. For
            // example, [a, null] writes 2, then 1 and a's fields, then 0.
            if (list == null) {
                out.writeInt(-1);
                return;
            }
            out.writeInt(list.size());
            for (AppInfo appInfo : list) {
                writeAppInfo(out, appInfo);
            }
        }

        static List<AppInfo> readAppList(Parcel in) {
            final int size = in.readInt();
            // Any negative size reads as null, not just -1. A size of 0 gives an empty, non-null
            // list.
            if (size < 0) {
                return null;
            }
            // Presizes the list to the sent count. Each element then consumes its own marker
            // through readAppInfo, so null elements keep their positions.
            final ArrayList<AppInfo> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(readAppInfo(in));
            }
            return list;
        }

        static void writeAppInfo(Parcel out, AppInfo appInfo) {
            if (appInfo != null) {
                out.writeInt(1);
                appInfo.writeToParcel(out, 0);
            } else {
                out.writeInt(0);
            }
        }

        static AppInfo readAppInfo(Parcel in) {
            // Reads the marker first and only then the AppInfo fields, matching writeAppInfo.
            return (0 != in.readInt()) ? AppInfo.CREATOR.createFromParcel(in) : null;
        }

        /**
         * Proxy class wrapper for the IOptimizeCallback interface on the service side.
         */
        public static class Proxy implements IOptimizeCallback {
            /**
             * The binder every call is sent through. asBinder returns it rather than the proxy
             * itself.
             */
            private IBinder mRemote;
            /**
             * Shared by every Proxy in the process. It is set once through setDefaultImpl and
             * consulted only when a transact returns false.
             */
            public static IOptimizeCallback sDefaultImpl;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends _data under code and reads the reply's exception marker. Returns false when
             * the remote side did not handle the code and a default implementation should answer.
             */
            private boolean call(int code, Parcel _data) throws RemoteException {
                // The finally block recycles both the reply and _data. The caller gives up the
                // parcel it passes and must not touch it afterwards.
                final Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make this a blocking two-way call. transact returns false when the
                    // far side did not handle the code. That leads to returning false only when a
                    // default is set; otherwise the reply is read as usual.
                    if (!mRemote.transact(code, _data, _reply, 0) && (Stub.getDefaultImpl() != null)) {
                        return false;
                    }
                    // Rethrows, in this process, an exception that the far side wrote into the
                    // reply. A plain no-exception marker lets the call return normally.
                    _reply.readException();
                    return true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private Parcel obtain() {
                final Parcel _data = Parcel.obtain();
                // Every outgoing parcel starts with the token that the Stub's enforceInterface
                // checks first.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void onPackageListInitialized(List<AppInfo> appList) throws RemoteException {
                final Parcel _data = obtain();
                writeAppList(_data, appList);
                if (!call(TRANSACTION_onPackageListInitialized, _data)) {
                    // The fallback receives the original arguments rather than the parcel, which
                    // call has already recycled. getDefaultImpl is non-null here, because call
                    // returns false only when a default is set.
                    Stub.getDefaultImpl().onPackageListInitialized(appList);
                }
            }

            @Override
            public void onPackageListInitializedBatched(int batch, List<AppInfo> appList)
                throws RemoteException {
                final Parcel _data = obtain();
                // batch goes before the list, the order in which onTransact reads them.
                _data.writeInt(batch);
                writeAppList(_data, appList);
                if (!call(TRANSACTION_onPackageListInitializedBatched, _data)) {
                    Stub.getDefaultImpl().onPackageListInitializedBatched(batch, appList);
                }
            }

            @Override
            public void onPackageInfoChecking() throws RemoteException {
                if (!call(TRANSACTION_onPackageInfoChecking, obtain())) {
                    Stub.getDefaultImpl().onPackageInfoChecking();
                }
            }

            @Override
            public void onOptimizeUpdate(float progress, AppInfo appInfo, long usedMillis)
                throws RemoteException {
                final Parcel _data = obtain();
                _data.writeFloat(progress);
                writeAppInfo(_data, appInfo);
                _data.writeLong(usedMillis);
                if (!call(TRANSACTION_onOptimizeUpdate, _data)) {
                    Stub.getDefaultImpl().onOptimizeUpdate(progress, appInfo, usedMillis);
                }
            }

            @Override
            public void onOptimizing(float progress, AppInfo appInfo) throws RemoteException {
                final Parcel _data = obtain();
                _data.writeFloat(progress);
                writeAppInfo(_data, appInfo);
                if (!call(TRANSACTION_onOptimizing, _data)) {
                    Stub.getDefaultImpl().onOptimizing(progress, appInfo);
                }
            }

            @Override
            public void onOptimizingUpdate(float progress, AppInfo appInfo) throws RemoteException {
                final Parcel _data = obtain();
                _data.writeFloat(progress);
                writeAppInfo(_data, appInfo);
                if (!call(TRANSACTION_onOptimizingUpdate, _data)) {
                    Stub.getDefaultImpl().onOptimizingUpdate(progress, appInfo);
                }
            }

            @Override
            public void onOptimizeInterrupted(InterruptReason reason) throws RemoteException {
                final Parcel _data = obtain();
                // Writes the marker inline, because onTransact's matching case reads it without
                // readAppInfo.
                if (reason != null) {
                    _data.writeInt(1);
                    reason.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                if (!call(TRANSACTION_onOptimizeInterrupted, _data)) {
                    Stub.getDefaultImpl().onOptimizeInterrupted(reason);
                }
            }

            @Override
            public void onOptimizeFinished() throws RemoteException {
                if (!call(TRANSACTION_onOptimizeFinished, obtain())) {
                    Stub.getDefaultImpl().onOptimizeFinished();
                }
            }

            @Override
            public void onOptimizeCompleted(long usedMillis) throws RemoteException {
                final Parcel _data = obtain();
                _data.writeLong(usedMillis);
                if (!call(TRANSACTION_onOptimizeCompleted, _data)) {
                    Stub.getDefaultImpl().onOptimizeCompleted(usedMillis);
                }
            }

            @Override
            public void onOptimizeStarted(List<AppInfo> appList) throws RemoteException {
                final Parcel _data = obtain();
                writeAppList(_data, appList);
                if (!call(TRANSACTION_onOptimizeStarted, _data)) {
                    Stub.getDefaultImpl().onOptimizeStarted(appList);
                }
            }

            @Override
            public void onOptimizePaused() throws RemoteException {
                if (!call(TRANSACTION_onOptimizePaused, obtain())) {
                    Stub.getDefaultImpl().onOptimizePaused();
                }
            }

            @Override
            public void onOptimizeStateUpdate(OptimizeState state) throws RemoteException {
                final Parcel _data = obtain();
                if (state != null) {
                    _data.writeInt(1);
                    state.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                if (!call(TRANSACTION_onOptimizeStateUpdate, _data)) {
                    Stub.getDefaultImpl().onOptimizeStateUpdate(state);
                }
            }
        }

        /**
         * Retrieve default implementation for IOptimizeCallback.
         */
        public static IOptimizeCallback getDefaultImpl() {
            // Returns the single process-wide default, or null until setDefaultImpl stores one.
            return Proxy.sDefaultImpl;
        }

        /**
         * Sets the default implementation for IOptimizeCallback; only one can be set.
         */
        public static boolean setDefaultImpl(final IOptimizeCallback impl) {
            // Checked before the null test, so a second call throws even when impl is null. A null
            // impl on the first call stores nothing and returns false, and setDefaultImpl can then
            // be called again.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }
}
