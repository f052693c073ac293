// Stand-in for the tracking SDK's upload agent (the real SDK is not available): one agent per app
// code; instead of sending events over the network it logs them and keeps them in memory.
package track

import android.content.Context
import android.util.Log
import java.util.Collections

class TrackAgent(context: Context) {

    val context: Context = context.applicationContext ?: context

    companion object {
        private const val TAG = "OplusTrack-TrackAgent"

        /** Agents by app code. Guarded by the TrackAgent class lock. */
        val agents: MutableMap<String, TrackAgent> = HashMap()

        /** Every event the upload stand-in accepted, in order, whether or not an agent took it. */
        val uploads: MutableList<TrackEventBuilder.TrackEvent> = Collections.synchronizedList(ArrayList())

        fun upload(event: TrackEventBuilder.TrackEvent) {
            if (!TrackPrivacy.checker.isTrackingAllowed()) {
                Log.i(TAG, "tracking not allowed, dropped ${event.eventId}")
                return
            }
            uploads.add(event)
            val agent = synchronized(TrackAgent::class.java) { agents[event.appKey] }
            if (agent == null) {
                Log.w(TAG, "no agent for app code '${event.appKey}', ${event.eventId} not uploaded")
                return
            }
            Log.i(TAG, "upload ${event.logTag}/${event.eventId} ${event.params}")
        }
    }
}
