// Stand-in for the tracking SDK's app codes (the real SDK is not available): the code an app is
// tracked under, here its package name.
package appcode

import android.app.Application
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object AppCodes {

    /** The code stored for each application at start-up. */
    val appCodeMap: MutableMap<Application, String> = ConcurrentHashMap()

    fun getAppCode(context: Context): String = context.packageName ?: ""
}
