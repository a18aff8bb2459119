package com.example.sayadankish.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;

import com.example.sayadankish.R;
import com.example.sayadankish.data.AppConfig;
import com.example.sayadankish.data.SecurePrefs;
import com.example.sayadankish.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start, not a test: Robolectric plays the device and this class the launcher. With the
 * token-auth stand-in started on -Dknown=token,... and the app pointed at it, it launches
 * MainActivity (with -Dtoken=... saved first through SecurePrefs), lets the splash pass, and prints
 * the app's log and the URL the WebView was asked to load. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AndroidKeyStoreStub.install();
        try (TokenAuthServer server = new TokenAuthServer(0, System.getProperty("known", "").split(","))) {
            System.setProperty(AppConfig.BASE_URL_PROPERTY, server.baseUrl());
            String token = System.getProperty("token");
            if (token != null) {
                SecurePrefs.saveToken(RuntimeEnvironment.getApplication(), token);
            }
            MainActivity activity = launch().get();
            passSplash(activity);
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("WebView asked to load: " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** Starts MainActivity from the launcher's intent, through its whole creation. */
    public static ActivityController<MainActivity> launch() {
        // Each Robolectric test has a new Application, as a new process would, but the view model
        // factory keeps the first one it was given in a static: it is let go here.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Lets the 5-second splash pass, then waits up to 10 s for the token check to end in a page
     * load or the no-internet layout.
     */
    public static void passSplash(MainActivity activity) throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idleFor(Duration.ofSeconds(5));
        WebView webView = activity.findViewById(R.id.webView);
        View noInternet = activity.findViewById(R.id.layoutNoInternet);
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(webView).getLastLoadedUrl() == null && noInternet.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            mainLooper.idle();
        }
    }
}
