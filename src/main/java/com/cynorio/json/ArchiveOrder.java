/*
 * An archived order, parsed from JSON by Gson and passed between components as a Parcelable. It
 * carries an id, a pickup address, a list of destinations, a date, a price, a state string and a
 * comment. The Parcel constructor reads the fields in the same order writeToParcel writes them. A
 * null date travels as -1.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArchiveOrder implements Parcelable {

    @SerializedName("id")
    public int orderId;

    @SerializedName("address")
    public String address;

    @SerializedName("destinations")
    public List<String> destinations;

    @SerializedName("date")
    public Date date;

    @SerializedName("price")
    public double price;

    @SerializedName("state")
    public String state;

    @SerializedName("comment")
    public String comment;


    /**
     * Gson uses this no-argument constructor before it fills the fields.
     */
    public ArchiveOrder() {}

    private ArchiveOrder(Parcel in) {
        this.orderId = in.readInt();
        this.address = in.readString();
        // readList fills an existing list, so one is created first. A null list written by
        // writeList comes back as an empty list, not null.
        this.destinations = new ArrayList<>();
        in.readList(this.destinations, String.class.getClassLoader());

        // -1 stands for a null date, so a timestamp of exactly -1 ms would also come back as null.
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.price = in.readDouble();
        this.state = in.readString();
        this.comment = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.orderId);
        dest.writeString(this.address);
        // Order must match the constructor: int, string, list, long, double, string, string.
        dest.writeList(this.destinations);
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeDouble(this.price);
        dest.writeString(this.state);
        dest.writeString(this.comment);
    }

    public static final Parcelable.Creator<ArchiveOrder> CREATOR = new Parcelable.Creator<ArchiveOrder>() {
        @Override
        public ArchiveOrder createFromParcel(Parcel source) {
            return new ArchiveOrder(source);
        }

        @Override
        public ArchiveOrder[] newArray(int size) {
            return new ArchiveOrder[size];
        }
    };
}
