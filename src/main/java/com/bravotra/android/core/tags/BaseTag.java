/*
 * WebView that shows one ad page, sized in dp and converted to pixels for a RelativeLayout. Its
 * client reports readiness once, on the first page finish. Every navigation the page attempts is
 * opened in an external ACTION_VIEW activity and reported as a click to the banner with the same
 * GUID. callTagFunc runs page functions on the main thread and relays their result to the
 * controller, and closeTagAd detaches and destroys the view.
 */
package com.bravotra.android.core.tags;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.LayoutUtils;

/**
 * The WebView that shows one ad. It tells once when its page has finished, and opens the links
 * that the user follows in the browser.
 */
public class BaseTag extends WebView {

    public interface OnTagReadyCallback {
        void onTagReady(BaseTag tag);
    }

    private final Handler mainHandler;
    /**
     * Guards onTagReady so later page-finished events do not call it again.
     */
    private boolean mReady = false;

    public BaseTag(Context ctx, String adapterName, int w, int h, final String guid, String invh, final OnTagReadyCallback cb) {
        super(ctx);
        mainHandler = new Handler(ctx.getMainLooper());
        // Size is in dp: a 320x50 ad becomes 640x100 px at density 2.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutUtils.convertDpToPixel(w, ctx), LayoutUtils.convertDpToPixel(h, ctx)));
        getSettings().setJavaScriptEnabled(true);
        // getLineNumber records the line of this call in the event.
        ReportsQueueManager.getInstance().addEventLog("tag for " + invh + " (" + adapterName + ")", "tag", ReportsQueueManager.getLineNumber());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mReady) {
                    mReady = true;
                    cb.onTagReady(BaseTag.this);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, as with
                // the application context.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Only banners are in this map, so an interstitial's links open in the browser
                // without a click callback.
                BannerInner banner = ControllerEngine.getBannerByGUID(guid);
                if (banner != null) {
                    banner.getListener().onBannerClicked(banner, url);
                }
                // Returning true keeps the ad page in place instead of navigating the WebView.
                return true;
            }
        });
    }

    public void closeTagAd() {
        // Removed from its parent first, so no destroyed WebView stays in the hierarchy.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    /**
     * Runs func(data) in the tag; with a cbId, its result goes to the controller's callback.
     */
    public void callTagFunc(final String func, final String data, final String cbId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // data is inserted as a raw expression, so func "play" and data "[1]" run
                // play([1]). The JSON-encoded result, for example "2", goes to the controller's
                // callback; with no cbId the result is dropped.
                evaluateJavascript(func + "(" + data + ")", (cbId == null) ? null : new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        ControllerEngine.getInstance().callControllerCallback(cbId, null, result);
                    }
                });
            }
        });
    }
}
