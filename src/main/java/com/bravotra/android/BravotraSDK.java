/*
 * Entry point that loads the ad service once and answers every caller that asked meanwhile.
 * sharedInstance creates the singleton, and isInitialized only reports whether that has happened.
 * performSdkLoadWithCompletion answers at once when the controller is ready. Otherwise it queues
 * the callback, and only the first queued caller starts the work: it reads the server URL from the
 * manifest, fetches config.json on a background thread, then on the main thread builds the
 * ControllerEngine page. finishLoad passes the same error, or null, to every queued callback.
 */
package com.bravotra.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The SDK's entry point. sharedInstance starts it; loads fetch the server's config and start the
 * controller once, for all callers that wait meanwhile.
 */
public class BravotraSDK {

    public interface OnLoadSdkCallback {
        void onLoadResult(String error);
    }

    /** The ad server's address, as meta-data in the app's manifest. */
    public static final String SERVER_URL_KEY = "com.bravotra.android.SERVER_URL";

    private static BravotraSDK sInstance = null;

    private final Context mContext;
    private final Handler mainHandler;
    /**
     * Callbacks of the load in progress; a non-empty list means a load is already running.
     */
    private final List<OnLoadSdkCallback> mWaiting = new ArrayList<>();

    private BravotraSDK(Context ctx) {
        // The application context, so the singleton never holds on to an Activity.
        mContext = ctx.getApplicationContext();
        mainHandler = new Handler(ctx.getMainLooper());
    }

    public static synchronized BravotraSDK sharedInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BravotraSDK(ctx);
            DLog.release("BravotraSDK", "dbg: ### SDK started ###");
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Called on the main thread; the callback is answered there too.
     */
    public void performSdkLoadWithCompletion(Context ctx, String reason, OnLoadSdkCallback cb) {
        DLog.d("BravotraSDK", "dbg: ### SDK load for " + reason + " ###");
        if (ControllerEngine.controllerReady()) {
            cb.onLoadResult(null);
            return;
        }
        mWaiting.add(cb);
        // A later caller only waits; finishLoad from the running load answers it.
        if (mWaiting.size() > 1) {
            return;
        }
        // "config.json" and "controller.html" are appended directly to this value, so it must end
        // with the path separator.
        final String server = getServerUrl();
        if (server == null) {
            finishLoad("No " + SERVER_URL_KEY + " meta-data in the app's manifest");
            return;
        }
        new Thread(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                String error = null;
                // The "\A" delimiter matches only the start of input, so next() returns the whole
                // body as one token. An empty body throws NoSuchElementException, which is
                // reported like any other failure.
                try (Scanner scanner = new Scanner(new URL(server + "config.json").openStream(), "UTF-8")) {
                    MFXConfiguration.sharedInstance(mContext).setConfiguration(scanner.useDelimiter("\\A").next());
                } catch (Exception e) {
                    error = "Config load failed: " + e;
                }
                final String configError = error;
                // Goes back to the main thread, because mWaiting and the WebView are used only
                // there.
                mainHandler.post(new BravoTraRunnable(mContext) {
                    @Override
                    public void bravoTraRun() {
                        if (configError != null) {
                            finishLoad(configError);
                            return;
                        }
                        // The engine registers itself as ControllerEngine's instance; its callback
                        // fires when the page finishes, or once for each load error.
                        new ControllerEngine(mContext, mainHandler, new OnLoadSdkCallback() {
                            @Override
                            public void onLoadResult(String error) {
                                finishLoad(error);
                            }
                        }).loadUrl(server + "controller.html");
                    }
                });
            }
        }).start();
    }

    private void finishLoad(String error) {
        // Copying and clearing before the loop means a callback that starts a new load finds an
        // empty list, so it begins a fresh load instead of waiting forever.
        List<OnLoadSdkCallback> waiting = new ArrayList<>(mWaiting);
        mWaiting.clear();
        for (OnLoadSdkCallback cb : waiting) {
            cb.onLoadResult(error);
        }
    }

    /**
     * Returns null when the app has no meta-data bundle or no SERVER_URL_KEY entry.
     */
    private String getServerUrl() {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return (metaData != null) ? metaData.getString(SERVER_URL_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
