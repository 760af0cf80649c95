/*
 * Drives an interstitial ad through the controller bridge under Robolectric. Each test starts a
 * fresh controller, calls the ControllerAPI object as the controller page would, and runs the main
 * looper so posted work happens. It then checks the JavaScript evaluated on the controller or the
 * tag, and the state of the dialog. The tag only exists after setHTML, and the dialog only shows
 * once the tag's page is marked finished, so the tests follow that order.
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;

import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BaseTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * setup() takes the activity through create, start and resume, so the ad has a live activity
     * to show its dialog over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit makes a new test instance for each test, so every test gets its own ad, built before
     * its test calls startController.
     */
    private final InterstitialInner ad = new InterstitialInner(activity, "inter-invh");

    /** The ad's tag, once the controller has set its HTML; it shows when its page has finished. */
    private BaseTag tag() throws Exception {
        // Needs startController first, since api() reads the controller's instance; the params
        // JSON holds an empty ad object and "cb" names the callback that the result is reported
        // to.
        api().setHTML(ad.getGuid(), "<p>Ad</p>", "{\"ad\":{}}", "cb");
        idle();
        // mTag is private, so reflection reads the tag that setHTML created.
        Field tag = InterstitialInner.class.getDeclaredField("mTag");
        tag.setAccessible(true);
        return (BaseTag) tag.get(ad);
    }

    @Test
    public void loadSendsScreenSizedParamsToTheController() throws Exception {
        ControllerEngine engine = startController();
        ad.load();
        JSONObject params = lastParams("loadInterstitial", ad.getGuid());
        assertEquals(activity.getResources().getConfiguration().screenWidthDp, params.getInt("w"));
        assertEquals("inter-invh", params.getString("invh"));

        // Marks the engine's last evaluated script as "idle"; if a later load sent anything to
        // this engine, the final assertion would no longer see it.
        engine.evaluate("idle", null);
        reset();
        ad.load();
        // The second load runs with no active network; neither load after reset may reach the old
        // engine.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ad.load();
        assertEquals("idle", lastJs(engine));
    }

    @Test
    public void setHtmlShowsTheTagInAFullScreenDialog() throws Exception {
        ControllerEngine engine = startController();
        BaseTag tag = tag();
        assertNull(ShadowDialog.getLatestDialog());
        pageFinished(tag);
        assertEquals("MFXController.callback(\"cb\", null, \"ok\")", lastJs(engine));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A bare "{" is truncated JSON, so parsing fails and the error text, starting "End of
        // input", goes back through callback cb2.
        api().setHTML(ad.getGuid(), "<p>Ad</p>", "{", "cb2");
        idle();
        assertTrue(lastJs(engine).startsWith("MFXController.callback(\"cb2\", \"End of input"));
    }

    @Test
    public void callFuncReachesTheTag() throws Exception {
        ControllerEngine engine = startController();
        BaseTag tag = tag();
        api().callFunc(ad.getGuid(), "pause", "", "cb3");
        idle();
        assertEquals("pause()", lastJs(tag));
        // Answers the tag's evaluation with "null", which the ad forwards to the controller as the
        // result of cb3.
        shadowOf(tag).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("MFXController.callback(\"cb3\", null, \"null\")", lastJs(engine));
    }

    @Test
    public void closeAdDismissesTheDialogAndClosesTheTag() throws Exception {
        startController();
        BaseTag tag = tag();
        pageFinished(tag);
        Dialog dialog = ShadowDialog.getLatestDialog();
        api().CloseAd(ad.getGuid());
        idle();
        // Closing also drops the ad from the controller's lookup by guid.
        assertNull(ControllerEngine.getInterstitialByGUID(ad.getGuid()));
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(tag).wasDestroyCalled());
    }
}
