package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response wrapper: message, status code, and a category list that starts empty, not null.
 */
public class DashboardCategoryDataList implements Serializable {
    @c(a = "msg")
    public String msg;

    @c(a = "statuscode")
    public int statuscode;

    @c(a = "data")
    public ArrayList<DashboardCategoryData> dashboardCategoryData = new ArrayList<>();
}
