/*
 * The app's start here: Robolectric stands in for Android. It launches MainActivity from the
 * manifest's MAIN/LAUNCHER intent, as the launcher would, lets the main looper run past the launch
 * screen and prints what the screen then shows. Run: mvn -B -q test -Dtest=StartApp
 */
package com.galtaren.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Builds the activity that the launcher intent names, as Android does from the home screen. */
    static ActivityController<? extends Activity> launch(Bundle saved) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.galtaren.webview");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        return saved == null ? c.setup() : c.setup(saved);
    }

    @Test public void start() throws Exception {
        Activity activity = launch(null).get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(7));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        String line = indent + v.getClass().getSimpleName();
        if (v.getVisibility() != View.VISIBLE) { System.out.println(line + " (hidden)"); return; }
        if (v instanceof WebView) line += " loading " + shadowOf((WebView) v).getLastLoadedUrl();
        if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
        System.out.println(line);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
