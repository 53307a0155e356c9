/*
 * Test stand-in for the phone's browser, a host that is not here: a Custom Tabs service that records
 * what it is asked, registered with Robolectric's package manager as the handler of web links.
 */
package ir.brirator.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Records what the app asks of the browser. */
public class BrowserStandIn extends CustomTabsService {
  /**
   * The package that TwaLaunchTest expects on the Trusted Web Activity intent.
   */
  static final String PACKAGE = "org.example.browser";
  /**
   * Static, because the instance that Robolectric creates is never seen by the tests. install sets
   * these back to zero.
   */
  static int warmups;
  static int sessions;
  /** Each mayLaunchUrl call: the URL, then the other likely URLs. */
  static final List<List<Uri>> mayLaunch = new ArrayList<>();

  /** Installs the browser and hands its service to bindService; clears the app's warm-up state. */
  static void install() throws ReflectiveOperationException {
    // CustomTabsClient finds a provider by looking for a package that handles http(s) VIEW intents
    // and also exports a service for ACTION_CUSTOM_TABS_CONNECTION. Both are registered here.
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    ComponentName browser = new ComponentName(PACKAGE, PACKAGE + ".Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    pm.addActivityIfNotPresent(browser);
    pm.addIntentFilterForActivity(browser, web);
    ComponentName service = new ComponentName(PACKAGE, BrowserStandIn.class.getName());
    pm.addServiceIfNotPresent(service);
    pm.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
    // Robolectric does not start services on bind. This maps the component to the binder of a live
    // instance, so bindService hands that binder to the caller's connection.
    shadowOf(app).setComponentNameAndServiceForBindService(
        service, Robolectric.setupService(BrowserStandIn.class).onBind(new Intent()));
    // Static state lasts longer than one test, so every install starts the counts and records from
    // empty.
    warmups = 0;
    sessions = 0;
    mayLaunch.clear();
    resetWarmup();
  }

  /** CustomTabsWarmup keeps its connection in static fields, which outlive a test. */
  static void resetWarmup() throws ReflectiveOperationException {
    for (String name : new String[] {"client", "session", "binding"}) {
      Field field = CustomTabsWarmup.class.getDeclaredField(name);
      field.setAccessible(true);
      // binding is a primitive boolean, and setting null on it would throw
      // IllegalArgumentException, so it gets false; the other two fields are set to null.
      field.set(null, "binding".equals(name) ? (Object) false : null);
    }
  }

  @Override
  protected boolean warmup(long flags) {
    // Returning true reports the warm-up as accepted; each call is counted for the tests.
    warmups++;
    return true;
  }

  @Override
  protected boolean newSession(CustomTabsSessionToken token) {
    // Accepting matters: false would make CustomTabsClient.newSession give null instead of a
    // session.
    sessions++;
    return true;
  }

  @Override
  protected boolean mayLaunchUrl(
      CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
    List<Uri> urls = new ArrayList<>();
    urls.add(url);
    // Each other likely URL sits in its bundle under KEY_URL. For warm's call the list comes out
    // as [home, pricing].
    for (Bundle other : otherLikelyBundles) urls.add(other.getParcelable(KEY_URL));
    mayLaunch.add(urls);
    return true;
  }

  @Override
  protected Bundle extraCommand(String commandName, Bundle args) {
    // The remaining callbacks refuse every request or return nothing.
    return null;
  }

  @Override
  protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) {
    return false;
  }

  @Override
  protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) {
    return false;
  }

  @Override
  protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) {
    return RESULT_FAILURE_DISALLOWED;
  }

  @Override
  protected boolean validateRelationship(
      CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
    return false;
  }

  @Override
  protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) {
    return false;
  }
}
