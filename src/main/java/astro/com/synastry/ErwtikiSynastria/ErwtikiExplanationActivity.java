/*
 * Shows the explanations of one synastry aspect, received as the "dieleusi" intent extra, in a
 * divided list, and handles advertising around it. After the subscription check, one callback
 * either preloads an interstitial, at most once per 20 minutes, or loads a banner, while the
 * others hide the banner. Leaving the screen goes through finish, which shows a ready interstitial
 * first and finishes only after it closes or fails to show. The shared preference
 * "lastInterstitialAd" holds the time of the last shown interstitial and gates both the preload
 * and the display.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.os.Bundle;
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
import astro.com.synastry.MyModels.Dieleusi;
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

public class ErwtikiExplanationActivity extends AppCompatActivity {

    private Dieleusi dieleusi;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AstroApplication app;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Set only once an interstitial has loaded and cleared just before showing it; finish relies
     * on it to tell a first call from the one made by the ad callback.
     */
    private AtomicBoolean interstitialReady = new AtomicBoolean(false);

    private void loadBannerAd() {
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void finish() {
        // 20 * 60 * 1000 is 1,200,000 ms, so an interstitial shows at most once per 20 minutes
        // since the last stored show.
        if (interstitialReady.get() &&
                System.currentTimeMillis() - app.prefs.getLong("lastInterstitialAd", 0) > 20 * 60 * 1000) {
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Calling finish again after the ad closes reaches super.finish, since
                            // interstitialReady was already cleared.
                            ErwtikiExplanationActivity.this.finish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            ErwtikiExplanationActivity.this.finish();
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            // The time is stored when the ad actually appears, not when it was
                            // requested, so a failed show does not restart the 20-minute wait.
                            app.prefs.edit().putLong("lastInterstitialAd", System.currentTimeMillis()).apply();
                        }
                    });
            // Cleared before show so the re-entrant finish from the callbacks cannot show the same
            // ad twice.
            interstitialReady.set(false);
            interstitialAd.show(this);
        } else {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AstroApplication) getApplication();
        setContentView(R.layout.activity_explanation);
        progressBar = findViewById(R.id.progressBar);
        loadingText = findViewById(R.id.loadingTextView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The aspect arrives serialized under the same key the aspect list uses when it opens
            // this screen.
            dieleusi = (Dieleusi) extras.getSerializable("dieleusi");
            getSupportActionBar().setTitle(dieleusi.describe());
            recyclerView = findViewById(R.id.list_explanations);
            layoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    layoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
            // No header and a footer: the list shows one row per explanation plus a footer that
            // hosts a native ad.
            RecyclerView.Adapter adapter = new MyHFErwtikiExplanationAdapter(
                    false, true, app, this, dieleusi);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            adView = findViewById(R.id.adView_explanation);
            // Three outcome callbacks: the first sets up ads, the other two hide the banner and
            // differ only in how they treat the loading indicator.
            MyAdsSubscriptionHandler.checkSubscriptionWithFallback(this,
                    new Runnable() {
                        @Override
                        public void run() {
                            // The completion listener is empty; ad loading proceeds without
                            // waiting for initialization to finish.
                            MobileAds.initialize(getBaseContext(),
                                    new OnInitializationCompleteListener() {
                                        @Override
                                        public void onInitializationComplete(InitializationStatus initializationStatus) {

                                        }
                                    });
                            if (System.currentTimeMillis() - app.prefs.getLong("lastInterstitialAd", 0) > 20 * 60 * 1000) {
                                // When an interstitial is due the banner is destroyed and hidden,
                                // so only one ad kind is used per visit.
                                adView.destroy();
                                adView.setVisibility(View.GONE);
                                InterstitialAd.load(
                                        app.getApplicationContext(),
                                        app.getString(R.string.ad_unit_id_rateus_interstitial),
                                        new AdRequest.Builder().build(),
                                        new InterstitialAdLoadCallback() {
                                            @Override
                                            public void onAdFailedToLoad(LoadAdError loadAdError) {

                                            }

                                            @Override
                                            public void onAdLoaded(InterstitialAd ad) {
                                                // The loaded ad is kept for finish; a failed load
                                                // leaves interstitialReady false, so leaving the
                                                // screen skips the ad.
                                                interstitialAd = ad;
                                                interstitialReady.set(true);
                                            }
                                        });
                            } else
                                loadBannerAd();
                            // The loading indicator is dropped as soon as ads are requested,
                            // without waiting for them to load.
                            loadingText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            adView.destroy();
                            adView.setVisibility(View.GONE);
                            loadingText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            adView.destroy();
                            adView.setVisibility(View.GONE);
                            // Millis are divided by 1000 because the stored expiry is compared in
                            // epoch seconds; the loading indicator stays up only after that expiry
                            // has passed.
                            if (System.currentTimeMillis() / 1000 > MyAdsSubscriptionHandler.getExpiryTime(app)) {
                                loadingText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                loadingText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            // Without extras the screen closes at once; no interstitial has loaded yet, so finish
            // goes straight to super.finish.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like the back button; every menu item is reported as handled by the
                // return below.
                super.onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

}
