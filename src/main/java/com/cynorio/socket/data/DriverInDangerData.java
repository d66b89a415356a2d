/*
 * Carries a status, a driver id and an optional driver name and car text, both as a MessagePack
 * record and as an Android Parcelable. The Parcel constructor and writeToParcel must handle the
 * four fields in the same order, and CREATOR is what Android calls to rebuild single instances and
 * arrays from a Parcel.
 */
package com.cynorio.socket.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class DriverInDangerData implements Parcelable {

    @Index(0)
    public int status;

    @Index(1)
    public int driverId;

    @Index(2)
    @Optional
    public String driverName;

    @Index(3)
    @Optional
    public String driverCar;

    public DriverInDangerData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, int, string, string. Reordering either
     * side silently shifts values into the wrong fields.
     */
    public DriverInDangerData(Parcel in) {
        this.status = in.readInt();
        this.driverId = in.readInt();
        this.driverName = in.readString();
        this.driverCar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.status);
        parcel.writeInt(this.driverId);
        parcel.writeString(this.driverName);
        parcel.writeString(this.driverCar);
    }

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<DriverInDangerData> CREATOR = new Creator<DriverInDangerData>() {
        @Override
        public DriverInDangerData createFromParcel(Parcel in) {
            return new DriverInDangerData(in);
        }

        @Override
        public DriverInDangerData[] newArray(int size) {
            return new DriverInDangerData[size];
        }
    };
}
