/*
 * Gson reads the reply's single message field into this object.
 */
package com.cynorio.json;

import com.google.gson.annotations.SerializedName;

public class StoreItemBuy {

    @SerializedName("message")
    public String message;
}
