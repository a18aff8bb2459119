/*
 * Reports whether a connected network is active by asking the system connectivity service; a
 * missing service counts as offline.
 */
package com.example.sayadankish.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkRepository {

    private final Context context;

    public NetworkRepository(Context context) {
        // Keeps the application context, so a passed-in activity is not held alive.
        this.context = context.getApplicationContext();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
