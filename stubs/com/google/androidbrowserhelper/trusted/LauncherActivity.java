/*
 * Stand-in for android-browser-helper's LauncherActivity: the served version (2.0.0) lacks members
 * that this app calls (launchTwa, getCustomTabsCallback, createTwaLauncher). Written from this
 * app's callers; the subclass reads and sets the three private fields by reflection.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/** Opens the launching URL as a Trusted Web Activity, then steps aside. */
public class LauncherActivity extends Activity {
  private LauncherActivityMetadata mMetadata;
  private TwaLauncher mTwaLauncher;
  private boolean mBrowserWasLaunched;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mMetadata = LauncherActivityMetadata.parse(this);
    launchTwa();
  }

  /** Coming back once the browser has been launched closes this activity. */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (mBrowserWasLaunched) finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mTwaLauncher != null) mTwaLauncher.destroy();
  }

  /**
   * Unlike the library's LauncherActivity, which also gives the builder the manifest's toolbar and
   * navigation bar colours, this stub sets only display mode, orientation and extra trusted
   * origins.
   */
  protected void launchTwa() {
    TrustedWebActivityIntentBuilder builder =
        new TrustedWebActivityIntentBuilder(getLaunchingUrl())
            .setDisplayMode(getDisplayMode())
            .setScreenOrientation(mMetadata.screenOrientation);
    if (mMetadata.additionalTrustedOrigins != null) {
      builder.setAdditionalTrustedOrigins(mMetadata.additionalTrustedOrigins);
    }
    mTwaLauncher = createTwaLauncher();
    mTwaLauncher.launch(
        builder,
        getCustomTabsCallback(),
        null,
        () -> mBrowserWasLaunched = true,
        getFallbackStrategy());
  }

  /** The intent's data, else the default URL of the manifest. */
  protected Uri getLaunchingUrl() {
    Uri uri = getIntent().getData();
    return uri != null ? uri : Uri.parse(mMetadata.defaultUrl);
  }

  protected TrustedWebActivityDisplayMode getDisplayMode() {
    // This stub always uses the default mode; the library's class takes the display mode from the
    // manifest's meta-data.
    return new TrustedWebActivityDisplayMode.DefaultMode();
  }

  protected CustomTabsCallback getCustomTabsCallback() {
    return new CustomTabsCallback();
  }

  /** Opens the URL in a Custom Tab, with the builder's colours, then runs the callback. */
  protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
    return (context, builder, completionCallback) -> {
      builder.buildCustomTabsIntent().launchUrl(context, builder.getUri());
      if (completionCallback != null) completionCallback.run();
    };
  }

  protected TwaLauncher createTwaLauncher() {
    return new TwaLauncher(this);
  }
}
