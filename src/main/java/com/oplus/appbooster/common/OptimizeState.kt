/*
 * Lists the stages an optimization run can be in, and makes each stage Parcelable by writing its
 * constant name and reading it back by that name.
 */
package com.oplus.appbooster.common

import android.os.Parcel
import android.os.Parcelable

enum class OptimizeState : Parcelable {
    Idle,
    Checking,
    Initialized,
    Optimizing,
    Paused,
    Completed,
    Finished,
    Interrupted,
    Unnecessary,
    ;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<OptimizeState> {
        override fun createFromParcel(parcel: Parcel): OptimizeState {
            // valueOf throws IllegalArgumentException when the string read back matches no
            // constant name.
            return valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<OptimizeState?> {
            return arrayOfNulls(size)
        }
    }
}
