/*
 * Tests the FCM messaging service and the push setup under Robolectric. Each test builds a
 * RemoteMessage bundle by hand, the way FCM would deliver it, and passes it to the service's
 * onMessageReceived. It then reads what was posted from the shadow NotificationManager. The saved
 * tap intent of each notification is checked, and in one case it is run through
 * SplashHandOffTest.handOff to get the URL that finally goes out. A TLS server on loopback serves
 * a PNG so the big-picture path can run without leaving the machine.
 */
package ir.brirator.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Push set up at app start, push messages and new tokens. FCM's servers are not here: the message
 * or token is handed to the service as FCM would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * Where taps land when the message's link is missing or unusable: the web app's root with
   * channel, utm_medium=push and app_vc.
   */
  private static final String LANDING = "https://webapp.example/?channel=direct&utm_medium=push&app_vc=165";
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  /**
   * JUnit creates a new test object for every test, so each test gets a freshly created service.
   */
  private final BriratorFirebaseMessagingService service =
      Robolectric.setupService(BriratorFirebaseMessagingService.class);

  /** An FCM-style message: a notification payload when title or body is given, then data pairs. */
  private static RemoteMessage message(String title, String body, String... data) {
    Bundle bundle = new Bundle();
    if (title != null || body != null) {
      // This flag marks the bundle as carrying a notification payload; without it
      // RemoteMessage.getNotification() gives null and only the data pairs remain.
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.notification.title", title);
      bundle.putString("gcm.notification.body", body);
    }
    // Data comes as key, value pairs: ("body", "50% off") becomes one entry. An odd count throws
    // ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    return new RemoteMessage(bundle);
  }

  /** Hands the message to the service; returns the notification that it posted, or null. */
  private Notification post(RemoteMessage message) {
    // Clearing first makes get(0) the notification from this message, not one left over from an
    // earlier post in the same test.
    notifications.cancelAll();
    service.onMessageReceived(message);
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    return posted.isEmpty() ? null : posted.get(0);
  }

  private static Intent tapped(Notification n) {
    // The content intent is a PendingIntent; its shadow keeps the Intent that a tap would send.
    return shadowOf(n.contentIntent).getSavedIntent();
  }

  private boolean fcmFailureLogged() {
    // Matches the exact log text under the BriratorPush tag, so changing that message breaks these
    // checks.
    return ShadowLog.getLogsForTag("BriratorPush").stream()
        .anyMatch(log -> log.msg.equals("FCM bootstrap failed"));
  }

  @Test
  public void appStartCreatesTheChannelAndGoesOnWithoutFirebase() {
    // Nothing in the test creates the channel, so it must already exist from the application's
    // start.
    NotificationChannel channel = notifications.getNotificationChannel(PushBootstrap.CHANNEL_ID);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertTrue(channel.shouldVibrate());
    assertTrue(fcmFailureLogged());
  }

  @Test
  public void messageIsPostedAndItsTapHandsTheLinkOn() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The title comes from the notification payload and the body from the data key "body", because
    // the payload body is null. The http image_url still leaves the style as BigText, as the
    // assertion below checks.
    Notification n = post(message("Sale", null, "body", "50% off",
        "url", "https://webapp.example/offers?channel=sms&utm_medium=sms&app_vc=1&fcm_token=x&id=7",
        "image_url", "http://img.example/a.png"));
    assertEquals(PushBootstrap.CHANNEL_ID, n.getChannelId());
    assertEquals(R.drawable.ic_stat_brirator, n.getSmallIcon().getResId());
    assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("50% off", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority);
    // Worked from the sent URL: channel=sms, app_vc=1 and fcm_token=x are dropped; utm_medium=sms
    // and id=7 stay in order; then channel=direct and app_vc=165 are appended. utm_medium is not
    // replaced by push here.
    String link = "https://webapp.example/offers?utm_medium=sms&id=7&channel=direct&app_vc=165";
    assertEquals(SplashActivity.class.getName(), tapped(n).getComponent().getClassName());
    assertEquals(link, tapped(n).getDataString());

    // No token is saved in this test, so the splash hands the link on with no fcm_token added.
    assertEquals(link, SplashHandOffTest.handOff(tapped(n)));
  }

  @Test
  public void httpsImageBecomesTheBigPicture() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // An image host on this machine, over TLS with a test certificate for 127.0.0.1.
    char[] password = "brirator".toCharArray();
    // The same PKCS12 store serves as the server's key and as the client's trust store, so the
    // test certificate is trusted on both ends.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(getClass().getResourceAsStream("/loopback.p12"), password);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/brirator_logo.png"));
    // Port 0 asks the system for any free port; the real port is read back when the URL is built.
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/a.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.start();
    // The default socket factory is static and JVM-wide. It is swapped so that HTTPS connections
    // using it trust the test certificate, and it is restored in finally so the change doesn't
    // leak into other tests.
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    try {
      // An https URL under the data key "image" gives BigPictureStyle, unlike the http image_url
      // in the test above.
      Notification n = post(message("Sale", "50% off",
          "image", "https://127.0.0.1:" + server.getAddress().getPort() + "/a.png"));
      assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(before);
      server.stop(0);
    }
  }

  @Test
  public void otherLinksLandOnTheDefaultAndEmptyOrUnpermittedMessagesPostNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A data-only message: the title falls back to the app name, and the http link under "link"
    // still lands on LANDING.
    Notification dataOnly = post(message(null, null, "body", "Hi", "link", "http://webapp.example/x"));
    assertEquals(app.getString(R.string.app_name), dataOnly.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(LANDING, tapped(dataOnly).getDataString());
    // An empty title with a link on another host still posts, and the tap lands on LANDING.
    assertEquals(LANDING, tapped(post(message("", "Hi", "click_url", "https://other.example/x"))).getDataString());
    // A web-app URL with no query gets channel, utm_medium=push and app_vc appended.
    assertEquals("https://webapp.example/blog?channel=direct&utm_medium=push&app_vc=165",
        tapped(post(message("New", null, "url", "https://webapp.example/blog"))).getDataString());
    // Empty title and body, in both the payload and the data pairs, post nothing.
    assertNull(post(message("", "", "title", "", "body", "")));

    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission denied, even a full message posts nothing.
    assertNull(post(message("Sale", "50% off")));
  }

  @Test
  public void newTokenIsCachedAndCarriedByTheNextHandOff() {
    // The failure log is checked again below, along with the cached token.
    service.onNewToken("tok-1");
    assertEquals("tok-1", PushBootstrap.getSavedToken(app));
    assertTrue(fcmFailureLogged());
    // The saved token is appended as the last query parameter of the plain launcher start.
    assertTrue(SplashHandOffTest.handOff(SplashHandOffTest.launcherIntent()).endsWith("&fcm_token=tok-1"));
  }
}
