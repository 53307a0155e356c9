/*
 * Launches the web app in a Trusted Web Activity whose toolbar, navigation bar and status bar
 * colours follow a light or dark theme. onCreate paints the launcher window from the stored theme
 * before the base class starts. launchTwa then repeats the base launch itself, reading and writing
 * private LauncherActivity fields by reflection so it can add light and dark colour-scheme
 * parameters. If any reflective step or the custom build throws, it falls back to the stock
 * launch.
 */
package ir.brirator.twa;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.lang.reflect.Field;

/**
 * TWA entry point with light/dark toolbar + system-bar chrome to match the web app theme.
 */
public class BriratorLauncherActivity extends LauncherActivity {
  private static final String TAG = "BriratorTwa";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so the window already has themed bars while the base class
    // prepares the launch. The intent's data URI, or null, is passed to WebThemeStore.isDark.
    applySplashChrome(WebThemeStore.isDark(this, getIntent() != null ? getIntent().getData() : null));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void launchTwa() {
    // Nothing is launched once the activity is finishing.
    if (isFinishing()) {
      return;
    }

    try {
      // The metadata parsed by the base class is private, so it is read by field name. If that
      // field is absent, the exception jumps to the super.launchTwa fallback.
      Field metadataField = LauncherActivity.class.getDeclaredField("mMetadata");
      metadataField.setAccessible(true);
      LauncherActivityMetadata metadata = (LauncherActivityMetadata) metadataField.get(this);

      Uri uri = getLaunchingUrl();
      boolean dark = WebThemeStore.isDark(this, uri);
      applySplashChrome(dark);

      int light = ContextCompat.getColor(this, R.color.chrome_light);
      int darkColor = ContextCompat.getColor(this, R.color.chrome_dark);
      CustomTabColorSchemeParams lightParams =
          new CustomTabColorSchemeParams.Builder()
              .setToolbarColor(light)
              .setNavigationBarColor(light)
              .setNavigationBarDividerColor(Color.TRANSPARENT)
              .build();
      CustomTabColorSchemeParams darkParams =
          new CustomTabColorSchemeParams.Builder()
              .setToolbarColor(darkColor)
              .setNavigationBarColor(darkColor)
              .setNavigationBarDividerColor(Color.TRANSPARENT)
              .build();

      // The night-mode bits of the current configuration pick the default params.
      // COLOR_SCHEME_SYSTEM plus both explicit schemes let the browser switch when the system
      // theme changes.
      boolean systemDark =
          (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
              == Configuration.UI_MODE_NIGHT_YES;

      TrustedWebActivityIntentBuilder intentBuilder =
          new TrustedWebActivityIntentBuilder(uri)
              .setDefaultColorSchemeParams(systemDark ? darkParams : lightParams)
              .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
              .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, lightParams)
              .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, darkParams)
              .setDisplayMode(getDisplayMode())
              .setScreenOrientation(metadata.screenOrientation);

      if (metadata.additionalTrustedOrigins != null) {
        intentBuilder.setAdditionalTrustedOrigins(metadata.additionalTrustedOrigins);
      }

      TwaLauncher twa = createTwaLauncher();
      // Stores this launcher in the base class's private field, so LauncherActivity code that
      // reads that field works with this instance.
      Field twaField = LauncherActivity.class.getDeclaredField("mTwaLauncher");
      twaField.setAccessible(true);
      twaField.set(this, twa);

      twa.launch(
          intentBuilder,
          getCustomTabsCallback(),
          null,
          () -> {
            // Marks the browser as launched before finishing; a failure here is ignored and finish
            // still runs.
            try {
              Field launchedField =
                  LauncherActivity.class.getDeclaredField("mBrowserWasLaunched");
              launchedField.setAccessible(true);
              launchedField.setBoolean(this, true);
            } catch (Exception ignored) {
            }
            finish();
          },
          getFallbackStrategy());
    } catch (Exception e) {
      Log.e(TAG, "custom TWA launch failed; falling back", e);
      super.launchTwa();
    }
  }

  /**
   * Has no effect when the activity has no window yet.
   */
  private void applySplashChrome(boolean dark) {
    Window window = getWindow();
    if (window == null) {
      return;
    }
    int chrome = ContextCompat.getColor(this, dark ? R.color.chrome_dark : R.color.chrome_light);
    window.setStatusBarColor(chrome);
    window.setNavigationBarColor(chrome);

    View decor = window.getDecorView();
    // Sets both the insets controller and the older system-UI flags. Dark clears both light-bar
    // bits so icons draw light on the dark bars; light sets them.
    WindowCompat.setDecorFitsSystemWindows(window, true);
    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
    controller.setAppearanceLightStatusBars(!dark);
    controller.setAppearanceLightNavigationBars(!dark);
    int flags = decor.getSystemUiVisibility();
    int lightFlags =
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    decor.setSystemUiVisibility(!dark ? flags | lightFlags : flags & ~lightFlags);
    // Records the applied theme through WebThemeStore, so each call overwrites the stored choice.
    WebThemeStore.persist(this, dark ? WebThemeStore.DARK : WebThemeStore.LIGHT);
  }
}
