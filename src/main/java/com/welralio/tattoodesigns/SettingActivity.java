/*
 * Sets the action bar title, enables the up arrow, fills the version line by formatting
 * AppUtils.getAppVersion into a string resource, and treats the up arrow as back.
 */
package com.welralio.tattoodesigns;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.welralio.tattoodesigns.utils.AppUtils;

/**
 * The settings screen of the home screen: the app and its version, with the way back.
 */
public class SettingActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The action bar is absent under a theme without one, so the title and up arrow are set
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.settings_version, AppUtils.getAppVersion(this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the previous screen through the normal back handling instead of starting a
        // new activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
