/*
 * Lets the user set birth date, time and place, and writes each change straight to app.prefs. One
 * Calendar carries both date and time: either picker updates it, refreshes its field and re-saves
 * the combined birthday string. Picking a place stores its label and coordinates and starts a
 * background time-zone lookup. onCreate takes a snapshot of the stored birth data, and onPause
 * compares prefs against that snapshot to decide whether dashboard data must be cleared.
 */
package astro.com.synastry.Registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.R;
import astro.com.synastry.Settings.AutoCompleteAdapterOnline;
import astro.com.synastry.Settings.MyBirthdayModel;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity {
    private DatePickerDialog.OnDateSetListener dateListener;
    private EditText dateField;
    private TimePickerDialog.OnTimeSetListener timeListener;
    private EditText timeField;
    /**
     * Shared by both pickers and saveBirthday. The date picker sets year, month and day, the time
     * picker sets hour and minute, and the other fields are left as they were.
     */
    private final Calendar calendar = Calendar.getInstance();
    private AstroApplication app;
    private SearchView placeSearchView;

    /**
     * Snapshot of the stored birth data, taken once in onCreate. onPause compares against it but
     * never updates it, so each pause after a change repeats the reset.
     */
    private final MyBirthdayModel birthdayModel = new MyBirthdayModel();

    /**
     * Stores date and time as one dd/MM/yyyy HH:mm string, the same pattern onCreate parses;
     * Locale.US fixes the digits and layout. For example, 5 March 1990 at 14:07 is saved as
     * 05/03/1990 14:07.
     */
    private void saveBirthday() {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

        app.prefs.edit().putString("birthday",df.format(calendar.getTime())).apply();
    }

    /**
     * Shows only the date part but saves the full string, so the time already held in the calendar
     * is kept.
     */
    private void updateDateField() {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        dateField.setText(df.format(calendar.getTime()));
        saveBirthday();
    }

    /**
     * Shows hour and minute in 24-hour form while saving the full date and time.
     */
    private void updateTimeField() {
        DateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

        timeField.setText(df.format(calendar.getTime()));
        saveBirthday();
    }

    /**
     * Does nothing when the layout has no search widget. The adapter starts with an empty list,
     * and the field is prefilled with the stored birthplace, or an empty string if none is stored.
     */
    public void setupPlaceSearch()
    {
        if (placeSearchView != null)
        {
            SearchView.SearchAutoComplete autoCompleteTextView = placeSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            autoCompleteTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.appTextColor));
            autoCompleteTextView.setHintTextColor(ContextCompat.getColor(getBaseContext(), R.color.appTextHintColor));
            autoCompleteTextView.setText(app.prefs.getString("birthplace",""));

            ImageView magImage = placeSearchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
            magImage.setColorFilter(Color.WHITE);
            ImageView closeImage = placeSearchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            closeImage.setColorFilter(Color.WHITE);
            autoCompleteTextView.setDropDownAnchor(placeSearchView.getId());

            List<MySearchPlaceModel> places = new ArrayList<>();
            AutoCompleteAdapterOnline adapter = new AutoCompleteAdapterOnline(this, R.layout.search_widget_light_layout, places);
            autoCompleteTextView.setAdapter(adapter);

            autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
                MySearchPlaceModel place = (MySearchPlaceModel)parent.getItemAtPosition(position);
                placeSearchView.clearFocus();

                // The label is name, country, or name, region, country when region is not empty.
                String placeName = String.format("%s, %s", place.name, place.country);
                if(!place.region.isEmpty()) {
                    placeName = String.format("%s, %s, %s", place.name, place.region, place.country);
                }

                autoCompleteTextView.setText(placeName);
                // Each value is written in its own edit. Coordinates are cast to float, matching
                // the getFloat reads in onCreate and onPause.
                app.prefs.edit().putString("birthplace",placeName).apply();
                app.prefs.edit().putFloat("birthplaceLat",(float)place.latitude).apply();
                app.prefs.edit().putFloat("birthplaceLong",(float)place.longitude).apply();

                // Time zone lookup runs off the UI thread
                new Thread(() -> {
                    // The zone id is written whenever the lookup returns, which may be after
                    // onPause; onPause does not compare zoneid.
                    String zoneId = MyStaticCommon.fetchTimeZoneId((float)place.latitude,(float)place.longitude);
                    app.prefs.edit().putString("zoneid",zoneId).apply();
                }).start();
            });

            // Expanded without focus, so the search field is visible but not active.
            placeSearchView.setIconified(false);
            placeSearchView.clearFocus();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AstroApplication)getApplication();

        setContentView(R.layout.activity_registration);

        placeSearchView = findViewById(R.id.search_widget);
        // Runs before the snapshot below. It writes prefs only when a place is picked later, so
        // the snapshot still holds what was stored on entry.
        setupPlaceSearch();

        // The defaults of empty string and 0 match those in onPause, so missing keys compare as
        // equal.
        birthdayModel.birthDate = app.prefs.getString("birthday","");;
        birthdayModel.birthPlace = app.prefs.getString("birthplace","");;
        birthdayModel.latitude = app.prefs.getFloat("birthplaceLat",0);
        birthdayModel.longitude = app.prefs.getFloat("birthplaceLong",0);

        dateField = findViewById(R.id.DateEdit);
        timeField = findViewById(R.id.TimeEdit);

        TextView dateSet = findViewById(R.id.RegDateTextButton);
        TextView timeSet = findViewById(R.id.RegTimeTextButton);

        dateListener = new DatePickerDialog.OnDateSetListener() {
            // month arrives zero-based and goes straight into Calendar.MONTH, which uses the same
            // numbering.
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateField();
            }
        };
        // The dialog opens at the calendar's current date; the same click listener is attached to
        // both the field and its label.
        View.OnClickListener calendarDateListener = new View.OnClickListener() {
            public void onClick(View view) {
                (new DatePickerDialog(RegistrationActivity.this, AlertDialog.THEME_HOLO_DARK,RegistrationActivity.this.dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))).show();
            }
        };
        dateField.setOnClickListener(calendarDateListener);
        dateSet.setOnClickListener(calendarDateListener);

        timeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateTimeField();
            }
        };
        // Opens a 24-hour dialog (last argument true) at the calendar's hour and minute.
        View.OnClickListener calendarTimeListener = new View.OnClickListener() {
            public void onClick(View view) {
                (new TimePickerDialog(RegistrationActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)).show();
            }
        };
        timeField.setOnClickListener(calendarTimeListener);
        timeSet.setOnClickListener(calendarTimeListener);

        // Loads the saved birthday into the calendar; if it is absent or fails to parse, the
        // calendar keeps the current time from getInstance.
        String savedBirthday = app.prefs.getString("birthday", null);
        if(savedBirthday != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

            try {
                calendar.setTime(sdf.parse(savedBirthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Next only finishes the activity; each pick has already been saved, and onPause still
        // runs.
        Button buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Fills both fields and re-saves the birthday. On a first visit nothing is stored, so the
        // current date and time are saved here; they differ from the empty snapshot and trigger
        // the reset in onPause. A saved value parses to zero seconds and formats back the same, so
        // no change is seen.
        updateDateField();
        updateTimeField();
    }

    /**
     * Home starts MainActivity with FLAG_ACTIVITY_NEW_TASK and finishes this screen; true is
     * returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Rereads the four stored values with the same defaults used in onCreate.
        MyBirthdayModel nowBirthdayModel = new MyBirthdayModel();
        nowBirthdayModel.birthDate = app.prefs.getString("birthday","");;
        nowBirthdayModel.birthPlace = app.prefs.getString("birthplace","");;
        nowBirthdayModel.latitude = app.prefs.getFloat("birthplaceLat",0);
        nowBirthdayModel.longitude = app.prefs.getFloat("birthplaceLong",0);

        // Birth data changed: clear stored dashboard messages and force a refresh
        if ((!nowBirthdayModel.birthDate.equals(birthdayModel.birthDate))
            || (!nowBirthdayModel.birthPlace.equals(birthdayModel.birthPlace))
            ||  Float.compare(nowBirthdayModel.latitude, birthdayModel.latitude) != 0
            ||  Float.compare(nowBirthdayModel.longitude, birthdayModel.longitude) != 0) {
            // A difference in date, place or either coordinate (compared with Float.compare, so
            // floats must match exactly) saves an empty dashboard message list, sets newbirthday
            // and zeroes app.lastUpdate.
            List dummyEmpty = new ArrayList<>();
            Saving.saveDashboardMessages(app,dummyEmpty);
            app.prefs.edit().putBoolean("newbirthday",true).apply();
            app.lastUpdate = 0;
        }
    }
}
