// Stand-in for Google Mobile Ads' FullScreenContentCallback: empty hooks (no interstitial ever loads,
// so none is called). a/b/d/e are the app's obfuscated names for onAdClicked,
// onAdDismissedFullScreenContent, onAdImpression and onAdShowedFullScreenContent.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void a() {
    }

    public void b() {
    }

    public void d() {
    }

    public void e() {
    }
}
