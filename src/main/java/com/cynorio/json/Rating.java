/*
 * Holds one rating entry with its two dates as Gson reads it from the web API, and makes it
 * Parcelable so it can be passed between components. The Parcel constructor mirrors writeToParcel
 * field for field: rule, value, charge date, expire date.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Rating implements Parcelable {

    @SerializedName("rule")
    public String rule;

    @SerializedName("value")
    public int value;

    @SerializedName("charge_date")
    public Date chargeDate;

    @SerializedName("expire_date")
    public Date expireDate;

    public Rating() {}

    protected Rating(Parcel in) {
        this.rule = in.readString();
        this.value = in.readInt();
        long tmpChargeDate = in.readLong();
        // Each date is a long of milliseconds, with -1 standing for null as writeToParcel writes
        // it; the two dates must be read in the order they were written.
        this.chargeDate = tmpChargeDate == -1 ? null : new Date(tmpChargeDate);
        long tmpExpireDate = in.readLong();
        this.expireDate = tmpExpireDate == -1 ? null : new Date(tmpExpireDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.rule);
        dest.writeInt(this.value);
        dest.writeLong(this.chargeDate != null ? this.chargeDate.getTime() : -1);
        dest.writeLong(this.expireDate != null ? this.expireDate.getTime() : -1);
    }

    public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel source) {
            return new Rating(source);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };
}
