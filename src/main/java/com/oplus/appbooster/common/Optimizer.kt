/*
 * Wraps an IOptimizer interface so that every call passes this context's package name as its first
 * argument. Each method forwards straight to the interface and returns its result.
 */
package com.oplus.appbooster.common

import android.content.Context
import android.os.IBinder
import android.os.RemoteException

class Optimizer(
    private val context: Context,
    private val optimizer: IOptimizer,
) {
    /**
     * Builds the wrapper from a raw binder through the AIDL Stub.asInterface, which returns a
     * local object when the binder is in this process and a proxy otherwise.
     */
    constructor(context: Context, binder: IBinder) : this(context, IOptimizer.Stub.asInterface(binder))

    /**
     * Read from the context on each call rather than stored.
     */
    private val packageName
        get() = context.packageName

    fun startOptimize(optimizeMode: OptimizeMode): Boolean = optimizer.startOptimize(packageName, optimizeMode)

    fun stopOptimize(): Boolean = optimizer.stopOptimize(packageName)

    fun fetchServiceInfo(): ServiceInfo = optimizer.fetchServiceInfo(packageName)

    fun pauseOptimize(): Boolean = optimizer.pauseOptimize(packageName)

    fun resumeOptimize(): Boolean = optimizer.resumeOptimize(packageName)

    /**
     * Only stopService and unregisterCallback declare RemoteException to Java callers.
     */
    @Throws(RemoteException::class)
    fun stopService(): Boolean = optimizer.stopService(packageName)

    fun registerCallback(callback: IOptimizeCallback): Boolean = optimizer.registerCallback(packageName, callback)

    @Throws(RemoteException::class)
    fun unregisterCallback(callback: IOptimizeCallback): Boolean = optimizer.unregisterCallback(packageName, callback)

    fun checkPackageList(): Boolean = optimizer.checkPackageList(packageName)

    /**
     * Returns the binder behind the wrapped interface.
     */
    fun asBinder(): IBinder = optimizer.asBinder()
}
