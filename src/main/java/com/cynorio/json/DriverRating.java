/*
 * Pairs a driver's call sign with an integer rating, filled by Gson from call_sign and rating and
 * passed on as a Parcelable.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DriverRating implements Parcelable {

    @SerializedName("call_sign")
    public String callSign;

    @SerializedName("rating")
    public int rating;

    public DriverRating() {}

    /**
     * Reads the string first and then the int, matching the order in writeToParcel; swapping
     * either side would corrupt both values.
     */
    protected DriverRating(Parcel in) {
        this.callSign = in.readString();
        this.rating = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.callSign);
        dest.writeInt(this.rating);
    }

    /**
     * Android calls CREATOR to rebuild single objects and arrays of them.
     */
    public static final Parcelable.Creator<DriverRating> CREATOR = new Parcelable.Creator<DriverRating>() {
        @Override
        public DriverRating createFromParcel(Parcel source) {
            return new DriverRating(source);
        }

        @Override
        public DriverRating[] newArray(int size) {
            return new DriverRating[size];
        }
    };
}
