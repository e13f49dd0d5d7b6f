/*
 * Edits a person's name, birth place and birth date and time, then stores the person in the saved
 * persons list. All date and time input flows into one Calendar. Each change to it rewrites
 * `person.birthDateTime` in "dd/MM/yyyy HH:mm" form. Choosing a place sets the place name,
 * coordinates and time zone on the person. Save matches the person by id in a freshly loaded list
 * and either updates that entry or adds it with a new id, then writes the list back.
 */
package astro.com.synastry.Persons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.R;
import astro.com.synastry.Settings.AutoCompleteAdapterOnline;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Dialog to add or edit a person
public class CustomDialogPerson extends Dialog {

    private SearchView placeSearch;
    private final AstroApplication app;
    public final Activity activity;
    private final PersonModel person;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private EditText dateEdit;
    private EditText timeEdit;
    /**
     * The single source for the birth date and time; it starts at the current moment and is
     * replaced by the parsed `birthDateTime` in `onCreate` when one exists.
     */
    private final Calendar calendar = Calendar.getInstance();
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    public CustomDialogPerson(Activity activity, PersonModel person) {
        super(activity);
        this.activity = activity;
        this.person = person;
        this.app = (AstroApplication)activity.getApplication();
    }

    /**
     * Called after every date or time change, so `person.birthDateTime` always matches both text
     * fields.
     */
    private void saveDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        person.birthDateTime = sdf.format(calendar.getTime());
    }

    private void updateDateField() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        dateEdit.setText(sdf.format(calendar.getTime()));
        saveDateTime();
    }

    private void updateTimeField() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        timeEdit.setText(sdf.format(calendar.getTime()));
        saveDateTime();
    }

    // Set up place of birth search view
    public void setupPlaceSearch() {
        if (placeSearch != null) {
            // `search_src_text`, `search_mag_icon` and `search_close_btn` are the AppCompat
            // SearchView's own child view ids.
            final SearchView.SearchAutoComplete autoCompleteTextView = placeSearch.findViewById(R.id.search_src_text);
            autoCompleteTextView.setTextColor(ContextCompat.getColor(this.activity, R.color.primary_text));
            autoCompleteTextView.setHintTextColor(ContextCompat.getColor(this.activity, R.color.main_dividers));
            // The field shows the stored place name, kept in `person.name`, not the person's
            // title.
            autoCompleteTextView.setText(person.name);
            ImageView searchicon = placeSearch.findViewById(R.id.search_mag_icon);
            searchicon.setColorFilter(Color.WHITE);
            ImageView cancelicon = placeSearch.findViewById(R.id.search_close_btn);
            cancelicon.setColorFilter(Color.WHITE);

            // Auto complete search place
            autoCompleteTextView.setDropDownAnchor(placeSearch.getId());
            AutoCompleteAdapterOnline adapter = new AutoCompleteAdapterOnline(this.activity, R.layout.list_occupation, new ArrayList());
            autoCompleteTextView.setAdapter(adapter);
            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
                    final MySearchPlaceModel place = (MySearchPlaceModel)adapterView.getItemAtPosition(position);
                    placeSearch.clearFocus();
                    // Produces "name, country", or "name, region, country" when a region is
                    // present; an empty region therefore never leaves a stray comma.
                    String formattedName = String.format("%s, %s",place.name,place.country);
                    if (!place.region.isEmpty()) {
                        formattedName = String.format("%s, %s, %s",place.name,place.region,place.country);
                    }
                    autoCompleteTextView.setText(formattedName);
                    person.name = formattedName;
                    person.latitude = (float)place.latitude;
                    person.longitude = (float)place.longitude;
                    // The new place's zone is looked up before Save can store the person, so the
                    // old place's zone is never kept.
                    person.timeZoneId = MyStaticCommon.fetchTimeZoneId((float)place.latitude, (float)place.longitude);
                }
            });
            // A person with no place yet gets a collapsed search icon; otherwise the field opens
            // showing the place.
            placeSearch.setIconified(person.name.isEmpty());
            placeSearch.clearFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_persons);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Save button when changing the person in database
        Button btnSave = this.findViewById(R.id.save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            // Update the timezone given latitude and longitude
            private static void updateTimeZone(final PersonModel person) {
                // Used only when the matched stored copy has an empty zone id.
                person.timeZoneId = MyStaticCommon.fetchTimeZoneId(person.latitude,person.longitude);
            }

            @Override
            public void onClick(View view) {
                // An empty title blocks saving, and the dialog stays open.
                if (person.title.isEmpty()) {
                    Toast.makeText(activity, R.string.empty_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Find if person exists in database and update it
                boolean found = false;
                // The list is reloaded on each save, so edits made elsewhere since the dialog
                // opened are kept except for the fields copied below.
                List personsList = Saving.loadPersons(app);
                for (PersonModel p: (List<PersonModel>) personsList) {
                    if (p.personId == person.personId) {
                        p.title = person.title;
                        p.birthDateTime = person.birthDateTime;
                        p.name = person.name;
                        p.longitude = person.longitude;
                        p.latitude = person.latitude;
                        p.timeZoneId = person.timeZoneId;
                        // An empty timezone is looked up and written to the loaded copy p before
                        // the list is saved.
                        if (p.timeZoneId.isEmpty()) {
                            updateTimeZone(p);
                        }
                        // A chart and related persons computed for the old birth data no longer
                        // apply, so both are cleared and the calendar is flagged stale.
                        p.chart = new OuranosModel();
                        p.calendarStale = true;
                        p.relatedPersons = new ArrayList();

                        // The same reset is applied to the dialog's own object, which the caller
                        // may still hold and display.
                        person.chart = new OuranosModel();
                        person.calendarStale = true;
                        person.relatedPersons = new ArrayList();
                        found = true;
                    }
                }
                // If not exists, add it to the database
                if (!found) {
                    // Seeding with 100 keeps `Collections.max` from failing on an empty list and
                    // makes the first new id at least 101. For example, with no persons the id is
                    // 101; with ids 5 and 130 it is 131.
                    List ids = new ArrayList();
                    ids.add(100); // Make sure the person id's are large enough
                    for (PersonModel p: (List<PersonModel>) personsList) {
                        ids.add(p.personId);
                    }
                    int max = (int)Collections.max(ids);
                    person.personId = max + 1; // Assign new id
                    personsList.add(person);
                }
                // Both branches write the full list back in one call.
                Saving.savePersons(app, personsList);
                dismiss();
                // Open person view page if coming from the main page
                if (activity instanceof MainActivity) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personid", person.personId);
                    activity.startActivity(intent);
                }
            }
        });

        // Cancel button
        Button btnCancel = this.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Edit name
        EditText editName = this.findViewById(R.id.edit_name);
        editName.setText(person.title);
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The title is copied on every keystroke, so Save always sees the current text
                // without reading the field.
                person.title = sequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Place of birth
        this.placeSearch = this.findViewById(R.id.searchctiy);
        setupPlaceSearch();

        // Time of birth
        this.dateEdit = this.findViewById(R.id.dateTxt);
        this.timeEdit = this.findViewById(R.id.timeTxt);
        final TextView dateLbl = this.findViewById(R.id.date_label);
        final TextView timeLbl = this.findViewById(R.id.time_label);
        // create an OnDateSetListener
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months are zero-based, as `Calendar.MONTH` is, so no conversion is
                // needed.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateField();
            }
        };
        View.OnClickListener dateOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the calendar's current date, so it starts on the saved birth
                // date when one was parsed.
                new DatePickerDialog(activity, AlertDialog.THEME_HOLO_DARK, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        dateEdit.setOnClickListener(dateOnClickListener);
        dateLbl.setOnClickListener(dateOnClickListener);
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateTimeField();
            }
        };
        View.OnClickListener timeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time picker always opens at 12:00 in 24-hour mode, not at the calendar's
                // time.
                new TimePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, timeSetListener, 12, 0, true).show();
            }
        };
        timeEdit.setOnClickListener(timeOnClickListener);
        timeLbl.setOnClickListener(timeOnClickListener);
        // Set current date and time
        String personTime = person.birthDateTime;
        // If parsing fails, the stack trace is printed and the calendar keeps the current moment.
        if (personTime != null) {
            java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            try {
                calendar.setTime(simpleDateFormat.parse(personTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Running both updates fills both fields and writes `birthDateTime` at once, so a new
        // person with no date gets the current date and time.
        updateDateField();
        updateTimeField();
    }
}
