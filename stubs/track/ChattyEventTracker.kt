// Stand-in for the tracking SDK's chatty event recorder (the real SDK is not available): events
// reported past the rate limit are kept here in memory instead of being uploaded.
package track

import android.content.Context
import android.util.Log
import java.util.Collections

class ChattyEventTracker private constructor() {

    /** Events recorded past the limit, in order. */
    val events: MutableList<TrackEventBuilder.TrackEvent> = Collections.synchronizedList(ArrayList())

    fun recordEvent(context: Context, builder: TrackEventBuilder) {
        val event = builder.build()
        Log.d(TAG, "record chatty event ${event.eventId} of ${context.packageName}")
        events.add(event)
    }

    object Holder {
        val instance: ChattyEventTracker = ChattyEventTracker()
    }

    companion object {
        private const val TAG = "OplusTrack-ChattyEventTracker"
    }
}
