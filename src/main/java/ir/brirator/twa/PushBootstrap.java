/*
 * Holds push setup shared by the app and the messaging service: one high-importance notification
 * channel, a permission check before posting, FCM token caching and a subscription to one
 * broadcast topic. init runs at startup, and the service calls ensureChannel and
 * refreshTokenAndSubscribe again. The token lives in private shared preferences reached through
 * the application context.
 */
package ir.brirator.twa;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

/** Notification channel, FCM token cache and topic subscription. */
public final class PushBootstrap {
  public static final String CHANNEL_ID = "kalamo_general";
  public static final String TOPIC_ALL = "kalamo_all";
  private static final String PREFS = "brirator_push";
  private static final String KEY_TOKEN = "fcm_token";
  private static final String TAG = "BriratorPush";

  private PushBootstrap() {}

  public static void init(Context context) {
    Context app = context.getApplicationContext();
    ensureChannel(app);
    refreshTokenAndSubscribe(app);
  }

  public static void ensureChannel(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // An existing channel is left untouched, so it is not recreated on each call.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch =
        new NotificationChannel(
            CHANNEL_ID,
            "اعلان‌های جیمینو",
            NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("اطلاع‌رسانی‌های جیمینو");
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
  }

  public static boolean hasNotificationPermission(Context context) {
    // Runtime notification permission exists only from API 33; older versions always count as
    // granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static void refreshTokenAndSubscribe(Context context) {
    Context app = context.getApplicationContext();
    try {
      // The token fetch and the subscription both run asynchronously and report through listeners.
      // An empty or null token is not cached.
      FirebaseMessaging.getInstance()
          .getToken()
          .addOnSuccessListener(
              token -> {
                if (token != null && !token.isEmpty()) {
                  saveToken(app, token);
                  Log.i(TAG, "FCM token ready (" + token.length() + " chars)");
                }
              })
          .addOnFailureListener(e -> Log.w(TAG, "FCM getToken failed", e));
      FirebaseMessaging.getInstance()
          .subscribeToTopic(TOPIC_ALL)
          .addOnSuccessListener(v -> Log.i(TAG, "subscribed topic " + TOPIC_ALL))
          .addOnFailureListener(e -> Log.w(TAG, "topic subscribe failed", e));
    } catch (RuntimeException e) {
      // Catches synchronous failures from FirebaseMessaging.getInstance, such as Firebase not
      // being initialised, so startup and the service do not crash.
      Log.w(TAG, "FCM bootstrap failed", e);
    }
  }

  public static void saveToken(Context context, String token) {
    prefs(context).edit().putString(KEY_TOKEN, token).apply();
  }

  /**
   * Absent and empty values both come back as null.
   */
  public static String getSavedToken(Context context) {
    String t = prefs(context).getString(KEY_TOKEN, "");
    return t == null || t.isEmpty() ? null : t;
  }

  private static SharedPreferences prefs(Context context) {
    // Uses the application context, so callers may pass any context.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
