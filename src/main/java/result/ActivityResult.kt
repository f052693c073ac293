package result

import android.content.Intent

/**
 * The raw result of an activity started for a result: its result code and result intent.
 */
data class ActivityResult(val intent: Intent?, val resultCode: Int)
