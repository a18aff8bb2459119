/*
 * Checks that SecurePrefs keeps the token only in encrypted form in the "sayadan_secure_prefs"
 * file, and gives it back or clears it. It also checks that, when the AndroidKeyStore provider is
 * missing, nothing readable is saved and reading gives null.
 */
package com.example.sayadankish.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.example.sayadankish.stubs.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    @Test
    public void tokenIsStoredEncryptedReadBackAndCleared() {
        AndroidKeyStoreStub.install();
        Context app = RuntimeEnvironment.getApplication();
        SecurePrefs.saveToken(app, "secret-token-42");

        // The stored entries are read as one string, so a match on either the raw value or the key
        // name anywhere in the file fails the test.
        String file = app.getSharedPreferences("sayadan_secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("secret-token-42") || file.contains("user_token"));
        assertEquals("secret-token-42", SecurePrefs.getToken(app));

        SecurePrefs.clearToken(app);
        assertNull(SecurePrefs.getToken(app));
    }

    @Test
    public void tokenIsNotKeptInPlainTextWhenKeystoreFails() {
        // Security providers are global to the JVM, which is why the other tests call install()
        // before they run.
        Security.removeProvider("AndroidKeyStore");
        Context app = RuntimeEnvironment.getApplication();
        SecurePrefs.saveToken(app, "secret-token-42");

        String file = app.getSharedPreferences("sayadan_secure_prefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("secret-token-42"));
        assertNull(SecurePrefs.getToken(app));
    }
}
