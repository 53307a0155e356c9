/*
 * Stand-in for android-browser-helper's TwaLauncher: the served version (2.0.0) lacks the
 * five-argument launch that this app calls. Written from this app's callers; it hands the work on
 * to androidx.browser.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/** Opens a Trusted Web Activity in the browser that provides Custom Tabs. */
public class TwaLauncher {
  private final Context mContext;
  private CustomTabsServiceConnection mConnection;

  /** Opens the URL some other way when no browser provides Custom Tabs. */
  public interface FallbackStrategy {
    void launch(Context context, TrustedWebActivityIntentBuilder builder, Runnable completionCallback);
  }

  public TwaLauncher(Context context) {
    mContext = context;
  }

  /**
   * Binds the browser's Custom Tabs service, opens a session with {@code customTabsCallback} and
   * launches the builder's intent in it, then runs {@code completionCallback}. Without a provider,
   * or when it can't be bound, {@code fallbackStrategy} launches. No splash screen strategy is
   * supported: the app passes none.
   */
  public void launch(
      TrustedWebActivityIntentBuilder builder,
      CustomTabsCallback customTabsCallback,
      Object splashScreenStrategy,
      Runnable completionCallback,
      FallbackStrategy fallbackStrategy) {
    // This stub takes the default Custom Tabs provider and ignores splashScreenStrategy. The
    // library's TwaLauncher picks a provider that supports Trusted Web Activities first, and can
    // show a splash screen through that argument.
    String provider = CustomTabsClient.getPackageName(mContext, null);
    if (provider != null) {
      mConnection =
          new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
              builder.build(client.newSession(customTabsCallback)).launchTrustedWebActivity(mContext);
              if (completionCallback != null) completionCallback.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
          };
      if (CustomTabsClient.bindCustomTabsService(mContext, provider, mConnection)) return;
      mConnection = null;
    }
    fallbackStrategy.launch(mContext, builder, completionCallback);
  }

  /** Unbinds the browser's service. */
  public void destroy() {
    if (mConnection != null) {
      mContext.unbindService(mConnection);
      mConnection = null;
    }
  }
}
