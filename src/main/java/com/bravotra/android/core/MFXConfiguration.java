package com.bravotra.android.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration that the SDK fetches from the ad server at load.
 */
public class MFXConfiguration {

    private static MFXConfiguration sInstance = null;

    private JSONObject mConfig = new JSONObject();

    public static synchronized MFXConfiguration sharedInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new MFXConfiguration();
        }
        return sInstance;
    }

    public synchronized void setConfiguration(String json) throws JSONException {
        mConfig = new JSONObject(json);
    }

    /**
     * The default refresh period in seconds, 0 without one.
     */
    public synchronized int getRefreshRateConfig(Context ctx) {
        return mConfig.optInt("refresh_rate", 0);
    }

    public synchronized JSONObject getPublicationForInvh(String invh) {
        JSONObject publications = mConfig.optJSONObject("publications");
        return (publications != null) ? publications.optJSONObject(invh) : null;
    }

    /**
     * The publication's refresh period in seconds, -1 without one.
     */
    public int getPublicationRefreshPeriod(String invh) {
        JSONObject publication = getPublicationForInvh(invh);
        return (publication != null) ? publication.optInt("refresh_period", -1) : -1;
    }
}
