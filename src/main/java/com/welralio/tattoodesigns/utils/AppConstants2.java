package com.welralio.tattoodesigns.utils;

/**
 * Request codes and preference keys.
 */
public class AppConstants2 {

    public static final int PERMISSION_CAMERA = 101;
    public static final int PERMISSION_GALLERY = 102;
    public static final int PERMISSION_ALBUM = 103;
    public static final int PERMISSION_TEXT = 104;
    public static final int PERMISSION_DASHBOARD = 105;
    public static final int PERMISSION_EDITOR = 106;
    public static final int ERROR_CODE = 107;
    public static final int READ_WRITE_STORAGE_CODE = 109;

    public static final int REQUEST_ALBUM = 401;
    public static final int REQUEST_DASHBOARD = 402;
    public static final int shareRequestCode = 403;

    public static final String PREF_FCM_TOKEN = "fcm_token";
    public static final String PREF_CHECK_UPDATE = "check_update_";
}
