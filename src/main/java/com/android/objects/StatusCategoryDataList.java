/*
 * Gson-mapped response envelope holding a message, a status code and the status categories under
 * data, which start as an empty list.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StatusCategoryDataList implements Serializable {
    @SerializedName("msg")
    public String msg;

    @SerializedName("statuscode")
    public int statuscode;

    @SerializedName("data")
    public ArrayList<StatusCategoryData> statusCategoryData = new ArrayList<>();
}
