/*
 * Sends analytics events. Subclasses of TrackerBase supply a Context, and their page, click and
 * message methods turn arguments into string pairs that all funnel into trackEvent. trackEvent
 * builds a TrackEventBuilder tagged 131600 and counts repeats of the same key in a sliding time
 * window held by the shared RateLimiter. Events within the limit are uploaded, while excess ones
 * go to ChattyEventTracker. Either task is posted to the TrackDispatcher handler, or queued in
 * pendingTasks when no handler exists yet.
 */
package app.provider

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.LinkedList
import java.util.Queue
import track.ChattyEventTracker
import track.FireWallReport
import track.RateLimiter
import track.RateLimiterHolder
import track.ThreadUtils
import track.TrackDispatcher
import track.TrackEventBuilder

object OPlusTracker {

    /**
     * Every method encodes booleans as "1" or "0" and counts as decimal strings, with
     * optimizedCount sent as countX and leftCount as countY.
     */
    abstract class TrackerBase {

        abstract val context: Context

        //=====================page=====================//
        /**
         * 应用打开时调用
         */
        fun onAppEnter(src: String, autoResume: Boolean = false, optimizedCount: Int = 0, leftCount: Int = 0) {
            Log.i("OPlusTrackProvider", "onAppEnter: ")
            OPlusTracker.trackEvent(
                context,
                "pageExp",
                "src" to src,
                "cont" to if (autoResume) "1" else "0",
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString()
            )
        }

        /**
         * 页面退出时调用
         */
        fun onPageExit(
            src: String,
            reason: String,
            completed: Boolean,
            optimizedCount: Int = 0,
            leftCount: Int = 0,
            resumedMillis: Long,
            createdMillis: Long
        ) {
            Log.i("OPlusTrackProvider", "onPageExit: ")
            // Both millisecond values are sent unchanged as durX and durY; no duration is computed
            // here.
            OPlusTracker.trackEvent(
                context,
                "pageExit",
                "src" to src,
                "rsn" to reason,
                "cplt" to if (completed) "1" else "0",
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString(),
                "durX" to resumedMillis.toString(),
                "durY" to createdMillis.toString()
            )
        }


        /**
         * 页面状态发生变化时调用
         */
        fun onStateChange(type: Int, optimizedCount: Int = 0, leftCount: Int = 0) {
            Log.i("OPlusTrackProvider", "onStateChange: $type")
            OPlusTracker.trackEvent(
                context,
                "pageSta",
                "type" to type.toString(),
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString()
            )
        }
        //=====================page end=====================//

        //=====================click=====================//
        /**
         * 页面内为手动点击
         *
         * @param clickId event id of the click
         * @param completed whether task completed
         */
        fun onClick(clickId: String, src: String, completed: Boolean, optimizedCount: Int = 0, leftCount: Int = 0) {
            Log.i("OPlusTrackProvider", "onClick: $clickId")
            // clickId is used directly as the event id, so each click id gets its own rate-limit
            // key.
            OPlusTracker.trackEvent(
                context,
                clickId,
                "src" to src,
                "cplt" to if (completed) "1" else "0",
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString()
            )
        }

        /**
         * 曝光消息类型
         */
        fun onSendMessage(type: Int, optimizedCount: Int = 0, leftCount: Int = 0) {
            Log.i("OPlusTrackProvider", "onSendMessage: $type")
            OPlusTracker.trackEvent(
                context,
                "msgExp",
                "type" to type.toString(),
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString()
            )
        }

        /**
         * 点击触达消息类型
         */
        fun onClickMessage(type: Int, optimizedCount: Int = 0, leftCount: Int = 0) {
            Log.i("OPlusTrackProvider", "onClickMessage: $type")
            OPlusTracker.trackEvent(
                context,
                "msgClk",
                "type" to type.toString(),
                "countX" to optimizedCount.toString(),
                "countY" to leftCount.toString()
            )
        }
        //=====================click end=====================//
    }

    /**
     * Reports an event under log tag 131600; an event repeated beyond the rate limit
     * goes to the chatty event tracker instead of the normal upload.
     */
    fun trackEvent(
        context: Context,
        eventId: String,
        vararg params: Pair<String, String>
    ) {
        Log.i("OPlusTrackProvider", "onCommon: $eventId")
        // toMap keeps the last value when the same parameter name is passed twice.
        val paramsMap = if (params.isNotEmpty()) {
            params.toMap()
        } else {
            emptyMap()
        }
        paramsMap.forEach {
            Log.d("OPlusTrackProvider", "onCommon: $it")
        }

        val builder = TrackEventBuilder(context)
        builder.logTag = "131600"
        // The tag and event id are set both as builder fields and as ordinary parameters, so they
        // also travel inside the parameter map.
        builder.addParam("logTag", "131600")
        builder.eventId = eventId
        builder.addParam("eventID", eventId)
        builder.addParams(paramsMap)

        // count how often the same event was reported within the limiter's time window
        val key = builder.appKey + "_" + builder.logTag + "_" + builder.eventId
        val rateLimiter: RateLimiter = RateLimiterHolder.instance
        val history = rateLimiter.history
        // A timestamp queue is created the first time a key is seen and stored in the shared
        // history, so later calls append to it.
        var queue: Queue<Long>? = history.get(key)
        if (queue == null) {
            queue = LinkedList()
            history.put(key, queue)
        }
        val now = SystemClock.elapsedRealtime()
        // The current time is added before trimming, so count always includes this event.
        queue.add(now)
        while (true) {
            val oldest = queue.peek()
            // Timestamps strictly older than now minus windowMillis are removed from the front.
            // With a 1000 ms window at now = 5000, a timestamp of 4000 is kept and 3999 is
            // dropped.
            if (oldest == null || oldest >= now - rateLimiter.windowMillis) {
                break
            }
            queue.poll()
        }
        val count = queue.size.toLong()
        val withinLimit = count <= rateLimiter.maxCount
        // Over the limit, a FireWallReport thread starts only at counts 11, 21, 31 and so on, not
        // for every excess event.
        if (!withinLimit && count % 10 == 1L) {
            ThreadUtils.startThread("FireWall", FireWallReport(rateLimiter, key, count))
        }

        if (!withinLimit) {
            val chattyTracker = ChattyEventTracker.Holder.instance
            // With no application context the chatty record is dropped after logging an error, and
            // nothing is uploaded.
            val applicationContext: Context? = builder.context.applicationContext
            if (applicationContext == null) {
                Log.e("OplusTrack-ChattyEventTracker", "context is empty.")
            } else {
                val task = Runnable { chattyTracker.recordEvent(applicationContext, builder) }
                val dispatcher = TrackDispatcher.Holder.instance
                // Holding the dispatcher's monitor makes reading the handler and appending to
                // pendingTasks a single step under one lock.
                synchronized(dispatcher) {
                    val handler = dispatcher.handler
                    if (handler != null) {
                        handler.post(task)
                    } else {
                        dispatcher.pendingTasks.add(task)
                    }
                }
            }
        } else {
            // This catch covers only building and posting the task; upload runs later on the
            // handler, outside this try.
            try {
                val task = Runnable { builder.upload() }
                val dispatcher = TrackDispatcher.Holder.instance
                synchronized(dispatcher) {
                    val handler = dispatcher.handler
                    if (handler != null) {
                        handler.post(task)
                    } else {
                        dispatcher.pendingTasks.add(task)
                    }
                }
            } catch (e: Exception) {
                Log.e("OplusTrack-OplusTrack", e.toString())
            }
        }
    }

}
