// Stand-in for Google Mobile Ads, an ad service not rebuilt here: it only lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
