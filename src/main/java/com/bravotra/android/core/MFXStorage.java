/*
 * Singleton holding the request params shared by every ad, as one JSONObject. A load calls the
 * setters one after another and then ControllerEngine serialises the object with getRequestParams.
 * Values survive between loads and are replaced key by key, so a setter that writes null is how a
 * value from an earlier load is cleared. Writes go through the synchronized put, and the string
 * snapshot is synchronized too.
 */
package com.bravotra.android.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request params sent with each load, kept as one JSON object. A param set to null is dropped.
 */
public class MFXStorage {

    private static MFXStorage sInstance = null;

    private final JSONObject mParams = new JSONObject();

    public static synchronized MFXStorage sharedInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new MFXStorage();
        }
        return sInstance;
    }

    /**
     * A snapshot string; later setter calls do not change a string already returned.
     */
    public synchronized String getRequestParams() {
        return mParams.toString();
    }

    /**
     * JSONObject rejects values such as NaN or infinite doubles; the error is only logged and the
     * key keeps its previous value.
     */
    private synchronized void put(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            DLog.e("BravotraSDK", "dbg: ### request param " + key + ": " + e.getMessage());
        }
    }

    public void setBasicParams(Context ctx, String adapterName) {
        put("app", ctx.getPackageName());
        put("os_version", Build.VERSION.RELEASE);
        put("device_model", Build.MODEL);
        put("adapter", adapterName);
        // Uses the cached id without refreshing. The listener runs synchronously, so and_id and
        // dnt are stored before setBasicParams returns.
        BravotraSettings.getInstance(ctx).getAndDvId(ctx, false, new BravotraSettings.Listener() {
            @Override
            public void onFinish(String and_id, boolean do_not_track) {
                put("and_id", and_id);
                put("dnt", do_not_track);
            }
        });
    }

    public void setBannerParams(int w, int h, String invh) {
        put("w", w);
        put("h", h);
        put("invh", invh);
    }

    /**
     * The newest last known location of any enabled provider, when the app may read it.
     */
    public void setLocationParams(Context ctx) {
        Location best = null;
        // Either permission is enough to read last known locations.
        if ((ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, and each may still return null.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix wins: a fix at time 1000 is replaced by one at time 1500,
                // whatever the provider.
                if ((l != null) && ((best == null) || (l.getTime() > best.getTime()))) {
                    best = l;
                }
            }
        }
        // Without permission or a fix, both keys are set to null and removed, so coordinates from
        // an earlier load are not sent again.
        put("lat", (best != null) ? best.getLatitude() : null);
        put("lon", (best != null) ? best.getLongitude() : null);
    }

    /**
     * The IAB TCF values that the app's consent tool keeps in the default SharedPreferences.
     */
    public void setGDPRParams(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // When gdprApplies is absent the key is removed instead of being sent as 0.
        put("gdpr", prefs.contains("IABTCF_gdprApplies") ? prefs.getInt("IABTCF_gdprApplies", 0) : null);
        put("gdpr_consent", prefs.getString("IABTCF_TCString", null));
    }
}
