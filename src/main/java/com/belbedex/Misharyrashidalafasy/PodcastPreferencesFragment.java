/*
 * Builds the preference screen from XML and keeps each list preference's summary equal to its
 * selected entry. The summary is refreshed on resume and, while the fragment is resumed, on every
 * change to the default SharedPreferences.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires DEFAULT_PLAY_MODE to hold a value that matches one of its entries, since the
        // entry is dereferenced here.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            // Registered in onResume and unregistered in onPause, so changes are only tracked
            // while the screen is in the foreground.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen give null, and non-list preferences fail the
        // instanceof check; both are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference){
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }

}
