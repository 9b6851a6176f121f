/*
 * Settings screen: it places PodcastPreferencesFragment in the layout's content area and uses the
 * layout's toolbar as an action bar with an up arrow. The static getDefaultPlayMode reads the
 * DEFAULT_PLAY_MODE value that the fragment's list preference edits, and falls back to STREAM.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit(); // Display the fragment as the main content.

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the action bar setup below applies only to whatever bar
        // the theme supplies, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setHideOnContentScrollEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a parent activity; the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode default_mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The stored string must be a PlayMode constant name, or valueOf throws
            // IllegalArgumentException.
            default_mode = PlayMode.valueOf(
                    prefs.getString("DEFAULT_PLAY_MODE", default_mode.name()));
        }
        return default_mode;
    }

}
