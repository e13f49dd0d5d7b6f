/*
 * Collects birth date, time and place for two people, then starts the synastry calculation. The
 * two Calendar fields hold the chosen moments: the date and time pickers write into them, and the
 * update methods format them back into the text fields. The firstPlace and secondPlace fields come
 * from suggestions in the online autocomplete dropdowns. onCreate prefills person one from the
 * user's saved birthday preferences. It prefills person two from the first saved person or, if
 * there is none, from the same user data. calculate runs BuildSynastriaActivityTask with this
 * activity, whose calendars, places and progress bar are public fields.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.R;
import astro.com.synastry.Settings.AutoCompleteAdapterOnline;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SynastriaSearchActivity extends AppCompatActivity {
    /**
     * Source of the preferences used for prefilling, and of the native ad loader.
     */
    private AstroApplication app;
    private EditText firstDateInput;
    private EditText firstTimeInput;
    private EditText secondDateInput;
    private EditText secondTimeInput;

    /**
     * Built in onCreate before the click listeners that pass them to the date pickers are
     * attached.
     */
    private DatePickerDialog.OnDateSetListener firstDateListener;
    private DatePickerDialog.OnDateSetListener secondDateListener;

    /**
     * Public and assigned in onCreate from the layout.
     */
    public ProgressBar progressBar;

    /**
     * Both calendars start at the current moment in the device's default zone. secondCalendar is
     * not final because onCreate can swap in the saved person's own Calendar object.
     */
    public final Calendar firstCalendar = Calendar.getInstance();
    public Calendar secondCalendar = Calendar.getInstance();

    /**
     * These stay null until a suggestion is picked from a dropdown, except that a saved person's
     * place sets secondPlace. Typed text alone never sets them.
     */
    public MySearchPlaceModel firstPlace = null;
    public MySearchPlaceModel secondPlace = null;

    /**
     * Holds the first entry of the saved persons list, or stays null when that list is empty.
     */
    private PersonModel savedPerson = null;

    /**
     * Formats in the calendar's own time zone, as the prefill in onCreate does. For example, 5
     * March 1990 is shown as 05/03/1990. Locale.US keeps the digits ASCII.
     */
    private void updateFirstDate() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        sdf.setTimeZone(firstCalendar.getTimeZone());

        firstDateInput.setText(sdf.format(firstCalendar.getTime()));
    }

    /**
     * Same as updateFirstDate, but for person two. It formats in whatever zone secondCalendar
     * carries, including after that calendar has been replaced by the saved person's calendar.
     */
    private void updateSecondDate() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        sdf.setTimeZone(secondCalendar.getTimeZone());

        secondDateInput.setText(sdf.format(secondCalendar.getTime()));
    }

    /**
     * 24-hour pattern, so 9:05 in the evening is shown as 21:05.
     */
    private void updateFirstTime() {
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        sdf.setTimeZone(firstCalendar.getTimeZone());

        firstTimeInput.setText(sdf.format(firstCalendar.getTime()));
    }

    private void updateSecondTime() {
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        sdf.setTimeZone(secondCalendar.getTimeZone());

        secondTimeInput.setText(sdf.format(secondCalendar.getTime()));
    }

    public void calculate(View v) {
        // Each call creates and executes a new task, given the application and this activity.
        new BuildSynastriaActivityTask(app, this).execute();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen in the stack. It starts MainActivity with
        // NEW_TASK and then closes this activity.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (AstroApplication) this.getApplication();

        setContentView(R.layout.activity_erwtiki_synastria_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.home_erwtiki_synastria_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the ad-loading runnable is given. The second argument is null, so no removal step
        // is supplied for the native ad template.
        MyAdsSubscriptionHandler.checkSubscription(
                this,
                new Runnable() {
                    @Override
                    public void run() {

                        MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                        // Fills the template view with the ad unit from resources, using the
                        // list-item background colour.
                        app.loadNativeAd(
                                (TemplateView) findViewById(R.id.my_template),
                                getString(R.string.ad_unit_id_settings_2),
                                ContextCompat.getColor(app, R.color.listitem_background_color_2)
                        );
                    }
                },
                null
        );

        progressBar = findViewById(R.id.progressBar);

        firstDateInput = findViewById(R.id.et_firstDate);
        firstTimeInput = findViewById(R.id.et_firstTime);
        secondDateInput = findViewById(R.id.et_secondDate);
        secondTimeInput = findViewById(R.id.et_secondTime);

        TextView searchFirstTime = findViewById(R.id.firstTime);
        TextView searchSecondTime = findViewById(R.id.secondTime);
        TextView searchFirstDate = findViewById(R.id.firstDate);
        TextView searchSecondDate = findViewById(R.id.secondDate);
        
        // Only the first saved person is used, as the default for person two.
        List<PersonModel> persons = Saving.loadPersons(app);
        if (persons.size() > 0) {
            savedPerson = persons.get(0);
        }

        firstDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so they pass through
                // unchanged. The hour and minute already in the calendar are kept.
                firstCalendar.set(Calendar.YEAR, year);
                firstCalendar.set(Calendar.MONTH, monthOfYear);
                firstCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFirstDate();
            }
        };

        secondDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Mirrors the first listener, but writes into secondCalendar. That may be the
                // saved person's calendar object if onCreate replaced it.
                secondCalendar.set(Calendar.YEAR, year);
                secondCalendar.set(Calendar.MONTH, monthOfYear);
                secondCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateSecondDate();
            }
        };

        View.OnClickListener firstDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date the calendar holds now. Both the text field and its
                // label open it.
                new DatePickerDialog(SynastriaSearchActivity.this,
                        AlertDialog.THEME_HOLO_DARK,
                        firstDateListener,
                        firstCalendar.get(Calendar.YEAR),
                        firstCalendar.get(Calendar.MONTH),
                        firstCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        };

        firstDateInput.setOnClickListener(firstDateClickListener);
        searchFirstDate.setOnClickListener(firstDateClickListener);

        View.OnClickListener secondDateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(SynastriaSearchActivity.this,
                        AlertDialog.THEME_HOLO_DARK,
                        secondDateListener,
                        secondCalendar.get(Calendar.YEAR),
                        secondCalendar.get(Calendar.MONTH),
                        secondCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        };
        secondDateInput.setOnClickListener(secondDateClickListener);
        searchSecondDate.setOnClickListener(secondDateClickListener);


        final TimePickerDialog.OnTimeSetListener firstTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change. The chart reads no seconds.
                firstCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                firstCalendar.set(Calendar.MINUTE, minute);

                updateFirstTime();
            }
        };

        final TimePickerDialog.OnTimeSetListener secondTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // updateSecondTime then formats in secondCalendar's own zone.
                secondCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                secondCalendar.set(Calendar.MINUTE, minute);

                updateSecondTime();
            }
        };

        // The stored birthday must match the "dd/MM/yyyy HH:mm" pattern parsed below. If no
        // birthday is stored, both people default to noon today.
        String birthday = app.prefs.getString("birthday", null);
        if (birthday != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            // The zone is the stored "zoneid", or else one derived from the stored birthplace
            // coordinates, which default to 0 when missing. Java evaluates the fallback argument
            // even when "zoneid" exists, and this same lookup is repeated for dateFormat and
            // timeFormat.
            format.setTimeZone(TimeZone.getTimeZone(
                    app.prefs.getString(
                            "zoneid",
                            MyStaticCommon.fetchTimeZoneId(
                                    app.prefs.getFloat("birthplaceLat", 0f),
                                    app.prefs.getFloat("birthplaceLong", 0f)
                            )
                    )
            ));

            try {
                // The calendar takes the birth zone, so the fields the pickers later read are
                // local birth time. For example, "05/03/1990 14:30" gives HOUR_OF_DAY 14 in that
                // zone, whatever the device's zone is.
                firstCalendar.setTimeZone(format.getTimeZone());
                firstCalendar.setTime(format.parse(birthday));

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone(
                        app.prefs.getString(
                                "zoneid",
                                MyStaticCommon.fetchTimeZoneId(
                                        app.prefs.getFloat("birthplaceLat", 0f),
                                        app.prefs.getFloat("birthplaceLong", 0f)
                                )
                        )
                ));

                firstDateInput.setText(dateFormat.format(firstCalendar.getTime()));

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone(
                        app.prefs.getString(
                                "zoneid",
                                MyStaticCommon.fetchTimeZoneId(
                                        app.prefs.getFloat("birthplaceLat", 0f),
                                        app.prefs.getFloat("birthplaceLong", 0f)
                                )
                        )
                ));

                firstTimeInput.setText(timeFormat.format(firstCalendar.getTime()));

                // The second person defaults to the first saved person, otherwise to the user's own birth data
                if (savedPerson != null) {
                    // dateFormat and timeFormat switch to the saved person's zone only after the first
                    // person's fields are written. The second person's fields therefore show that
                    // person's local time.
                    secondCalendar = savedPerson.getCalendar();
                    // Region and country are empty strings. Only the name and coordinates come
                    // from the saved person.
                    secondPlace = new MySearchPlaceModel(savedPerson.name, "", "", savedPerson.latitude, savedPerson.longitude);
                    dateFormat.setTimeZone(TimeZone.getTimeZone(savedPerson.timeZoneId));
                    timeFormat.setTimeZone(TimeZone.getTimeZone(savedPerson.timeZoneId));
                } else {
                    // With no saved person, person two starts as a copy of person one: same zone,
                    // same instant.
                    secondCalendar.setTimeZone(format.getTimeZone());
                    secondCalendar.setTime(format.parse(birthday));
                }

                // dateFormat and timeFormat are in the user's zone, or in the saved person's zone
                // if the branch above switched them.
                secondDateInput.setText(dateFormat.format(secondCalendar.getTime()));
                secondTimeInput.setText(timeFormat.format(secondCalendar.getTime()));

            } catch (ParseException e) {
                // After a parse failure, any calendar not yet set keeps the current time. Any text
                // field not yet written stays empty, and the place fields are still prefilled
                // further down.
                e.printStackTrace();
            }
        } else {
            // No stored birthday: both calendars keep today's date at 12:00. Seconds and
            // milliseconds stay at their current values, and the text fields stay empty until the
            // user picks.
            firstCalendar.set(Calendar.HOUR_OF_DAY, 12);
            firstCalendar.set(Calendar.MINUTE, 0);

            secondCalendar.set(Calendar.HOUR_OF_DAY, 12);
            secondCalendar.set(Calendar.MINUTE, 0);
        }

        View.OnClickListener firstTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final true puts the picker in 24-hour mode, which matches the HH:mm text.
                new TimePickerDialog(SynastriaSearchActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        firstTimeListener,
                        firstCalendar.get(Calendar.HOUR_OF_DAY),
                        firstCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        };
        firstTimeInput.setOnClickListener(firstTimeClickListener);
        searchFirstTime.setOnClickListener(firstTimeClickListener);

        View.OnClickListener secondTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(SynastriaSearchActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        secondTimeListener,
                        secondCalendar.get(Calendar.HOUR_OF_DAY),
                        secondCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        };
        secondTimeInput.setOnClickListener(secondTimeClickListener);
        searchSecondTime.setOnClickListener(secondTimeClickListener);


        final SearchView firstPlaceSearch = findViewById(R.id.first_place);
        // The text box inside the appcompat SearchView, found by its framework id so that it can
        // take colours, prefill text and the dropdown adapter.
        final SearchView.SearchAutoComplete firstPlaceInput = (SearchView
                .SearchAutoComplete) firstPlaceSearch.findViewById(R.id.search_src_text);
        firstPlaceInput.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.fragment_text_color));
        firstPlaceInput.setHintTextColor(ContextCompat.getColor(getBaseContext(), R.color.fragment_text_color_hint));
        // Prefilled with the stored birthplace text, or with an empty string when none is stored.
        firstPlaceInput.setText(app.prefs.getString("birthplace", ""));
        ImageView searchIcon = firstPlaceSearch.findViewById(R.id.search_mag_icon);
        searchIcon.setColorFilter(Color.WHITE);

        ImageView closeIcon = firstPlaceSearch.findViewById(R.id.search_close_btn);
        closeIcon.setColorFilter(Color.WHITE);

        // Anchoring to the whole SearchView makes the suggestion list drop below the full search
        // bar rather than just the text box.
        firstPlaceInput.setDropDownAnchor(firstPlaceSearch.getId());
        // Starts with an empty suggestion list.
        AutoCompleteAdapterOnline adapter = new AutoCompleteAdapterOnline(this,
                R.layout.list_item_autocomplete_adapter_online,
                new ArrayList<MySearchPlaceModel>());
        firstPlaceInput.setAdapter(adapter);
        firstPlaceInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MySearchPlaceModel item = (MySearchPlaceModel) parent.getItemAtPosition(position);

                firstPlaceSearch.clearFocus();

                // For example, name "Athens", region "Attica" and country "Greece" give "Athens,
                // Attica, Greece". An empty region gives "Athens, Greece".
                String placeLabel = String.format("%s, %s", item.name, item.country);

                if (!item.region.isEmpty()) {
                    placeLabel = String.format("%s, %s, %s", item.name, item.region, item.country);
                }

                firstPlaceInput.setText(placeLabel);
                // The picked suggestion becomes person one's place, together with its coordinates.
                firstPlace = item;
            }
        });
        // Expanding the SearchView shows its text box. clearFocus right after keeps it from taking
        // focus when the screen opens.
        firstPlaceSearch.setIconified(false);
        firstPlaceSearch.clearFocus();


        final SearchView secondPlaceSearch = findViewById(R.id.second_place);
        final SearchView.SearchAutoComplete secondPlaceInput = (SearchView
                .SearchAutoComplete) secondPlaceSearch.findViewById(R.id.search_src_text);
        secondPlaceInput.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.fragment_text_color));
        secondPlaceInput.setHintTextColor(ContextCompat.getColor(getBaseContext(), R.color.fragment_text_color_hint));
        if (savedPerson != null) {
            // With a saved person, the field is filled with that person's birthplace, which
            // PersonModel keeps in name.
            secondPlaceInput.setText(savedPerson.name);
        } else {
            secondPlaceInput.setText(app.prefs.getString("birthplace", ""));
        }
        ImageView searchIcon2 = secondPlaceSearch.findViewById(R.id.search_mag_icon);
        searchIcon2.setColorFilter(Color.WHITE);

        ImageView closeIcon2 = secondPlaceSearch.findViewById(R.id.search_close_btn);
        closeIcon2.setColorFilter(Color.WHITE);

        // Same dropdown setup as the first place field, with a separate adapter.
        secondPlaceInput.setDropDownAnchor(secondPlaceSearch.getId());
        AutoCompleteAdapterOnline adapter2 = new AutoCompleteAdapterOnline(
                this,
                R.layout.list_item_autocomplete_adapter_online,
                new ArrayList<MySearchPlaceModel>()
        );
        secondPlaceInput.setAdapter(adapter2);

        secondPlaceInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MySearchPlaceModel item = (MySearchPlaceModel) parent.getItemAtPosition(position);

                secondPlaceSearch.clearFocus();

                String placeLabel = String.format("%s, %s", item.name, item.country);

                if (!item.region.isEmpty()) {
                    placeLabel = String.format("%s, %s, %s", item.name, item.region, item.country);
                }

                secondPlaceInput.setText(placeLabel);

                // A pick here replaces any place prefilled from the saved person.
                secondPlace = item;
            }
        });

        // Expanded but unfocused, the same as the first place field.
        secondPlaceSearch.setIconified(false);
        secondPlaceSearch.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like onBackPressed: it starts MainActivity in a new task and finishes this
        // one.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // Returns true for every item, so each selection is reported as handled.
        return true;
    }

}
