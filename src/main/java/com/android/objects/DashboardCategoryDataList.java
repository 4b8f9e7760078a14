/*
 * Gson-mapped response envelope holding a message, a status code and the dashboard categories
 * found under the data key.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DashboardCategoryDataList implements Serializable {
    @SerializedName("msg")
    public String msg;

    @SerializedName("statuscode")
    public int statuscode;

    /**
     * Starts empty, so the list is non-null when the response has no data key.
     */
    @SerializedName("data")
    public ArrayList<DashboardCategoryData> dashboardCategoryData = new ArrayList<>();
}
