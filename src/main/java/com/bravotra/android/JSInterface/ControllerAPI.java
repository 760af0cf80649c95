/*
 * Bridge methods that a controller script calls through a WebView JavaScript interface to reach
 * native ad objects. Most methods take a guid and look it up with ControllerEngine's static
 * lookups, banners first and then interstitials. The first match gets the call, and a guid that
 * matches neither is ignored. A controller-only callback path and banner close notifications are
 * posted to the main-thread handler. Publication data is returned to the script as a JSON string.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.json.JSONObject;

public class ControllerAPI
{
    Context mContext;
    ControllerEngine mControllerEngine;
    /**
     * Its looper's thread decides in callFunc whether evaluation runs at once or is posted.
     * CloseAd uses it to deliver the banner-closed listener call.
     */
    Handler mMainHandler;


    public ControllerAPI(Context ctx, ControllerEngine controllerEngine, Handler mainHandler)
    {
        mContext = ctx;
        mControllerEngine = controllerEngine;
        mMainHandler = mainHandler;
    }


    @JavascriptInterface
    public void SaveRenderArgs(String guid, String params)
    {
        // This goes through the static ControllerEngine API, so the mEngine instance held here is
        // not involved.
        ControllerEngine.saveRenderArgs(guid, params);
    }


    @JavascriptInterface
    public String readPublication(String invh)
    {
        /* send back the publication data for invh
         * the data is returned as a JSON object stringified */

        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls readPublication(" + invh + ") ###");

        JSONObject pubData = null;

        // With no context there is no configuration lookup, so the method falls through to the
        // empty-object case.
        if(mContext != null)
        {
            pubData = MFXConfiguration.sharedInstance(mContext).getPublicationForInvh(invh);
        }

        if(pubData == null)
        {
            /* fail safe to supply empty JSON object requested publication is not found */

            DLog.e("BravotraSDK", "dbg: ### No publication for hash code ###");
            // The script always gets a parseable string back, "{}" here, and never null.
            pubData = new JSONObject();
        }

        return pubData.toString();
    }


    @JavascriptInterface
    public void setHTML(String guid, String html, String request, String callbackId)
    {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls setHTML(" + guid + ") ###");

        // Banners are checked before interstitials, so a guid registered as both only updates the
        // banner.
        BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null)
        {
            bannerAd.setTagHTML(guid, html, request, callbackId);
            return;
        }

        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interAd != null)
        {
            interAd.setTagHTML(guid, html, request, callbackId);
            return;
        }
    }

    @JavascriptInterface
    public void callFunc(String guid, String funcName, String args)
    {
        // Passes a null callbackId; banner and interstitial targets receive it as null.
        callFunc(guid, funcName, args, null);
    }


    @JavascriptInterface
    public void callFunc(String guid, String funcName, String args, String callbackId)
    {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls callFunc(" + guid + ", " + funcName + ") ###");

        // The match is case-insensitive and returns before any ad lookup, so this reserved guid
        // never reaches an ad. Below KitKat the call does nothing.
        if(guid.equalsIgnoreCase("MFXController"))
        {
            /* call some function located in BravoTra Controller object ONLY! */

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                /* as a callback simply return back to 'funcName' call with arg set to 'args' value */

                final String cbStr = String.format("%s(%s)", funcName, args);
                // args is pasted in unquoted, so it must already be valid script text. For
                // example, funcName "onReady" with args "{\"a\":1}" evaluates onReady({"a":1}).
                DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls " + cbStr + " ###");

                /* here is a precaution for cases where 'callFunc' comes from separate thread */

                if(Thread.currentThread() == mMainHandler.getLooper().getThread())
                {
                    mControllerEngine.evaluate(cbStr, null);
                }
                else
                {
                    // From any other thread the evaluation is queued on the main looper, so it
                    // runs after this method has already returned.
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mControllerEngine.evaluate(cbStr, null);
                        }
                    });
                }
            }

            return;
        }

        BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null)
        {
            bannerAd.callTagFunc(funcName, args, callbackId);
            return;
        }

        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interAd != null)
        {
            interAd.callTagFunc(funcName, args, callbackId);
            return;
        }
    }

    @JavascriptInterface
    public void SetRefreshTimeout(String guid)
    {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls SetRefreshTimeout(" + guid + ") ###");

        BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null)
        {
            // Only banners are refreshed; an interstitial guid falls through and nothing happens.
            int deviceDefaultRefreshRateSec = MFXConfiguration.sharedInstance(mContext).getRefreshRateConfig(mContext);
            int appRefreshRateSec = bannerAd.getAppRefreshRate();
            int pubRefreshRateSec = MFXConfiguration.sharedInstance(mContext).getPublicationRefreshPeriod(bannerAd.getInvh());

            /* remember: a later source (app, then publication) overrides the earlier ones */

            int selectedPeriodSec = deviceDefaultRefreshRateSec;
            // -1 means the source did not set a value. With a device value of 30, an app value of
            // -1 and a publication value of 60, the period becomes 60.
            if(appRefreshRateSec != -1)
                selectedPeriodSec = appRefreshRateSec;

            if(pubRefreshRateSec != -1)
                selectedPeriodSec = pubRefreshRateSec;

            // An app value of 0 cancels the refresh even when the publication supplies a nonzero
            // period. For example, app 0 with publication 60 returns here.
            if(selectedPeriodSec == 0 || appRefreshRateSec == 0)
            {
                /* do not set refresh when set to zero */
                return;
            }

            bannerAd.triggerRefreshIn(selectedPeriodSec);
            return;
        }
    }
    
    @JavascriptInterface
    public void CloseAd(String guid)
    {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls CloseAd(" + guid + ") ###");

        BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null)
        {
            bannerAd.closeTagAd();
            // The banner is dropped from the map before the listener runs, so guid lookups made
            // during or after the callback no longer find it.
            ControllerEngine.removeBannerFromMap(bannerAd);
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The listener is called on the main-handler thread, after closeTagAd has
                    // already run.
                    bannerAd.getListener().onBannerClosed(bannerAd);
                }
            });
            return;
        }

        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interAd != null)
        {
            // For interstitials the map entry is removed before closeTagAd, and no listener is
            // notified from here.
            ControllerEngine.removeInterstitialFromMap(interAd);
            interAd.closeTagAd();
            return;
        }
    }

    @JavascriptInterface
    public void KillWV(String guid)
    {
        DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls KillWV(" + guid + ") ###");

        BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
        if(bannerAd != null)
        {
            return;
        }

        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(guid);
        if(interAd != null)
        {
            return;
        }
    }
}
