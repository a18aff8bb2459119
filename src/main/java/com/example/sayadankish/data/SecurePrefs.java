package com.example.sayadankish.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class SecurePrefs {

    private static final String PREF_NAME = "sayadan_secure_prefs";
    private static final String KEY_USER_TOKEN = "user_token";

    /**
     * The preferences are built again on every call. If the master key or encrypted file cannot be
     * set up, null is returned, so the token is neither stored nor read in plain text.
     */
    private static SharedPreferences getEncryptedPreferences(Context context) {
        try {
            // استفاده از AES256_SIV برای رمزنگاری کلیدها و AES256_GCM برای مقادیر
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    context,
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = getEncryptedPreferences(context);
        if (prefs != null) {
            // apply writes in the background, and the caller is never told if the write fails.
            prefs.edit().putString(KEY_USER_TOKEN, token).apply();
        }
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = getEncryptedPreferences(context);
        // This returns null when no token has been saved, or after clearToken.
        return prefs != null ? prefs.getString(KEY_USER_TOKEN, null) : null;
    }

    public static void clearToken(Context context) {
        SharedPreferences prefs = getEncryptedPreferences(context);
        if (prefs != null) {
            prefs.edit().remove(KEY_USER_TOKEN).apply();
        }
    }
}
