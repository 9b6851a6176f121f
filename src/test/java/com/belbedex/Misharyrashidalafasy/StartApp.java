/*
 * Runs one activity of the app under Robolectric and prints the visible text of its screen as an
 * indented outline. It builds the launch intent, creates the activity through its full startup,
 * and gives a shared AndroidHost time to run background work. It then reports the title, walks the
 * view tree from the decor view, and names any activity the screen started. The host is
 * constructed before the activity and run after it, so the listed services are in place when the
 * screen starts.
 */
package com.belbedex.Misharyrashidalafasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches an activity of the app under Robolectric, as Android would, and prints what the
 * screen shows. -Dactivity=ClassName picks the screen (default: the manifest's launcher);
 * -Dwait=ms lets started services and network work run first (default 3000). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost(180000, AudioCacheService.class.getName(), AudioService.class.getName());
        String name = System.getProperty("activity", "");
        // An empty property falls back to the launcher intent. A bare name such as "Main" gets the
        // app's package name and a dot prepended, while a name containing a dot is used as given.
        Intent intent = name.isEmpty()
                ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                : new Intent(Intent.ACTION_MAIN).setClassName(host.app, name.contains(".") ? name
                        : host.app.getPackageName() + "." + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views exist before
        // printing.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run(Long.getLong("wait", 3000));
        // Peeking reads the next started intent without consuming it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // The support action bar's title wins when that bar exists; otherwise the window title is
        // used.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("=== " + type.getSimpleName() + ": " + title);
        print(activity.getWindow().getDecorView(), "");
        if (next != null) System.out.println("(started " + next.getComponent() + ")");
    }

    private static void print(View view, String indent) {
        // Any view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only RecyclerView children get numbered "- row" headers and a four-space deeper
            // indent; other groups keep the parent's indent, so ordinary nesting prints flat.
            boolean list = view instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (list) System.out.println(indent + "- row " + (i + 1));
                print(group.getChildAt(i), list ? indent + "    " : indent);
            }
        }
    }
}
