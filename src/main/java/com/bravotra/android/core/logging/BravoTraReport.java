package com.bravotra.android.core.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bravotra.android.core.DLog;

/**
 * Logs a Throwable that the SDK caught, with the app's package and the recent events.
 */
public class BravoTraReport {

    private static Context sAppContext = null;

    public static void register(Context ctx) {
        sAppContext = ctx.getApplicationContext();
    }

    public static void report(Throwable t) {
        String app = (sAppContext != null) ? sAppContext.getPackageName() : "unknown app";
        DLog.e("BravotraSDK", "dbg: ### caught in " + app + ": " + Log.getStackTraceString(t)
                + "recent events:\n" + TextUtils.join("\n", ReportsQueueManager.getInstance().getRecentEvents()));
    }
}
