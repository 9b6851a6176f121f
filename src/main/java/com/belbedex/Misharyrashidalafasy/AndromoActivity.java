/*
 * Gives every screen one onCreate path: the subclass's setContentView fills the window, the
 * toolbar is installed when the subclass enables it, and the Up arrow follows isParentReachable. A
 * main-looper Handler then posts onDelayedAdLoad once, and onDestroy removes that post, so a
 * screen closed before it runs never loads ads. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady after the subclass has built its views. Up in onOptionsItemSelected either
 * finishes a detail screen or restarts the first listed parent with the clear-top and single-top
 * flags.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and Up arrow, gives the screen
 * its toolbar colours, and schedules the delayed ad load once after the launch.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to: one is listed in activity_000_classes and
     * it is not the screen itself.
     */
    public static class ParentActivityChecker {

        /** navigationStyle is always "material" and is not branched on. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            // A screen with no parent list, or an empty one, has nowhere to go Up to.
            if ((parents == null) || (parents.length == 0)) return false;
            String name = activity.getClass().getName();
            for (String parent : parents) {
                // A screen that lists itself would only restart itself, so any self-match means no
                // Up arrow, even when other parents are also listed.
                if (name.equals(parent)) return false;
            }
            return true;
        }
    }

    /**
     * A main-looper handler, so the posted ad load runs on the UI thread after the messages
     * already queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen looks up its views right after super.onCreate, so the layout is set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a view with the toolbar id keeps the window's own action bar, if
            // the theme has one.
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can be null when the theme has no action bar and no toolbar was set,
        // so the Up arrow is then skipped.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        // Runs once, after the current launch message (create, start, resume).
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette or toolbar image: the swatch is the toolbar's own colour, and -1 for the
        // title colour means "take it from toolbar_theme". The subclass's onCreate has inflated
        // its controls by now.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the post if it has not run yet, so onDelayedAdLoad never reaches a destroyed
        // screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Shows the Up arrow when true. */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by finishing; the others start their parent. */
    protected abstract boolean isDetailActivity();

    /** Class names of the parent screens for Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** -1 means "no colour" for either argument. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

    /** Called once after the launch; the screens load their ads from here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The flag has no effect. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Only the menu is passed to the framework; the inflater is not used either.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String[] parents = getParentClassNamesArray();
            if ((parents != null) && (parents.length > 0)) {
                // Only the first parent is used, and setClassName resolves the stored name inside
                // this app's package, so it must be a full class name.
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP together with SINGLE_TOP reuses a parent already in the task and drops
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Home on a non-detail screen with no parents, get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
