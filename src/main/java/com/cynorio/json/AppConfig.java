/*
 * Holds server-supplied app settings: web server host, socket server and port, latest version,
 * release notes, update link and an update-required flag. Gson fills it through the SerializedName
 * keys, and it moves between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order and types, or every later value
 * shifts.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AppConfig implements Parcelable {

    @SerializedName("web_server")
    public String webServer;

    @SerializedName("app_version")
    public int appVersion;

    @SerializedName("server")
    public String server;

    @SerializedName("port")
    public int port;

    @SerializedName("release_notes")
    public String releaseNotes;

    @SerializedName("app_url")
    public String appUrl;

    /**
     * The JSON key update_required fills requireUpdate.
     */
    @SerializedName("update_required")
    public boolean requireUpdate;

    /**
     * A no-argument constructor lets Gson create the object before it sets the fields.
     */
    public AppConfig() {}


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.webServer);
        dest.writeInt(this.appVersion);
        dest.writeString(this.server);
        dest.writeInt(this.port);
        dest.writeString(this.releaseNotes);
        dest.writeString(this.appUrl);
        // The boolean is stored as one byte, 1 for true; the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.requireUpdate ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected AppConfig(Parcel in) {
        this.webServer = in.readString();
        this.appVersion = in.readInt();
        this.server = in.readString();
        this.port = in.readInt();
        this.releaseNotes = in.readString();
        this.appUrl = in.readString();
        this.requireUpdate = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel source) {
            return new AppConfig(source);
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
