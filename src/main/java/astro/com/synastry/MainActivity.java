/*
 * Drives the app's home screen. It hides or shows a banner ad based on subscription and consent,
 * sends users with no saved birthday to registration, and sets up a navigation drawer and a
 * three-tab pager. onResume is the hub: it either restarts the activity when the application flags
 * a new initialization, or it rebuilds the person submenu, starts BuildMainActivityTask when the
 * data is stale, and syncs the dashboard's monitored aspects. The application's lastUpdate
 * timestamp is shared state; restartActivity and onDestroy zero it so that the next onResume
 * always rebuilds. Consent callbacks all converge on initializeAds, which an atomic flag lets run
 * once per activity instance.
 */
package astro.com.synastry;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import astro.com.synastry.Eclipses.EclipsesActivity;
import astro.com.synastry.ErwtikiSynastria.SynastriaSearchActivity;
import astro.com.synastry.Main.BuildMainActivityTask;
import astro.com.synastry.Main.DialogFilter.Daily.CustomDialogFilterDailyPlanets;
import astro.com.synastry.Main.DialogFilter.House.CustomDialogFilterHousePlanets;
import astro.com.synastry.Main.DialogFilter.Impactful.CustomDialogFilterImpactfulPlanets;
import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.Main.FragmentDashBoard.FragmentDashBoard;
import astro.com.synastry.Main.FragmentFuture.FragmentFuture;
import astro.com.synastry.Main.ViewPagerAdapter;
import astro.com.synastry.MoonPhases.MoonPhasesActivity;
import astro.com.synastry.MyModels.FilteredEnum;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.MyServices.SyncBroadcastReceiver;
import astro.com.synastry.PersonalXartis.XartisTwraActivity;
import astro.com.synastry.Persons.CustomDialogPerson;
import astro.com.synastry.Persons.PersonActivity;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.Purchase.PurchaseActivity;
import astro.com.synastry.Registration.RegistrationActivity;
import astro.com.synastry.Retrograde.RetrogradeActivity;
import astro.com.synastry.Settings.SettingsActivity;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.Saving;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives drawer item clicks itself through onNavigationItemSelected. Person submenu items return
 * false from their own click listeners, so those clicks also reach this method and close the
 * drawer.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private AstroApplication application;
    /**
     * Not assigned in this class. onResume treats a null model, or one with an empty aspects list,
     * as a reason to start a rebuild.
     */
    public OuranosModel ouranosModel;
    /**
     * Holds the tabs at index 0 (dashboard), 1 (daily transits) and 2 (future transits), in the
     * order setupViewPager adds them. Every cast in onResume and the refresh methods relies on
     * that order.
     */
    public ViewPagerAdapter viewPagerAdapter;
    public ProgressBar progressBar;
    private NavigationView navigationView;
    private ViewPager viewPager;
    private AdView adView;
    /**
     * Kept so that onResume can see whether a previous build is still RUNNING and avoid starting a
     * second one.
     */
    private BuildMainActivityTask buildTask;
    private ConsentInformation consentInformation;
    /**
     * Needed because initializeAds can be reached twice: once from requestConsent's immediate
     * check using stored consent, and again from the consent form callback.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AstroApplication) getApplication();
        setContentView(R.layout.activity_main);


        adView = findViewById(R.id.adViewMain);

        // The first callback requests consent, after which the banner shows and loads. The second
        // hides it.
        MyAdsSubscriptionHandler.checkSubscription(this,
                new Runnable() {
                    @Override
                    public void run() {
                        // Ads SDK initialization and the banner request wait on consent in
                        // initializeAds.
                        requestConsent();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Destroys the banner before hiding it, which releases its resources. GONE
                        // also removes the view's space from the layout.
                        adView.destroy();
                        adView.setVisibility(View.GONE);
                    }
                });

        progressBar = findViewById(R.id.progressbar);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing birthday means the user has not registered yet. The registration screen is
        // started on top, and this activity still finishes its own setup underneath because
        // nothing here returns or finishes.
        String birthday = application.prefs.getString("birthday", null);
        if (birthday == null) {
            Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
            startActivity(intent);
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // A null tint keeps each icon's own colours. refreshPersonMenu then applies white or
        // purple filters to its icons by hand.
        navigationView.setItemIconTintList(null);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);


        // Colours the whole about-us title with a span from index 0 to the title's length,
        // matching the add-person item built in refreshPersonMenu.
        final MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_aboutUs);
        SpannableString s = new SpannableString(menuItem.getTitle().toString());
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.purpleBackground)), 0, s.length(), 0);
        menuItem.setTitle(s);



        //- - - - - - - - -   VIEWPAGER   - - - - - - - - -
        viewPager = findViewById(R.id.mainViewPager);
        // The adapter has to be attached before setupWithViewPager, because the tabs take their
        // titles from it.
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.mainTabs);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on index 1, the daily transits tab, instead of the dashboard.
        viewPager.setCurrentItem(1);
        //- - - - - - - - - - - - - - - - - - - - - - - - -


        ImageButton fbButton = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.button_fb);
        // All three buttons live in the drawer's first header view, not in the main layout.
        ImageButton emailButton = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.button_email_send);
        ImageButton share_app = (ImageButton) navigationView.getHeaderView(0).findViewById(R.id.button_share_app);


        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {openFacebookPage();}
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {sendSupportEmail();}
        });

        share_app.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) { openPlayStore(); }});


        // Runs on every onCreate, including each restart, and passes the application as the
        // context.
        SyncBroadcastReceiver.scheduleAlarm(application);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zeroing lastUpdate makes the next instance's onResume rebuild right away, instead of
        // waiting out the 30-second window.
        application.lastUpdate = 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only three ids are handled here; every item, handled or not, still returns the
        // superclass result.
        if (item.getItemId() == R.id.action_refresh) {
            restartActivity();
        } else if (item.getItemId() == R.id.action_xartis_twra) {
            Intent intent = new Intent(getApplicationContext(), XartisTwraActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_dateTransits) {
            Intent intent = new Intent(getApplicationContext(), PersonActivity.class);
            // Sends -1 as personid, together with showCalendar, for PersonActivity to read.
            intent.putExtra("personid", -1);
            intent.putExtra("showCalendar", true);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before restarting. Otherwise the new instance's onResume would see
        // it too and restart again in a loop.
        if (application.initialized) {
            application.initialized = false;
            restartActivity();
            return;
        } else {
            try {
                // On a normal resume, all of the app's posted notifications are cancelled. Any
                // failure is only printed, so it cannot stop the rest of onResume.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        refreshPersonMenu();

        Log.d("MYTEST", "adapter==null : " + String.valueOf(viewPagerAdapter==null));
        // These are diagnostic logs only. The casts or null fields can throw before the tabs are
        // ready, so the catch keeps logging from aborting onResume.
        try {
            Log.d("MYTEST", "this.ouranosModel==null : " + String.valueOf(ouranosModel == null));
            FragmentCurrent currentFragment = ((FragmentCurrent) viewPagerAdapter.getItem(1));
            Log.d("MYTEST", "currentFragment.model==null : " + String.valueOf(currentFragment.model == null));
            FragmentFuture futureFragment = ((FragmentFuture) viewPagerAdapter.getItem(2));
            Log.d("MYTEST", "futureFragment.model==null : " + String.valueOf(futureFragment.model == null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }



        //Check update
        //if first time ever or 30 seconds after the last refresh or ouranosModel is null or has no aspects
        if (application.lastUpdate == 0 || ((System.currentTimeMillis() - application.lastUpdate) > 30 * 1000) || (ouranosModel == null) || (ouranosModel.aspects.size() == 0)) {
            // Rebuilds when there was never an update, when more than 30000 ms have passed, or
            // when the model is null or empty. For example, with lastUpdate at 10000 and the clock
            // at 45000, the gap is 35000 and a build starts; at 35000 the gap is 25000 and it
            // starts only if the model is missing or empty. The thread pool executor lets it run
            // alongside other AsyncTasks rather than behind them.
            if (!(this.buildTask != null && this.buildTask.getStatus() == AsyncTask.Status.RUNNING)) {
                buildTask = new BuildMainActivityTask(MainActivity.this, application);
                buildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        try {
            // Only a change in the number of saved favourites triggers updateContent; a list of
            // the same length is left as is. Exceptions, such as a dashboard model not yet built,
            // are printed and ignored.
            FragmentDashBoard myFragment = ((FragmentDashBoard) viewPagerAdapter.getItem(0));
            List<String> aspectsFavorites = Saving.loadMonitoredDieleuseis(application);
            if (myFragment.model.monitoredAspects.size() != aspectsFavorites.size()) {
                myFragment.model.monitoredAspects = aspectsFavorites;
                myFragment.updateContent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new adapter on every call. The fragment order set here is the index contract that
     * the casts elsewhere rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new FragmentDashBoard(), getString(R.string.dash_board));
        viewPagerAdapter.addFragment(new FragmentCurrent(), getString(R.string.daily_transits));
        viewPagerAdapter.addFragment(new FragmentFuture(), getString(R.string.major_future_transits));
        viewPager.setAdapter(viewPagerAdapter);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        if (id == R.id.nav_settings) {

            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_retrogradePlanets) {
            Intent intent = new Intent(getApplicationContext(), RetrogradeActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_eclipses) {
            Intent intent = new Intent(getApplicationContext(), EclipsesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_moon_phases) {
            Intent intent = new Intent(getApplicationContext(), MoonPhasesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_erwtikosSynastria) {
            Intent intent = new Intent(getApplicationContext(), SynastriaSearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_get_full_access) {
            Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_sendMessage_us) {
            sendSupportEmail();
        } else if (id == R.id.nav_fb) {
            openFacebookPage();
        } else if (id == R.id.nav_shareApp) {
            openPlayStore();
        } else if (id == R.id.nav_linkPloc) {
            // Opens a fixed published web document in whatever app handles ACTION_VIEW.
            Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/e/EXAMPLE_DOCUMENT_ID/pub"));
            startActivity(sendIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes after any item, including ids not matched above. Returning true marks
        // the item as selected.
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Each branch shows its dialog first and then attaches a dismiss listener, so any dismissal
     * refreshes the current and future tabs. An enum value that none of the cases match shows
     * nothing.
     */
    public void showFilterDialog(FilteredEnum.FILTEREDTYPE filteredType) {

        Dialog optionsDialog = null;

        switch (filteredType) {
            case DAILY_TRANSITS:
                optionsDialog = new CustomDialogFilterDailyPlanets((this));
                optionsDialog.show();
                optionsDialog.setOnDismissListener(dialog -> refreshAfterDailyFilter(dialog));
                break;
            case HOUSE_TRANSITS:
                optionsDialog = new CustomDialogFilterHousePlanets(this);
                optionsDialog.show();
                optionsDialog.setOnDismissListener(dialog -> refreshAfterHouseFilter(dialog));
                break;
            case IMPACTFUL_TRANSITS:
                optionsDialog = new CustomDialogFilterImpactfulPlanets(this);
                optionsDialog.show();
                optionsDialog.setOnDismissListener(dialog -> refreshAfterImpactfulFilter(dialog));
                break;
        }
    }

    /**
     * The three refresh methods have the same body and do not read the dialog argument. Each
     * rebinds the current tab and refreshes the future tab's adapters.
     */
    private void refreshAfterDailyFilter(DialogInterface dialog) {
        ((FragmentCurrent) viewPagerAdapter.getItem(1)).bindData();
        ((FragmentFuture) viewPagerAdapter.getItem(2)).refreshAdapters();
    }

    private void refreshAfterImpactfulFilter(DialogInterface dialog) {
        ((FragmentCurrent) viewPagerAdapter.getItem(1)).bindData();
        ((FragmentFuture) viewPagerAdapter.getItem(2)).refreshAdapters();
    }

    private void refreshAfterHouseFilter(DialogInterface dialog) {
        ((FragmentCurrent) viewPagerAdapter.getItem(1)).bindData();
        ((FragmentFuture) viewPagerAdapter.getItem(2)).refreshAdapters();
    }

    /**
     * Zeroes lastUpdate so that the new instance rebuilds its data. CLEAR_TASK with NEW_TASK
     * replaces the whole task with a fresh MainActivity, and finish removes this instance as well.
     */
    public void restartActivity() {
        application.lastUpdate = 0;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        this.finish();
    }

    private void openFacebookPage() {
        try {
            // getPackageInfo throws when the package is not installed. The catch then opens the
            // web page instead of the app link.
            this.getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage-100000000000000/")));
        }
    }

    /**
     * Puts the version code in the subject line. For example, versionCode 42 gives "Support
     * (AppName)(Ver.42)". If the lookup fails, the suffix stays empty. A chooser lets the user
     * pick the mail app.
     */
    private void sendSupportEmail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});

        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = "(Ver." + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appName = getResources().getString(R.string.app_name);
        email.putExtra(Intent.EXTRA_SUBJECT, "Support" + " (" + appName + ")" + versionName);
        email.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(email, "Send mail to support team"));

    }

    private void openPlayStore() {
        String appPackageName = getPackageName();
        try {
            // The market scheme works only when a store app can handle it.
            // ActivityNotFoundException falls back to the store's web URL for the same package
            // name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Rebuilds the first drawer group's submenu from scratch: it clears it, then adds the
     * current-location item with id 100, one item per saved person using personId as the item id,
     * and the add item with id 200. Clearing first stops repeated calls from each onResume and
     * dialog dismissal from duplicating entries. Only Resources.NotFoundException is caught.
     */
    private void refreshPersonMenu() {
        try {
            navigationView.getMenu().getItem(0).getSubMenu().clear();

            MenuItem itemTop = navigationView.getMenu().getItem(0).getSubMenu().add(0, 100, 0, getString(R.string.currentlocation));
            itemTop.setIcon(R.drawable.ic_person);
            // mutate gives this item its own drawable state, so the white filter does not recolour
            // other users of the same icon resource.
            itemTop.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            // Returning false lets the click continue to onNavigationItemSelected, which closes
            // the drawer.
            itemTop.setOnMenuItemClickListener(menuItem -> ignoreMenuItemClick(menuItem));

            for (PersonModel person : (List<PersonModel>) Saving.loadPersons(application)) { //each person
                final PersonModel pers = person;
                // The item id is the person's id. openPersonFromMenu gets the person from the
                // captured variable rather than from the id.
                MenuItem item = navigationView.getMenu().getItem(0).getSubMenu().add(0, pers.personId, 0, pers.title);
                item.setIcon(R.drawable.ic_person);
                item.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                item.setOnMenuItemClickListener(menuItem -> openPersonFromMenu(pers, menuItem));
            }

            MenuItem itemAdd = navigationView.getMenu().getItem(0).getSubMenu().add(0, 200, 0, getString(R.string.add_menu));
            itemAdd.setIcon(R.drawable.ic_person_add);
            itemAdd.getIcon().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.purpleBackground), PorterDuff.Mode.SRC_IN);

            SpannableString s = new SpannableString(itemAdd.getTitle().toString());
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.purpleBackground)), 0, s.length(), 0);
            itemAdd.setTitle(s);

            itemAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Opens the person editor with an empty PersonModel. When it is dismissed,
                    // refreshPersonMenu rebuilds the submenu so a newly saved person appears.
                    final Dialog optionsDialog = new CustomDialogPerson(MainActivity.this, new PersonModel());
                    optionsDialog.show();

                    optionsDialog.setOnDismissListener(dialog -> refreshAfterPersonDialog(dialog));
                    return false;
                }

                private void refreshAfterPersonDialog(DialogInterface dialog) {
                    refreshPersonMenu();
                }
            });

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false, like the other submenu listeners, so the drawer still closes through the
     * navigation listener after PersonActivity is started.
     */
    private boolean openPersonFromMenu(PersonModel pers, MenuItem menuItem) {
        Intent intent = new Intent(getApplicationContext(), PersonActivity.class);
        intent.putExtra("personid", pers.personId);
        startActivity(intent);

        return false;
    }


    private static boolean ignoreMenuItemClick(MenuItem menuItem) {
        return false;
    }


    // - - - - - - - - - -   ADS   - - - - - - - - - -
    private void requestConsent() {
        // Builds default request parameters and fetches the consent state. Success moves on to
        // loadConsentForm, and failure is only logged.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> loadConsentForm(),
                (FormError error) -> {
                    // Handle the error.
                    logConsentError(error);
                });

        // Consent obtained in a previous session can be used to request ads
        // while the consent information is being refreshed.
        if (consentInformation.canRequestAds()) {
            initializeAds();
        }

    }

    /**
     * Logs the failure code and message; ads are still started if requestConsent's stored-consent
     * check allowed them.
     */
    private static void logConsentError(FormError error) {
        Log.w("MYADS",
                String.format("%s: %s", error.getErrorCode(), error.getMessage()));
    }

    private void loadConsentForm() {
        // The form is shown only when the platform says it is required. The callback runs either
        // way, with a null error when there is no failure.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                (FormError error) -> {
                    onConsentInfoUpdated(error);
                });
    }

    /**
     * The consent state is checked again after the form, because the user's choice there decides
     * whether ads may now be requested.
     */
    private void onConsentInfoUpdated(FormError formError) {
        if (formError != null) {
            Log.w("MYADS",
                    String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        if (consentInformation.canRequestAds()) {
            initializeAds();
        }
    }

    private void initializeAds() {
        // getAndSet returns the previous value, so only the first caller sees false and continues.
        // Later calls from the consent callback return at once.
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);

        // The banner is made visible only after the SDK is initialized, right before its first
        // request.
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }
    // - - - - - - - - - - - - - - - - - - - - - -

}
