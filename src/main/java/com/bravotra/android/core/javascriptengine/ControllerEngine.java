/*
 * Hidden WebView hosting the controller script, plus static GUID maps that route the script's
 * calls to the right banner or interstitial. The constructor makes the newest engine the shared
 * instance and reports the page load result once. controllerReady turns true only after a page
 * finish with no earlier error. The call methods build JavaScript source, quoting strings as JSON
 * literals, and run it through evaluate.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.core.MFXStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The hidden WebView that runs the ad service's controller script. The script reaches the SDK
 * through ControllerAPI and is called through its global object MFXController.
 */
public class ControllerEngine extends WebView {

    /**
     * The most recently constructed engine. getInstance returns it even before its page is ready,
     * so callers that need the script use controllerReady first.
     */
    private static ControllerEngine sInstance = null;
    /**
     * Synchronized wrappers, so each single put, get or remove is atomic.
     */
    private static final Map<String, BannerInner> sBanners = Collections.synchronizedMap(new HashMap<String, BannerInner>());
    private static final Map<String, InterstitialInner> sInterstitials = Collections.synchronizedMap(new HashMap<String, InterstitialInner>());

    private final Handler mainHandler;
    private boolean mReady = false;

    /**
     * onLoaded gets null once the page has finished, or the error that stopped it.
     */
    public ControllerEngine(Context ctx, Handler handler, final BravotraSDK.OnLoadSdkCallback onLoaded) {
        super(ctx);
        mainHandler = handler;
        // Overwrites any earlier engine, so later static calls reach this one.
        sInstance = this;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ControllerAPI(ctx, this, handler), "ControllerAPI");
        setWebViewClient(new WebViewClient() {
            // Once an error is recorded, a later page finish does not report success, and mReady
            // stays false.
            private String mError = null;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mError = description;
                onLoaded.onLoadResult("Controller page failed: " + description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mError == null) {
                    mReady = true;
                    onLoaded.onLoadResult(null);
                }
            }
        });
    }

    public static ControllerEngine getInstance() {
        return sInstance;
    }

    public static boolean controllerReady() {
        return (sInstance != null) && sInstance.mReady;
    }

    public static void addBannerToMap(BannerInner banner) {
        sBanners.put(banner.getGuid(), banner);
    }

    public static void removeBannerFromMap(BannerInner banner) {
        sBanners.remove(banner.getGuid());
    }

    public static BannerInner getBannerByGUID(String guid) {
        return sBanners.get(guid);
    }

    public static void addInterstitialToMap(InterstitialInner interstitial) {
        sInterstitials.put(interstitial.getGuid(), interstitial);
    }

    public static void removeInterstitialFromMap(InterstitialInner interstitial) {
        sInterstitials.remove(interstitial.getGuid());
    }

    public static InterstitialInner getInterstitialByGUID(String guid) {
        return sInterstitials.get(guid);
    }

    /**
     * The controller's sign that the banner's ad is loaded.
     */
    public static void saveRenderArgs(String guid, final String args) {
        final BannerInner banner = getBannerByGUID(guid);
        // A GUID that is not registered, or was removed, is ignored.
        if (banner == null) {
            return;
        }
        // Runs on the main thread in a fixed order: store the args, mark the banner loaded, then
        // notify the listener.
        sInstance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                banner.saveRenderArgs(args);
                banner.setBannerStageLoaded();
                banner.getListener().onBannerLoaded(banner);
            }
        });
    }

    /**
     * Runs js in the controller; called on the main thread.
     */
    public void evaluate(String js, ValueCallback<String> cb) {
        evaluateJavascript(js, cb);
    }

    private static String quote(String s) {
        // Produces a JavaScript string literal, or the bare literal null: cb1 becomes "cb1" with
        // the quotes included.
        return (s != null) ? JSONObject.quote(s) : "null";
    }

    private void callLoad(String func, String guid, Object params) {
        // params is inserted unquoted, so its JSON text becomes an object literal, for example
        // MFXController.loadInterstitial("<guid>", {"w":412,...}).
        evaluate("MFXController." + func + "(" + quote(guid) + ", " + params + ")", null);
    }

    public void callBannerLoad(Context ctx, BannerInner banner, BannerInner.BannerInnerListener listener) {
        try {
            // Works on a copy, so floor_price is never written into the shared MFXStorage params.
            JSONObject params = new JSONObject(MFXStorage.sharedInstance(ctx).getRequestParams());
            params.put("floor_price", banner.getBannerFloorPrice());
            callLoad("loadBanner", banner.getGuid(), params);
        } catch (JSONException e) {
            // Parsing or a rejected floor price (for example NaN) fails the load through the
            // listener, and no script call is made.
            listener.onBannerLoadFailed(banner, e.getMessage());
        }
    }

    public void callInterstitialLoad(Context ctx, InterstitialInner interstitial) {
        callLoad("loadInterstitial", interstitial.getGuid(), MFXStorage.sharedInstance(ctx).getRequestParams());
    }

    public void callShowBanner(Context ctx, BannerInner banner, String renderArgs, BannerInner.BannerInnerListener listener) {
        // The render args are quoted, so the script receives them as a string, not as an object.
        // onBannerShown fires as soon as the call is queued, not when the script has run.
        evaluate("MFXController.showBanner(" + quote(banner.getGuid()) + ", " + quote(renderArgs) + ")", null);
        listener.onBannerShown(banner);
    }

    public void callControllerCallback(String cbId, String error, String result) {
        // A null error or result becomes the literal null, as in MFXController.callback("cb1",
        // null, "ok").
        evaluate("MFXController.callback(" + quote(cbId) + ", " + quote(error) + ", " + quote(result) + ")", null);
    }
}
