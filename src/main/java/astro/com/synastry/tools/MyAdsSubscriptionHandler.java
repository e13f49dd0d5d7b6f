package astro.com.synastry.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Purchase.MyHFAdapterGooglePayPrice;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Decides whether ads show. The only source is the expiry stored by extendSubscription after an
 * acknowledged purchase: while that time lies ahead the user counts as subscribed, otherwise ads
 * show. Every callback may be null and runs on the UI thread.
 */
public class MyAdsSubscriptionHandler {

    /**
     * Default SharedPreferences key of the subscription's end, in epoch seconds. Missing means
     * never subscribed.
     */
    private static final String KEY_EXPIRY_SECONDS = "subscriptionExpirySeconds";

    /**
     * Runs ifNotSubscribed (show ads) unless the stored expiry lies ahead, then ifSubscribed (hide
     * them).
     */
    public static void checkSubscription(Activity activity, Runnable ifNotSubscribed, Runnable ifSubscribed) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        runOnUiThread(activity, nowSeconds < getExpiryTime(activity) ? ifSubscribed : ifNotSubscribed);
    }

    /**
     * whileChecking is the state shown until the check has an answer: it runs first, then
     * checkSubscription runs one of the other two, which replaces that state.
     */
    public static void checkSubscriptionWithFallback(Activity activity, Runnable ifNotSubscribed,
                                                     Runnable ifSubscribed, Runnable whileChecking) {
        runOnUiThread(activity, whileChecking);
        checkSubscription(activity, ifNotSubscribed, ifSubscribed);
    }

    /**
     * The stored end of the subscription in epoch seconds, 0 when none was stored.
     */
    public static long getExpiryTime(Context context) {
        return prefs(context).getLong(KEY_EXPIRY_SECONDS, 0);
    }

    /**
     * Stores purchase time + the product's period + its grace days as the new expiry. An expiry
     * already stored that ends later is kept. Unknown product ids change nothing.
     */
    public static void extendSubscription(AstroApplication app, long purchaseTimeMillis, String productId) {
        String period = billingPeriodOf(productId);
        if (period == null) {
            Log.d("MYTEST", "extendSubscription: unknown product " + productId);
            return;
        }

        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expiry.setTimeInMillis(purchaseTimeMillis);
        expiry.add(Calendar.MONTH, MyHFAdapterGooglePayPrice.monthsByPeriod.get(period));
        expiry.add(Calendar.DAY_OF_MONTH, MyHFAdapterGooglePayPrice.graceDaysByPeriod.get(period));

        long expirySeconds = expiry.getTimeInMillis() / 1000;
        if (expirySeconds > getExpiryTime(app))
            prefs(app).edit().putLong(KEY_EXPIRY_SECONDS, expirySeconds).apply();
    }

    /**
     * The billing period of each subscription product sold in PurchaseActivity.
     */
    private static String billingPeriodOf(String productId) {
        switch (productId) {
            case "no_ads_12months": return "P1Y";
            case "no_ads_6months":  return "P6M";
            case "no_ads_3months":  return "P3M";
            default:                return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs at once when already on the UI thread, otherwise posts to it.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (runnable != null)
            activity.runOnUiThread(runnable);
    }
}
