/*
 * A plain holder with public fields and no logic.
 */
package com.android.objects;

import android.graphics.drawable.Drawable;

/**
 * An installed app as AppListAdapter shows it: its name and icon.
 */
public class AppDetails {
    public String app_name;
    public Drawable drawable;
}
