/*
 * Static helpers for the active network's state and an optional price in an ad response.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class MFXUtils {

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static Double getCPM(JSONObject response) {
        // Null distinguishes "no cpm" from a value; a cpm that is not numeric gives NaN from
        // optDouble.
        if (!response.has("cpm")) {
            return null;
        }
        return response.optDouble("cpm");
    }
}
