package ir.brirator.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.ScreenOrientation;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.content.ContextCompat;

import com.google.androidbrowserhelper.trusted.TwaLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** TWA launch and Custom Tabs warm-up, against a stand-in browser. */
@RunWith(RobolectricTestRunner.class)
public class TwaLaunchTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** As SplashActivity starts it. */
  private static <T extends Activity> ActivityController<T> launch(Class<T> type, String url) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setData(Uri.parse(url));
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    // Binding delivers onServiceConnected through the main looper, so the Trusted Web Activity
    // intent is only started after this idle.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private int color(int id) {
    // Resolves the colour resource against the app, so the expected values follow the resources.
    return ContextCompat.getColor(app, id);
  }

  @Test
  public void darkLaunchColoursTheBarsAndOpensTheTwaOnce() throws Exception {
    // Installed before the launch so a Custom Tabs provider is found.
    BrowserStandIn.install();
    String url = "https://webapp.example/?channel=direct&theme=dark";
    ActivityController<BriratorLauncherActivity> controller =
        launch(BriratorLauncherActivity.class, url);
    BriratorLauncherActivity activity = controller.get();

    // theme=dark in the URL colours both system bars and is saved.
    assertEquals(color(R.color.chrome_dark), activity.getWindow().getStatusBarColor());
    assertEquals(color(R.color.chrome_dark), activity.getWindow().getNavigationBarColor());
    assertEquals(WebThemeStore.DARK, WebThemeStore.savedTheme(app));

    Intent twa = shadowOf(app).getNextStartedActivity();
    assertEquals(Uri.parse(url), twa.getData());
    assertEquals(BrowserStandIn.PACKAGE, twa.getPackage());
    assertTrue(twa.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
    // The browser follows the system scheme, so both light and dark colour params are sent and
    // checked below.
    assertEquals(CustomTabsIntent.COLOR_SCHEME_SYSTEM, twa.getIntExtra(CustomTabsIntent.EXTRA_COLOR_SCHEME, -1));
    assertEquals(color(R.color.chrome_light), (int) CustomTabsIntent
        .getColorSchemeParams(twa, CustomTabsIntent.COLOR_SCHEME_LIGHT).toolbarColor);
    assertEquals(color(R.color.chrome_dark), (int) CustomTabsIntent
        .getColorSchemeParams(twa, CustomTabsIntent.COLOR_SCHEME_DARK).navigationBarColor);
    assertNotNull(twa.getBundleExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE));
    assertEquals(ScreenOrientation.PORTRAIT,
        twa.getIntExtra(TrustedWebActivityIntentBuilder.EXTRA_SCREEN_ORIENTATION, -1));
    assertEquals(1, BrowserStandIn.sessions);
    assertTrue(activity.isFinishing());

    // Going back to the activity through restart must not launch again; no second intent shows the
    // TWA opens only once.
    controller.pause().stop().restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void lightLaunchWithoutBrowserFallsBackToCustomTab() throws Exception {
    // Nothing is installed, so no Custom Tabs provider is found and the fallback launches.
    String url = "https://webapp.example/?channel=direct&theme=light";
    BriratorLauncherActivity activity = launch(BriratorLauncherActivity.class, url).get();

    assertEquals(color(R.color.chrome_light), activity.getWindow().getStatusBarColor());
    assertEquals(WebThemeStore.LIGHT, WebThemeStore.savedTheme(app));
    Intent tab = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertEquals(Uri.parse(url), tab.getData());
    // The fallback tab has no TWA flag, but it still carries the dark scheme's colours.
    assertFalse(tab.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY));
    assertEquals(color(R.color.chrome_dark), (int) CustomTabsIntent
        .getColorSchemeParams(tab, CustomTabsIntent.COLOR_SCHEME_DARK).toolbarColor);
    assertTrue(activity.isFinishing());
  }

  /** Fails its first TwaLauncher, as an error in the custom launch path would. */
  public static class FailingLauncherActivity extends BriratorLauncherActivity {
    /**
     * Per instance: the first call throws, and any later call on the same activity gets a real
     * launcher from super.
     */
    private boolean failed;

    @Override
    protected TwaLauncher createTwaLauncher() {
      if (!failed) {
        failed = true;
        throw new IllegalStateException("no launcher");
      }
      return super.createTwaLauncher();
    }
  }

  @Test
  public void customLaunchErrorFallsBackToTheBaseLaunch() {
    String url = "https://webapp.example/pricing?theme=light";
    launch(FailingLauncherActivity.class, url);
    // The URL is still started, so the activity recovered from the thrown error with a second
    // launcher.
    assertEquals(Uri.parse(url), shadowOf(app).getNextStartedActivity().getData());
  }

  @Test
  public void warmBindsOnceWarmsUpAndMayLaunchHomeAndPricing() throws Exception {
    BrowserStandIn.install();
    CustomTabsWarmup.warm(app);
    // The bind is still pending, so this call must not bind a second time, as the count of one
    // shows.
    CustomTabsWarmup.warm(app); // while the bind is pending
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    // Idling delivers the connection, and with it the warm-up, the session and the mayLaunchUrl
    // call.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, BrowserStandIn.warmups);
    assertEquals(1, BrowserStandIn.sessions);
    // The first mayLaunchUrl call names the home page, then pricing, each with channel=direct.
    assertEquals(
        Arrays.asList(Uri.parse("https://webapp.example/?channel=direct"),
            Uri.parse("https://webapp.example/pricing?channel=direct")),
        BrowserStandIn.mayLaunch.get(0));

    CustomTabsWarmup.warm(app); // once connected
    // Once connected, a new warm reuses the connection: one more mayLaunchUrl call and still one
    // binding.
    assertEquals(2, BrowserStandIn.mayLaunch.size());
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }

  @Test
  public void warmWithoutBrowserDoesNothingAndAFailedBindMayBeTriedAgain() throws Exception {
    // Only the static warm-up state is cleared; with no browser installed, warm finds no provider
    // and binds nothing.
    BrowserStandIn.resetWarmup();
    CustomTabsWarmup.warm(app);
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

    BrowserStandIn.install();
    // Binds for this action now fail. Both warms below still try, so a failed bind isn't
    // remembered, and nothing ever connects, leaving warmups at 0.
    shadowOf(app).declareActionUnbindable(BrowserStandIn.ACTION_CUSTOM_TABS_CONNECTION);
    CustomTabsWarmup.warm(app);
    CustomTabsWarmup.warm(app);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    assertEquals(0, BrowserStandIn.warmups);
  }
}
