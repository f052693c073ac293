// Stand-in for the tracking SDK's event builder (the real SDK is not available): collects an
// event's tag, id and parameters; upload() hands the event to the in-memory upload stand-in
// (TrackAgent) instead of the network.
package track

import android.app.Application
import android.content.Context
import appcode.AppCodes

class TrackEventBuilder(val context: Context) {

    /** One built event as it would be uploaded. */
    data class TrackEvent(
        val appKey: String,
        val logTag: String,
        val eventId: String,
        val params: Map<String, String>,
        val timeMillis: Long
    )

    var logTag: String = ""
    var eventId: String = ""
    private val params = LinkedHashMap<String, String>()

    /** The app code stored for this app at start-up, else the one the manifest gives. */
    val appKey: String
        get() = (context.applicationContext as? Application)?.let { AppCodes.appCodeMap[it] }
            ?: AppCodes.getAppCode(context)

    fun addParam(key: String, value: String): TrackEventBuilder {
        params[key] = value
        return this
    }

    fun addParams(values: Map<String, String>): TrackEventBuilder {
        params.putAll(values)
        return this
    }

    fun build(): TrackEvent =
        TrackEvent(appKey, logTag, eventId, LinkedHashMap(params), System.currentTimeMillis())

    fun upload() {
        TrackAgent.upload(build())
    }
}
