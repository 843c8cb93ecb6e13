/*
 * Stand-in for the system's part in starting the app, under Robolectric: starts the netdiag
 * stand-in, delivers BOOT_COMPLETED, opens the launcher activity that the manifest names and
 * prints the screen's controls with their text and enabled state.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Netdiag daemon = new Netdiag(Environment.getExternalStorageDirectory(),
                new File(app.getDataDir(), "netdiag"), Long.getLong("netdiag.lowSpaceMb", 50));
        daemon.start();
        try {
            // Robolectric lets the app's own context send this broadcast. On a device
            // BOOT_COMPLETED is a protected broadcast, and an ordinary app that sends it gets a
            // SecurityException.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            System.out.println(screen.getTitle());
            print(screen.getWindow().getDecorView());
        } finally {
            daemon.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            TextView control = (TextView) view;
            CharSequence text = control.getText().length() > 0 ? control.getText() : control.getHint();
            System.out.println(view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + " \"" + text + "\" "
                    + (view.isEnabled() ? "enabled" : "disabled"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
