/*
 * Video tag that receives the ad response as the global string adResponse and pauses or plays its
 * page's videos along with the WebView.
 */
package com.bravotra.android.core.tags;

import android.content.Context;

import org.json.JSONObject;

/**
 * The video player page; it finds the ad response in its global adResponse, as a string.
 */
public class BannerVideoTag extends BaseTag {

    public BannerVideoTag(Context ctx, String adapterName, String html, int w, int h, String adResponse, String guid, String invh, OnTagReadyCallback cb) {
        super(ctx, adapterName, w, h, guid, invh, cb);
        // The JSON quoting makes the response a JavaScript string, so a response {} becomes var
        // adResponse = "{}"; ahead of the player HTML.
        loadDataWithBaseURL(null, "<script>var adResponse = " + JSONObject.quote(adResponse) + ";</script>" + html, "text/html", "UTF-8", null);
    }

    public void onPauseVideo() {
        // On pause the page's videos are stopped in script before the WebView pauses; resume
        // reverses this order.
        evaluateJavascript("document.querySelectorAll('video').forEach(function(v) { v.pause(); });", null);
        onPause();
    }

    public void onResumeVideo() {
        onResume();
        evaluateJavascript("document.querySelectorAll('video').forEach(function(v) { v.play(); });", null);
    }
}
