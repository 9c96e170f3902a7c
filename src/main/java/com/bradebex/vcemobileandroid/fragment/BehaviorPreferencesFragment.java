/*
 * Shows the behavior settings screen by inflating the preferences declared in the
 * behavior_preferences XML resource when the fragment is created.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bradebex.vcemobileandroid.R;

public class BehaviorPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.behavior_preferences);
    }
}
