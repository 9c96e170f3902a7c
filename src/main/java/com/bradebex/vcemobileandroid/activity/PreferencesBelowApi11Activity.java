/*
 * Shows the behavior and appearance preferences together on one screen, built from XML resources
 * in onCreate. The action bar Up button closes the screen, and other items go to the superclass.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.VceMobilePreferenceActivity;

public class PreferencesBelowApi11Activity extends VceMobilePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void loadPreferences() {
        // Each call appends to the same screen, so behavior preferences come first and appearance
        // preferences follow.
        addPreferencesFromResource(R.xml.behavior_preferences_with_title);
        addPreferencesFromResource(R.xml.appearance_preferences_with_title);
    }
}
