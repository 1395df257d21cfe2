// Stand-in for Google Mobile Ads, an ad service not rebuilt here: the events an ad reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdClosed exists here; the library's AdListener also has onAdLoaded and failure
     * callbacks.
     */
    public void onAdClosed() {
    }
}
