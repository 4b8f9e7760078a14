/*
 * Gson data holder for a server reply: a numeric status code and a message text.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommonResponse implements Serializable {
    @SerializedName("statuscode")
    public int statuscode;
    @SerializedName("msg")
    public String message;
}
