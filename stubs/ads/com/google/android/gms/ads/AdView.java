// Stand-in for Google Mobile Ads, an ad service not rebuilt here: a blank banner that logs its requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only logs; the library's AdView requests and displays an ad.
        Log.i("Ads", "banner loaded");
    }
}
