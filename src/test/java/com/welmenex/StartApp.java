/*
 * Runs the app under Robolectric against a StandInServer and prints the text that each of the
 * first screens shows. It starts from the package's launch intent and builds each activity. It
 * lets the main looper run for up to three seconds and prints the visible texts of the view tree.
 * It then follows the next activity the app started, and stops after three screens or when no
 * activity was started.
 */
package com.welmenex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.StandInServer;

/**
 * The README's start: the stand-in server, then the app from its manifest (App, then the launcher
 * activity and the screens it opens, on a Persian device), printing what each screen shows. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = TestServer.start();
        System.out.println("stand-in server: " + server.url("{account,service,media}"));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App started: " + app.getClass().getName());
        // The launcher activity, as the manifest declares it; null ends the loop at once.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screens = 0; next != null && screens < 3; screens++) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, so the screen is laid out
            // before it is printed.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // idleFor moves the looper's clock on while the sleep gives background threads real
            // time; the loop ends early once the activity finishes itself.
            for (int i = 0; i < 30 && !activity.isFinishing(); i++) { // up to 3 s of the app's clock
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("== " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView());
            // The activity the app asked to start during this screen's run; null ends the walk.
            next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
