/*
 * Keeps a light or dark theme in private SharedPreferences and normalizes any value to "dark" or
 * "light", with light as the default. isDark prefers a theme query parameter on the launch URI and
 * saves it, otherwise it reads the stored value.
 */
package ir.brirator.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Persists the light/dark web theme for native chrome (status bar). */
final class WebThemeStore {

    static final String DARK = "dark";
    static final String LIGHT = "light";

    private static final String PREF = "brirator.web_theme";
    private static final String KEY = "theme";

    private WebThemeStore() {}

    static String savedTheme(Context context) {
        String saved = prefs(context).getString(KEY, LIGHT);
        // Any stored value other than dark, in any case, reads as light.
        return DARK.equalsIgnoreCase(saved) ? DARK : LIGHT;
    }

    /** A theme in the launch URI takes priority over the last persisted theme. */
    static boolean isDark(Context context, Uri launchUri) {
        String fromUri = themeFromUri(launchUri);
        if (fromUri != null) {
            persist(context, fromUri);
            return DARK.equals(fromUri);
        }
        return DARK.equals(savedTheme(context));
    }

    static void persist(Context context, String theme) {
        String normalized = DARK.equalsIgnoreCase(theme) ? DARK : LIGHT;
        // apply writes to disk in the background but updates the in-memory prefs at once, so a
        // savedTheme call right after sees the new value.
        prefs(context).edit().putString(KEY, normalized).apply();
    }

    static String themeFromUri(Uri uri) {
        if (uri == null) return null;
        String theme = uri.getQueryParameter("theme");
        if (DARK.equalsIgnoreCase(theme)) return DARK;
        if (LIGHT.equalsIgnoreCase(theme)) return LIGHT;
        // A missing or unrecognized value gives null, so isDark falls back to the stored theme.
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
