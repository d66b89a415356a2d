/*
 * Describes a store item as Gson reads it from the web API, with its price and operation time, and
 * makes it Parcelable. The Parcel constructor reads id, name, description, price and time in the
 * order writeToParcel writes them, so the two must change together.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StoreItem implements Parcelable {

    /**
     * The JSON key "id" lands in itemId here.
     */
    @SerializedName("id")
    public int itemId;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("price")
    public double price;

    @SerializedName("operation_datetime")
    public Date operationDatetime;

    public StoreItem() {}

    protected StoreItem(Parcel in) {
        this.itemId = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.price = in.readDouble();
        long tmpOperationDatetime = in.readLong();
        // -1 stands for a missing time, the same marker writeToParcel writes for null.
        this.operationDatetime = tmpOperationDatetime == -1 ? null : new Date(tmpOperationDatetime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemId);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeDouble(this.price);
        dest.writeLong(this.operationDatetime != null ? this.operationDatetime.getTime() : -1);
    }

    public static final Parcelable.Creator<StoreItem> CREATOR = new Parcelable.Creator<StoreItem>() {
        @Override
        public StoreItem createFromParcel(Parcel source) {
            return new StoreItem(source);
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };
}
