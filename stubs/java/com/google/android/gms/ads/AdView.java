// Stand-in for Google Mobile Ads' banner AdView: an empty View for layouts; loadAd shows nothing
// (the app sets no listener on banners, so there is no one to tell).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
