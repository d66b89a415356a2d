/*
 * Holds one financial operation: date, numeric type, amount, resulting balance and comment, filled
 * by Gson and passed on as a Parcelable. getSum gives the amount a sign from the type, while the
 * raw sum is what goes into the Parcel. A null date travels as -1.
 */
package com.cynorio.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FinOperation implements Parcelable {
    /**
     * Type codes compared with operation_type; codes 1 and 3 count as deductions in getSum.
     */
    public static final int OPERATION_SUB = 1;
    public static final int OPERATION_ADD = 2;
    public static final int OPERATION_ADVANCE_SUB = 3;
    public static final int OPERATION_ADVANCE_ADD = 4;

    @SerializedName("operation_date") public Date operationDate;
    @SerializedName("operation_type") public int operationType;
    @SerializedName("sum") public float sum;
    @SerializedName("balance") public float balance;
    @SerializedName("comment") public String comment;

    public FinOperation() {}


    protected FinOperation(Parcel in) {
        long tmpOperationDate = in.readLong();
        // -1 stands for a null date, so a timestamp of exactly -1 ms would also read back as null.
        this.operationDate = tmpOperationDate == -1 ? null : new Date(tmpOperationDate);
        this.operationType = in.readInt();
        this.sum = in.readFloat();
        this.balance = in.readFloat();
        this.comment = in.readString();
    }

    public float getBalance() {
        return balance;
    }

    public float getSum() {
        // Types 1 and 3 are negated, so sum 150 with type 1 returns -150; types 2, 4 or any other
        // code return the sum unchanged.
        return operationType == OPERATION_SUB || operationType == OPERATION_ADVANCE_SUB ? -1*sum : sum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.operationDate != null ? this.operationDate.getTime() : -1);
        dest.writeInt(this.operationType);
        // The raw unsigned sum is written, so a Parcel round trip keeps the stored value and
        // getSum still applies the sign.
        dest.writeFloat(this.sum);
        dest.writeFloat(this.balance);
        dest.writeString(this.comment);
    }

    public static final Parcelable.Creator<FinOperation> CREATOR = new Parcelable.Creator<FinOperation>() {
        @Override
        public FinOperation createFromParcel(Parcel source) {
            return new FinOperation(source);
        }

        @Override
        public FinOperation[] newArray(int size) {
            return new FinOperation[size];
        }
    };
}
