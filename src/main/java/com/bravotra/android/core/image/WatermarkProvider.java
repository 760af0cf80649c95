/*
 * Singleton that builds a new watermark ImageView on each call, for an ad laid out in a
 * RelativeLayout. The view is a square of 16 dp converted to pixels, pinned to the bottom edge and
 * to the left or right edge depending on the gravity.
 */
package com.bravotra.android.core.image;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravotra.android.R;
import com.bravotra.android.core.utils.LayoutUtils;

/**
 * Makes the watermark image that sits in a bottom corner of an ad.
 */
public class WatermarkProvider {

    public enum WatermarkSize {
        SMALL
    }

    public enum WatermarkGravity {
        GRAVITY_BOTTOM_LEFT,
        GRAVITY_BOTTOM_RIGHT
    }

    /**
     * Side length in dp; it is converted per display, so it keeps the same physical size.
     */
    private static final int SMALL_DP = 16;
    private static WatermarkProvider sInstance = null;

    public static synchronized WatermarkProvider getInstance() {
        if (sInstance == null) {
            sInstance = new WatermarkProvider();
        }
        return sInstance;
    }

    /**
     * An ImageView with RelativeLayout params that place it in the given corner.
     */
    public ImageView getImageView(Context ctx, WatermarkSize size, WatermarkGravity gravity) {
        ImageView view = new ImageView(ctx);
        view.setImageResource(R.drawable.bravotra_watermark);
        // For example, at xhdpi (density 2) the side is 32 px.
        int side = LayoutUtils.convertDpToPixel(SMALL_DP, ctx);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(side, side);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Any gravity other than GRAVITY_BOTTOM_LEFT pins the view to the right.
        params.addRule((gravity == WatermarkGravity.GRAVITY_BOTTOM_LEFT) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
        return view;
    }
}
