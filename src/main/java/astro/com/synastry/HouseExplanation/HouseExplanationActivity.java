/*
 * Shows the explanations of one house, passed in the launching intent, as a list and manages the
 * ads around it. onCreate reads the house, wires a RecyclerView to MyHFHouseExplanationAdapter,
 * then passes three callbacks to MyAdsSubscriptionHandler. One callback shows a banner or preloads
 * an interstitial. The other two hide the banner and set the message and progress views. The
 * shared prefs key lastInterstitialAd ties the parts together: finish() shows the preloaded
 * interstitial only when it is loaded and more than 20 minutes have passed since that timestamp,
 * and closing the ad calls finish() again to really leave.
 */
package astro.com.synastry.HouseExplanation;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class HouseExplanationActivity extends AppCompatActivity {

    private AstroApplication app;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageView;
    private HouseDieleusi house;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Written by the interstitial load callback and read and cleared in finish(); it is true only
     * while a loaded ad has not yet been shown.
     */
    private AtomicBoolean adLoaded = new AtomicBoolean(false);
    /**
     * Read by the adapter each time it binds the header; while true, the header's floating action
     * button is hidden.
     */
    public boolean hideFab = true;


    @Override
    public void finish() {
        // 1200000 ms is 20 minutes. With no stored timestamp the default 0 makes the gap huge, so
        // the first exit after a load shows the ad. Otherwise the activity closes normally.
        if (adLoaded.get() && System.currentTimeMillis() - app.prefs.getLong("lastInterstitialAd", 0L) > 1200000L) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // This resolves to the activity's own finish(); since adLoaded was cleared
                    // before show(), this second pass goes straight to super.finish().
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    HouseExplanationActivity.this.finish();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // Recording the show time here starts the 20 minute window that is checked
                    // both in finish() and in onCreate.
                    app.prefs.edit().putLong("lastInterstitialAd", System.currentTimeMillis()).apply();
                }
            });
            // Cleared before showing so that the re-entrant finish() calls from the dismiss or
            // failure callbacks close the activity instead of showing the ad again.
            adLoaded.set(false);
            interstitialAd.show(this);
        } else super.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AstroApplication) getApplication();
        setContentView(R.layout.activity_house_explanation);

        progressBar = findViewById(R.id.progress_bar);
        messageView = findViewById(R.id.text_message);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The house is read from the extras under the key houseDieleusi, and its describe()
            // text becomes the toolbar title.
            house = (HouseDieleusi) bundle.getSerializable("houseDieleusi");
            actionBar.setTitle(house.describe());
            recyclerView = findViewById(R.id.recyclerView);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    recyclerView.getContext(),
                    linearLayoutManager.getOrientation()
            );

            recyclerView.addItemDecoration(dividerItemDecoration);
            // Header on, footer off: position 0 is the house header and every explanation is
            // shifted down by one.
            RecyclerView.Adapter adapter = new MyHFHouseExplanationAdapter(true, false, app, this, house);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The banner view is looked up before the subscription check because every callback
            // below either loads it or destroys and hides it.
            bannerAd = findViewById(R.id.adView);
            //se não for premium
            MyAdsSubscriptionHandler.checkSubscriptionWithFallback(this, new Runnable() {
                @Override
                public void run() {
                    MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        }
                    });
                    // Inside the 20 minute window only the banner is loaded; outside it the banner
                    // is destroyed and an interstitial is preloaded for finish() to show.
                    if (System.currentTimeMillis() - app.prefs.getLong("lastInterstitialAd", 0L) > 1200000L) {
                        bannerAd.destroy();
                        bannerAd.setVisibility(View.GONE);
                        InterstitialAd.load(app.getApplicationContext(), app.getString(R.string.app_interstitial_ad_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            }

                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // The field is set before the flag, so finish() never sees
                                // adLoaded true with no ad stored.
                                HouseExplanationActivity.this.interstitialAd = interstitialAd;
                                adLoaded.set(true);
                            }
                        });
                    } else loadBannerAd();
                    // The message and progress views are hidden whichever ad path was taken.
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    bannerAd.destroy();
                    bannerAd.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    bannerAd.destroy();
                    bannerAd.setVisibility(View.GONE);
                    // The current time is divided down to seconds, so the expiry from
                    // MyAdsSubscriptionHandler is compared as a count of seconds. Once that time
                    // has passed, the message and progress views are shown; otherwise they are
                    // hidden as in the other callbacks.
                    if (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS > MyAdsSubscriptionHandler.getExpiryTime(app)) {
                        messageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        messageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } else finish();
    }


    /**
     * Used only when an interstitial was shown within the last 20 minutes; it makes the banner
     * visible before requesting its ad.
     */
    private void loadBannerAd() {
        bannerAd.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow triggers back navigation, but true is returned for every
        // item, so the event is always treated as handled.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return true;
    }

    public void onExpand() {
    }

    public void onCollapse() {
    }

    public boolean isExpanded() {
        return false;
    }
}
