package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's banner size, which no registry here serves. It only carries a
 * size in density-independent pixels; no ads are loaded.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as given, at the standard banner height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 high; the real library picks a height per device.
        return new AdSize(width, BANNER.height);
    }
}
