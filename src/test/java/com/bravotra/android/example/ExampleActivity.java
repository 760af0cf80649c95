/*
 * Builds a screen with an empty FrameLayout as its content and starts the SDK singleton. It then
 * creates, loads and attaches a 320x50 banner whose events go to a listener that both prints and
 * records them. The banner and listener are public fields, so tests can inspect them after
 * onCreate.
 */
package com.bravotra.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.BravotraSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: an app's screen that starts the SDK and shows a 320x50 banner.
 */
public class ExampleActivity extends Activity {

    public BannerInner banner;
    /**
     * Created with the activity, so tests can read its events list once onCreate has run.
     */
    public final PrintingListener listener = new PrintingListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        // The returned instance isn't kept; only the call's effect on the shared SDK matters here.
        BravotraSDK.sharedInstance(this);
        banner = new BannerInner(this, 320, 50, "example-invh", listener);
        // The banner is loaded before its view is added to the layout.
        banner.load();
        banner.addBannerViewTo(layout);
    }

    /** Prints the banner's events, and keeps them. */
    public static class PrintingListener implements BannerInner.BannerInnerListener {
        /**
         * Event strings in arrival order, such as "loaded" or "clicked " followed by the URL.
         */
        public final List<String> events = new ArrayList<>();

        /**
         * Prints and records in one step, so the console output and the list stay in step.
         */
        private void print(String event) {
            System.out.println("banner event: " + event);
            events.add(event);
        }

        @Override
        public void onBannerLoadFailed(BannerInner b, String error) {
            print("load failed: " + error);
        }

        @Override
        public void onBannerLoaded(BannerInner b) {
            print("loaded");
        }

        @Override
        public void onBannerShown(BannerInner b) {
            print("shown");
        }

        @Override
        public void onBannerClosed(BannerInner b) {
            print("closed");
        }

        @Override
        public void onBannerFinished(BannerInner b) {
            print("finished");
        }

        @Override
        public void onBannerClicked(BannerInner b, String url) {
            print("clicked " + url);
        }
    }
}
