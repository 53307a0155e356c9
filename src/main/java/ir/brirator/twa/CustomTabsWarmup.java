/*
 * Keeps one process-wide Custom Tabs connection and uses it to pre-load the web app's home and
 * pricing pages. warm binds to the default provider on the first call. The connection callback
 * stores the client, opens a session and prefetches, and later warm calls just prefetch again. All
 * static state is read and written under the class lock, which the callbacks also take.
 */
package ir.brirator.twa;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the Custom Tabs service, warms it up and prefetches likely URLs so TWA launch is faster.
 * Safe no-op if Custom Tabs provider is unavailable.
 */
public final class CustomTabsWarmup {
  private static CustomTabsClient client;
  private static CustomTabsSession session;
  /**
   * True only between a started bind and its connect or failure; it stops a second bind while one
   * is pending.
   */
  private static boolean binding;

  private CustomTabsWarmup() {}

  /**
   * Safe to call repeatedly, from any thread. It prefetches once connected, waits while a bind is
   * pending, and binds otherwise.
   */
  public static synchronized void warm(Context context) {
    Context app = context.getApplicationContext();
    if (client != null) {
      prefetchLikelyUrls();
      return;
    }
    if (binding) return;

    String pkg = CustomTabsClient.getPackageName(app, null);
    // With no Custom Tabs provider installed, nothing is bound and the call returns silently.
    if (pkg == null) return;

    binding = true;
    boolean ok =
        CustomTabsClient.bindCustomTabsService(
            app,
            pkg,
            new CustomTabsServiceConnection() {
              @Override
              public void onCustomTabsServiceConnected(
                  ComponentName name, CustomTabsClient c) {
                synchronized (CustomTabsWarmup.class) {
                  client = c;
                  binding = false;
                  // warmup(0) passes no flags.
                  client.warmup(0);
                  session = client.newSession(new CustomTabsCallback());
                  prefetchLikelyUrls();
                }
              }

              @Override
              public void onServiceDisconnected(ComponentName name) {
                synchronized (CustomTabsWarmup.class) {
                  // Clearing state here lets the next warm call bind again.
                  client = null;
                  session = null;
                  binding = false;
                }
              }
            });
    // A refused bind resets the flag so a later call can retry.
    if (!ok) binding = false;
  }

  private static void prefetchLikelyUrls() {
    if (session == null) return;
    List<Bundle> others = new ArrayList<>(1);
    Bundle pricing = new Bundle();
    pricing.putParcelable(CustomTabsService.KEY_URL, pricing());
    others.add(pricing);
    // Home is the primary hint; pricing goes in the list of other likely URLs.
    session.mayLaunchUrl(home(), null, others);
  }

  private static Uri home() {
    return Uri.parse("https://webapp.example/?channel=direct");
  }

  private static Uri pricing() {
    return Uri.parse("https://webapp.example/pricing?channel=direct");
  }
}
