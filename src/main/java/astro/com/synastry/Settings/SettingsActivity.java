/*
 * Settings screen that shows and edits the user's stored birth date, time and place, the house
 * system, three site checklists and two toggles, all kept in app.prefs. onCreate builds the views,
 * snapshots the stored birth data into savedBirthday, and wires listeners that write each change
 * to preferences as soon as it happens. The date and time pickers both edit the shared
 * birthCalendar, and every edit rewrites the full "birthday" string. Picking a place stores its
 * label and coordinates, then looks up a zone id on a separate thread. onPause compares the stored
 * birth data with the snapshot and, when any field differs, clears dashboard messages, sets
 * "newbirthday" and resets app.lastUpdate.
 */
package astro.com.synastry.Settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.MyModels.Site;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.MySwissCommon;
import astro.com.synastry.tools.Saving;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    private AstroApplication app;

    private EditText birthdayField;
    private EditText birthTimeField;
    private CheckBox moonCheckBox;
    private DatePickerDialog.OnDateSetListener birthDateListener;
    private TimePickerDialog.OnTimeSetListener birthTimeListener;
    /**
     * One calendar holds both date and time, so each picker changes only its own fields and the
     * other half survives. It starts at the current moment and is overwritten in onCreate only if
     * a stored "birthday" parses.
     */
    private final Calendar birthCalendar = Calendar.getInstance();
    private SearchView placeSearchView;
    private Spinner houseSystemSpinner;
    /**
     * Snapshot of the four birth values that onPause compares against; it is replaced after each
     * pause that finds a change.
     */
    private MyBirthdayModel savedBirthday = new MyBirthdayModel();

    /**
     * Always writes date and time together in the same pattern that onCreate parses, e.g. 5 March
     * 1990 at 14:30 becomes "05/03/1990 14:30"; Locale.US keeps the digits parseable whatever the
     * device locale.
     */
    private void saveBirthday() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        String currentDateAndTime = sdf.format(birthCalendar.getTime());
        app.prefs.edit().putString("birthday", currentDateAndTime).apply();
    }

    /**
     * Shows only the date part, but saveBirthday still persists the full date and time.
     */
    private void updateDateText() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String currentDateAndTime = sdf.format(birthCalendar.getTime());
        birthdayField.setText(currentDateAndTime);
        saveBirthday();
    }

    /**
     * Shows only hours and minutes in 24-hour form, then persists the full value the same way.
     */
    private void updateTimeText() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String currentDateAndTime = sdf.format(birthCalendar.getTime());
        birthTimeField.setText(currentDateAndTime);
        saveBirthday();
    }

    /**
     * Does nothing when the layout has no place search view; otherwise styles it, restores the
     * saved place text and wires selection handling.
     */
    public void setupPlaceSearch() {
        if (placeSearchView != null) {
            SearchView.SearchAutoComplete autoCompleteTextView = placeSearchView
                    .findViewById(R.id.search_src_text);

            autoCompleteTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
            autoCompleteTextView.setHintTextColor(ContextCompat.getColor(getBaseContext(), R.color.white_30));

            // Restores the last chosen place label, or leaves the field empty when none is stored.
            autoCompleteTextView.setText(app.prefs.getString("birthplace", ""));

            ImageView searchGoIcon = placeSearchView
                    .findViewById(R.id.search_go_btn);
            searchGoIcon.setColorFilter(Color.WHITE);

            ImageView searchCloseIcon = placeSearchView
                    .findViewById(R.id.search_close_btn);
            searchCloseIcon.setColorFilter(Color.WHITE);

            // Anchors the suggestion drop-down to the whole search view rather than its inner text
            // field.
            autoCompleteTextView.setDropDownAnchor(placeSearchView.getId());
            // The adapter starts with an empty list.
            ArrayAdapter<MySearchPlaceModel> adapterOnline = new AutoCompleteAdapterOnline(this, R.layout.simple_searchitem, new ArrayList<>());
            autoCompleteTextView.setAdapter(adapterOnline);

            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Runs on the thread started below, so the lookup stays off the UI thread;
                // "zoneid" therefore updates later than the place keys.
                private void saveZoneId(final MySearchPlaceModel item) {
                    String id = MyStaticCommon.fetchTimeZoneId((float) item.latitude, (float) item.longitude);
                    app.prefs.edit().putString("zoneid", id).apply();
                }

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    MySearchPlaceModel item = (MySearchPlaceModel) adapterView.getItemAtPosition(position);

                    placeSearchView.clearFocus();
                    // Label is "name, country", or "name, region, country" when the region is
                    // non-empty, e.g. name Athens, region Attica, country Greece gives "Athens,
                    // Attica, Greece".
                    String txt = String.format("%s, %s", item.name, item.country);

                    if (!item.region.isEmpty())
                        txt = String.format("%s, %s, %s", item.name, item.region, item.country);

                    autoCompleteTextView.setText(txt);

                    // These three keys plus "birthday" are exactly what onPause compares, so
                    // choosing a different place marks the birth data as changed.
                    app.prefs.edit().putString("birthplace", txt).apply();
                    app.prefs.edit().putFloat("birthplaceLat", (float) item.latitude).apply();
                    app.prefs.edit().putFloat("birthplaceLong", (float) item.longitude).apply();

                    new Thread(() -> saveZoneId(item)).start();
                }
            });
            // Expands the search view so the text field stays visible, then drops focus so the
            // keyboard does not open on entry.
            placeSearchView.setIconified(false);
            placeSearchView.clearFocus();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before setupPlaceSearch, which reads app.prefs.
        app = (AstroApplication) getApplication();
        setContentView(R.layout.activity_settings);

        placeSearchView = findViewById(R.id.place_searchbox);
        setupPlaceSearch();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.label_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults "" and 0 match those used in onPause, so a key that is still missing compares
        // as unchanged.
        savedBirthday.birthDate = app.prefs.getString("birthday", "");
        savedBirthday.birthPlace = app.prefs.getString("birthplace", "");
        savedBirthday.latitude = app.prefs.getFloat("birthplaceLat", 0);
        savedBirthday.longitude = app.prefs.getFloat("birthplaceLong", 0);

        houseSystemSpinner = findViewById(R.id.dropdownHouseSystem);
        List<String> houseSystems = MySwissCommon.getHouseSystemNames();
        houseSystemSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, houseSystems);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        houseSystemSpinner.setAdapter(spinnerArrayAdapter);
        // Recolors the selected item after every layout pass; the catch covers passes where
        // getSelectedView is null or not a TextView.
        houseSystemSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Get the TextView from the Spinner View
                    TextView textview = (TextView) houseSystemSpinner.getSelectedView();
                    textview.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
        houseSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The listener is attached before setSelection below, so the programmatic
                // selection can also reach it and write these keys.
                app.prefs.edit().putString("housesystem", houseSystems.get(position)).apply();
                // Sets the same "newbirthday" flag that onPause sets when birth data changes.
                app.prefs.edit().putBoolean("newbirthday", true).apply();
                // Loads all saved persons, marks each calendarStale and saves the list back on a
                // separate thread, keeping the load and save off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<PersonModel> persons = Saving.loadPersons(app);
                        for (PersonModel person : persons)
                            person.calendarStale = true;
                        Saving.savePersons(app, persons);
                    }
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Falls back to "Placidus" when no house system is stored.
        houseSystemSpinner.setSelection(houseSystems.indexOf(app.prefs.getString("housesystem", "Placidus")));

        //transiting
        LinearLayout transitingesChecklist = findViewById(R.id.checkboxes_transiting);
        // One checkbox per transit site, keyed by name plus "active" and checked when no key
        // exists; sites with the same name share one key. The next two loops repeat this with
        // "housesactive" and "synastriasactive" suffixes.
        for (Site s : app.transitSites) {
            CheckBox c = new CheckBox(this);
            c.setButtonTintList(ContextCompat.getColorStateList(this, R.color.white));
            c.setTextColor(ContextCompat.getColor(app, R.color.white));
            c.setChecked(app.prefs.getBoolean(s.getName() + "active", true));
            c.setText(s.getName());
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = ((CheckBox) view).isChecked();
                    app.prefs.edit().putBoolean(s.getName() + "active", checked).apply();
                }
            });
            transitingesChecklist.addView(c);
        }

        //radix suggestions
        LinearLayout arxikesChecklist = findViewById(R.id.checkboxes_arxikes);
        // Same pattern for house sites, under the "housesactive" suffix.
        for (Site s : app.houseSites) {
            CheckBox c = new CheckBox(this);
            c.setButtonTintList(ContextCompat.getColorStateList(this, R.color.white));
            c.setTextColor(ContextCompat.getColor(app, R.color.white));
            c.setChecked(app.prefs.getBoolean(s.getName() + "housesactive", true));
            c.setText(s.getName());
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = ((CheckBox) view).isChecked();
                    app.prefs.edit().putBoolean(s.getName() + "housesactive", checked).apply();
                }
            });
            arxikesChecklist.addView(c);
        }

        //synastria
        LinearLayout connectionsChecklist = findViewById(R.id.checkboxes_connections);
        // Same pattern for synastry sites, under the "synastriasactive" suffix.
        for (Site s : app.synastrySites) {
            CheckBox c = new CheckBox(this);
            c.setButtonTintList(ContextCompat.getColorStateList(this, R.color.white));
            c.setTextColor(ContextCompat.getColor(app, R.color.white));
            c.setChecked(app.prefs.getBoolean(s.getName() + "synastriasactive", true));
            c.setText(s.getName());
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = ((CheckBox) view).isChecked();
                    app.prefs.edit().putBoolean(s.getName() + "synastriasactive", checked).apply();
                }
            });
            connectionsChecklist.addView(c);
        }

        moonCheckBox = findViewById(R.id.checkbox_with_without_moon);
        birthdayField = findViewById(R.id.birthday_field);
        birthTimeField = findViewById(R.id.birthtime_field);
        TextView birthdaySelectButton = findViewById(R.id.birthdate_select_btn);
        TextView birthTimeSelectButton = findViewById(R.id.birthdtime_select_btn);

        // Changes only year, month and day, so the stored hour and minute remain.
        birthDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateText();
            }
        };

        View.OnClickListener dateClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the calendar's current date; the month value is zero-based, as in
                // Calendar.
                new DatePickerDialog(SettingsActivity.this, AlertDialog.THEME_HOLO_DARK, birthDateListener,
                        birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH),
                        birthCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };

        birthdayField.setOnClickListener(dateClicker);
        birthdaySelectButton.setOnClickListener(dateClicker);

        birthTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Changes only hour and minute, so the stored date remains.
                birthCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                birthCalendar.set(Calendar.MINUTE, minute);
                updateTimeText();
            }
        };

        View.OnClickListener timeClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens at 12:00 in 24-hour mode, not at the stored birth time.
                new TimePickerDialog(SettingsActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        birthTimeListener, 12, 00, true).show();
            }
        };

        birthTimeField.setOnClickListener(timeClicker);
        birthTimeSelectButton.setOnClickListener(timeClicker);

        // Restores the stored birth moment; with no stored value, or a parse failure, the calendar
        // keeps its current value.
        String savedDateString = app.prefs.getString("birthday", null);
        if (savedDateString != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            try {
                birthCalendar.setTime(sdf.parse(savedDateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Moon toggle is off unless previously stored as true.
        moonCheckBox.setChecked(app.prefs.getBoolean("moonOpsi", false));
        moonCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                app.prefs.edit().putBoolean("moonOpsi", checked).apply();
            }
        });

        CheckBox visibleTranslate = findViewById(R.id.visible_translates_button);
        // Off unless previously stored as true.
        visibleTranslate.setChecked(app.prefs.getBoolean("buttonTranslateVisible", false));
        visibleTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                app.prefs.edit().putBoolean("buttonTranslateVisible", checked).apply();
            }
        });

        // Fills both fields and also calls saveBirthday, so on the first visit with no stored
        // birthday the current moment is written. Since the snapshot held "", the first onPause
        // then sees a change.
        updateDateText();
        updateTimeText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up arrow does the same as back; every menu item is reported as handled.
        if (id == android.R.id.home) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Rereads the four values from preferences, since every edit path writes there directly.
        MyBirthdayModel currentBirthday = new MyBirthdayModel();
        currentBirthday.birthDate = app.prefs.getString("birthday", "");
        currentBirthday.birthPlace = app.prefs.getString("birthplace", "");
        currentBirthday.latitude = app.prefs.getFloat("birthplaceLat", 0);
        currentBirthday.longitude = app.prefs.getFloat("birthplaceLong", 0);
        // Float.compare gives exact equality, so any coordinate change, however small, counts as a
        // change.
        boolean requiresUpdate = !currentBirthday.birthDate.equals(savedBirthday.birthDate)
                || !currentBirthday.birthPlace.equals(savedBirthday.birthPlace)
                || Float.compare(currentBirthday.latitude, savedBirthday.latitude) != 0
                || Float.compare(currentBirthday.longitude, savedBirthday.longitude) != 0;

        if (requiresUpdate) {
            // Clears the dashboard messages, flags a new birthday and zeroes app.lastUpdate so the
            // next update check does not treat stored data as recent.
            Saving.saveDashboardMessages(app, new ArrayList<>());
            app.prefs.edit().putBoolean("newbirthday", true).apply();
            app.lastUpdate = 0;
            // The next pause compares against what was just handled.
            savedBirthday = currentBirthday;
        }
    }
}
