/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime. The server's port comes
 * from the otgcamera.cloud.url system property, so that property must be set, or URI.create throws
 * a NullPointerException. print walks the decor view depth-first, and the server is stopped only
 * after the whole tree has printed.
 */
package io.qualetor.otgcamera;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstandin.CloudStandInServer;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: starts the stand-in cloud server where otgcamera.cloud.url
 * points, launches the activity that the launcher intent names and prints each visible view of
 * its screen. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // A relative path, so it resolves against the directory the test runs from.
        File cloudFolder = new File("target/cloud-standin");
        CloudStandInServer server = new CloudStandInServer(cloudFolder,
                URI.create(System.getProperty("otgcamera.cloud.url")).getPort());
        server.start();
        System.out.println("Stand-in cloud server at " + System.getProperty("otgcamera.cloud.url")
                + ", keeping uploads in " + cloudFolder.getAbsolutePath());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher intent names a class that is not an
        // Activity.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // screen is laid out before printing.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        System.out.println("Started " + activityClass.getName());
        print(activity.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (View.NO_ID is -1) print no @name.
        String id = (view.getId() > 0) ? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down adds two spaces; for example, a TextView inside the root's first
                // child prints after four spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
