package com.android.objects;

import com.welralio.tattoodesigns.annotation.JsonKey;

import java.io.Serializable;

/**
 * Status code and message of a server reply, filled from the JSON keys named in the annotations.
 */
public class CommonResponse implements Serializable {
    @JsonKey("statuscode")
    public int statuscode;
    @JsonKey("msg")
    public String message;
}
