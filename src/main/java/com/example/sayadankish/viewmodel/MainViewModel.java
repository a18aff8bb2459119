/*
 * Drives the app's screen state through LiveData. At startup it checks connectivity, waits out a
 * splash delay, then routes by the locally stored token, checking it with a POST to the auth-check
 * URL. The server's reply chooses home or login, and any reply it cannot use clears the stored
 * token. Afterwards the page callbacks switch between CONTENT and NO_INTERNET and drive the
 * refresh indicator. Background paths publish with postValue, while onPageFinished, onPageError
 * and refresh use setValue and so must run on the main thread.
 */
package com.example.sayadankish.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.sayadankish.data.AppConfig;
import com.example.sayadankish.data.NetworkRepository;
import com.example.sayadankish.data.SecurePrefs;
import com.example.sayadankish.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainViewModel extends AndroidViewModel {

    private final NetworkRepository networkRepository;
    /**
     * Starts at SPLASH so observers show the splash before checkConnectionAndLoad posts anything.
     */
    private final MutableLiveData<ViewState> viewState = new MutableLiveData<>(ViewState.SPLASH);
    private final MutableLiveData<Boolean> isRefreshing = new MutableLiveData<>(false);

    // OkHttp client for background token checks
    private final OkHttpClient httpClient = new OkHttpClient();

    public MainViewModel(@NonNull Application application) {
        super(application);
        networkRepository = new NetworkRepository(application);
    }

    public LiveData<ViewState> getViewState() { return viewState; }
    public LiveData<Boolean> getIsRefreshing() { return isRefreshing; }

    /**
     * Each call schedules its own delayed check, so calling it twice can start two token
     * validations.
     */
    public void checkConnectionAndLoad() {
        // 1. STATUS NO_INTERNET: Check if physical network is available
        if (!networkRepository.isNetworkAvailable()) {
            // Returning here skips the splash timer, so no token check happens until this method
            // is called again.
            viewState.postValue(ViewState.NO_INTERNET);
            return;
        }

        // Set Splash state
        viewState.postValue(ViewState.SPLASH);

        // 2. STATUS SPLASH: Show splash screen for 5 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // After 5 seconds, check local preferences for token
            String token = SecurePrefs.getToken(getApplication());
            // A blank or whitespace-only token is treated the same as no token.
            if (token != null && !token.trim().isEmpty()) {
                // 3. If a token exists locally, verify it on the server
                validateTokenOnServer(token);
            } else {
                // 4. STATUS NAVIGATE_WELCOME: If no token, display Welcome screen
                viewState.postValue(ViewState.NAVIGATE_WELCOME);
            }
        }, 5000);
    }

    /**
     * Runs on OkHttp's background thread. A transport failure gives NO_INTERNET and keeps the
     * token. A 2xx reply with status true saves the token and gives NAVIGATE_HOME. A non-2xx
     * reply, a false or missing status, or unparseable JSON clears the token and gives
     * NAVIGATE_LOGIN.
     */
    private void validateTokenOnServer(String token) {
        String authCheckUrl = AppConfig.getAuthCheckUrl();
        LogUtils.debugLog("API_CHECK", "Checking token at URL: " + authCheckUrl);

        FormBody formBody = new FormBody.Builder()
                .add("user_token", token)
                .build();

        Request request = new Request.Builder()
                .url(authCheckUrl)
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The stored token is left in place here, so a later attempt can still validate
                // it.
                LogUtils.debugLog("API_CHECK", "Network Failure: " + e.getMessage());
                // On network exceptions, show No Internet error
                viewState.postValue(ViewState.NO_INTERNET);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A missing body becomes "", which makes the JSONObject constructor throw and so
                // ends in the catch branch that sends the user to login.
                String bodyString = response.body() != null ? response.body().string() : "";
                LogUtils.debugLog("API_CHECK", "HTTP Code: " + response.code());

                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);
                        // A missing status key defaults to false and is handled as an invalid
                        // token.
                        boolean status = jsonObject.optBoolean("status", false);

                        if (status) {
                            LogUtils.debugLog("API_CHECK", "Token Validated Successfully -> NAVIGATE_HOME");
                            // Token is valid, store the token returned by the server
                            String validToken = jsonObject.optString("user_token", token);
                            // If the reply has no user_token, the token that was sent is saved
                            // again.
                            SecurePrefs.saveToken(getApplication(), validToken);
                            viewState.postValue(ViewState.NAVIGATE_HOME);
                        } else {
                            LogUtils.debugLog("API_CHECK", "Token Invalid -> NAVIGATE_LOGIN");
                            SecurePrefs.clearToken(getApplication());
                            viewState.postValue(ViewState.NAVIGATE_LOGIN);
                        }
                    } catch (Exception e) {
                        LogUtils.debugLog("API_CHECK", "JSON Error: " + e.getMessage());
                        SecurePrefs.clearToken(getApplication());
                        viewState.postValue(ViewState.NAVIGATE_LOGIN);
                    }
                } else {
                    LogUtils.debugLog("API_CHECK", "Server Error Unsuccessful Response");
                    SecurePrefs.clearToken(getApplication());
                    viewState.postValue(ViewState.NAVIGATE_LOGIN);
                }
            }
        });
    }

    /**
     * NO_INTERNET is kept if already set, so a page that finishes after an error does not hide the
     * error screen.
     */
    public void onPageFinished() {
        isRefreshing.setValue(false);
        if (viewState.getValue() != ViewState.NO_INTERNET) {
            viewState.setValue(ViewState.CONTENT);
        }
    }

    public void onPageError() {
        isRefreshing.setValue(false);
        viewState.setValue(ViewState.NO_INTERNET);
    }

    /**
     * When online this only raises isRefreshing; onPageFinished or onPageError lowers it again.
     * When offline it goes straight to NO_INTERNET.
     */
    public void refresh() {
        if (networkRepository.isNetworkAvailable()) {
            isRefreshing.setValue(true);
        } else {
            isRefreshing.setValue(false);
            viewState.setValue(ViewState.NO_INTERNET);
        }
    }
}
