/*
 * Describes a driver: balance, rating and rating position, name, phone and car. It nests a Stats
 * object of integer counts and an Earnings object of float amounts, each for the same five
 * periods. All three classes are filled by Gson through SerializedName keys and cross component
 * boundaries as Parcelables. Each class writes and reads its fields in one fixed order. The nested
 * objects go through writeParcelable and readParcelable, which also carry the class name and let a
 * null object round-trip as null.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.msgpack.annotation.Optional;

public class DriverInfo implements Parcelable {

    @SerializedName("balance") public float balance;
    @SerializedName("rating") public int rating;
    @SerializedName("name") public String name;
    @SerializedName("phone") public String phone;
    @SerializedName("car") public String car;
    @SerializedName("stats") public Stats stats;
    @SerializedName("rating_position") public int ratingPosition;
    /**
     * Optional is a msgpack annotation marking the field as optional for msgpack; Gson ignores it,
     * so a missing earnings key simply leaves the field null.
     */
    @SerializedName("earnings") @Optional public Earnings earnings;

    /**
     * Reads in the same order writeToParcel writes: float, int, three strings, Stats, int,
     * Earnings.
     */
    protected DriverInfo(Parcel in) {
        balance = in.readFloat();
        rating = in.readInt();
        name = in.readString();
        phone = in.readString();
        car = in.readString();
        // The Stats class loader lets the Parcel find the nested CREATOR; a null stats written by
        // writeParcelable comes back as null.
        stats = in.readParcelable(Stats.class.getClassLoader());
        ratingPosition = in.readInt();
        earnings = in.readParcelable(Earnings.class.getClassLoader());
    }

    /**
     * Gson creates the object through this constructor before it sets the fields.
     */
    public DriverInfo() {}

    public static final Creator<DriverInfo> CREATOR = new Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel in) {
            return new DriverInfo(in);
        }

        @Override
        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(balance);
        dest.writeInt(rating);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(car);
        // flags pass through unchanged so the nested object sees the same write context.
        dest.writeParcelable(stats, flags);
        dest.writeInt(ratingPosition);
        dest.writeParcelable(earnings, flags);
    }


    /**
     * Integer counts keyed by period: session, week, last_30_days, month and last_month; the five
     * ints go into the Parcel in that order.
     */
    public static class Stats implements Parcelable {

        @SerializedName("session") public int session;
        @SerializedName("week") public int week;
        @SerializedName("last_30_days") public int last30Days;
        @SerializedName("month") public int month;
        @SerializedName("last_month") public int lastMonth;

        public Stats() {}

        /**
         * Reads the five ints in the same order writeToParcel writes them; changing one side alone
         * would mix up the periods.
         */
        protected Stats(Parcel in) {
            session = in.readInt();
            week = in.readInt();
            last30Days = in.readInt();
            month = in.readInt();
            lastMonth = in.readInt();
        }

        public static final Creator<Stats> CREATOR = new Creator<Stats>() {
            @Override
            public Stats createFromParcel(Parcel in) {
                return new Stats(in);
            }

            @Override
            public Stats[] newArray(int size) {
                return new Stats[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(session);
            dest.writeInt(week);
            dest.writeInt(last30Days);
            dest.writeInt(month);
            dest.writeInt(lastMonth);
        }
    }

    /**
     * Float amounts for the same five period keys as Stats, written and read in the same order.
     */
    public static class Earnings implements Parcelable {

        @SerializedName("session") public float session;
        @SerializedName("week") public float week;
        @SerializedName("last_30_days") public float last30Days;
        @SerializedName("month") public float month;
        @SerializedName("last_month") public float lastMonth;

        public Earnings() {}

        /**
         * Reads the five floats in the order writeToParcel writes them.
         */
        protected Earnings(Parcel in) {
            session = in.readFloat();
            week = in.readFloat();
            last30Days = in.readFloat();
            month = in.readFloat();
            lastMonth = in.readFloat();
        }

        public static final Creator<Earnings> CREATOR = new Creator<Earnings>() {
            @Override
            public Earnings createFromParcel(Parcel in) {
                return new Earnings(in);
            }

            @Override
            public Earnings[] newArray(int size) {
                return new Earnings[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(session);
            dest.writeFloat(week);
            dest.writeFloat(last30Days);
            dest.writeFloat(month);
            dest.writeFloat(lastMonth);
        }
    }
}
