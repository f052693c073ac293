/*
 * Holds either a result Bundle or, for a failure, an ExceptionInfo built from the throwable.
 * isSuccessful and rethrow look only at the exception field. On a parcel the bundle comes first,
 * followed by a 1 or 0 marker and then the ExceptionInfo when one is present.
 */
package com.oplus.epona;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a {@link Request}: a Bundle, or the exception the far side failed with, carried as
 * an {@link ExceptionInfo}.
 */
public final class Response implements Parcelable {
    private final Bundle mBundle;
    private final ExceptionInfo mExceptionInfo;

    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
        public Response createFromParcel(Parcel parcel) {
            return new Response(parcel);
        }

        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    /**
     * Counts as successful even with a null bundle, because success depends only on the exception
     * field being null.
     */
    public Response(Bundle bundle) {
        this.mBundle = bundle;
        this.mExceptionInfo = null;
    }

    private Response(Throwable throwable) {
        this.mBundle = null;
        this.mExceptionInfo = new ExceptionInfo(throwable);
    }

    private Response(Parcel parcel) {
        this.mBundle = parcel.readBundle(Response.class.getClassLoader());
        this.mExceptionInfo = parcel.readInt() != 0 ? ExceptionInfo.CREATOR.createFromParcel(parcel) : null;
    }

    /**
     * The only way to build a failure. Its bundle is null, so getBundle on a failed response gives
     * null.
     */
    public static Response failure(Throwable throwable) {
        return new Response(throwable);
    }

    public boolean isSuccessful() {
        return this.mExceptionInfo == null;
    }

    public Bundle getBundle() {
        return this.mBundle;
    }

    /**
     * Does nothing for a successful response. Otherwise rebuilds the far side's exception and
     * throws it as itself if it is a tClass, else wrapped in a ParcelableException.
     */
    public <T extends Throwable> void rethrow(Class<T> tClass) throws T {
        if (this.mExceptionInfo != null) {
            ParcelableException exception = ParcelableException.create(this.mExceptionInfo);
            exception.maybeRethrow(tClass);
            // Reached only when maybeRethrow did not throw, so once there is a failure, rethrow
            // always ends with an exception.
            throw exception;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The marker lets a null exception survive the trip, so isSuccessful gives the same answer on
     * both sides.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(this.mBundle);
        if (this.mExceptionInfo != null) {
            out.writeInt(1);
            this.mExceptionInfo.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
    }
}
