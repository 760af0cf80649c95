/*
 * Robolectric tests that play the controller's side through api() and check what the SDK does in
 * response. They assert on the JavaScript the SDK evaluates in the engine and tags, the listener's
 * events, and the views added to the banner. Tests that depend on SDK or server state call reset()
 * or startController() first. The banner field is rebuilt for each test, and every test builds its
 * tag through tag().
 */
package com.bravotra.android;

import static com.bravotra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.example.ExampleActivity;
import com.bravotra.android.example.ExampleActivity.PrintingListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PrintingListener listener = new PrintingListener();
    /**
     * JUnit builds a new instance per test, so each test gets a fresh 320x50 dp banner already
     * registered under its own GUID.
     */
    private final BannerInner banner = new BannerInner(app, 320, 50, "example-invh", listener);

    /** The banner's tag, once the controller has set an HTML ad or, for "video", a video ad. */
    private BaseTag tag(String type) {
        // The type field picks the tag class: "video" in any case gives a BannerVideoTag, as the
        // tests below check, while "html" gives a tag without the video scripts.
        api().setHTML(banner.getGuid(), "<p>Ad</p>", "{\"type\":\"" + type + "\",\"ad\":{}}", "cb");
        idle();
        return child(banner, BaseTag.class);
    }

    /** The README's example run: the example on the stand-in server, with the controller's calls. */
    @Test
    public void exampleBannerIsLoadedAndShown() throws Exception {
        reset();
        serve(STUBS);
        // Sets a known ANDROID_ID so the and_id request param can be asserted below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        BannerInner banner = activity.banner;

        // config.json fetched, then the controller page finished: the banner asks for an ad
        idleUntil(() -> ControllerEngine.getInstance() != null);
        ControllerEngine engine = ControllerEngine.getInstance();
        // Finishing the controller page makes the engine ready, after which the queued banner load
        // can be evaluated.
        pageFinished(engine);
        idleFor(200);
        JSONObject params = lastParams("loadBanner", banner.getGuid());
        assertEquals("example-device", params.getString("and_id"));
        assertEquals("example-invh", params.getString("invh"));

        // An object "ad" with a cpm yields an HTML tag holding the given markup.
        api().setHTML(banner.getGuid(), "<p>Ad</p>", "{\"ad\":{\"id\":1},\"cpm\":0.5}", "cb1");
        idle();
        BannerHtmlTag tag = child(banner, BannerHtmlTag.class);
        assertEquals("<p>Ad</p>", shadowOf(tag).getLastLoadDataWithBaseURL().data);
        // The "ok" callback appears only after the tag's own page has finished.
        pageFinished(tag);
        assertEquals("MFXController.callback(\"cb1\", null, \"ok\")", lastJs(engine));

        api().SaveRenderArgs(banner.getGuid(), "{\"slot\":1}");
        idle();
        // The render args reach the script as a quoted string, so {"slot":1} is sent with its
        // inner quotes escaped.
        assertEquals("MFXController.showBanner(\"" + banner.getGuid() + "\", \"{\\\"slot\\\":1}\")", lastJs(engine));
        assertEquals(Arrays.asList("loaded", "shown"), activity.listener.events);
        ImageView watermark = child(banner, ImageView.class);
        assertEquals("watermark", watermark.getTag());
        // The example banner puts its watermark at bottom right; the video test checks the left
        // corner.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) watermark.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    /**
     * At xhdpi, density 2 turns 320x50 dp into 640x100 px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void codeBannerIsSizedInPixelsAndRegistered() {
        assertEquals(640, banner.getLayoutParams().width);
        assertEquals(100, banner.getLayoutParams().height);
        assertSame(banner, ControllerEngine.getBannerByGUID(banner.getGuid()));
    }

    @Test
    public void xmlBannerReadsItsInventoryAndSnapsItsHeight() throws Exception {
        reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int layout = app.getResources().getIdentifier("banner_layout", "layout", app.getPackageName());
        // A banner inflated before the SDK exists has no GUID; after sharedInstance, the next
        // inflate gets one and registers itself.
        assertNull(((BannerInner) ((ViewGroup) LayoutInflater.from(activity).inflate(layout, null)).getChildAt(0)).getGuid());

        BravotraSDK.sharedInstance(app);
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(layout, null);
        activity.setContentView(root);
        idle();
        BannerInner xmlBanner = (BannerInner) root.getChildAt(0);
        assertEquals("xml-invh", xmlBanner.getInvh());
        assertEquals(320, xmlBanner.getAdWidth());
        assertEquals(50, xmlBanner.getAdHeight());
        assertSame(xmlBanner, ControllerEngine.getBannerByGUID(xmlBanner.getGuid()));
    }

    @Test
    public void loadFailsWithoutNetworkSdkServerOrPage() throws Exception {
        reset();
        // Each stage fails in turn: no SDK, a stopped server, a malformed config, a failing
        // controller page, then no network. Events 0 to 4 follow that order.
        banner.load();
        BravotraSDK.sharedInstance(app);
        serve(STUBS).stop(0);
        banner.load();
        idleUntil(() -> listener.events.size() == 2);
        File dir = Files.createTempDirectory("server").toFile();
        Files.write(new File(dir, "config.json").toPath(), "{bad".getBytes());
        serve(dir.getPath());
        banner.load();
        idleUntil(() -> listener.events.size() == 3);
        serve(STUBS);
        banner.load();
        idleUntil(() -> ControllerEngine.getInstance() != null);
        shadowOf(ControllerEngine.getInstance()).getWebViewClient().onReceivedError(null, -2, "no host", null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        banner.load();
        assertEquals("load failed: Bravotra SDK not initialized", listener.events.get(0));
        assertTrue(listener.events.get(1).contains("ConnectException"));
        assertTrue(listener.events.get(2).contains("JSONException"));
        assertEquals("load failed: Controller page failed: no host", listener.events.get(3));
        assertEquals("load failed: No internet connection", listener.events.get(4));
    }

    @Test
    public void videoBannerIsShownWhenAddedAfterItsRenderArgs() throws Exception {
        ControllerEngine engine = startController();
        BaseTag tag = tag("VIDEO");
        assertTrue(tag instanceof BannerVideoTag);
        // The tag receives the response's "ad" object, here {}, as a quoted string ahead of the
        // markup.
        assertTrue(shadowOf(tag).getLastLoadDataWithBaseURL().data.startsWith("<script>var adResponse = \"{}\";</script><p>Ad</p>"));
        pageFinished(tag);
        assertEquals("MFXController.callback(\"cb\", null, \"ok\")", lastJs(engine));

        api().SaveRenderArgs(banner.getGuid(), "args");
        idle();
        // The render args were saved while the banner had no parent; adding it to a layout is what
        // triggers showBanner.
        banner.addBannerViewTo(new FrameLayout(app));
        assertEquals("MFXController.showBanner(\"" + banner.getGuid() + "\", \"args\")", lastJs(engine));
        assertEquals(Arrays.asList("loaded", "shown"), listener.events);
        ImageView watermark = child(banner, ImageView.class);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) watermark.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
    }

    @Test
    public void malformedResponseSendsItsErrorToTheCallback() throws Exception {
        ControllerEngine engine = startController();
        api().setHTML(banner.getGuid(), "<p>Ad</p>", "{\"ad\":[1]}", "cb");
        idle();
        // "ad":[1] fails getJSONObject; the exception message goes out as the callback's error
        // with a null result, and no tag is added.
        assertTrue(lastJs(engine).matches("MFXController\\.callback\\(\"cb\", \".*JSONObject\", null\\)"));
        assertNull(child(banner, BaseTag.class));
    }

    @Test
    public void refreshTimeoutReloadsAfterThePeriodThatWins() throws Exception {
        ControllerEngine engine = startController();
        // the publication's 30 s wins over the app's 10 s and the config's 60 s
        banner.setAppRefreshRate(10);
        api().SetRefreshTimeout(banner.getGuid());
        // The evaluated "idle" marks the point after which any new script call, such as a reload,
        // would replace it as the last JavaScript.
        engine.evaluate("idle", null);
        idleFor(29000);
        assertEquals("idle", lastJs(engine));
        idleFor(1000);
        assertTrue(lastJs(engine).startsWith("MFXController.loadBanner(\"" + banner.getGuid()));

        // With the app's rate set to 0, no reload is evaluated within 100 s.
        banner.setAppRefreshRate(0);
        api().SetRefreshTimeout(banner.getGuid());
        engine.evaluate("idle", null);
        idleFor(100000);
        assertEquals("idle", lastJs(engine));
    }

    @Test
    public void pauseAndResumeReachTheTag() throws Exception {
        startController();
        BaseTag video = tag("video");
        banner.onPause(app);
        assertTrue(lastJs(video).contains("v.pause()"));
        banner.onResume(app);
        assertTrue(lastJs(video).contains("v.play()"));

        BaseTag html = tag("html");
        banner.onPause(app);
        banner.onResume(app);
        // The new HTML tag replaced the video tag, which is detached; pause and resume now reach
        // the WebView's own onPause and onResume.
        assertTrue(shadowOf(html).wasOnPauseCalled() && shadowOf(html).wasOnResumeCalled() && video.getParent() == null);

        BaseTag video2 = tag("video");
        banner.onPause(app);
        assertTrue(lastJs(video2).contains("v.pause()"));
    }

    @Test
    public void callFuncReachesTheTagOrTheController() throws Exception {
        ControllerEngine engine = startController();
        BaseTag tag = tag("html");
        // A banner GUID routes the call to its tag; the tag's result is then relayed to the
        // controller's callback.
        api().callFunc(banner.getGuid(), "play", "[1]", "cb2");
        idle();
        assertEquals("play([1])", lastJs(tag));
        shadowOf(tag).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("MFXController.callback(\"cb2\", null, \"2\")", lastJs(engine));

        // The target "MFXController" runs the function in the engine itself, with no callback id.
        api().callFunc("MFXController", "onEvent", "{\"a\":1}");
        assertEquals("onEvent({\"a\":1})", lastJs(engine));
    }

    @Test
    public void closeAdClosesTheBannerButKillWvLeavesIt() throws Exception {
        startController();
        BaseTag tag = tag("html");
        // KillWV leaves the banner registered; CloseAd destroys and detaches the tag, unregisters
        // the banner and reports "closed" once.
        api().KillWV(banner.getGuid());
        assertSame(banner, ControllerEngine.getBannerByGUID(banner.getGuid()));
        api().CloseAd(banner.getGuid());
        idle();
        assertTrue(shadowOf(tag).wasDestroyCalled());
        assertNull(tag.getParent());
        assertNull(ControllerEngine.getBannerByGUID(banner.getGuid()));
        assertEquals(Collections.singletonList("closed"), listener.events);
    }

    @Test
    public void readPublicationGivesTheConfigsEntry() throws Exception {
        startController();
        // readPublication returns the config's entry for the invh as JSON text, or "{}" when there
        // is none.
        assertEquals(30, new JSONObject(api().readPublication("example-invh")).getInt("refresh_period"));
        assertEquals("{}", api().readPublication("unknown-invh"));
    }

    @Test
    public void followedLinkOpensTheBrowser() throws Exception {
        startController();
        BaseTag tag = tag("html");
        // The link is not loaded in the WebView; a browser intent is started and the banner
        // reports one click.
        assertTrue(shadowOf(tag).getWebViewClient().shouldOverrideUrlLoading(tag, "https://example.com/"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());
        assertEquals(Collections.singletonList("clicked https://example.com/"), listener.events);
    }

    @Test
    public void throwableInTheSdkIsReportedWithTheRecentEvents() throws Exception {
        startController();
        // A listener that throws in onBannerShown shows that the SDK's runnable catches the
        // Throwable instead of letting it reach the app.
        banner.setListener(new PrintingListener() {
            @Override
            public void onBannerShown(BannerInner b) {
                throw new IllegalStateException("app bug");
            }
        });
        banner.addBannerViewTo(new FrameLayout(app));
        api().SaveRenderArgs(banner.getGuid(), "args");
        idle();
        // The last error-level log for the tag is the report, which must hold the exception's
        // message and an entry from the recent events.
        String report = ShadowLog.getLogsForTag("BravotraSDK").stream().filter(item -> item.type == Log.ERROR).reduce((a, b) -> b).get().msg;
        assertTrue(report.contains("app bug") && report.contains("Banner constructor(2)"));
    }
}
