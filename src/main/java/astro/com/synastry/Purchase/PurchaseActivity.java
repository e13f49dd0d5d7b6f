/*
 * Shows subscription offers and runs purchases through the billing client. onCreate sets up the
 * list, creates the purchase-update listener and then starts a connection. Once connected, it
 * queries details for three subscription products and then the user's existing subscriptions, and
 * hands both lists to a new adapter on the UI thread. purchase() reconnects if the client is not
 * ready, and launchBillingFlow then starts either a fresh purchase or a replacement of an existing
 * subscription. Completed purchases come back through purchasesListener and are acknowledged; on
 * success they are marked active in the adapter and recorded through MyAdsSubscriptionHandler.
 */
package astro.com.synastry.Purchase;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PurchaseActivity extends AppCompatActivity {
    private AstroApplication app;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Holds the activity itself so the anonymous listener classes below can pass it to
     * launchBillingFlow and the adapter, where a bare this would refer to the listener.
     */
    private final PurchaseActivity activity = this;
    /**
     * Assigned in onCreate before startBillingConnection runs, because both client builders read
     * this field when they attach the listener.
     */
    private PurchasesUpdatedListener purchasesListener;

    private RecyclerView recyclerView;

    /**
     * Replaced by purchase() with a newly built client whenever isReady() is false, so later calls
     * use that new instance.
     */
    BillingClient billingClient;

    /**
     * Set only in showPrices, and each call builds a fresh adapter; acknowledgement callbacks call
     * markActive on it.
     */
    private MyHFAdapterGooglePayPrice adapter;

    /**
     * Queries current subscriptions again just before launching, so the choice between a new
     * purchase and a replacement rests on live data rather than on the list given to showPrices. A
     * failed query only logs and starts no flow.
     */
    private void launchBillingFlow(final ProductDetails productDetails) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e("MYTEST", "Problem getting subscriptions: " + billingResult.getDebugMessage());
                        } else {
                            Log.d("MYTEST", "onQueryPurchasesResponse list size: " + purchases.size());

                            // No active subscription yet: plain purchase, otherwise replace the existing one
                            if (purchases.size() == 0) {
                                // Only the first subscription offer is used: its b() value goes to
                                // setOfferToken, and the single product is placed in an immutable
                                // list.
                                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).b();
                                ImmutableList productDetailsParamsList;
                                productDetailsParamsList = ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            }
                            else {
                                // In the replacement path, the purchase token of purchases.get(0)
                                // becomes the old token, so with two active subscriptions only the
                                // first one listed is named.
                                BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(((Purchase)purchases.get(0)).getPurchaseToken())
                                        .d(6)
                                        .build();

                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).b();
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()
                                );

                                // The update parameters and the product list go into one
                                // BillingFlowParams, and the flow is launched against the
                                // activity.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSubscriptionUpdateParams(updateParams)
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Shows the spinner; only showPrices hides it again.
     */
    private void startBillingConnection() {
        progressBar.setVisibility(View.VISIBLE);

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesListener)
                .b()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup result does nothing further; only an OK connection starts the
                // product query.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // All three subscription ids are queried in one request, and buildProduct tags
                    // each one as ProductType.SUBS.
                    List<String> productIds = Arrays.asList(
                            "no_ads_12months",
                            "no_ads_6months",
                            "no_ads_3months"
                    );
                    List<QueryProductDetailsParams.Product> productList = productIds.stream().map(productId -> buildProduct(productId)).collect(Collectors.toList());
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                        List productDetailsList) {
                                Log.d("MYTEST", "billingResult: " + billingResult.getDebugMessage());

                                // The size log is wrapped so that a null productDetailsList throws
                                // inside the try and is printed instead of ending the callback.
                                try {
                                    Log.d("MYTEST", "skuDetailsList size: " + productDetailsList.size());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Current subscriptions are queried whatever the product-details
                                // result code was, so the adapter can receive both lists together.
                                billingClient.queryPurchasesAsync(
                                    QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                    new PurchasesResponseListener() {
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                Log.e("MYTEST", "Problem getting subscriptions: " + billingResult.getDebugMessage());
                                                // On a failed lookup the message view is shown and
                                                // showPrices is not called, so no adapter is set.
                                                showError("Problem getting subscriptions");
                                            }
                                            else {
                                                Log.d("MYTEST", "onQueryPurchasesResponse list size: " + purchases.size());
                                                // runOnUiThread moves the adapter and view changes
                                                // to the main thread, where RecyclerView and
                                                // ProgressBar updates belong.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showPrices(productDetailsList, purchases);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                );
                            }
                        }
                    );
                }
            }

            private QueryProductDetailsParams.Product buildProduct(String id) {
                return QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
            }

            // No reconnect here; purchase() rebuilds and reconnects the client on demand when
            // isReady() is false.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Builds a new adapter from the product details and owned purchases, installs it, refreshes
     * it, and hides the spinner shown by startBillingConnection.
     */
    final void showPrices(List productDetailsList, List purchases) {
        adapter = new MyHFAdapterGooglePayPrice(true, false, app, activity,
                productDetailsList,
                purchases
        );
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
    }

    final void showError(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Acknowledges each purchase whose c() equals PURCHASED and whose g() is false, skipping the
     * others. Each acknowledgement gets its own callback that captures that purchase.
     */
    void acknowledgePurchases(List<Purchase> purchases) {
        for (final Purchase purchase: purchases) {
            if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.g()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // Set on every acknowledgement response before the result code is
                                // checked, so a failed acknowledgement also sets it.
                                app.initialized = true;

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // For each String in purchase.b(), the matching adapter row is
                                    // marked active and extendSubscription receives purchase.d()
                                    // and that id; with two ids, both steps run twice.
                                    for (String productId: purchase.b()) {
                                        adapter.markActive(recyclerView, productId);

                                        MyAdsSubscriptionHandler.extendSubscription(app, purchase.d(),productId);
                                    }
                                }

                                Log.d("MYTEST", "onAcknowledgePurchaseResponse billingResult: " + billingResult.getDebugMessage());
                            }
                        }
                    );
                }

            }
        }
    }

    /**
     * Views are looked up and the list is configured before the listener and connection are
     * created, since showPrices, showError and acknowledgePurchases use recyclerView, progressBar
     * and messageView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AstroApplication) getApplication();


        setContentView(R.layout.activity_purchase);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        messageView = findViewById(R.id.message);
        messageView.setVisibility(View.GONE);

        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        purchasesListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                    // Only an OK result with a non-null list is acknowledged; the raw list is
                    // passed to the List<Purchase> parameter without checking element types.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        acknowledgePurchases(purchases);
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // A purchase flow cancelled by the user is ignored.
                    } else {
                        // Other error codes are not handled.
                        billingResult.getResponseCode();
                    }
                }
            };

        startBillingConnection();
    }

    /**
     * Home calls onBackPressed, and true is returned for every item, so this method consumes every
     * menu selection.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Entry point for a chosen product. A ready client launches at once. Otherwise a new client
     * with the same purchasesListener is built and connected, and the flow starts only if setup
     * returns OK; any other setup result does nothing.
     */
    public void purchase(final ProductDetails productDetails) {
        if (billingClient.isReady()) {
            launchBillingFlow(productDetails);
        }
        else {
            billingClient = BillingClient.newBuilder(this)
                .b()
                .setListener(purchasesListener)
                .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        launchBillingFlow(productDetails);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
}
