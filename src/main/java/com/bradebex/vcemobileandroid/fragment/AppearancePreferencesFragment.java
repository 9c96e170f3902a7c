/*
 * Shows the appearance settings screen, inflated from XML. The framework's preference machinery
 * stores and reads the values.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bradebex.vcemobileandroid.R;

/**
 * Shows the appearance settings screen, built entirely from the appearance_preferences XML resource.
 */
public class AppearancePreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate, which sets up the preference manager that the inflation
        // needs.
        addPreferencesFromResource(R.xml.appearance_preferences);
    }
}
