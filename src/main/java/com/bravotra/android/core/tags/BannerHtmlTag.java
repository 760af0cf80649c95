/*
 * Ad tag whose page is the given HTML string, loaded with no base URL as UTF-8 text/html.
 */
package com.bravotra.android.core.tags;

import android.content.Context;

public class BannerHtmlTag extends BaseTag {

    public BannerHtmlTag(Context ctx, String adapterName, int w, int h, String html, String guid, String invh, OnTagReadyCallback cb) {
        super(ctx, adapterName, w, h, guid, invh, cb);
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
