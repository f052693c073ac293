/*
 * Carries an optimization state, three app lists and an optional app being optimized across a
 * Parcel. writeToParcel writes the state, then each list as a count followed by its entries, then
 * a presence flag and the optional app. createFromParcel reads the same fields in the same order,
 * so any change to one side must be made on the other as well.
 */
package com.oplus.appbooster.common

import android.os.Parcel
import android.os.Parcelable

data class ServiceInfo(
    val state: OptimizeState,
    val appList: List<AppInfo> = emptyList(),
    val optimizable: List<AppInfo> = emptyList(),
    val optimized: List<AppInfo> = emptyList(),
    val optimizingApp: AppInfo?
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceInfo> {
            override fun createFromParcel(parcel: Parcel): ServiceInfo {
                val state = OptimizeState.CREATOR.createFromParcel(parcel)
                val appListSize = parcel.readInt()
                val appList = ArrayList<AppInfo>(appListSize).apply {
                    repeat(appListSize) {
                        add(AppInfo.CREATOR.createFromParcel(parcel))
                    }

                }
                val optimizableSize = parcel.readInt()
                val optimizable = ArrayList<AppInfo>(optimizableSize).apply {
                    repeat(optimizableSize) {
                        add(AppInfo.CREATOR.createFromParcel(parcel))
                    }

                }
                val optimizedSize = parcel.readInt()
                val optimized = ArrayList<AppInfo>(optimizedSize).apply {
                    repeat(optimizedSize) {
                        add(AppInfo.CREATOR.createFromParcel(parcel))
                    }

                }
                // A flag of 0 yields null; any other value means an AppInfo record follows.
                val optimizingApp =
                    if (parcel.readInt() == 0) null else AppInfo.CREATOR.createFromParcel(parcel)
                return ServiceInfo(state, appList, optimizable, optimized, optimizingApp)
            }

            override fun newArray(size: Int): Array<ServiceInfo?> {
                return arrayOfNulls(size)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        state.writeToParcel(dest, flags)
        // For a two-app list, the int 2 is written and then both AppInfo records, which is how the
        // reader knows how many entries to read.
        dest.writeInt(appList.size)
        appList.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(optimizable.size)
        optimizable.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(optimized.size)
        optimized.forEach { it.writeToParcel(dest, flags) }
        // The run block returns Unit, which is never null, so the elvis branch writes 0 only when
        // optimizingApp itself is null.
        optimizingApp?.run {
            dest.writeInt(1)
            writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
    }
}
