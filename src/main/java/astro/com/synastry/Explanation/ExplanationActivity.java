/*
 * Shows the explanations for one Dieleusi passed in the launching intent, lets the user add it to
 * or remove it from the saved monitored list, and manages banner and interstitial ads. onCreate
 * reads the "dieleusi" extra, loads the monitored list from Saving, and hands the Dieleusi to
 * MyHFExplanationAdapter, whose header button calls back into isMonitored, addToMonitor and
 * removeFromMonitor. Ad setup runs through one of three callbacks given to
 * MyAdsSubscriptionHandler: one loads either an interstitial or a banner, and the others hide the
 * banner. A loaded interstitial is shown from finish(), and the activity closes later from the
 * ad's dismiss or failure callback.
 */
package astro.com.synastry.Explanation;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.FragmentDashBoard.models.MonitoredDieleusi;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.MyReviewer;
import astro.com.synastry.tools.Saving;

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

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExplanationActivity extends AppCompatActivity {

    private LinearLayoutManager layoutManager;
    private AstroApplication application;
    private RecyclerView recyclerView;
    private Dieleusi dieleusi;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Set only by the interstitial load callback and cleared just before the ad is shown, so
     * finish() shows a given ad at most once and goes straight through on its second call.
     */
    private AtomicBoolean interstitialLoaded = new AtomicBoolean(false);
    /**
     * Raw list of MonitoredDieleusi. The empty list here is replaced in onCreate by what Saving
     * returns, and every change is written back at once.
     */
    private List monitoredList = new ArrayList();
    /**
     * Read by the adapter when binding the header; true hides the monitor button. It is set from
     * the optional "flagHideMonitor" extra.
     */
    public boolean hideMonitor = false;
    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Makes the banner visible before requesting it; called only when an interstitial is not due.
     */
    private void loadBanner(){
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Appends without checking for a duplicate; the adapter calls this only after isMonitored
     * returned false. The whole list is saved again, then a short toast confirms.
     */
    public void addToMonitor() {
        monitoredList.add(new MonitoredDieleusi(this.dieleusi));
        Saving.saveMonitoredDieleuseis(application, monitoredList);
        Toast toast = Toast.makeText(getApplicationContext(), application.getResources().getString(R.string.added_to_monitored), Toast.LENGTH_SHORT);
        // getView() can return null for text toasts on recent Android versions; the catch then
        // leaves the default look, and the toast is still shown.
        try {
            toast.getView().getBackground().setColorFilter(ContextCompat.getColor(application, R.color.primaryColor), PorterDuff.Mode.SRC_IN);
            ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(ContextCompat.getColor(application, R.color.pureWhiteColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        toast.show();
    }

    /**
     * Matches on both planet ids in order, so an entry for planets 3 then 5 does not match a
     * Dieleusi of planets 5 then 3. An empty list gives false.
     */
    public boolean isMonitored() {
        for (MonitoredDieleusi monitoredDieleusi : (List<MonitoredDieleusi>) monitoredList) {
            if (monitoredDieleusi.aspect.getFirstPlanet().getPlanetId() == this.dieleusi.getFirstPlanet().getPlanetId() && monitoredDieleusi.aspect.getSecondPlanet().getPlanetId() == this.dieleusi.getSecondPlanet().getPlanetId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry with the same ordered pair of planet ids, duplicates included, then
     * saves the list and shows a toast tinted with the error color, even when nothing matched.
     */
    public void removeFromMonitor() {
        // An iterator is used so entries can be removed during the walk without a
        // ConcurrentModificationException.
        ListIterator it = monitoredList.listIterator();
        while (it.hasNext()) {
            MonitoredDieleusi monitoredDieleusi = (MonitoredDieleusi) it.next();
            if (monitoredDieleusi.aspect.getFirstPlanet().getPlanetId() == this.dieleusi.getFirstPlanet().getPlanetId() && monitoredDieleusi.aspect.getSecondPlanet().getPlanetId() == this.dieleusi.getSecondPlanet().getPlanetId()) {
                it.remove();
            }
        }
        Saving.saveMonitoredDieleuseis(application, monitoredList);
        Toast toast = Toast.makeText(getApplicationContext(), application.getResources().getString(R.string.removed_from_monitored), Toast.LENGTH_SHORT);
        try {
            toast.getView().getBackground().setColorFilter(ContextCompat.getColor(application, R.color.errorColor), PorterDuff.Mode.SRC_IN);
            ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(ContextCompat.getColor(application, R.color.pureWhiteColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        toast.show();
    }

    /**
     * When an interstitial is loaded and more than 1,200,000 ms (20 minutes) have passed since the
     * last one was shown, the ad is shown instead of closing, and the ad callbacks call finish()
     * again to close.
     */
    @Override
    public void finish() {
        if (interstitialLoaded.get()) {
            long lastInterstitialAd = application.prefs.getLong("lastInterstitialAd", 0);
            if ((System.currentTimeMillis() - lastInterstitialAd) > 1_200_000L) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finish();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        finish();
                    }
                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        // The time is stored only once the ad has actually shown; the 20-minute
                        // checks here and in onCreate both measure from it.
                        application.prefs.edit().putLong("lastInterstitialAd", System.currentTimeMillis()).apply();
                    }
                });
                // Cleared before show() so that a re-entrant finish() cannot show the same ad
                // again.
                interstitialLoaded.set(false);
                interstitialAd.show(this);
                // Returns without super.finish(), so the activity stays open under the ad until a
                // callback closes it.
                return;
            }
        }

        // When this is the last activity in its task, the main screen is started so that leaving
        // does not exit the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AstroApplication) getApplication();

        setContentView(R.layout.activity_explanation);
        progressBar = findViewById(R.id.progress_my_bar);
        statusText = findViewById(R.id.progress_status_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes at once.
        // interstitialLoaded is still false here, so finish() goes straight through.
        if (extras != null) {
            this.dieleusi = (Dieleusi) extras.getSerializable("dieleusi");

            try {
                // getBoolean yields false when the extra is absent, which leaves the monitor
                // button visible.
                hideMonitor = extras.getBoolean("flagHideMonitor");
            } catch(Exception e) {
                e.printStackTrace();
            }

            getSupportActionBar().setTitle(this.dieleusi.describe());
        } else {
            finish();
            return;
        }

        // Must be loaded before the adapter is set, because binding the header calls isMonitored
        // on this list.
        monitoredList = Saving.loadMonitoredDieleuseis(application);

        this.recyclerView = findViewById(R.id.recycler_view_explanation);
        this.layoutManager = new LinearLayoutManager(getBaseContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), this.layoutManager.getOrientation());
        this.recyclerView.addItemDecoration(dividerItemDecoration);


        // Header on and footer off: row 0 is the Dieleusi header, and the remaining rows are its
        // explanations.
        RecyclerView.Adapter recyclerViewAdapter = new MyHFExplanationAdapter(true, false, (AstroApplication) getApplication(), this, this.dieleusi);
        this.recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();

        this.adView = findViewById(R.id.adView3);

        MyAdsSubscriptionHandler.checkSubscriptionWithFallback(this,
                new Runnable() {
                    @Override
                    public void run() {
                        MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus status) {/* nothing */}
                        });

                        long lastInterstitialAd = application.prefs.getLong("lastInterstitialAd", 0);
                        if ((System.currentTimeMillis() - lastInterstitialAd) > 1_200_000L ) {
                            adView.destroy();
                            adView.setVisibility(View.GONE);

                            InterstitialAd.load(application.getApplicationContext(),
                                    application.getString(R.string.ad_unit_id_subscribed_interstitial),
                                    new AdRequest.Builder().build(),
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError error) {}
                                        @Override
                                        public void onAdLoaded(InterstitialAd ad) {
                                            interstitialAd = ad;
                                            interstitialLoaded.set(true);
                                        }
                            });
                        }
                        else {
                            loadBanner();
                        }

                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                },new Runnable() {
                    @Override
                    public void run() {
                        adView.destroy();
                        adView.setVisibility(View.GONE);

                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Runnable() {
                    // Drops the banner. The progress bar and status text stay visible only while
                    // the current time in seconds since the epoch is past the value from
                    // getExpiryTime, which this comparison treats as seconds.
                    @Override
                    public void run() {
                        adView.destroy();
                        adView.setVisibility(View.GONE);

                        long unixTime = System.currentTimeMillis() / 1000L;
                        if (unixTime > MyAdsSubscriptionHandler.getExpiryTime(application)) {
                            statusText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            statusText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                 });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back. Every item, handled or not, is reported as consumed
        // by returning true.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Runs on every pause, so the review request is tried each time the user leaves this
        // screen or another screen covers it.
        super.onPause();
        MyReviewer.maybeRequestReview(this);
    }

}
