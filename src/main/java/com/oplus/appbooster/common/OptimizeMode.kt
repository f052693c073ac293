/*
 * Describes an optimization run as optional count and time limits plus a bit flag saying which
 * limits apply. create() derives the flag from which limits are positive. The Parcelable code
 * writes and reads int, long, int in the same order, so writeToParcel and Creator must change
 * together.
 */
package com.oplus.appbooster.common

import android.os.Parcel
import android.os.Parcelable

/* mode for optimize */
data class OptimizeMode(
    val limitCount: Int = -1,
    val limitSeconds: Long = -1,
    val flag: Int
) : Parcelable {
    fun isNormalMode() = flag == MODE_NORMAL
    /**
     * The infix and binds tighter than >, so this is (flag and 1) > 0; flag 3 gives true here and
     * in isTimeLimit().
     */
    fun isCountLimit() = flag and MODE_COUNT_LIMIT > 0
    fun isTimeLimit() = flag and MODE_TIME_LIMIT > 0
    fun isCountAndTimeLimit() = isCountLimit() && isTimeLimit()

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(limitCount)
        out.writeLong(limitSeconds)
        out.writeInt(flag)
    }

    class Creator : Parcelable.Creator<OptimizeMode> {
        override fun createFromParcel(parcel: Parcel): OptimizeMode {
            return OptimizeMode(
                parcel.readInt(),
                parcel.readLong(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<OptimizeMode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val MODE_NORMAL = 0
        const val MODE_COUNT_LIMIT = 1 shl 0
        const val MODE_TIME_LIMIT = 1 shl 1

        @JvmField
        val CREATOR: Parcelable.Creator<OptimizeMode> = Creator()

        fun create(limitCount: Int = -1, limitSeconds: Long = -1) = when {
            limitCount > 0 && limitSeconds > 0 -> OptimizeMode(
                limitCount,
                limitSeconds,
                MODE_COUNT_LIMIT or MODE_TIME_LIMIT
            )
            // A count-only mode keeps limitSeconds as passed, so create(5, 0) yields (5, 0,
            // MODE_COUNT_LIMIT), not -1 seconds.
            limitCount > 0 -> OptimizeMode(limitCount, limitSeconds, MODE_COUNT_LIMIT)
            limitSeconds > 0 -> OptimizeMode(limitCount, limitSeconds, MODE_TIME_LIMIT)
            else -> OptimizeMode(-1, -1, MODE_NORMAL)
        }
    }
}
