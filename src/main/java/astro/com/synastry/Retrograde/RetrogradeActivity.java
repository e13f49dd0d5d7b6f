/*
 * Hosts the retrograde screen. onCreate sets up the toolbar, the RecyclerView with dividers and
 * the ads, then loads the current year. loadData runs a GetRetrogradeDataTask, which toggles
 * progressBar and calls showRetrogrades with the result; that titles the screen with the year and
 * installs a new MyHFRetrogradeAdapter, whose header buttons call loadData again. Ads depend on a
 * subscription check and on the "lastInterstitialAd" timestamp in app preferences: within 20
 * minutes of the last interstitial a banner is shown, otherwise an interstitial is preloaded and
 * shown when the screen finishes.
 */
package astro.com.synastry.Retrograde;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.Retrograde.models.RetrogradeModel;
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

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class RetrogradeActivity extends AppCompatActivity {

    private AstroApplication app;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private AdView adView;
    /**
     * Public so GetRetrogradeDataTask can show and hide it around each load.
     */
    public ProgressBar progressBar;

    private InterstitialAd interstitialAd;
    /**
     * Set by the load callback on success and cleared just before showing, so finish() shows an
     * interstitial at most once per successful load.
     */
    private AtomicBoolean interstitialLoaded = new AtomicBoolean(false);

    private void loadBannerAd() {
        this.adView.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void showRetrogrades(RetrogradeModel retrogradeModel) {

        this.getSupportActionBar().setTitle(getString(R.string.rgd_title, retrogradeModel.getCalendarFirstJanuary().get(Calendar.YEAR)));

        // A fresh adapter per result carries the new year's planets and date bounds; header and
        // footer are both enabled.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new MyHFRetrogradeAdapter(true, true, this.app, this, retrogradeModel);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void loadData(int year) {
        GetRetrogradeDataTask task = new GetRetrogradeDataTask(this.app, this, year);
        // The thread pool executor lets a new year's load start even while an earlier task is
        // still running.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void finish() {

        // 20 * 60 * 1000 = 1,200,000 ms, so 20 minutes must have passed since the last
        // interstitial; a missing timestamp reads as 0, so the first time qualifies.
        if (interstitialLoaded.get() && System.currentTimeMillis() - this.app.prefs.getLong("lastInterstitialAd", 0) > 20 * 60 * 1000) {

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Re-entering finish() once the ad is gone falls through to super.finish().
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    finish();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // The timestamp is written only when the ad actually appears, which starts the
                    // next 20-minute gap.
                    RetrogradeActivity.this.app.prefs.edit().putLong("lastInterstitialAd", System.currentTimeMillis()).apply();
                }
            });

            // Must be cleared before show: otherwise each re-entrant finish() from the callbacks
            // would try to show the ad again.
            interstitialLoaded.set(false);
            interstitialAd.show(this);

        } else {

            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (AstroApplication) getApplication();

        setContentView(R.layout.activity_rgd);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.up_progress);

        recyclerView = findViewById(R.id.rgd_recyclerview_planets);
        layoutManager = new LinearLayoutManager(getBaseContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        this.adView = findViewById(R.id.main_adView);

        Runnable onValid = new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // Same 20-minute rule as finish(): if an interstitial is due, the banner is torn
                // down and an interstitial preloaded; otherwise only the banner is loaded.
                if (System.currentTimeMillis() - app.prefs.getLong("lastInterstitialAd", 0) > 20 * 60 * 1000) {

                    adView.destroy();
                    adView.setVisibility(View.GONE);

                    InterstitialAd.load(app.getApplicationContext(), app.getString(R.string.admob_interstitial_home), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(final InterstitialAd interstitialAd) {
                            RetrogradeActivity.this.interstitialAd = interstitialAd;
                            RetrogradeActivity.this.interstitialLoaded.set(true);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    });

                } else {
                    loadBannerAd();
                }
            }
        };

        Runnable onNotValid = new Runnable() {
            @Override
            public void run() {
                // On this path the banner is destroyed and hidden and no interstitial is loaded,
                // so finish() closes directly.
                adView.destroy();
                adView.setVisibility(View.GONE);
            }
        };

        MyAdsSubscriptionHandler.checkSubscription(this, onValid, onNotValid);

        // Starts with the current calendar year; other years come from the header buttons.
        loadData(Calendar.getInstance().get(Calendar.YEAR));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            // Up navigation goes through back handling, which by default ends in finish() and so
            // in the interstitial check.
            super.onBackPressed();
        }

        // Returns true for every menu item, marking each as handled.
        return true;
    }
}
