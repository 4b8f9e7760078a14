package com.android.objects;

import com.welralio.tattoodesigns.cd.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wrapper holding stories under data, alongside message and status code.
 */
public class StatusDataList implements Serializable {
    @c(a = "msg")
    public String msg;

    @c(a = "statuscode")
    public int statuscode;

    @c(a = "data")
    public ArrayList<StatusData> statusData = new ArrayList<>();
}
