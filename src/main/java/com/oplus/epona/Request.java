/*
 * Carries a component name and a Bundle of arguments through a parcel. writeToParcel writes the
 * name and then the bundle, and the private Parcel constructor reads them back in that same order.
 */
package com.oplus.epona;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request for the {@link ResponseHandler} it names, carrying its arguments in a Bundle.
 */
public final class Request implements Parcelable {
    private final String mComponentName;
    private final Bundle mBundle;

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        public Request createFromParcel(Parcel parcel) {
            return new Request(parcel);
        }

        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    public Request(String componentName, Bundle bundle) {
        this.mComponentName = componentName;
        this.mBundle = bundle;
    }

    /**
     * The Bundle is read with this class's loader so that Parcelables of classes visible to it can
     * be rebuilt. Either field may come back null if it was written as null.
     */
    private Request(Parcel parcel) {
        this.mComponentName = parcel.readString();
        this.mBundle = parcel.readBundle(Request.class.getClassLoader());
    }

    public String getComponentName() {
        return this.mComponentName;
    }

    public Bundle getBundle() {
        return this.mBundle;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.mComponentName);
        out.writeBundle(this.mBundle);
    }
}
