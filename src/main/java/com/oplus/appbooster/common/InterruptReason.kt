/*
 * Lists the reasons a run can stop, and parcels each reason as its constant name.
 */
package com.oplus.appbooster.common

import android.os.Parcel
import android.os.Parcelable

/* for interrupt reason */
enum class InterruptReason : Parcelable {
    TemperatureCritical, /* too hot */
    TimeLimit, /* limited by time */
    Low_STORAGE_THRESHOLD, /* storage low */
    Unnecessary; /* no need to run */

    class Creator : Parcelable.Creator<InterruptReason> {
        override fun createFromParcel(parcel: Parcel): InterruptReason {
            // valueOf throws on a null string or on a name with no matching constant, so the
            // sender and the receiver need the same enum.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<out InterruptReason?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InterruptReason> = Creator()
    }
}
