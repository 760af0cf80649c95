/*
 * Full-screen ad driven by the controller script. The constructor gives the ad a random GUID and
 * registers it with ControllerEngine, which lets the script address it. load() checks connectivity
 * and SDK state, waits for the SDK load, fills the shared MFXStorage params and asks the
 * controller to load. The controller answers through setTagHTML, which replaces any earlier tag
 * and shows the new one in a dialog once its page has finished. mTag and mDialog are created and
 * torn down only in runnables posted to mainHandler, which is why setTagHTML and closeTagAd post
 * their work instead of running it directly.
 */
package com.bravotra.android.Ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Full-screen ad: the controller loads it by GUID and it shows its HTML tag in a full-screen
 * dialog. The context must be an Activity for the dialog to show.
 */
public class InterstitialInner {

    private String mGuid = null;
    private String mInvh = null;
    private Context mContext = null;
    /**
     * Bound to the context's main looper, so the WebView tag and the Dialog are built and
     * dismissed on the UI thread even when the controller calls in from another thread.
     */
    private Handler mainHandler;
    private BannerHtmlTag mTag = null;
    private Dialog mDialog = null;

    public InterstitialInner(Context ctx, String invh) {
        mContext = ctx;
        mInvh = invh;
        mainHandler = new Handler(ctx.getMainLooper());
        mGuid = UUID.randomUUID().toString();
        // The GUID is the key in ControllerEngine's interstitial map, so it must be set before
        // this registration.
        ControllerEngine.addInterstitialToMap(this);

        // ReportsQueueManager keeps one session label, so this replaces the label of any ad
        // created earlier for all events logged afterwards.
        ReportsQueueManager.getInstance().initAnalyticsSession(ctx, invh, "interstitial");
        BravoTraReport.register(ctx);
    }

    public String getGuid() {
        return mGuid;
    }

    public void load() {
        // Both early exits only log; no callback tells the caller that the load did not start.
        if (!MFXUtils.isConnected(mContext)) {
            DLog.e("BravotraSDK", "dbg: ### interstitial load: No internet connection");
            return;
        }
        if (!BravotraSDK.isInitialized()) {
            DLog.e("BravotraSDK", "dbg: ### interstitial load: Bravotra SDK not initialized");
            return;
        }
        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "InterstitialLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if (error != null) {
                    DLog.e("BravotraSDK", "dbg: ### interstitial load error: " + error);
                    return;
                }
                // refresh=true re-reads ANDROID_ID and limit_ad_tracking, so setBasicParams, which
                // reads the cache without refreshing, picks up current values.
                BravotraSettings.getInstance(mContext).getAndDvId(mContext, true, null);
                MFXStorage storage = MFXStorage.sharedInstance(mContext);
                storage.setBasicParams(mContext, "core");
                storage.setBannerParams(screenDp(true), screenDp(false), mInvh);
                storage.setLocationParams(mContext);
                storage.setGDPRParams(mContext);
                // Every param setter must run first, because callInterstitialLoad serialises
                // MFXStorage's params at the moment of the call.
                ControllerEngine.getInstance().callInterstitialLoad(mContext, InterstitialInner.this);
            }
        });
    }

    /**
     * Screen size in dp, rounded up: 1080 px at density 2.625 gives 411.43, sent as 412.
     */
    private int screenDp(boolean width) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        return (int) Math.ceil((width ? displayMetrics.widthPixels : displayMetrics.heightPixels) / displayMetrics.density);
    }

    public void setTagHTML(final String guid, final String html, final String adResponse, final String cb_id) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                try {
                    JSONObject response = new JSONObject(adResponse);
                    // Runs after the parse above, so a malformed response never reaches here and
                    // the flags keep their old value.
                    ReportsQueueManager.getInstance().updateFlags(adResponse);
                    // As for HTML banners, "ad" must be a JSON object.
                    if (response.has("ad")) {
                        // The result is discarded; the call only throws when "ad" is not an object
                        // (for example [1]), which sends the error to cb_id and creates no tag. A
                        // response without "ad" creates no tag and sends no callback.
                        response.getJSONObject("ad");
                        // Dismisses and destroys the previous dialog and tag before mTag is
                        // overwritten, so the old WebView is not left alive.
                        closeTag();
                        mTag = new BannerHtmlTag(mContext, "core", screenDp(true), screenDp(false), html, mGuid, mInvh, new BaseTag.OnTagReadyCallback() {
                            @Override
                            public void onTagReady(BaseTag tag) {
                                // "ok" is sent only after the tag's page has finished, and BaseTag
                                // calls onTagReady at most once per tag.
                                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                                mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                mDialog.setContentView(tag);
                                mDialog.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // The exception message becomes the error string passed to the controller,
                    // with "Unknown Error" when the exception has no message.
                    String code = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Unknown Error";
                    ControllerEngine.getInstance().callControllerCallback(cb_id, code, null);
                }
            }
        });
    }

    /**
     * Does nothing until setTagHTML has created a tag, or after closeTag has cleared it.
     */
    public void callTagFunc(String funcName, String data, String cb_id) {
        if (mTag != null) {
            mTag.callTagFunc(funcName, data, cb_id);
        }
    }

    public void closeTagAd() {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                closeTag();
            }
        });
    }

    /**
     * Nulling both fields makes a second call a no-op. The dialog is dismissed before the tag it
     * contains is destroyed.
     */
    private void closeTag() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mTag != null) {
            mTag.closeTagAd();
            mTag = null;
        }
    }
}
