/*
 * Shows one saved person's transits for a chosen day in two tabs. The person is loaded by the id
 * passed in the launching intent, and the screen closes at once when no person is found. The UTC
 * calendar calendarDay is shared state: the previous and next buttons and the date picker all
 * change it and then call loadPersonForDate, which writes the formatted date and starts a
 * background GetPersonTask on a copy of it. Closing a filter dialog refreshes both tab fragments,
 * while closing the edit dialog restarts the activity with the same id. The options menu also
 * deletes the person from saved storage, opens another screen with the person and day, or toggles
 * the date panel.
 */
package astro.com.synastry.Persons;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.DialogFilter.Daily.CustomDialogFilterDailyPlanets;
import astro.com.synastry.Main.DialogFilter.House.CustomDialogFilterHousePlanets;
import astro.com.synastry.Main.DialogFilter.Impactful.CustomDialogFilterImpactfulPlanets;
import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.Main.FragmentFuture.FragmentFuture;
import astro.com.synastry.Main.ViewPagerAdapter;
import astro.com.synastry.MyModels.FilteredEnum;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.PersonalXartis.XartisTwraActivity;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.Saving;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

public class PersonActivity extends AppCompatActivity {

    public OuranosModel ouranos;
    public ProgressBar progressBar;
    public PersonModel person;
    /**
     * Day whose transits are shown, starting at the current moment in UTC. Buttons move it by
     * whole days and the picker sets only year, month and day, so its time of day stays the one
     * taken at creation.
     */
    public Calendar calendarDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    public ViewPagerAdapter pagerAdapter;
    private AstroApplication app;
    /**
     * Replaced by a new task on every call to loadPersonForDate.
     */
    private GetPersonTask loadTask;
    private EditText dateField;
    private FloatingActionButton previousDayButton;
    private FloatingActionButton nextDayButton;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenuVisibility checks it before
     * touching menu items.
     */
    private Menu optionsMenu;
    private LinearLayout filterPanel;
    /**
     * Taken from the "showCalendar" extra and decides only whether the date panel starts open.
     */
    private boolean showCalendar = false;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AdView adView;

    /**
     * Reopens this screen for the same person id and finishes the current one, so an edited person
     * is read again from storage through onCreate. The unused DialogInterface parameter lets it
     * serve as a dismiss listener.
     */
    private void restartActivity(DialogInterface dialogInterface) {
        Intent intent = new Intent(getApplicationContext(), PersonActivity.class);
        intent.putExtra("personid", person.personId);
        startActivity(intent);
        finish();
    }

    /**
     * Re-binds the current-transits tab and refreshes the future tab after the daily filter dialog
     * closes. Indices 0 and 1 rely on the order in which setupViewPager adds the fragments.
     */
    private void refreshAfterDailyFilter(DialogInterface dialogInterface) {
        ((FragmentCurrent) pagerAdapter.getItem(0)).bindData();
        ((FragmentFuture) pagerAdapter.getItem(1)).refreshAdapters();
    }

    /**
     * Same refresh as after the daily filter, registered for the impactful filter dialog.
     */
    private void refreshAfterImpactfulFilter(DialogInterface dialogInterface) {
        ((FragmentCurrent) pagerAdapter.getItem(0)).bindData();
        ((FragmentFuture) pagerAdapter.getItem(1)).refreshAdapters();
    }

    /**
     * Same refresh again, registered for the house filter dialog.
     */
    private void refreshAfterHouseFilter(DialogInterface dialogInterface) {
        ((FragmentCurrent) pagerAdapter.getItem(0)).bindData();
        ((FragmentFuture) pagerAdapter.getItem(1)).refreshAdapters();
    }

    /**
     * The order of addFragment calls fixes tab positions: current transits at 0 and future
     * transits at 1, which the refresh methods cast to.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new FragmentCurrent(), getString(R.string.title_current_transits));
        pagerAdapter.addFragment(new FragmentFuture(), getString(R.string.title_future_transits));
        viewPager.setAdapter(pagerAdapter);
    }

    private void toggleFilterPanel() {
        // A panel that is GONE or INVISIBLE becomes VISIBLE. Only a VISIBLE panel becomes GONE.
        filterPanel.setVisibility(filterPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides edit and delete for a person with a negative id. Both onCreate and onCreateOptionsMenu
     * call it, and it acts only once the menu and the person both exist.
     */
    private void updateMenuVisibility() {
        if (optionsMenu != null && person != null && person.personId < 0) {
            optionsMenu.findItem(R.id.edit_person).setVisible(false);
            optionsMenu.findItem(R.id.clear_purge_person).setVisible(false);
        }
    }

    /**
     * Opens the filter dialog for the given type and refreshes the tabs when the dialog is
     * dismissed. Any type without a case here shows nothing.
     */
    public void showFilterDialog(FilteredEnum.FILTEREDTYPE type) {
        switch (type) {
            default:
                break;
            case DAILY_TRANSITS:
                Dialog customDialogDailyTransits = new CustomDialogFilterDailyPlanets(this);
                customDialogDailyTransits.show();
                customDialogDailyTransits.setOnDismissListener(this::refreshAfterDailyFilter);
                break;

            case IMPACTFUL_TRANSITS:
                Dialog customDialogImpactfulTransits = new CustomDialogFilterImpactfulPlanets(this);
                customDialogImpactfulTransits.show();
                customDialogImpactfulTransits.setOnDismissListener(this::refreshAfterImpactfulFilter);
                break;

            case HOUSE_TRANSITS:
                Dialog customDialogHouseTransits = new CustomDialogFilterHousePlanets(this);
                customDialogHouseTransits.show();
                customDialogHouseTransits.setOnDismissListener(this::refreshAfterHouseFilter);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        app = (AstroApplication) getApplication();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The "personid" extra is read as a Serializable and unboxed, so it must be stored as
            // an Integer.
            int personid = (Integer) extras.getSerializable("personid");
            person = Saving.getPersonById(app, personid);
            showCalendar = extras.getBoolean("showCalendar", false);
            // Has no effect if the options menu has not been created yet. onCreateOptionsMenu
            // repeats the check later.
            updateMenuVisibility();
        }

        // When no saved person matches the id, the else branch finishes the screen without setting
        // any content.
        if (person != null)

        {

            setContentView(R.layout.person);

            progressBar = findViewById(R.id.person_progress);
            filterPanel = findViewById(R.id.filter_panel);

            filterPanel.setVisibility(showCalendar ? View.VISIBLE : View.GONE);

            dateField = findViewById(R.id.personBirthDate);
            previousDayButton = findViewById(R.id.previousDayButton);
            nextDayButton = findViewById(R.id.nextDayButton);

            // set toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(person.title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            adView = findViewById(R.id.adViewPersonDetail);

            // Load an ad into the AdMob banner view.
            MyAdsSubscriptionHandler.checkSubscription(this, new Runnable() {
                        @Override
                        public void run() {
                            // Initialize the Mobile Ads SDK.
                            MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                                // The completion callback is empty. The ad request below is sent
                                // straight after initialize is called, without waiting for it to
                                // finish.
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {

                                }
                            });
                            adView.setVisibility(View.VISIBLE);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                        }
                    }
                    , new Runnable()

                    {
                        @Override
                        public void run() {
                            // release and hide the banner
                            adView.destroy();
                            adView.setVisibility(View.GONE);
                        }
                    }
            );

            viewPager = findViewById(R.id.viewPager);
            setupViewPager(viewPager);

            tabLayout = findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(viewPager);

            // on next button clicked
            nextDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calendar handles rollover, so adding one day to the last day of a month
                    // gives the first day of the next month.
                    calendarDay.add(Calendar.DATE, 1);
                    loadPersonForDate();
                }
            });

            // on prev button clicked
            previousDayButton.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View view) {
                    calendarDay.add(Calendar.DATE, -1);
                    loadPersonForDate();
                }
            });

            final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()

            {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The picker's monthOfYear is zero-based, like Calendar.MONTH, so it is stored
                    // with no offset. Hour and minute are left unchanged.
                    calendarDay.set(Calendar.YEAR, year);
                    calendarDay.set(Calendar.MONTH, monthOfYear);
                    calendarDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // fire the event
                    loadPersonForDate();
                }

            };

            // on date field hit
            dateField.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View view) {
                    try {
                        // The picker opens on the current calendarDay. Any exception while
                        // building or showing it is printed and the click is ignored.
                        new DatePickerDialog(PersonActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK, dateSetListener, calendarDay.get(Calendar.YEAR), calendarDay.get(Calendar.MONTH), calendarDay.get(Calendar.DAY_OF_MONTH)).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            // First load, for the day calendarDay holds when the screen opens.
            loadPersonForDate();

        } else

        {
            finish();
        }


    }

    /**
     * Does nothing when dateField is null, which is the case when onCreate found no person.
     * Otherwise it shows the day as a two-digit day, an English three-letter month and a
     * four-digit year. Exceptions are printed and swallowed.
     */
    public void loadPersonForDate() {
        try {

            if (dateField != null) {
                DateFormat mediumDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                // UTC matches calendarDay's own zone. A device zone could show a different day
                // than the one being loaded.
                mediumDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = mediumDateFormat.format(calendarDay.getTime());
                dateField.setText(formattedDate);

                // The task gets its own copy, so later button clicks cannot change the day an
                // earlier load works on.
                loadTask = new GetPersonTask(app, this, (Calendar) calendarDay.clone());
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.person, menu);
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.edit_person) {
            // The activity restarts on dismiss however the edit dialog was closed.
            Dialog customDialogPerson = new CustomDialogPerson(this, person);
            customDialogPerson.show();
            customDialogPerson.setOnDismissListener(this::restartActivity);
        } else if (item.getItemId() == R.id.clear_purge_person) {
            // Deletes the person: loads all saved persons, removes every entry with this id
            // (duplicates too), saves the list back, then closes the screen.
            List<PersonModel> persons = Saving.loadPersons(app);
            ListIterator<PersonModel> listIterator = persons.listIterator();
            while (listIterator.hasNext()) {
                PersonModel personModel = listIterator.next();
                if (personModel.personId == person.personId) {
                    listIterator.remove();
                }
            }
            Saving.savePersons(app, persons);
            finish();
        } else if (item.getItemId() == R.id.clear_filter) {
            // Passes the person and the current day as extras. Both can travel in the intent
            // because PersonModel and Calendar are Serializable.
            Intent intent = new Intent(getApplicationContext(), XartisTwraActivity.class);
            intent.putExtra("person", person);
            intent.putExtra("calendarDay", calendarDay);
            startActivity(intent);
        } else if (item.getItemId() == R.id.today_filter) {
            toggleFilterPanel();
        }

        // Returns true for every item, including ids matched by no branch above.
        return true;
    }

}
