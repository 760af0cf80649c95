package com.bravotra.android.core.utils;

import android.content.Context;

import com.bravotra.android.core.logging.BravoTraReport;

/**
 * A Runnable that never lets a Throwable reach the app: whatever bravoTraRun throws is reported.
 */
public abstract class BravoTraRunnable implements Runnable {

    public BravoTraRunnable(Context ctx) {
        BravoTraReport.register(ctx);
    }

    public abstract void bravoTraRun();

    @Override
    public void run() {
        try {
            bravoTraRun();
        } catch (Throwable t) {
            BravoTraReport.report(t);
        }
    }
}
