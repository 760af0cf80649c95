/*
 * Singleton that keeps the latest 50 event lines in memory for error reports. Each line carries
 * the time, the current session label and, when present, the flags from the last ad response.
 * initAnalyticsSession and updateFlags change what later lines carry. getRecentEvents hands
 * BravoTraReport a copy.
 */
package com.bravotra.android.core.logging;

import android.content.Context;

import com.bravotra.android.core.DLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the latest events of the current analytics session in memory, for reports.
 */
public class ReportsQueueManager {

    private static final int MAX_EVENTS = 50;
    private static ReportsQueueManager sInstance = null;

    private final LinkedList<String> mEvents = new LinkedList<>();
    private String mSession = null;
    private JSONObject mFlags = null;

    public static synchronized ReportsQueueManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReportsQueueManager();
        }
        return sInstance;
    }

    public synchronized void initAnalyticsSession(Context ctx, String invh, String type) {
        // The label is a random UUID, the invh and the ad type separated by spaces; only the
        // latest call's label is used.
        mSession = UUID.randomUUID() + " " + invh + " " + type;
    }

    public synchronized void addEventLog(String event, String type, int line) {
        String entry = System.currentTimeMillis() + " [" + mSession + "] " + type + ":" + line + " " + event
                + ((mFlags != null) ? " flags=" + mFlags : "");
        mEvents.addLast(entry);
        // Bounded window: adding the 51st event drops the oldest, so at most 50 are kept.
        if (mEvents.size() > MAX_EVENTS) {
            mEvents.removeFirst();
        }
        DLog.v("BravotraSDK", entry);
    }

    /**
     * The line of the code that calls this.
     */
    public static int getLineNumber() {
        // Frame 0 is this method and frame 1 its caller. StackTraceElement returns a negative
        // number when line information is unavailable.
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    public synchronized void updateFlags(String adResponse) throws JSONException {
        // A response with no "flags" object clears earlier flags. Invalid JSON throws and leaves
        // the old flags in place.
        mFlags = new JSONObject(adResponse).optJSONObject("flags");
    }

    public synchronized List<String> getRecentEvents() {
        // A copy, so the caller can iterate while new events are added.
        return new ArrayList<>(mEvents);
    }
}
