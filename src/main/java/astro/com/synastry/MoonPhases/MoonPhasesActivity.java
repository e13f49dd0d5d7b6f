/*
 * Lists the new and full moons of one year and lets the user step the year with plus and minus
 * buttons. The yearText label records which year is wanted. loadYear writes it first and then
 * starts a background task, and showPhases drops any result whose year differs from the label. Ads
 * run behind a subscription check. When more than 20 minutes have passed since the last
 * interstitial, one is preloaded and shown on finish; otherwise a banner is loaded. The second
 * callback hides the banner.
 */
package astro.com.synastry.MoonPhases;

import android.os.AsyncTask;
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
import astro.com.synastry.MoonPhases.models.MoonPhaseModel;
import astro.com.synastry.MoonPhases.models.MoonPhasesModel;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class MoonPhasesActivity extends AppCompatActivity {
    private AstroApplication application;
    private InterstitialAd interstitialAd;
    private TextView yearText;
    public ProgressBar progressBar;
    private RecyclerView recycler;
    private AdView adView;

    /**
     * Set true from the interstitial load callback and read in finish, which sets it false before
     * showing so that an ad is shown at most once per load.
     */
    private AtomicBoolean adLoaded = new AtomicBoolean(false);
    private LinearLayoutManager layoutManager;

    /**
     * Captured when the activity is created; showPhases auto-scrolls only for this year.
     */
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    private void loadBannerAd() {
        adView.setVisibility(View.VISIBLE);
        // Create an ad request.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns the index of the phase closest to now among those strictly after now, which in a
     * time-sorted list is the next upcoming phase. For phases on Jan 6, Jan 21 and Feb 5 with now
     * on Jan 10, it returns 1. If every phase is already past, it returns 0. Calendar.before
     * compares instants, so using UTC here does not change the result.
     */
    public int findNearestPhaseIndex(MoonPhasesModel model){
        int nearestIndex = 0;
        // Starting value, larger than any gap between now and a phase in the same year, so the
        // first upcoming phase always replaces it.
        long minDiff = 999999999999L;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int i = 0;
        for(MoonPhaseModel phase:model.getMoonPhases()){
            if(now.before(phase.getCalendar()) && Math.abs(now.getTimeInMillis() - phase.getCalendar().getTimeInMillis())<minDiff){
                minDiff = Math.abs(now.getTimeInMillis() - phase.getCalendar().getTimeInMillis());
                nearestIndex = i;
            }
            i++;
        }
        return nearestIndex;
    }

    public void showPhases(MoonPhasesModel phases) {
        // A task for a year the label no longer shows finished late; the newer year's task follows.
        if (phases.getYear() != Integer.parseInt(yearText.getText().toString())) return;
        getSupportActionBar().setTitle(getString(R.string.moonPhasesForTheYear, phases.getYear()));
        MyHFMoonPhasesAdapter adapter = new MyHFMoonPhasesAdapter(false, true, application,
                this, phases);
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The offset is in pixels: the upcoming phase is placed 64 px below the top of the list.
        if (phases.getYear() == currentYear) {
            int index = findNearestPhaseIndex(phases);
            layoutManager.scrollToPositionWithOffset(index, 64);
        }
    }

    public void loadYear(int year) {
        // The label is set before the task starts, so showPhases and the plus and minus buttons
        // both see the new year at once, while the data is still loading.
        yearText.setText(String.valueOf(year));
        GetMoonPhasesDataTask getMoonPhasesDataTask = new GetMoonPhasesDataTask(this.application, this, year);
        // Tasks run in parallel on the thread pool and are never cancelled; showPhases shows only
        // the result for the year the label holds.
        getMoonPhasesDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void finish() {
        // An interstitial is shown only if one has loaded and at least 20*60*1000 = 1,200,000 ms
        // have passed since the last one was shown; otherwise the activity closes at once.
        if(adLoaded.get() && System.currentTimeMillis()-application.prefs.getLong("lastInterstitialAd",0)>20*60*1000) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissing the ad, or failing to show it, calls finish again; adLoaded is
                    // already false then, so that second call reaches super.finish.
                    MoonPhasesActivity.this.finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    MoonPhasesActivity.this.finish();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    // The timestamp is stored when the ad actually shows, which starts the
                    // 20-minute gap checked here and in onCreate.
                    MoonPhasesActivity.this.application.prefs.edit().putLong("lastInterstitialAd", System.currentTimeMillis()).apply();
                }
            });
            // This must be cleared before show, or the finish called from the dismiss callback
            // would try to show the same ad again.
            adLoaded.set(false);
            interstitialAd.show(this);
        }else{
            super.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (AstroApplication) getApplication();
        setContentView(R.layout.activity_moon_phases);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.progressBar = findViewById(R.id.loadingIndicator);

        this.recycler = findViewById(R.id.my_recycler_view);
        // Kept in a field because showPhases scrolls through it.
        layoutManager = new LinearLayoutManager(getBaseContext());
        this.recycler.setLayoutManager(layoutManager);
        this.recycler.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recycler.getContext(),
                layoutManager.getOrientation());
        recycler.addItemDecoration(dividerItemDecoration);

        yearText = findViewById(R.id.yearText);
        FloatingActionButton yearPlusButton = findViewById(R.id.fab_plus);
        FloatingActionButton yearMinusButton = findViewById(R.id.fab_minus);

        yearPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step starts from the year in the label, so repeated taps count from the last
                // requested year, even while its data is still loading.
                int currentYear = Integer.parseInt(yearText.getText().toString());
                loadYear(currentYear + 1);
            }
        });

        yearMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentYear = Integer.parseInt(yearText.getText().toString());
                loadYear(currentYear - 1);
            }
        });

        adView = findViewById(R.id.mAdView);

        // The first runnable sets up ads. The second removes and hides the banner. Which one runs
        // is decided inside MyAdsSubscriptionHandler.
        MyAdsSubscriptionHandler.checkSubscription(this, new Runnable() {
            @Override
            public void run() {
                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(MoonPhasesActivity.this.getBaseContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
                // With more than 20 minutes since the last interstitial, the banner is removed and
                // an interstitial is preloaded for finish; otherwise only the banner is loaded.
                if(System.currentTimeMillis()-MoonPhasesActivity.this.application.prefs.getLong("lastInterstitialAd",0)>20*60*1000) {
                    adView.destroy();
                adView.setVisibility(View.GONE);
                InterstitialAd.load(MoonPhasesActivity.this.application.getApplicationContext(),
                        MoonPhasesActivity.this.application.getString(R.string.GOOGLE_ADMOB_INTERSTITIAL_VISIBILITY_ID),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            // A failed load leaves adLoaded false, so finish then closes the
                            // activity without an ad.
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadError) {
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                MoonPhasesActivity.this.interstitialAd = interstitialAd;
                                adLoaded.set(true);
                            }
                        });
            }else{
                    loadBannerAd();
                }
        }},
                new Runnable() {
                    @Override
                    public void run() {
                        adView.destroy();
                        adView.setVisibility(View.GONE);
                    }});

        // The phases for the current year are requested whatever the ad path does.
        loadYear(Calendar.getInstance().get(Calendar.YEAR));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item returns true and counts as handled, but only the home button acts, by
        // taking the back path.
        if (menuItem.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }
}
