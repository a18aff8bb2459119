/*
 * Drives MainActivity under Robolectric and checks its behaviour. This covers which of the splash,
 * content and no-internet layouts shows after WebView events, how the user_token cookie and
 * SecurePrefs are kept in step, links, retry, pull-to-refresh, back navigation, and the
 * page-facing "AndroidOTP" interface for logout and SMS codes. setUp installs the keystore and
 * points AppConfig at BASE before each test. launch() then fills the controller, activity, webView
 * and client fields that every helper uses, so no helper may run before launch(). Tests call the
 * WebViewClient callbacks directly, as the WebView would.
 */
package com.example.sayadankish.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.sayadankish.R;
import com.example.sayadankish.data.AppConfig;
import com.example.sayadankish.data.SecurePrefs;
import com.example.sayadankish.stubs.AndroidKeyStoreStub;
import com.example.sayadankish.stubs.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests build the app's page URLs from BASE; any other host, such as other.example, stands for
     * a foreign origin.
     */
    private static final String BASE = "https://127.0.0.1:8443";
    /**
     * The same action is used to send the SMS broadcasts and to ask whether a receiver is
     * registered for them.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every launch(), so a test that launches twice works on the second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /** Keeps every script the page is given, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        /**
         * Scripts are kept in call order; the callback is never invoked, so the activity gets no
         * result from a script.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        // This must be set before launch(), since the pages the activity loads are expected under
        // BASE.
        System.setProperty(AppConfig.BASE_URL_PROPERTY, BASE);
    }

    private void launch() {
        controller = AppStart.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The client comes from the shadow so the tests can call its callbacks directly.
        client = shadowOf(webView).getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Exactly one of the three layouts must be VISIBLE and the other two GONE; INVISIBLE fails.
     * For example, assertShown(R.id.layoutNoInternet) also demands that the splash and the swipe
     * layout are GONE.
     */
    private void assertShown(int shownId) {
        for (int id : new int[] {R.id.layoutSplash, R.id.swipeRefreshLayout, R.id.layoutNoInternet}) {
            assertEquals(id == shownId ? View.VISIBLE : View.GONE, visibility(id));
        }
    }

    /**
     * Only the URL and the main-frame flag vary; the method, gesture, redirect and headers are
     * fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The flag separates a failed sub-resource, such as an image, from a failed page.
     */
    private void loadError(String url, boolean mainFrame) {
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    private static void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null NetworkInfo means there is no active network at all.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static void idle() {
        // This runs the main-thread tasks that are already due, without moving the clock forward;
        // the 5-second splash needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsSplashWithBouncingDots() {
        launch();
        assertShown(R.id.layoutSplash);
        for (int id : new int[] {R.id.dot1, R.id.dot2, R.id.dot3}) {
            Animation bounce = activity.findViewById(id).getAnimation();
            // Each of the three dots must repeat its animation without end.
            assertEquals(Animation.INFINITE, bounce.getRepeatCount());
        }
        // Only dot3's start offset is checked: it is 300 ms.
        assertEquals(300, activity.findViewById(R.id.dot3).getAnimation().getStartOffset());
    }

    @Test
    public void pageStatusSwitchesLayouts() {
        launch();
        // A failed image on a page that is not the main frame must leave the splash in place.
        loadError(BASE + "/logo.png", false);
        assertShown(R.id.layoutSplash);
        client.onPageFinished(webView, BASE + "/welcome.php");
        assertShown(R.id.swipeRefreshLayout);
        // A failed main frame switches to the no-internet layout.
        loadError(BASE + "/dashboard.php", true);
        assertShown(R.id.layoutNoInternet);
        // A later onPageFinished for the failed page must not bring the content back, so the error
        // wins.
        client.onPageFinished(webView, BASE + "/dashboard.php");
        assertShown(R.id.layoutNoInternet);
    }

    @Test
    public void pageCookieTokenIsSaved() {
        launch();
        CookieManager.getInstance().setCookie(BASE, "theme=dark");
        // The theme cookie is there to show that only the user_token value is picked out of the
        // cookie string.
        CookieManager.getInstance().setCookie(BASE, "user_token=from-site");
        client.onPageFinished(webView, BASE + "/dashboard.php");
        assertEquals("from-site", SecurePrefs.getToken(app));
    }

    @Test
    public void startCookieFollowsSavedToken() {
        // A cookie left from an earlier session, with no token saved, must be gone after launch; a
        // null cookie means nothing at all is left for BASE.
        CookieManager.getInstance().setCookie(BASE, "user_token=old-session");
        launch();
        assertNull(CookieManager.getInstance().getCookie(BASE));

        SecurePrefs.saveToken(app, "saved");
        launch();
        // With a saved token, the launch writes it back as the only cookie for BASE.
        assertEquals("user_token=saved", CookieManager.getInstance().getCookie(BASE));
    }

    @Test
    public void followedLinkLoadsInSameWebView() {
        launch();
        // true means the activity handled the URL itself, loading even a foreign host in this
        // WebView rather than handing it to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/x", true)));
        assertEquals("https://maps.example/x", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void retryRunsStartupAgain() {
        // The real network is kept so it can be restored after the offline part.
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // The network is cut before launch so that startup finds none.
        setNetwork(null);
        launch();
        idle();
        assertShown(R.id.layoutNoInternet);

        setNetwork(network);
        activity.findViewById(R.id.btnRetry).performClick();
        idle();
        // Retry starts over from the splash rather than reloading.
        assertShown(R.id.layoutSplash);
        // With no token saved, the welcome page loads only once 5 seconds of splash have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(BASE + "/welcome.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsOrRetries() {
        launch();
        client.onPageFinished(webView, BASE + "/welcome.php");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so the private field is read.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");

        pull.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The spinner stays on until the page finishes loading.
        assertTrue(swipe.isRefreshing());
        client.onPageFinished(webView, BASE + "/welcome.php");
        assertFalse(swipe.isRefreshing());

        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        setNetwork(null);
        // Without a network, a pull shows the no-internet layout instead of reloading.
        pull.onRefresh();
        idle();
        assertShown(R.id.layoutNoInternet);

        setNetwork(network);
        pull.onRefresh();
        idle();
        assertShown(R.id.layoutSplash);
        // Pulling from the no-internet layout restarts from the splash, so the reload count stays
        // at 1.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackInPageThenLeaves() {
        launch();
        shadowOf(webView).pushEntryToHistory(BASE + "/welcome.php");
        shadowOf(webView).pushEntryToHistory(BASE + "/login.php");
        // With two entries in the history, back steps to the earlier page and the activity stays
        // open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(BASE + "/welcome.php", webView.getUrl());
        assertFalse(activity.isFinishing());
        // At the start of the history, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        // From Android 12 a root activity is only moved to the background; the user comes back.
        shadowOf(activity).resetIsFinishing();
        // After being brought back to the foreground, the back handling must still step through
        // the WebView history.
        controller.pause().stop().restart().start().resume();
        shadowOf(webView).pushEntryToHistory(BASE + "/dashboard.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(BASE + "/welcome.php", webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutOnlyFromAppOrigin() {
        SecurePrefs.saveToken(app, "saved");
        launch();
        // This is the object the activity exposes to page scripts as AndroidOTP; calling its
        // methods here stands in for the page calling them.
        MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidOTP");

        webView.loadUrl("https://other.example/dashboard.php");
        // From a foreign origin, logout is ignored: the token stays and nothing is loaded.
        page.logout();
        assertEquals("saved", SecurePrefs.getToken(app));
        assertEquals("https://other.example/dashboard.php", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(BASE + "/dashboard.php");
        page.logout();
        // From BASE, logout clears the token and every cookie for BASE, then opens the login page.
        assertNull(SecurePrefs.getToken(app));
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertEquals(BASE + "/login.php", shadowOf(webView).getLastLoadedUrl());
    }

    private boolean smsReceiverRegistered() {
        // This is true while any receiver matching the SMS action is registered.
        return shadowOf(app).hasReceiverForIntent(new Intent(SMS_RECEIVED));
    }

    @Test
    public void smsListenerAsksForPermissionFirst() {
        launch();
        webView.loadUrl(BASE + "/login.php");
        ((MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidOTP")).startSmsListener();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Asking to listen first shows a dialog; only its positive button leads to the permission
        // request.
        idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECEIVE_SMS, asked[0]);

        // The same request code is passed each time. Empty results (a cancelled request) and a
        // denial must both leave no receiver; only a grant registers one.
        activity.onRequestPermissionsResult(101, asked, new int[0]);
        activity.onRequestPermissionsResult(101, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(smsReceiverRegistered());
        activity.onRequestPermissionsResult(101, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(smsReceiverRegistered());
    }

    /** A 3GPP SMS-DELIVER PDU with a UCS-2 body, as the radio hands it to the system. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The text is two bytes a character, and its byte count is written as one byte. For
        // example, "رمز ورود: 48213" has 15 characters, so the byte count is 30.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // no SMSC, SMS-DELIVER, sender "12345", PID 0, UCS-2, sent 2026-12-18 10:00:00 UTC
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x05, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0x00, 0x08,
                0x62, 0x21, (byte) 0x81, 0x01, 0x00, 0x00, 0x00, (byte) text.length});
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    private void sms(String... parts) {
        byte[][] pdus = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(parts[i]);
        // Each part becomes its own PDU in a single broadcast, the way a message split over
        // several SMS arrives.
        Intent intent = new Intent(SMS_RECEIVED).putExtra("pdus", pdus).putExtra("format", "3gpp");
        // Only receivers holding BROADCAST_SMS-protected delivery get it, and idle() then delivers
        // it on the main thread.
        app.sendBroadcast(intent, Manifest.permission.BROADCAST_SMS);
        idle();
    }

    @Test
    @Config(shadows = ShadowScriptWebView.class)
    public void smsCodeFillsOtpFields() {
        // The permission is granted before launch, so no dialog is involved and the codes below
        // reach the page.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        launch();
        webView.loadUrl(BASE + "/login.php");
        client.onPageFinished(webView, BASE + "/login.php");
        // The custom shadow from @Config is extracted to read every script, not just the last one.
        List<String> scripts = ((ShadowScriptWebView) Shadow.extract(webView)).scripts;

        sms("کد تایید شما: 1234567");
        sms("رمز ورود: 48213");
        // Neither a seven-digit code nor this single-part five-digit message produces any script.
        assertEquals(List.of(), scripts);

        sms("کد تایید شما: 4821");
        String fill = scripts.get(0);
        // The fill script first clears el5, then puts the digits in el1 onward in order; for 4821,
        // el1 gets "4" and el4 gets "1".
        assertTrue(fill.indexOf("el5.value = ''") < fill.indexOf("el1.value = \"4\""));
        // With only four digits, el5 is cleared and is never given a digit.
        assertTrue(fill.contains("el4.value = \"1\"") && !fill.contains("el5.value = \""));
        // Each filled code adds two scripts: the field fill, then the call to window.fillOTP when
        // the page defines it.
        assertEquals("if (typeof window.fillOTP === 'function') { window.fillOTP(); }", scripts.get(1));

        // The two parts are read as one text, so the code 48213 is found and its fifth digit, 3,
        // goes to el5.
        sms("شرکت نمونه", " - رمز ورود: 48213");
        assertTrue(scripts.get(2).contains("el5.value = \"3\""));

        webView.loadUrl("https://other.example/login.php");
        sms("کد تایید شما: 4821");
        // On a foreign origin no scripts are added, so the count stays at the 4 from the two codes
        // filled so far.
        assertEquals(4, scripts.size());

        controller.pause().stop().destroy();
        // Destroying the activity must unregister the SMS receiver.
        assertFalse(smsReceiverRegistered());
    }
}
