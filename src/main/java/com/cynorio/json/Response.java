/*
 * Generic envelope of a paged web API list: Gson fills meta with the paging numbers and objects
 * with the items of type T. Both the envelope and its Meta can be parcelled; writeToParcel puts
 * meta first and the list second, and the Parcel constructor reads them back in that order.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response<T> implements Parcelable {

    @SerializedName("meta")
    public Meta meta;

    @SerializedName("objects")
    public List<T> objects;

    public Response() {}

    protected Response(Parcel in) {
        this.meta = in.readParcelable(Meta.class.getClassLoader());
        // readList adds into a list it is handed rather than returning one, so an empty ArrayList
        // is made first.
        this.objects = new ArrayList<>();
        in.readList(this.objects, Response.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.meta, flags);
        // writeList goes through writeValue for each element, so T must be a type Parcel can
        // write, such as a Parcelable like Newsletter.
        dest.writeList(this.objects);
    }

    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel source) {
            return new Response(source);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };

    /**
     * offset and totalCount are parcelled as two ints in this order, and read back the same way.
     */
    public static class Meta implements Parcelable {

        @SerializedName("offset")
        public int offset;

        @SerializedName("total_count")
        public int totalCount;

        public Meta() {}

        protected Meta(Parcel in) {
            this.offset = in.readInt();
            this.totalCount = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.offset);
            dest.writeInt(this.totalCount);
        }

        public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
            @Override
            public Meta createFromParcel(Parcel source) {
                return new Meta(source);
            }

            @Override
            public Meta[] newArray(int size) {
                return new Meta[size];
            }
        };
    }
}
