// Stand-in for Google Mobile Ads' LoadAdError: the error every stand-in ad load reports (code 3, no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
