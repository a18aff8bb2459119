/*
 * Runs the app's startup against a local token-auth server. Each test optionally saves a token,
 * launches MainActivity, lets the splash pass, then checks which page the WebView was asked to
 * load and whether the token is kept. setUp starts a server that accepts only "known-token" on a
 * free port and points AppConfig at it, and tearDown stops it.
 */
package com.example.sayadankish.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.example.sayadankish.R;
import com.example.sayadankish.data.AppConfig;
import com.example.sayadankish.data.SecurePrefs;
import com.example.sayadankish.stubs.AndroidKeyStoreStub;
import com.example.sayadankish.stubs.AppStart;
import com.example.sayadankish.stubs.TokenAuthServer;
import com.example.sayadankish.ui.MainActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The startup job, MainActivity and MainViewModel as the app joins them, against a token-auth server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private TokenAuthServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        // Port 0 lets the system pick any free port.
        server = new TokenAuthServer(0, "known-token");
        System.setProperty(AppConfig.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Returns the URL that the WebView is asked to load once the splash has passed. */
    private String startWith(String savedToken) throws InterruptedException {
        // A null argument starts with no token saved.
        if (savedToken != null) SecurePrefs.saveToken(app, savedToken);
        activity = AppStart.launch().get();
        AppStart.passSplash(activity);
        // This is null when no page was asked for, as on the no-internet layout.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private int noInternetVisibility() {
        return activity.findViewById(R.id.layoutNoInternet).getVisibility();
    }

    @Test
    public void noSavedTokenOpensWelcome() throws Exception {
        assertEquals(server.baseUrl() + "/welcome.php", startWith(null));
    }

    @Test
    public void knownTokenIsSavedAndOpensDashboard() throws Exception {
        assertEquals(server.baseUrl() + "/dashboard.php", startWith("known-token"));
        // An accepted token stays saved.
        assertEquals("known-token", SecurePrefs.getToken(app));
    }

    @Test
    public void unknownTokenIsClearedAndOpensLogin() throws Exception {
        assertEquals(server.baseUrl() + "/login.php", startWith("stale-token"));
        assertNull(SecurePrefs.getToken(app));
    }

    @Test
    public void failedOrUnreadableReplyClearsTokenAndOpensLogin() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            // The server answers in order: this first launch gets an HTTP 500 with a
            // success-looking body, and the second launch below gets a 200 that is not JSON. Both
            // must clear the token and open login.
            web.enqueue(new MockResponse().setResponseCode(500).setBody("{\"status\":true}"));
            web.enqueue(new MockResponse().setBody("<html>maintenance</html>"));
            String base = "http://" + web.getHostName() + ":" + web.getPort();
            // This replaces the URL set in setUp, whose server is still stopped by tearDown.
            System.setProperty(AppConfig.BASE_URL_PROPERTY, base);
            assertEquals(base + "/login.php", startWith("known-token"));
            assertNull(SecurePrefs.getToken(app));
            // The token is saved again here, since the first run cleared it.
            assertEquals(base + "/login.php", startWith("known-token"));
            assertNull(SecurePrefs.getToken(app));
        }
    }

    @Test
    public void unreachableServerShowsNoInternetAndKeepsToken() throws Exception {
        // Closing the server before launch makes the connection fail. Unlike a rejected token,
        // this keeps the token and loads no page.
        server.close();
        assertNull(startWith("known-token"));
        assertEquals(View.VISIBLE, noInternetVisibility());
        assertEquals("known-token", SecurePrefs.getToken(app));
    }

    @Test
    public void noNetworkAtStartShowsNoInternet() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = AppStart.launch().get();
        // A plain idle is enough: without a network, the no-internet layout shows without waiting
        // out the splash.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, noInternetVisibility());
    }
}
