/*
 * Runs a cold start under Robolectric by resolving the launch intent from the package manager and
 * building that activity. It then answers the consent dialog if one is showing and builds the
 * activity the first one asked to start. Finally it walks that activity's view tree and prints
 * every visible text view with its text and hint.
 */
package com.norretro.skylabpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric as Android would: the launcher activity, the consent dialog
 * (agree), then prints what the main screen shows. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so code that reads the device ID sees the same
        // fixed value on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ab1e2c3d4f60718");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry; if there is none, launcher is
        // null and this line throws.
        Class<? extends Activity> start =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity secret = Robolectric.buildActivity(start, launcher).setup().get();

        // Null when no dialog was shown during this run, for example when consent was already
        // given, so the click is skipped.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            TextView content = consent.findViewById(R.id.tv_content);
            System.out.println("[consent] " + content.getText());
            consent.findViewById(R.id.tv_agree).performClick();
        }
        // Robolectric records the intent but does not start the activity, so the next lines build
        // it by hand; a null intent here throws.
        Intent next = shadowOf(secret).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the tasks posted to the main looper, so content filled in asynchronously is on
        // screen before printing.
        ShadowLooper.idleMainLooper();
        System.out.println("[" + main.getClass().getSimpleName() + "]");
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        // The visibility test covers only the text view itself, so a visible text view inside a
        // GONE parent is still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence hint = ((TextView) view).getHint();
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (hint != null ? " (" + hint + ")" : ""));
        }
        // Depth-first: children are visited in index order, so output follows layout order; Button
        // and EditText print too, being TextView subclasses.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
