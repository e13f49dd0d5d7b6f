/*
 * Renders one row per planet with two checkboxes, a main side and a secondary side, each with the
 * planet's icon. Unchecked planet ids are recorded in the shared UncheckedPlanets object. A box
 * shows checked when its id is absent from that side's list. A click adds or removes the id while
 * holding a lock on the object, then starts a new thread that saves the whole object with
 * Saving.saveDailyTransitPlanets under the same lock. The main side is hidden for a set of ids
 * fixed in the constructor.
 */
package astro.com.synastry.Main.DialogFilter.Daily;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyListFilterPlanetsAdapter extends ArrayAdapter<Planet> {

    /**
     * Raw maps from planet id to a drawable resource id and to a color resource id, read in
     * getView.
     */
    private final HashMap planetIcons;
    private final HashMap planetColors;
    private Activity activity;
    /**
     * Raw list of boxed Integer ids; getView tests it with contains, which autoboxes the int id
     * and matches by equals.
     */
    private List excludedPlanetIds = new ArrayList();
    private UncheckedPlanets uncheckedPlanets;
    private AstroApplication app;

    public MyListFilterPlanetsAdapter(Activity activity, UncheckedPlanets uncheckedPlanets) {
        super(activity, 0);
        this.activity = activity;
        this.app = (AstroApplication) activity.getApplication();
        this.uncheckedPlanets = uncheckedPlanets;
        this.planetIcons = MyStaticCommon.getPlanetIconResources();
        this.planetColors = MyStaticCommon.getPlanetColorResources();

        // Planet ids whose main-side checkbox is hidden
        this.excludedPlanetIds.add(Integer.valueOf(5));
        this.excludedPlanetIds.add(Integer.valueOf(6));
        this.excludedPlanetIds.add(Integer.valueOf(7));
        this.excludedPlanetIds.add(Integer.valueOf(8));
        this.excludedPlanetIds.add(Integer.valueOf(9));

        // Id 10 joins the hidden set when the moonOpsi preference is false or missing, since false
        // is the default given. The list is built once here, so a later change to the preference
        // only affects adapters created afterwards.
        if (!this.app.prefs.getBoolean("moonOpsi", false)) {
            this.excludedPlanetIds.add(Integer.valueOf(10));
        }

        this.excludedPlanetIds.add(Integer.valueOf(11));
        this.excludedPlanetIds.add(Integer.valueOf(12));
        this.excludedPlanetIds.add(Integer.valueOf(13));
        this.excludedPlanetIds.add(Integer.valueOf(14));
        this.excludedPlanetIds.add(Integer.valueOf(15));
        this.excludedPlanetIds.add(Integer.valueOf(16));
        this.excludedPlanetIds.add(Integer.valueOf(17));
        this.excludedPlanetIds.add(Integer.valueOf(18));
        this.excludedPlanetIds.add(Integer.valueOf(19));
        this.excludedPlanetIds.add(Integer.valueOf(20));
        this.excludedPlanetIds.add(Integer.valueOf(21));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Planet planet = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row keeps the visibility, text and listeners of the planet it showed
            // before, so each branch below sets them again.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_filter_planet_daily, parent, false);
        }

        CheckBox cbMain = convertView.findViewById(R.id.checkboxMain);
        ImageView iconMain = convertView.findViewById(R.id.icon_planetMain);
        if (planetIcons.containsKey(planet.getPlanetId())) {
            iconMain.setImageResource((Integer) planetIcons.get(planet.getPlanetId()));
            iconMain.setVisibility(View.VISIBLE);

            // A missing or invalid color entry throws here; the catch then leaves the icon with
            // whatever tint it already had.
            try {
                iconMain.setColorFilter(ContextCompat.getColor(activity, (Integer) planetColors.get(planet.getPlanetId())));
            } catch (Exception ex) {

            }
        } else {
            iconMain.setVisibility(View.INVISIBLE);
        }
        LinearLayout layoutMain = convertView.findViewById(R.id.linearLayoutMainSide);
        // A hidden main side also drops its click listener, so a listener left from a recycled row
        // cannot update another planet's id.
        if (excludedPlanetIds.contains(planet.getPlanetId())) {
            layoutMain.setVisibility(View.INVISIBLE);
            cbMain.setOnClickListener(null);
        } else {
            layoutMain.setVisibility(View.VISIBLE);
            // Populate the data into the template view using the data object
            cbMain.setText(planet.getName());
            // Checked means the id is not in uncheckedMainPlanets; with uncheckedMainPlanets =
            // [4], planet 4 shows unchecked and planet 2 shows checked.
            cbMain.setChecked(!uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId()));

            cbMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    CompoundButton cb = (CompoundButton) currentView;
                    // The box has already toggled by the time onClick runs, so isChecked gives the
                    // new state. Checked removes the id and unchecked adds it, and the contains
                    // checks keep the list free of duplicates.
                    synchronized (uncheckedPlanets) {
                        if (cb.isChecked()) {
                            if (uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId())) {
                                // Integer.valueOf makes List.remove match the element by value;
                                // remove(int) would treat the id as an index.
                                uncheckedPlanets.uncheckedMainPlanets.remove(Integer.valueOf(planet.getPlanetId()));
                            }
                        } else {
                            if (!uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId())) {
                                uncheckedPlanets.uncheckedMainPlanets.add(Integer.valueOf(planet.getPlanetId()));
                            }
                        }
                    }

                    // Each click starts a fresh thread, and the save takes the same lock as the
                    // edit above. Each save therefore writes the whole object as it stands when it
                    // gets the lock, so the last save to run includes every edit made before it.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (uncheckedPlanets) {
                                Saving.saveDailyTransitPlanets(app, uncheckedPlanets);
                            }
                        }
                    });
                    thread.start();
                }
            });
        }

        // The secondary side is always shown: it has no exclusion list and no color tint on its
        // icon.
        CheckBox cbSec = convertView.findViewById(R.id.checkboxSec);
        ImageView iconSec = convertView.findViewById(R.id.icon_planetSec);
        if (planetIcons.containsKey(planet.getPlanetId())) {
            iconSec.setImageResource((Integer) planetIcons.get(planet.getPlanetId()));
            iconSec.setVisibility(View.VISIBLE);
        } else {
            iconSec.setVisibility(View.INVISIBLE);
        }

        cbSec.setText(planet.getName());
        // Same rule as the main side: checked means the id is absent from
        // uncheckedSecondaryPlanets.
        cbSec.setChecked(!uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId()));

        cbSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View currentView) {
                CompoundButton cb = (CompoundButton) currentView;
                // Same toggle-then-save steps as the main side, but against
                // uncheckedSecondaryPlanets. Both sides persist the one shared object in a single
                // save call.
                synchronized (uncheckedPlanets) {
                    if (cb.isChecked()) {
                        if (uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId())) {
                            uncheckedPlanets.uncheckedSecondaryPlanets.remove(Integer.valueOf(planet.getPlanetId()));
                        }
                    } else {
                        if (!uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId())) {
                            uncheckedPlanets.uncheckedSecondaryPlanets.add(Integer.valueOf(planet.getPlanetId()));
                        }
                    }
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (uncheckedPlanets) {
                            Saving.saveDailyTransitPlanets(app, uncheckedPlanets);
                        }
                    }
                });
                thread.start();
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }
}
