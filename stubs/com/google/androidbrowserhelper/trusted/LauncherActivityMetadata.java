/*
 * Stand-in for android-browser-helper's LauncherActivityMetadata: the served version (2.0.0) lacks
 * members that this app calls. Written from this app's callers; only what they use.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.browser.trusted.ScreenOrientation;

import java.util.Arrays;
import java.util.List;

/** The launcher activity's settings, read from its meta-data in the manifest. */
public class LauncherActivityMetadata {
  private static final String PREFIX = "android.support.customtabs.trusted.";

  /** Opened when the activity is started without a URL. */
  public final String defaultUrl;
  /** One of {@link ScreenOrientation}'s values: "portrait", "landscape", else the default. */
  public final int screenOrientation;
  /** From a string array named by the meta-data's resource; null when there is none. */
  public final List<String> additionalTrustedOrigins;

  private LauncherActivityMetadata(Context context, Bundle metaData) {
    defaultUrl = metaData.getString(PREFIX + "DEFAULT_URL");
    String orientation = metaData.getString(PREFIX + "SCREEN_ORIENTATION");
    // Only "portrait" and "landscape" are mapped here. The library's class also maps other
    // orientation names, such as "portrait-primary", and reads many more settings than these
    // three.
    screenOrientation =
        "portrait".equals(orientation) ? ScreenOrientation.PORTRAIT
            : "landscape".equals(orientation) ? ScreenOrientation.LANDSCAPE
            : ScreenOrientation.DEFAULT;
    int origins = metaData.getInt(PREFIX + "ADDITIONAL_TRUSTED_ORIGINS", 0);
    additionalTrustedOrigins =
        origins == 0 ? null : Arrays.asList(context.getResources().getStringArray(origins));
  }

  /** Reads the meta-data of the activity that {@code context} is. */
  public static LauncherActivityMetadata parse(Context context) {
    Bundle metaData = null;
    try {
      metaData =
          context.getPackageManager()
              .getActivityInfo(
                  new ComponentName(context, context.getClass()), PackageManager.GET_META_DATA)
              .metaData;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return new LauncherActivityMetadata(context, metaData != null ? metaData : new Bundle());
  }
}
