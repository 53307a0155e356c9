/*
 * Starts SplashActivity with the same intents Android would use: the manifest's launcher entry, or
 * a VIEW link resolved through the package manager to the activity declared for it. handOff moves
 * the main looper past the splash delay and refuses the notification permission if it was asked
 * for. It then returns the data URL of the intent that starts BriratorLauncherActivity. PushTest
 * and TwaLaunchTest-style flows reuse these static helpers. The tests check how the query is
 * rebuilt and how the stored theme and push token travel with the URL.
 */
package ir.brirator.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The splash, started as Android starts it, hands the web app's URL on. */
@RunWith(RobolectricTestRunner.class)
public class SplashHandOffTest {
  /**
   * The URL for a plain start: the web app's root with channel, utm_medium=twa and app_vc.
   */
  static final String BASE = "https://webapp.example/?channel=direct&utm_medium=twa&app_vc=165";
  private final Application app = RuntimeEnvironment.getApplication();

  /** The launcher entry of the manifest. */
  static Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    // Resolved from the manifest's MAIN/LAUNCHER filter, so the test follows whatever activity the
    // manifest declares.
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  static SplashActivity startSplash(Intent start) {
    // setup() runs create, start, post-create, resume and makes the activity visible.
    return Robolectric.buildActivity(SplashActivity.class, start).setup().get();
  }

  /**
   * Runs the splash past its animation and the permission question (refused if asked), and returns
   * the URL that it hands to BriratorLauncherActivity.
   */
  static String handOff(SplashActivity splash) {
    // 700 ms must outlast the splash delay; otherwise nothing has been started yet and next below
    // is null.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    // Robolectric records a permission request as a started activity with
    // ACTION_REQUEST_PERMISSIONS. That entry is popped first, so the next pop is the hand-off.
    ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
    if (asked != null) {
      // Only the permission question so far: nothing is handed on before the answer.
      assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
          shadowOf(splash).getNextStartedActivity().getAction());
      assertNull(shadowOf(splash).peekNextStartedActivity());
      splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[] {PackageManager.PERMISSION_DENIED});
    }
    // Each getNextStartedActivity call removes the entry it returns, so started intents come back
    // in the order they were started.
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(BriratorLauncherActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());
    return next.getDataString();
  }

  static String handOff(Intent start) {
    return handOff(startSplash(start));
  }

  /** A web link, sent to the activity that the manifest names for it. */
  private static Intent link(String url) {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    // Flags 0 is enough to match the manifest's filter. If no activity takes the URL, handler is
    // null and the next line throws.
    ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    return view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
  }

  @Test
  public void plainStartTakesTheStoredThemeAndTokenWhenPermissionIsRefused() {
    WebThemeStore.persist(app, "dark");
    PushBootstrap.saveToken(app, "tok 1");
    SplashActivity splash = startSplash(launcherIntent());
    // The dark background and logo come from the theme persisted just above.
    assertEquals(Color.parseColor("#121212"),
        ((ColorDrawable) splash.findViewById(R.id.splashRoot).getBackground()).getColor());
    ImageView logo = splash.findViewById(R.id.splashLogo);
    assertEquals(R.drawable.brirator_logo_on_dark, shadowOf(logo.getDrawable()).getCreatedFromResId());
    // Back is ignored while the splash runs.
    splash.onBackPressed();
    assertFalse(splash.isFinishing());

    // The theme and then the token are appended, and the token's space is encoded: "tok 1" becomes
    // tok%201.
    assertEquals(BASE + "&theme=dark&fcm_token=tok%201", handOff(splash));
  }

  @Test
  public void incomingLinkKeepsItsPathAndRebuildsItsQueryWhenPermissionIsGranted() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    WebThemeStore.persist(app, "dark");
    PushBootstrap.saveToken(app, "tok");
    String url = handOff(link(
        "https://webapp.example/plans/pro?theme=light&channel=sms&app_vc=1&fcm_token=old&ref=a&ref=b"));
    // Worked from the link: channel, app_vc and fcm_token=old are dropped; theme=light and both
    // ref values stay in order; then fcm_token=tok, channel, utm_medium and app_vc are appended.
    // The link's theme wins over the persisted dark one and is saved.
    assertEquals("https://webapp.example/plans/pro?theme=light&ref=a&ref=b"
        + "&fcm_token=tok&channel=direct&utm_medium=twa&app_vc=165", url);
    assertEquals(WebThemeStore.LIGHT, WebThemeStore.savedTheme(app));
  }

  @Test
  public void linkExtrasAreFollowedAndOtherPlacesFallBackToTheBaseUrl() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("https://webapp.example/blog?utm_medium=push&channel=direct&app_vc=165",
        handOff(launcherIntent().putExtra("link", " https://webapp.example/blog?utm_medium=push ")));
    for (String other : new String[] {"https://other.example/plans", "https://webapp.example:8443/plans",
        "https://user@webapp.example/plans"}) {
      // The first argument is the failure message. link(BASE) only picks the target activity;
      // setData then swaps in another host, a port, or user info, and each falls back to BASE with
      // theme=light.
      assertEquals(other, BASE + "&theme=light", handOff(link(BASE).setData(Uri.parse(other))));
    }
  }
}
