/*
 * Hosts the web app in a WebView and drives its screens from the view model's state: splash,
 * content and no-internet layouts, or a navigation state that loads the home, login or welcome
 * page. Before any page loads, the token saved in SecurePrefs is set as the user_token cookie, or
 * all cookies are cleared if no token is saved. After each page finishes, a user_token cookie from
 * the site is copied back into SecurePrefs. Page script can call the AndroidOTP bridge to start
 * SMS listening or to log out, and a received code is typed into the page's five input fields.
 * Bridge calls and code filling act only while the WebView shows a page whose scheme, host and
 * port match the configured base URL.
 */
package com.example.sayadankish.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.sayadankish.R;
import com.example.sayadankish.data.AppConfig;
import com.example.sayadankish.data.SecurePrefs;
import com.example.sayadankish.utils.LogUtils;
import com.example.sayadankish.utils.SmsReceiver;
import com.example.sayadankish.viewmodel.MainViewModel;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout layoutSplash;
    private LinearLayout layoutNoInternet;
    private Button btnRetry;

    private View dot1, dot2, dot3;

    private SmsReceiver smsReceiver;
    /**
     * Ties the result of the SMS permission request back to this activity in
     * onRequestPermissionsResult.
     */
    private static final int SMS_PERMISSION_REQUEST_CODE = 101;

    private MainViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: views must be found before the animation and observers use them, and the
        // view model and token cookie must exist before checkConnectionAndLoad starts the flow
        // that loads a page.
        initViews();
        startDotAnimation();
        setupViewModel();
        setupWebView();
        setupListeners();

        viewModel.checkConnectionAndLoad();
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        layoutSplash = findViewById(R.id.layoutSplash);
        layoutNoInternet = findViewById(R.id.layoutNoInternet);
        btnRetry = findViewById(R.id.btnRetry);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
    }

    private void startDotAnimation() {
        // Skipped when the layout lacks any of the three dots.
        if (dot1 != null && dot2 != null && dot3 != null) {
            Animation bounce1 = AnimationUtils.loadAnimation(this, R.anim.dot_bounce);
            Animation bounce2 = AnimationUtils.loadAnimation(this, R.anim.dot_bounce);
            Animation bounce3 = AnimationUtils.loadAnimation(this, R.anim.dot_bounce);

            // Offsets of 0, 150 and 300 ms make the dots bounce one after another rather than
            // together.
            bounce1.setStartOffset(0);
            bounce2.setStartOffset(150);
            bounce3.setStartOffset(300);

            dot1.startAnimation(bounce1);
            dot2.startAnimation(bounce2);
            dot3.startAnimation(bounce3);
        }
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // The observer is tied to this activity's lifecycle, so updates arrive only while it is
        // started and stop after it is destroyed.
        viewModel.getViewState().observe(this, state -> {
            LogUtils.debugLog("APP_FLOW", ">>> Current ViewState Changed To: " + state.name());
            switch (state) {
                case SPLASH:
                    layoutSplash.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    layoutNoInternet.setVisibility(View.GONE);
                    break;
                // Navigation states only load a page and leave the layouts as they are; showing
                // the WebView is left to a later CONTENT state.
                case NAVIGATE_HOME:
                    LogUtils.debugLog("APP_FLOW", "Navigating to HOME URL: " + AppConfig.getHomeUrl());
                    loadUrlSafe(AppConfig.getHomeUrl());
                    break;
                case NAVIGATE_LOGIN:
                    LogUtils.debugLog("APP_FLOW", "Navigating to LOGIN URL: " + AppConfig.getLoginUrl());
                    loadUrlSafe(AppConfig.getLoginUrl());
                    break;
                case NAVIGATE_WELCOME:
                    LogUtils.debugLog("APP_FLOW", "Navigating to WELCOME URL: " + AppConfig.getWelcomeUrl());
                    loadUrlSafe(AppConfig.getWelcomeUrl());
                    break;
                case CONTENT:
                    layoutSplash.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    layoutNoInternet.setVisibility(View.GONE);
                    break;
                case NO_INTERNET:
                    layoutSplash.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    layoutNoInternet.setVisibility(View.VISIBLE);
                    break;
            }
        });

        // Mirrors the view model's refreshing flag onto the pull-to-refresh spinner.
        viewModel.getIsRefreshing().observe(this, swipeRefreshLayout::setRefreshing);
    }

    /**
     * Called from setupWebView before any page loads, so the first request already carries the
     * saved token.
     */
    private void checkAndAttachTokenCookie() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            String savedToken = SecurePrefs.getToken(this);
            String targetDomain = AppConfig.getDomain();

            LogUtils.debugLog("TOKEN_CHECK", "Saved Token in SecurePrefs: " + (savedToken != null ? "[present]" : "NULL/EMPTY"));
            LogUtils.debugLog("TOKEN_CHECK", "Target Domain: " + targetDomain);

            // A blank or whitespace-only token counts as none, so the else branch wipes every
            // cookie, including any stale session.
            if (savedToken != null && !savedToken.trim().isEmpty()) {
                // Max-Age 2592000 seconds is 30 days (30 × 86400).
                String cookieValue = "user_token=" + savedToken + "; Domain=" + targetDomain + "; Path=/; Max-Age=2592000; Secure; SameSite=Lax";
                cookieManager.setCookie(AppConfig.getBASE_URL(), cookieValue);
                // Writes the cookie store to storage so the change survives if the process ends.
                cookieManager.flush();
                LogUtils.debugLog("COOKIE_INJECT", "Cookie attached successfully");
            } else {
                LogUtils.debugLog("COOKIE_INJECT", "No saved token found! Clearing cookies...");
                // Null means no callback is wanted when the removal completes.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            }
        } catch (Exception e) {
            LogUtils.debugLog("COOKIE_ERROR", "Error in checkAndAttachTokenCookie: " + e.getMessage());
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Exposes WebAppInterface to page script as window.AndroidOTP; only methods marked
            // @JavascriptInterface can be called from script.
            webView.addJavascriptInterface(new WebAppInterface(), "AndroidOTP");

            checkAndAttachTokenCookie();

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every link loads in this same WebView rather than an outside browser;
                    // returning true tells the WebView the request was handled here.
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LogUtils.debugLog("WEB_PAGE", "Page finished loading: " + url);

                    // Any URL containing login.php, query string included, shows the SMS
                    // permission prompt, or registers the receiver if permission is already
                    // granted.
                    if (url != null && url.contains("login.php")) {
                        checkAndRequestSmsPermission();
                    }

                    CookieManager cookieManager = CookieManager.getInstance();
                    // The cookie string holds the name=value pairs for this URL, separated by
                    // semicolons.
                    String cookies = cookieManager.getCookie(url);
                    LogUtils.debugLog("WEB_COOKIES", "All Raw Cookies on Page: " + (cookies != null ? "[hidden]" : "NONE"));

                    // همگام‌سازی توکن کوکی سایت با حافظه امن دستگاه
                    if (cookies != null && cookies.contains("user_token=")) {
                        // Example: "a=1; user_token=xyz" splits into "a=1" and " user_token=xyz";
                        // after trimming, the second starts with user_token=, so "xyz" is saved.
                        // Only the first match is used.
                        String[] split = cookies.split(";");
                        for (String c : split) {
                            c = c.trim();
                            if (c.startsWith("user_token=")) {
                                String tokenValue = c.substring("user_token=".length());
                                LogUtils.debugLog("COOKIE_SYNC", "Extracted token from Web");
                                SecurePrefs.saveToken(MainActivity.this, tokenValue);
                                break;
                            }
                        }
                    }

                    // Reported for every finished page, the login page included, after the token
                    // has been synced.
                    viewModel.onPageFinished();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failed images, scripts or frames are ignored; only a failed main page
                    // reports an error to the view model.
                    if (request.isForMainFrame()) {
                        LogUtils.debugLog("WEB_ERROR", "Web Resource Error: " + error.getDescription());
                        viewModel.onPageError();
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.debugLog("WEBVIEW_ERROR", "Error setup WebView: " + e.getMessage());
        }
    }

    /**
     * Script calls arrive on a WebView background thread, so each method moves to the UI thread
     * before touching the WebView.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void startSmsListener() {
            runOnUiThread(() -> {
                // The origin is checked on the UI thread when the call runs, so a page from
                // another site cannot trigger the action.
                if (webView == null || !isAppOrigin(webView.getUrl())) {
                    return;
                }
                checkAndRequestSmsPermission();
            });
        }

        @JavascriptInterface
        public void logout() {
            runOnUiThread(() -> {
                if (webView == null || !isAppOrigin(webView.getUrl())) {
                    return;
                }

                // پاک کردن توکن رمزنگاری شده از حافظه دستگاه
                SecurePrefs.clearToken(MainActivity.this);

                // پاک کردن تمامی کوکی‌های سشن سایت
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();

                // Sends the user back to the login page, which now loads with no token or cookies.
                if (webView != null) {
                    webView.loadUrl(AppConfig.getLoginUrl());
                }
            });
        }
    }

    private boolean isAppOrigin(String url) {
        if (url == null) return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.getBASE_URL());
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    private void checkAndRequestSmsPermission() {
        // Without permission, an explanation dialog appears first and only its positive button
        // asks the system; Cancel leaves SMS listening off. With permission, the receiver is
        // registered at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("دسترسی پیامک")
                    .setMessage("برای پر شدن خودکار کد تایید، به دسترسی دریافت پیامک نیاز داریم.")
                    .setPositiveButton("تایید", (dialog, which) ->
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, SMS_PERMISSION_REQUEST_CODE))
                    .setNegativeButton("انصراف", null)
                    .show();
        } else {
            registerSmsReceiver();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was cancelled, so nothing is registered.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerSmsReceiver();
            }
        }
    }

    private void registerSmsReceiver() {
        // One receiver instance is reused, so onDestroy has a single object to unregister.
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
        }
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Only senders holding BROADCAST_SMS, a permission the system holds, can deliver to this
        // receiver; it is exported so the system broadcast can reach it.
        ContextCompat.registerReceiver(this, smsReceiver, filter, Manifest.permission.BROADCAST_SMS, null, ContextCompat.RECEIVER_EXPORTED);

        // پر کردن فیلدهای input1 تا input5 صفحه با ارقام کد دریافتی
        SmsReceiver.bindListener(otp -> runOnUiThread(() -> {
            // Null or empty codes, and pages outside the app origin, are ignored.
            if (webView != null && otp != null && !otp.isEmpty() && isAppOrigin(webView.getUrl())) {
                StringBuilder js = new StringBuilder();
                for (int i = 1; i <= 5; i++) {
                    // All five fields are cleared first, so a shorter code leaves no digits from
                    // an earlier fill; the elements are stored in el1 to el5 for the next loop.
                    js.append("var el").append(i).append(" = document.getElementById('input").append(i).append("'); if (el").append(i).append(") el").append(i).append(".value = ''; ");
                }
                // At most five characters are written, one per field. Example: code 1234 fills
                // input1 to input4 with 1 to 4 and leaves input5 empty, while a seven-digit code
                // drops its last two digits. JSONObject.quote turns each character into a quoted
                // JavaScript string.
                for (int i = 0; i < otp.length() && i < 5; i++) {
                    js.append("if (el").append(i + 1).append(") el").append(i + 1).append(".value = ").append(JSONObject.quote(String.valueOf(otp.charAt(i)))).append("; ");
                }
                webView.evaluateJavascript(js.toString(), null);
                // Then runs the page's own fillOTP hook, if it defines one, so the page can react
                // to the filled fields.
                webView.evaluateJavascript("if (typeof window.fillOTP === 'function') { window.fillOTP(); }", null);
            }
        }));
    }

    /**
     * Load failures are logged rather than thrown, so a bad URL does not crash the state observer.
     */
    private void loadUrlSafe(String url) {
        try {
            if (webView != null) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            LogUtils.debugLog("WEBVIEW_ERROR", "Error loading URL: " + e.getMessage());
        }
    }

    private void setupListeners() {
        // Retry reruns the same connection check that onCreate starts.
        btnRetry.setOnClickListener(v -> viewModel.checkConnectionAndLoad());

        swipeRefreshLayout.setOnRefreshListener(() -> {
            viewModel.refresh();
            // While the no-internet screen shows there is no page to reload, so the connection
            // check runs again instead.
            if (layoutNoInternet.getVisibility() == View.VISIBLE) {
                viewModel.checkConnectionAndLoad();
            } else {
                if (webView != null) webView.reload();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back steps through the WebView history first; only at its start does the default
                // back action run.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback is disabled while dispatching again, so the default back
                    // action runs instead of this callback, and enabled again for when the user
                    // returns to a task that was only moved to the background.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered or was already removed;
        // that exception is ignored.
        if (smsReceiver != null) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception ignored) {}
        }
    }
}
