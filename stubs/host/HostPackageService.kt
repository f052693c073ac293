// Stand-in for the system package service ("package", IPackageManager), which the host the app runs
// in here (Robolectric) does not have. It answers what PackageDexOptimizer and PackageManagerUtils
// call from the packages the host's PackageManager holds; a dexopt request is recorded and answered
// as done, and the optimization status reported for that package's code path follows it. The host
// side (the README's start and the tests) registers it as the "package" service, as AppGlobals'
// package manager and as DexFile's status source.
package host

import android.content.Intent
import android.content.pm.IPackageManager
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

/** One per process, like the system service it stands in for. */
object HostPackageService : InvocationHandler {

    /** A recorded dexopt request: the package and the compiler filter asked for. */
    data class DexOptRequest(val packageName: String, val compilerFilter: String?)

    /** Supplies the host's current PackageManager. */
    var packageManager: () -> PackageManager = { error("HostPackageService is not installed") }

    /** Answers what this stand-in does not, e.g. the host's own package manager proxy. */
    var fallback: Any? = null

    /** When set, each dexopt waits for a permit, as a slow compile would. */
    @Volatile
    var gate: Semaphore? = null

    val requests = CopyOnWriteArrayList<DexOptRequest>()
    private val compiled = ConcurrentHashMap<String, String>()

    val service: IPackageManager = Proxy.newProxyInstance(
        IPackageManager::class.java.classLoader, arrayOf(IPackageManager::class.java), this
    ) as IPackageManager

    /** Starts over on the given host PackageManager, forgetting earlier requests. */
    fun install(packageManager: () -> PackageManager) {
        this.packageManager = packageManager
        gate = null
        requests.clear()
        compiled.clear()
    }

    /** The status and reason of a package's code at [codePath], as DexFile reports them. */
    fun optimizationStatus(codePath: String): Pair<String, String> {
        val packageName = packageManager().getInstalledPackages(0)
            .firstOrNull { it.applicationInfo?.sourceDir == codePath }?.packageName
        val filter = packageName?.let { compiled[it] }
        return if (filter != null) filter to "cmdline" else "verify" to "install"
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val pm = packageManager()
        return when (method.name) {
            "getInstalledPackages" -> ParceledListSlice(pm.getInstalledPackages((args!![0] as Long).toInt()))
            "getApplicationInfo" -> pm.getApplicationInfo(args!![0] as String, 0)
            "queryIntentReceivers" -> ParceledListSlice(
                pm.queryBroadcastReceivers(args!![0] as Intent, (args[2] as Long).toInt())
            )
            "queryIntentActivities" -> ParceledListSlice(
                pm.queryIntentActivities(args!![0] as Intent, (args[2] as Long).toInt())
            )
            "performDexOptMode" -> dexopt(args!![0] as String, args[2] as String?)
            "performDexOptSecondary" -> dexopt(args!![0] as String, args[1] as String?)
            "asBinder" -> null
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            "toString" -> "HostPackageService"
            else -> fallback?.let { method.invoke(it, *args.orEmpty()) }
                ?: throw UnsupportedOperationException("package service: ${method.name}")
        }
    }

    private fun dexopt(packageName: String, compilerFilter: String?): Boolean {
        gate?.acquireUninterruptibly()
        requests.add(DexOptRequest(packageName, compilerFilter))
        compilerFilter?.let { compiled[packageName] = it }
        return true
    }
}
