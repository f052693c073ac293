/*
 * Carries an exception across a Parcel as just its class name and message, dropping stack trace
 * and cause; ParcelableException.create rebuilds a throwable from it.
 */
package com.oplus.epona;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Utility class used to transform exception from/to {@link Parcel}
 */
class ExceptionInfo implements Parcelable {
    private String mName;
    private String mMessage;

    public static final Parcelable.Creator<ExceptionInfo> CREATOR = new Parcelable.Creator<ExceptionInfo>() {
        public ExceptionInfo createFromParcel(Parcel parcel) {
            return new ExceptionInfo(parcel);
        }

        public ExceptionInfo[] newArray(int size) {
            return new ExceptionInfo[size];
        }
    };

    public ExceptionInfo(Throwable throwable) {
        this.mName = throwable.getClass().getName();
        // The message may be null; writeString and readString carry null through.
        this.mMessage = throwable.getMessage();
    }

    /**
     * Reads in the same order writeToParcel writes, name then message; changing one order without
     * the other swaps the fields.
     */
    private ExceptionInfo(Parcel parcel) {
        this.mName = parcel.readString();
        this.mMessage = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public String getName() {
        return this.mName;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.mName);
        out.writeString(this.mMessage);
    }
}
