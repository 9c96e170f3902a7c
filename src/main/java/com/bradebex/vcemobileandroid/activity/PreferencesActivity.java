/*
 * Builds the preference headers from R.xml.preference_headers and, through isValidFragment, lets
 * only fragment classes in the app's own fragment package be opened from them.
 */
package com.bradebex.vcemobileandroid.activity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.VceMobilePreferenceActivity;

import java.util.List;

/**
 * Preference screen from API 11 on: one header per group (behavior, appearance), each opening its
 * preference fragment.
 */
public class PreferencesActivity extends VceMobilePreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any class name outside this package prefix gets false, so neither a header nor an
        // incoming intent can open a fragment class from elsewhere.
        return fragmentName.startsWith("com.bradebex.vcemobileandroid.fragment.");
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
}
