/*
 * Carries one newsletter as Gson fills it from the web API's JSON, and flattens it into a Parcel
 * so it can travel as an Intent extra. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them: id, title, text, date, then the flag.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Newsletter implements Parcelable {

    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("text")
    public String text;

    @SerializedName("date")
    public Date date;

    @SerializedName("read_required")
    public boolean readRequired;

    public Newsletter() {}

    protected Newsletter(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.text = in.readString();
        long tmpDate = in.readLong();
        // -1 is the marker writeToParcel writes for a null date, so both sides must keep the same
        // marker.
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        // The boolean travels as one byte: 1 for true, 0 for false.
        this.readRequired = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeByte(this.readRequired ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<Newsletter> CREATOR = new Parcelable.Creator<Newsletter>() {
        @Override
        public Newsletter createFromParcel(Parcel source) {
            return new Newsletter(source);
        }

        @Override
        public Newsletter[] newArray(int size) {
            return new Newsletter[size];
        }
    };
}
