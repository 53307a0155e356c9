package ir.brirator.twa;

import android.app.Application;

/** Warms the Custom Tabs provider and sets up push notifications at startup. */
public class BriratorApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Warm switches to the application context, so binding isn't tied to an activity.
    CustomTabsWarmup.warm(this);
    PushBootstrap.init(this);
  }
}
