// Stand-in for Google Mobile Ads' AdListener: the app overrides onAdFailedToLoad, which AdLoader calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
