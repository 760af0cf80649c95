/*
 * Helpers the tests share for running the SDK under Robolectric: a local HTTP server whose address
 * goes into the app's meta-data, reflection that clears the SDK and controller singletons, pumps
 * for the paused main looper, and readers for what a WebView shadow recorded. startController ties
 * them together in a fixed order: reset, serve, start the SDK, wait for the controller, then mark
 * its page finished.
 */
package com.bravotra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host app's part in tests: the stand-in ad server, the SDK's start, the main looper.
 */
public class TestSupport {

    /**
     * Directory, resolved against the working directory, that startController serves.
     */
    public static final String STUBS = "stubs/server";

    /** Serves dir on 127.0.0.1 and puts its address in the app's meta-data. */
    public static HttpServer serve(final String dir) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under dir, so a request for /a.js reads dir/a.js.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404; a length of -1 tells HttpServer there is no body, since 0
            // would mean a chunked body, so an empty existing file gets 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    public static void setServerUrl(String url) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(BravotraSDK.SERVER_URL_KEY, url);
        // Replaces the package's whole meta-data bundle, so only the server URL key is left in it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Forgets the SDK and the controller that an earlier test started. */
    public static void reset() throws Exception {
        // Nulling each static sInstance makes the next lookup find no SDK or controller, so tests
        // don't share state.
        for (Class<?> type : new Class<?>[] {BravotraSDK.class, ControllerEngine.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of a 10 ms sleep, about five seconds plus looper work; the sleep lets
        // other threads such as the server's make progress, and idle runs what they posted to the
        // main looper.
        for (int i = 0; (i < 500) && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never held.
        assertTrue(done.call());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Advances the paused looper's clock by ms and runs the tasks that come due, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the SDK on the stand-in server, up to the controller's page finished. */
    public static ControllerEngine startController() throws Exception {
        reset();
        serve(STUBS);
        Context app = RuntimeEnvironment.getApplication();
        // The completion's error is ignored; readiness is judged by the controller instance
        // appearing.
        BravotraSDK.sharedInstance(app).performSdkLoadWithCompletion(app, "test", error -> { });
        idleUntil(() -> ControllerEngine.getInstance() != null);
        // Robolectric's WebView loads nothing, so the page-finished callback has to be fired by
        // hand.
        pageFinished(ControllerEngine.getInstance());
        return ControllerEngine.getInstance();
    }

    public static void pageFinished(WebView view) {
        // Passes the last URL loaded into the view, as a real load would.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    public static ControllerAPI api() {
        // The object the controller registered with addJavascriptInterface; tests call it directly
        // instead of going through the page's JavaScript.
        return (ControllerAPI) shadowOf(ControllerEngine.getInstance()).getJavascriptInterface("ControllerAPI");
    }

    /** The params of the controller's last call, MFXController.func(guid, params). */
    public static JSONObject lastParams(String func, String guid) throws Exception {
        String js = lastJs(ControllerEngine.getInstance());
        // For func loadInterstitial and guid g the prefix is MFXController.loadInterstitial("g",
        // and the rest, less the closing parenthesis, is parsed as the params JSON.
        String call = "MFXController." + func + "(\"" + guid + "\", ";
        // The script is the assertion message, so a mismatch shows what was really sent.
        assertTrue(js, js.startsWith(call));
        return new JSONObject(js.substring(call.length(), js.length() - 1));
    }

    public static String lastJs(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    public static <T> T child(ViewGroup group, Class<T> type) {
        // Scans from the last child down, so the most recently added match wins; null when none
        // matches.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }
}
