/*
 * Lists subscription products in a RecyclerView, with an optional header row and footer row. The
 * constructor turns billing ProductDetails into MyProductModel items sorted by price. For each
 * product, the first offer's first pricing phase gives the price and billing period, and the
 * period looks up grace days and a month count. getItemCount, getItemViewType and getProduct all
 * shift positions by one when the header is shown. Subscribe clicks go to
 * PurchaseActivity.purchase. markActive updates a row's status from any thread by posting to the
 * UI thread.
 */
package astro.com.synastry.Purchase;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class MyHFAdapterGooglePayPrice extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private AstroApplication app;
    private PurchaseActivity activity;

    /**
     * Keys are ISO 8601 period strings, such as "P3M" for three months. A period not listed here
     * gives null.
     */
    public static Map<String, Integer> graceDaysByPeriod = PairMapFactory.mapOf(
            "P1Y", 14,
            "P6M", 14,
            "P3M", 7,
            "P1M", 3
    );
    /**
     * Divisor used to turn a product's full price into a per-month price.
     */
    public static Map<String, Integer> monthsByPeriod = PairMapHelper.mapOf(
            "P1Y", 12,
            "P6M", 6,
            "P3M", 3,
            "P1M", 1
    );

    private boolean showHeader, showFooter;
    private List purchases;
    /**
     * Sorted by priceMicros ascending once buildProducts finishes. When the header is shown, a
     * product's row position is its index here plus one.
     */
    public final List items = new ArrayList<MyProductModel>();

    public MyHFAdapterGooglePayPrice(boolean showHeader, boolean showFooter, AstroApplication app, PurchaseActivity activity, List productDetails, List purchases) {
        this.showHeader = showHeader;
        this.showFooter = showFooter;
        this.app = app;
        this.activity = activity;
        buildProducts(productDetails);
        // Assigned after buildProducts, which does not read it. getActiveStatus uses it at bind
        // time.
        this.purchases = purchases;
    }

    private void buildProducts(List productDetails) {
        // The raw list is cast, so every element must be a ProductDetails.
        for (ProductDetails productDetail : (List<ProductDetails>) productDetails) {
            MyProductModel product = new MyProductModel();
            product.productDetails = productDetail;
            product.productId = productDetail.d();
            product.title = productDetail.b();
            product.description = productDetail.a();
            // Only the first subscription offer and its first pricing phase are used; any further
            // offers or phases are ignored.
            ProductDetails.SubscriptionOfferDetails offerDetails = productDetail.f().get(0);
            product.offerToken = offerDetails.a();

            ProductDetails.PricingPhase phase = offerDetails.c().a().get(0);
            product.formattedPrice = phase.b();
            product.billingPeriod = phase.a();
            product.currencyCode = phase.d();
            product.priceMicros = phase.c();

            product.graceDays = graceDaysByPeriod.get(product.billingPeriod);

            // Micros divided by one million gives the currency amount. For example, 59990000
            // micros gives 59.99, and with "P1Y" dividing by 12 gives about 4.999, shown as 5.00.
            product.price = product.priceMicros / 1000000f;
            product.monthlyPrice = product.price / monthsByPeriod.get(product.billingPeriod);

            items.add(product);
        }

        // Compares whole micro amounts without checking currency, so sorting assumes every product
        // shares one currency.
        Collections.sort(items, new Comparator<MyProductModel>() {
                    @Override
                    public int compare(MyProductModel lhs, MyProductModel rhs) {
                        return Long.compare(lhs.priceMicros, rhs.priceMicros);
                    }
                }
        );
    }

    /**
     * Adds one "Active" line for each purchase whose b() contains the product id and joins them
     * with newlines. With no match it gives an empty string.
     */
    private String getActiveStatus(String productId) {
        List result = new ArrayList<String>();
        for (Purchase purchase : (List<Purchase>) purchases) {
            if (purchase.b().contains(productId)) {
                result.add("Active");
            }
        }
        return TextUtils.join("\n", result);
    }

    protected MyProductModel getProduct(int position) {
        // With the header shown, row 1 maps to items[0], because row 0 is the header.
        return showHeader ? (MyProductModel) items.get(position - 1) : (MyProductModel) items.get(position);
    }

    protected int getProductCount() {
        return items.size();
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private boolean isFooterPosition(int position) {
        // The last row, for example row 4 when three products sit between a header and a footer.
        return position == getItemCount() - 1;
    }

    /**
     * Walks all products and, for each one with a matching id, writes "Active" into the status
     * text of the row view laid out at its position. One is added to that position when the header
     * is shown. The view change is posted to the UI thread.
     */
    public void markActive(RecyclerView recyclerView, String productId) {
        ListIterator<MyProductModel> listIterator = items.listIterator();
        while (listIterator.hasNext()) {
            int position = listIterator.nextIndex();
            MyProductModel product = listIterator.next();
            if (product.productId.equals(productId)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) recyclerView.getLayoutManager().findViewByPosition(showHeader ? position + 1 : position).findViewById(R.id.status_text)).setText("Active");
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = getProductCount();
        if (showHeader) {
            count = count + 1;
        }
        if (showFooter) {
            count = count + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (showHeader && isHeaderPosition(position)) {
            return 0;
        }
        if (showFooter && isFooterPosition(position)) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VHItem) {
            MyProductModel product = getProduct(position);
            VHItem vhItem = (VHItem) holder;
            vhItem.titleText.setText(product.title);
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            vhItem.priceText.setText(String.format(Locale.US, "%.2f %s", product.price, product.currencyCode));
            vhItem.monthlyPriceText.setText(String.format(Locale.US, "%.2f %s / month", product.monthlyPrice, product.currencyCode));
            vhItem.statusText.setText(getActiveStatus(product.productId));
            vhItem.descriptionText.setText(product.description);
            vhItem.graceText.setText(String.format("%d-days grace period. Full refund in case of cancellation within the period", product.graceDays));
            vhItem.trialText.setText(String.format("%d-days free trial", product.trialDays));
            vhItem.renewalText.setText("Auto-renewing. Automatically renew until cancelled");
            // The listener is set again on every bind, so a recycled row always subscribes to the
            // product it now shows.
            vhItem.subscribeButton.setOnClickListener(view -> onSubscribeClick(product, view));
        } else if (holder instanceof VHHeader) {
            VHHeader vhHeader = (VHHeader) holder;
            // OR-ing the flag adds underlining and keeps the header's other paint flags.
            vhHeader.headerText.setPaintFlags(vhHeader.headerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            vhHeader.headerText.setOnClickListener(view -> onHeaderClick(view));
        } else if (holder instanceof VHFooter) {

        }
    }

    private void onSubscribeClick(MyProductModel product, View view) {
        activity.purchase(product.productDetails);
    }

    private void onHeaderClick(View view) {
        openSubscriptionsPage();
    }

    /**
     * Opens the Play Store subscriptions page in a view intent. NEW_TASK is required because it is
     * started from the application context rather than an activity.
     */
    private void openSubscriptionsPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v;
        if (type == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_play_purchase_todo, parent, false);
            return new VHItem(v);
        } else if (type == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_play_purchase_todo, parent, false);
            return new VHHeader(v);
        } else if (type == 2) {
            // The footer inflates the product row layout but binds nothing into it.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_play_purchase_todo, parent, false);
            return new VHFooter(v);
        }
        // Any view type other than 0, 1 or 2 throws.
        throw new RuntimeException("there is no type that matches the type " + type + " + make sure your using types correctly");
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets text and listeners.
     */
    class VHItem extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView statusText, titleText, descriptionText, priceText, monthlyPriceText, graceText, trialText, renewalText;
        public Button subscribeButton;

        public VHItem(View v) {
            super(v);
            rootView = v;
            titleText = v.findViewById(R.id.title_text);
            descriptionText = v.findViewById(R.id.description_text);
            priceText = v.findViewById(R.id.price_text);
            monthlyPriceText = v.findViewById(R.id.monthly_price_text);
            statusText = v.findViewById(R.id.status_text);
            graceText = v.findViewById(R.id.grace_text);
            trialText = v.findViewById(R.id.trial_text);
            renewalText = v.findViewById(R.id.renewal_text);
            subscribeButton = v.findViewById(R.id.subscribe_button);
        }
    }

    class VHHeader extends RecyclerView.ViewHolder {
        public View rootView;
        private final TextView headerText;

        public VHHeader(View v) {
            super(v);
            rootView = v;
            headerText = v.findViewById(R.id.header_text);
        }
    }

    class VHFooter extends RecyclerView.ViewHolder {
        public View rootView;

        public VHFooter(View v) {
            super(v);
            rootView = v;
        }
    }
}
