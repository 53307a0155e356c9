/*
 * Runs the app's start-up path from end to end and prints each step instead of asserting. It
 * installs BrowserStandIn as the browser, starts the manifest's launcher activity, grants the
 * permission it asks for, and starts the activity it hands on to. Finally it prints the intent
 * sent to the browser. Every start loads the class named by the intent's component, so the flow
 * follows the manifest and the code rather than fixed class names.
 */
package ir.brirator.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app as Android would, from the launcher entry of its manifest, on Robolectric (the
 * device here), with BrowserStandIn as the phone's browser; prints each hand-off. Not a test:
 * README runs it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static Activity start(Intent intent) throws ClassNotFoundException {
    // asSubclass throws ClassCastException if the named class isn't an Activity.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // The same 700 ms as handOff, long enough to get past the splash delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    return activity;
  }

  @Test
  public void start() throws Exception {
    BrowserStandIn.install();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("Launcher entry: " + launch.getComponent().getClassName());
    Activity splash = start(launch);

    ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
    // This assumes the splash asks; if no request was made, asked is null and this line throws.
    System.out.println("It asks for " + String.join(", ", asked.requestedPermissions) + ": allowed");
    // Pops the permission request so the next pop is the hand-off.
    shadowOf(splash).getNextStartedActivity(); // the permission question
    // Granting before the result is delivered means later permission checks see it as allowed.
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent next = shadowOf(splash).getNextStartedActivity();
    System.out.println("The splash hands on to " + next.getComponent().getClassName() + ":\n  " + next.getData());

    start(next);
    Intent browser = shadowOf(app).getNextStartedActivity();
    System.out.println("The browser (" + browser.getPackage() + ") is asked to open as a Trusted Web Activity:\n  "
        + browser.getData());
  }
}
