/*
 * Turns incoming FCM messages into system notifications and keeps the push token current.
 * onMessageReceived takes the title, body, link and image from the notification payload, with the
 * data map as a fallback. showNotification then builds a tap intent to SplashActivity.
 * pushLaunchUri limits that intent's URI to the web app's host and tags it with channel and
 * version parameters. An optional HTTPS image is downloaded before posting, and token changes go
 * to PushBootstrap.
 */
package ir.brirator.twa;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class BriratorFirebaseMessagingService extends FirebaseMessagingService {
  private static final String TAG = "BriratorFcm";
  /**
   * Lowest notification id; the current time modulo 100000 is added to it, so ids fall in 71001 to
   * 171000 and successive pushes usually stack instead of replacing each other.
   */
  private static final int NOTIF_ID_BASE = 71001;

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Caches the given token first. refreshTokenAndSubscribe then fetches it again asynchronously
    // and repeats the topic subscription.
    PushBootstrap.saveToken(this, token);
    PushBootstrap.refreshTokenAndSubscribe(this);
    Log.i(TAG, "onNewToken");
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    // Creates the channel if it is absent, since posting below needs CHANNEL_ID to exist.
    PushBootstrap.ensureChannel(this);

    String title = null;
    String body = null;
    RemoteMessage.Notification n = message.getNotification();
    if (n != null) {
      title = n.getTitle();
      body = n.getBody();
    }

    Map<String, String> data = message.getData();
    if (data != null) {
      // Notification-payload values win; a data key is used only when the matching notification
      // field is null or empty.
      if (title == null || title.isEmpty()) title = data.get("title");
      if (body == null || body.isEmpty()) body = data.get("body");
    }

    // A message with neither a title nor a body is dropped silently.
    if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) {
      return;
    }

    String url =
        data != null ? firstNonEmpty(data.get("url"), data.get("link"), data.get("click_url")) : null;
    String imageUrl =
        data != null ? firstNonEmpty(data.get("image_url"), data.get("image")) : null;

    showNotification(
        title != null && !title.isEmpty() ? title : getString(R.string.app_name),
        body != null ? body : "",
        url,
        imageUrl);
  }

  private void showNotification(
      String title, String body, String url, String imageUrl) {
    // Below API 33 this always passes; on later versions nothing is posted without
    // POST_NOTIFICATIONS.
    if (!PushBootstrap.hasNotificationPermission(this)) {
      Log.w(TAG, "notification permission missing; skip show");
      return;
    }
    CustomTabsWarmup.warm(this);

    Uri launch = pushLaunchUri(url);
    Intent open = new Intent(this, SplashActivity.class);
    open.setData(launch);
    // NEW_TASK is needed because the activity is started from a service context, not from an
    // activity.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi =
        PendingIntent.getActivity(
            this, (int) (System.currentTimeMillis() & 0xffff), open, flags);

    NotificationCompat.Builder b =
        new NotificationCompat.Builder(this, PushBootstrap.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_brirator)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);

    // Downloads the image on the calling thread. When a bitmap comes back, the big-text style is
    // replaced by a picture style, and bigLargeIcon(null) hides the large icon in the expanded
    // view.
    Bitmap big = fetchBitmap(imageUrl);
    if (big != null) {
      b.setLargeIcon(big);
      b.setStyle(
          new NotificationCompat.BigPictureStyle()
              .bigPicture(big)
              .bigLargeIcon((Bitmap) null)
              .setSummaryText(body));
    }

    try {
      int id = NOTIF_ID_BASE + (int) (System.currentTimeMillis() % 100000);
      NotificationManagerCompat.from(this).notify(id, b.build());
    } catch (SecurityException se) {
      Log.w(TAG, "notify blocked", se);
    }
  }

  private Uri pushLaunchUri(String url) {
    // Anything that is not HTTPS, including a missing link, opens the home page tagged as a push
    // launch.
    if (url == null || !url.startsWith("https://")) {
      return Uri.parse("https://webapp.example/?channel=direct&utm_medium=push&app_vc="
          + BuildConfig.VERSION_CODE);
    }
    Uri raw = Uri.parse(url);
    if (!"webapp.example".equalsIgnoreCase(raw.getHost())
        || (raw.getPort() != -1 && raw.getPort() != 443)
        || raw.getUserInfo() != null) {
      return Uri.parse("https://webapp.example/?channel=direct&utm_medium=push&app_vc="
          + BuildConfig.VERSION_CODE);
    }

    // Incoming channel, token and version parameters are dropped and replaced by the app's own.
    Uri.Builder out = raw.buildUpon().clearQuery();
    boolean hasChannel = false;
    boolean hasMedium = false;
    // Worked case: ?x=1&fcm_token=t&utm_medium=email becomes
    // ?x=1&utm_medium=email&channel=direct&app_vc=165, since the existing utm_medium suppresses
    // the default one.
    for (String name : raw.getQueryParameterNames()) {
      if ("fcm_token".equals(name) || "app_vc".equals(name) || "channel".equals(name)) {
        continue;
      }
      if ("channel".equals(name)) hasChannel = true;
      if ("utm_medium".equals(name)) hasMedium = true;
      for (String value : raw.getQueryParameters(name)) {
        out.appendQueryParameter(name, value);
      }
    }
    if (!hasChannel) {
      out.appendQueryParameter("channel", BuildConfig.STORE_CHANNEL);
    }
    if (!hasMedium) {
      out.appendQueryParameter("utm_medium", "push");
    }
    out.appendQueryParameter("app_vc", String.valueOf(BuildConfig.VERSION_CODE));
    return out.build();
  }

  private static String firstNonEmpty(String... parts) {
    if (parts == null) return null;
    for (String p : parts) {
      if (p != null) {
        String t = p.trim();
        if (!t.isEmpty()) return t;
      }
    }
    return null;
  }

  private static Bitmap fetchBitmap(String urlStr) {
    // Only HTTPS URLs are fetched, with 5 s connect and 8 s read timeouts. A non-200 status, an
    // undecodable stream or any exception gives null, so the notification goes out text-only.
    if (urlStr == null || !urlStr.startsWith("https://")) return null;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(8000);
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      try (InputStream in = conn.getInputStream()) {
        return BitmapFactory.decodeStream(in);
      }
    } catch (Exception e) {
      Log.w(TAG, "push image failed", e);
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
