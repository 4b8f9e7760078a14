package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Same wrapper shape as DashboardCategoryDataList, with status categories under data.
 */
public class StatusCategoryDataList implements Serializable {
    @c(a = "msg")
    public String msg;

    @c(a = "statuscode")
    public int statuscode;

    @c(a = "data")
    public ArrayList<StatusCategoryData> statusCategoryData = new ArrayList<>();
}
