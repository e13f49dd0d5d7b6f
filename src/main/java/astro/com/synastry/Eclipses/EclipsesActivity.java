/*
 * Shows one year's solar and lunar eclipses in two lists, and lets the user step the year with
 * plus and minus buttons. The year label is the shared state. loadEclipses writes the year there
 * and starts a GetEclipsesDataTask, which hands its result to showEclipses. showEclipses drops
 * results for any other year, finds the next upcoming eclipse and gives each list a fresh adapter.
 * After the subscription check, either a banner and native ad are shown, or an interstitial is
 * preloaded and shown from finish, at most once per twenty minutes as tracked in shared
 * preferences.
 */
package astro.com.synastry.Eclipses;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.Eclipses.models.EclipseModel;
import astro.com.synastry.Eclipses.models.EclipsesModel;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class EclipsesActivity extends AppCompatActivity {

    private AstroApplication app;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Set true only by the interstitial load callback and cleared in finish just before showing,
     * so the finish call made again when the ad closes falls through to closing the activity.
     */
    private AtomicBoolean interstitialLoaded = new AtomicBoolean(false);

    /**
     * Holds the requested year as text; loadEclipses writes it and every reader parses it with
     * Integer.parseInt, so it must hold a plain integer.
     */
    private TextView yearText;

    private RecyclerView solarList;
    private RecyclerView lunarList;

    /**
     * Public so GetEclipsesDataTask can show it before a load and hide it when the result arrives.
     */
    public ProgressBar progressBar;

    /**
     * Used when no interstitial is due: shows and loads the banner, then fills the native template
     * using the planets ad background colour.
     */
    private void loadBannerAd() {
        bannerAd.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        TemplateView template = findViewById(R.id.my_template);
        String adUnitId = getString(R.string.ad_unit_id_native);
        int color = ContextCompat.getColor(app, R.color.planets_ad_background_color);
        loadNativeAd(template, adUnitId, color);
    }

    /**
     * Called on the main thread with a finished year's data; titles the screen with that year,
     * picks the eclipse to highlight and rebinds both lists.
     */
    public void showEclipses(EclipsesModel eclipses) {
        // A task for a year the label no longer shows finished late; the newer year's task follows.
        if (eclipses.getYear() != Integer.parseInt(yearText.getText().toString())) return;
        getSupportActionBar().setTitle(getString(R.string.eclipses_part, eclipses.getYear()));
        List<EclipseModel> allEclipses = new ArrayList<>();
        allEclipses.addAll(eclipses.getSolarEclipses());
        allEclipses.addAll(eclipses.getLunarEclipses());
        // Merging both kinds in time order lets the search below pick the nearest upcoming eclipse
        // of either kind.
        Collections.sort(allEclipses, new Comparator<EclipseModel>() {
            @Override
            public int compare(EclipseModel o1, EclipseModel o2) {
                return Long.compare(o1.getCalendar().getTimeInMillis(), o2.getCalendar().getTimeInMillis());
            }
        });

        // Stays null, so no row is highlighted, when the shown year is not the current UTC year or
        // when every eclipse of the year is already past.
        EclipseModel nextEclipse = null;
        int currentYear = Integer.parseInt(yearText.getText().toString());
        Calendar nowCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (currentYear == nowCalendar.get(Calendar.YEAR)) {
            // highlight the first eclipse that is still to come
            for (ListIterator<EclipseModel> i = allEclipses.listIterator(); i.hasNext(); ) {
                int index = i.nextIndex();
                EclipseModel eclipseModel = i.next();
                // The list is time-sorted, so the pick is the first eclipse after now whose
                // predecessor is before now: with eclipses in March, April, September and October
                // and now in June, September is chosen, since April precedes it.
                if (eclipseModel.getCalendar().after(nowCalendar)) {
                    // The first eclipse has no predecessor to check, so it is taken at once; this
                    // also keeps the get(index - 1) below in range.
                    if (index == 0) {
                        nextEclipse = eclipseModel;
                        break;
                    }

                    EclipseModel prev = allEclipses.get(index - 1);
                    if (prev.getCalendar().before(nowCalendar)) {
                        nextEclipse = eclipseModel;
                        break;
                    }
                }
            }
        }

        // Both adapters get the same nextEclipse, and the adapter compares by reference, so only
        // the list holding that exact object highlights a row.
        MyHFEclipsesAdapter solarListAdapter = new MyHFEclipsesAdapter(false, false,
                app, this, eclipses.getSolarEclipses(), nextEclipse);
        solarList.setAdapter(solarListAdapter);
        solarListAdapter.notifyDataSetChanged();
        MyHFEclipsesAdapter lunarListAdapter = new MyHFEclipsesAdapter(false, false,
                app, this, eclipses.getLunarEclipses(), nextEclipse);
        lunarList.setAdapter(lunarListAdapter);
        lunarListAdapter.notifyDataSetChanged();
    }

    /**
     * The ad container is shown only once a native ad arrives and hidden if loading fails; the ad
     * is styled with the given background colour and a black primary text background, and its ad
     * view is then made transparent.
     */
    public void loadNativeAd(TemplateView template, String adUnitId, int color) {
        View container = findViewById(R.id.ad_container);
        AdLoader adLoader = new AdLoader.Builder(this, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        container.setVisibility(View.VISIBLE);

                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                .withMainBackgroundColor(new ColorDrawable(color))
                                .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(app, R.color.black)))
                                .build();

                        template.setVisibility(View.VISIBLE);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        template.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        container.setVisibility(View.GONE);
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The label changes before the task starts, so repeated taps step from the newly requested
     * year at once and showEclipses can discard an older task that finishes later.
     */
    public void loadEclipses(int year) {
        yearText.setText(String.valueOf(year));
        new GetEclipsesDataTask(app, this, year).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a loaded interstitial only when more than 20 * 60 * 1000 = 1,200,000 ms have passed
     * since the last one was shown; a missing timestamp reads as 0, so the first check passes.
     * Otherwise the activity closes normally.
     */
    @Override
    public void finish() {
        if (interstitialLoaded.get()
                && (System.currentTimeMillis() - app.prefs.getLong(
                "lastInterstitialAd", 0)) > (20 * 60 * 1000)) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissal and show failure both call finish again; the flag is already false
                    // by then, so that call goes straight to super.finish.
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
                    // Stores the show time, which restarts the twenty-minute gap that both finish
                    // and onCreate check.
                    app.prefs.edit().putLong("lastInterstitialAd",
                            System.currentTimeMillis()).apply();
                }
            });
            interstitialLoaded.set(false);
            interstitialAd.show(this);
        } else {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AstroApplication) this.getApplication();
        setContentView(R.layout.activity_eclipses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);

        // The solar and lunar lists get identical vertical layouts with dividers, each with its
        // own layout manager because a RecyclerView cannot share one.
        solarList = findViewById(R.id.eclipses_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        solarList.setLayoutManager(layoutManager);
        solarList.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                solarList.getContext(),
                layoutManager.getOrientation());
        solarList.addItemDecoration(dividerItemDecoration);

        lunarList = findViewById(R.id.eclipses_list_2);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getBaseContext());
        lunarList.setLayoutManager(layoutManager2);
        lunarList.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration2 = new DividerItemDecoration(
                lunarList.getContext(),
                layoutManager2.getOrientation());
        lunarList.addItemDecoration(dividerItemDecoration2);

        yearText = findViewById(R.id.year);
        FloatingActionButton plus = findViewById(R.id.plus);
        FloatingActionButton minus = findViewById(R.id.minus);

        // Both buttons read the year from the label, so they step from the last requested year
        // even while that year is still loading.
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentYear = Integer.parseInt(yearText.getText().toString());
                loadEclipses(currentYear + 1);
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentYear = Integer.parseInt(yearText.getText().toString());
                loadEclipses(currentYear - 1);
            }
        });

        bannerAd = findViewById(R.id.adBanner);
        // checkSubscription gets two callbacks: the first initialises Mobile Ads and chooses
        // between interstitial and banner, the second removes the banner.
        MyAdsSubscriptionHandler.checkSubscription(this,
                new Runnable() {
                    @Override
                    public void run() {
                        MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        // When an interstitial is due, the banner is destroyed and hidden while
                        // the interstitial loads; otherwise banner and native ads load instead. A
                        // failed interstitial load leaves the flag false, so finish just closes.
                        if ((System.currentTimeMillis() - app.prefs.getLong(
                                "lastInterstitialAd", 0)) > (20 * 60 * 1000)) {
                            bannerAd.destroy();
                            bannerAd.setVisibility(View.GONE);

                            AdRequest adRequest = new AdRequest.Builder().build();
                            InterstitialAd.load(app.getApplicationContext(),
                                    app.getString(R.string.ad_interstitial_id), adRequest,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        }

                                        @Override
                                        public void onAdLoaded(InterstitialAd interstitial) {
                                            // The ad is stored before the flag is raised, so
                                            // whenever finish sees the flag the ad is present.
                                            interstitialAd = interstitial;
                                            interstitialLoaded.set(true);
                                        }
                                    });
                        } else {
                            loadBannerAd();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        bannerAd.destroy();
                        bannerAd.setVisibility(View.GONE);
                    }
                });

        // This first year comes from the device's default time zone, while the highlight check in
        // showEclipses uses UTC.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        loadEclipses(currentYear);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Used to handle androids back button in the top toolbar
            super.onBackPressed();
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }
}
