// Stand-in for the tracking SDK's app codes (the real SDK is not available): the code an app is
// tracked under, read from the manifest's application meta-data "AppCode" (empty when absent).
package appcode

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap

object AppCodes {

    private const val META_APP_CODE = "AppCode"

    /** The code stored for each application at start-up. */
    val appCodeMap: MutableMap<Application, String> = ConcurrentHashMap()

    fun getAppCode(context: Context): String {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            info.metaData?.get(META_APP_CODE)?.toString() ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
