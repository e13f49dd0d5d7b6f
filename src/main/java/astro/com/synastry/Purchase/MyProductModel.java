package astro.com.synastry.Purchase;

import com.android.billingclient.api.ProductDetails;

/**
 * One subscription offer row of the price list, filled by MyHFAdapterGooglePayPrice. trialDays is
 * never set there, so it stays 0.
 */
public class MyProductModel {
    public ProductDetails productDetails;
    public String productId;
    public String title;
    public String description;
    public String offerToken;
    public String formattedPrice;
    // ISO 8601 period such as "P1Y", "P6M", "P3M" or "P1M"
    public String billingPeriod;
    public String currencyCode;
    public long priceMicros;
    public int graceDays;
    public float price;
    public float monthlyPrice;
    public int trialDays;
}
