// Stand-in for Google Mobile Ads' InitializationStatus: handed to the completion listener; holds nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
