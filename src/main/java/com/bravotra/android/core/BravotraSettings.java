/*
 * Singleton cache of the device's ANDROID_ID and limit_ad_tracking setting. getAndDvId reads them
 * on the first call or when refresh is true, then hands the cached pair to the listener
 * synchronously.
 */
package com.bravotra.android.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The device id (ANDROID_ID) and the user's do-not-track choice, read once and again on refresh.
 */
public class BravotraSettings {

    public interface Listener {
        void onFinish(String and_id, boolean do_not_track);
    }

    private static BravotraSettings sInstance = null;

    private String mAndId = null;
    private boolean mDoNotTrack = false;

    public static synchronized BravotraSettings getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BravotraSettings();
        }
        return sInstance;
    }

    public void getAndDvId(Context ctx, boolean refresh, Listener l) {
        if (refresh || (mAndId == null)) {
            ContentResolver resolver = ctx.getContentResolver();
            mAndId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            // The setting defaults to 0 when absent; any non-zero value counts as do-not-track.
            mDoNotTrack = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0;
        }
        // The listener is optional and runs on the caller's thread before this method returns.
        if (l != null) {
            l.onFinish(mAndId, mDoNotTrack);
        }
    }
}
