/*
 * Shows a themed splash, animates the logo and brand, then opens BriratorLauncherActivity with a
 * built https URL. The theme comes from the launch URI or the saved theme, and sets the root,
 * system bar and logo colors. The animation-end listener and a 600 ms timer both call
 * maybeRequestNotifThenGo, and the notifFlowStarted flag lets only the first call through. That
 * step refreshes the push token, asking for notification permission on API 33+ if needed, then
 * calls goNext. goNext builds the target URL, starts the launcher in a cleared task and finishes
 * the splash.
 */
package ir.brirator.twa;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Splash screen that themes itself, animates the logo and brand, asks for notification permission
 * on API 33+, then opens BriratorLauncherActivity once.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Set once goNext commits to launching, and reset if startActivity throws so a later goNext
     * call can try again.
     */
    private boolean finished;
    /**
     * Set on the first call to maybeRequestNotifThenGo and never cleared, so the animation
     * listener and the delayed post cannot both run the permission step.
     */
    private boolean notifFlowStarted;
    /**
     * Registered in a field initializer so registration happens before the activity starts. The
     * callback ignores the granted flag, so a denial still refreshes the token and moves on.
     */
    private final ActivityResultLauncher<String> notifPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        PushBootstrap.refreshTokenAndSubscribe(this);
                        goNext();
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomTabsWarmup.warm(this);
        PushBootstrap.ensureChannel(this);

        setContentView(R.layout.activity_splash);

        // If the launch URI has a theme parameter, isDark also persists it, so savedTheme in
        // goNext reports the same theme.
        boolean dark = WebThemeStore.isDark(this, getIntent() != null ? getIntent().getData() : null);
        int bg = dark ? Color.BLACK : Color.WHITE;
        // The root gets a softer tone than the pure black or white used for the system bars.
        int webBg = dark ? Color.parseColor("#121212") : Color.parseColor("#FAFAFA");
        View splashRoot = findViewById(R.id.splashRoot);
        if (splashRoot != null) splashRoot.setBackgroundColor(webBg);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        // Light appearance means dark bar icons, so it is enabled only on the light theme.
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);

        ImageView logo = findViewById(R.id.splashLogo);
        TextView brand = findViewById(R.id.splashBrand);
        // Without both views nothing can animate, so the splash skips straight to the notification
        // step.
        if (logo == null || brand == null) {
            // Fallback if intro views disappear.
            maybeRequestNotifThenGo();
            return;
        }

        // Clearing any tint lets the chosen drawable show its own colors.
        ImageViewCompat.setImageTintList(logo, null);
        if (dark) {
            logo.setImageResource(R.drawable.brirator_logo_on_dark);
            brand.setTextColor(Color.WHITE);
        } else {
            logo.setImageResource(R.drawable.brirator_logo);
            brand.setTextColor(Color.parseColor("#111111"));
        }

        // 22 dp converted to pixels; at density 3.0 this gives 66 px for the logo, and the brand
        // starts 66 × 0.55 = 36.3 px low.
        float maxTranslation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
        // These start values match the animators' first frames, so the views never show at full
        // size before the animation begins.
        logo.setAlpha(0f);
        logo.setScaleX(0.55f);
        logo.setScaleY(0.55f);
        logo.setRotation(-8f);
        logo.setTranslationY(maxTranslation);
        brand.setAlpha(0f);
        brand.setTranslationY(maxTranslation * 0.55f);

        AnimatorSet logoIn = new AnimatorSet();
        logoIn.playTogether(
                ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.55f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.55f, 1f),
                ObjectAnimator.ofFloat(logo, View.ROTATION, -8f, 0f),
                ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, maxTranslation, 0f));
        logoIn.setDuration(360);
        // The overshoot lets the scale pass 1 briefly before settling.
        logoIn.setInterpolator(new OvershootInterpolator(1.35f));

        AnimatorSet titleIn = new AnimatorSet();
        titleIn.playTogether(
                ObjectAnimator.ofFloat(brand, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(brand, View.TRANSLATION_Y, maxTranslation * 0.55f, 0f));
        titleIn.setDuration(280);
        // The brand ends at 60 + 280 = 340 ms, before the logo's 360 ms, so the combined set ends
        // at 360 ms.
        titleIn.setStartDelay(60);
        titleIn.setInterpolator(new DecelerateInterpolator(1.6f));

        AnimatorSet sequence = new AnimatorSet();
        sequence.playTogether(logoIn, titleIn);
        sequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                maybeRequestNotifThenGo();
            }
        });
        sequence.start();

        // Backup trigger in case the animation-end callback does not arrive; whichever call comes
        // second returns at the guard.
        getWindow().getDecorView().postDelayed(this::maybeRequestNotifThenGo, 600);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CustomTabsWarmup.warm(this);
    }

    private void maybeRequestNotifThenGo() {
        if (finished || notifFlowStarted || isFinishing() || isDestroyed()) {
            return;
        }
        notifFlowStarted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PushBootstrap.refreshTokenAndSubscribe(this);
            goNext();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            PushBootstrap.refreshTokenAndSubscribe(this);
            goNext();
            return;
        }
        // The answer arrives in notifPermissionLauncher's callback, which continues to goNext.
        notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Uri resolveIncomingLaunchUri() {
        Intent intent = getIntent();
        if (intent == null) return null;
        Uri dataUri = intent.getData();
        if (dataUri != null && "https".equalsIgnoreCase(dataUri.getScheme())) {
            return dataUri;
        }
        String extra = firstNonEmpty(
                intent.getStringExtra("url"),
                intent.getStringExtra("link"),
                intent.getStringExtra("click_url"));
        if (extra != null && extra.startsWith("https://")) {
            return Uri.parse(extra);
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null) {
                String t = v.trim();
                if (!t.isEmpty()) return t;
            }
        }
        return null;
    }

    private void goNext() {
        if (finished || isFinishing() || isDestroyed()) {
            return;
        }
        finished = true;

        String token = PushBootstrap.getSavedToken(this);
        // Default target, used whenever no acceptable incoming link exists.
        String url = "https://webapp.example/?channel=direct&utm_medium=twa&app_vc="
                + BuildConfig.VERSION_CODE
                + "&theme=" + WebThemeStore.savedTheme(this);
        if (token != null && !token.isEmpty()) {
            // Uri.encode escapes the token so it cannot break the query string.
            url += "&fcm_token=" + Uri.encode(token);
        }
        Uri incoming = resolveIncomingLaunchUri();
        // An incoming link replaces the default only if it is https on this host, uses the default
        // port and has no user info.
        if (incoming != null && "https".equalsIgnoreCase(incoming.getScheme())
                && "webapp.example".equalsIgnoreCase(incoming.getHost())
                && (incoming.getPort() == -1 || incoming.getPort() == 443)
                && incoming.getUserInfo() == null) {
            // The path and fragment are kept; the query is rebuilt from the allowed incoming
            // parameters.
            Uri.Builder builder = incoming.buildUpon().clearQuery();
            boolean hasChannel = false, hasMedium = false;
            for (String name : incoming.getQueryParameterNames()) {
                // These names are dropped from the incoming query so the app's own values can be
                // appended below.
                if ("fcm_token".equals(name) || "app_vc".equals(name) || "channel".equals(name)) {
                    continue;
                }
                if ("channel".equals(name)) hasChannel = true;
                if ("utm_medium".equals(name)) hasMedium = true;
                // Every value of a repeated parameter is copied, in order.
                for (String value : incoming.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
            if (token != null && !token.isEmpty()) {
                builder.appendQueryParameter("fcm_token", token);
            }
            if (!hasChannel) {
                builder.appendQueryParameter("channel", BuildConfig.STORE_CHANNEL);
            }
            if (!hasMedium) {
                builder.appendQueryParameter("utm_medium", "twa");
            }
            builder.appendQueryParameter("app_vc", String.valueOf(BuildConfig.VERSION_CODE));
            url = builder.build().toString();
        }

        Intent launcher = new Intent(this, BriratorLauncherActivity.class);
        launcher.setData(Uri.parse(url));
        // Clearing the task keeps the splash off the back stack behind the launcher.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            startActivity(launcher);
        } catch (Exception ignored) {
            // The splash stays open; notifFlowStarted remains set, so the timer or animation will
            // not retry.
            finished = false;
            return;
        }
        finish();
        // Zero resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the splash screen.
    }
}
