/*
 * Wraps a PackageInfo as a Parcelable app entry whose identity is its package name alone. The
 * label and icon are loaded through a PackageManager on demand. Only the package name and
 * PackageInfo go into the parcel, so the optimizing flag and the cached label start fresh after
 * unparcelling.
 */
package com.oplus.appbooster.common

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable

data class AppInfo(
	val packageName: String,
	val packageInfo: PackageInfo,
) : Parcelable {
	constructor(packageInfo: PackageInfo) : this(packageInfo.packageName, packageInfo)

	var optimizing = false
	private var _label: CharSequence? = null

	/**
	 * The first call loads and caches the label, and later calls return the cache whatever
	 * PackageManager is passed.
	 */
	fun label(packageManager: PackageManager) =
		_label ?: packageInfo.applicationInfo.loadLabel(packageManager).also {
			_label = it
		}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Subclasses never equal this class, even with the same package name.
		if (javaClass != other?.javaClass) return false
		other as AppInfo
		return packageName == other.packageName
	}

	override fun hashCode(): Int {
		return packageName.hashCode()
	}

	override fun toString(): String {
		return "AppInfo(packageName=$packageName, packageInfo=$packageInfo)"
	}

	override fun describeContents() = 0

	/**
	 * The write order must match createFromParcel: the string first, then the PackageInfo.
	 */
	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeString(packageName)
		out.writeParcelable(packageInfo, flags)
	}

	companion object {
		@JvmField
		val CREATOR = object : Parcelable.Creator<AppInfo> {
			@Suppress("DEPRECATION")
			override fun createFromParcel(parcel: Parcel) = AppInfo(
				packageName = parcel.readString()!!,
				packageInfo = parcel.readParcelable<PackageInfo>(AppInfo::class.java.classLoader)!!
			)

			override fun newArray(size: Int) = arrayOfNulls<AppInfo>(size)
		}
	}

	/**
	 * The icon is not cached and is loaded on every call.
	 */
	fun icon(packageManager: PackageManager) =
		packageInfo.applicationInfo.loadIcon(packageManager)
}
