package com.belbedex.Misharyrashidalafasy;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and refreshes list summaries while it is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) throw new RuntimeException(
                "This should be called after super.onCreate.");

        PreferenceScreen screen = this.a.a(d_3, b());

        // Swap in the new screen and request a rebind when it changed
        PreferenceManager manager = this.a;
        // True only when a different screen replaced the previous one. The rebind message is sent
        // only then, and not if one is already queued.
        boolean changed;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        }
        else {
            changed = false;
        }
        if (changed && screen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        // The listener is registered only while resumed and removed in onPause, so no changes are
        // delivered while paused.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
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
        Preference pref = this.a(key);
        // Only list preferences are updated here. Other preference types are ignored.
        if (pref instanceof ListPreference){
            ListPreference list_pref = (ListPreference)pref;
            pref.a(list_pref.f());
        }
    }

}
