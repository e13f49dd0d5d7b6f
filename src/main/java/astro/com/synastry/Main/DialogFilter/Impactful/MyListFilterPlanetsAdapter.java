/*
 * Renders one filter row per planet with two check boxes, a main one and a secondary one. Each box
 * is checked when the planet's id is absent from the matching list in UncheckedPlanets. A click
 * adds or removes the id from that list under a lock on the shared UncheckedPlanets object, then
 * saves the whole object on a new background thread that takes the same lock. Ids in
 * fixedPlanetIds get no usable main check box, only the secondary one.
 */
package astro.com.synastry.Main.DialogFilter.Impactful;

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
     * Ids listed here have their orb layout hidden and no main click handler, while their
     * secondary check box still works.
     */
    private List fixedPlanetIds = new ArrayList();
    private AstroApplication app;
    private final HashMap planetIcons;
    private final HashMap planetColors;
    private Activity activity;
    /**
     * Shared with the dialog that built this adapter; it is both the source of each row's checked
     * state and the object written to storage.
     */
    private UncheckedPlanets uncheckedPlanets;

    public MyListFilterPlanetsAdapter(Activity activity, UncheckedPlanets uncheckedPlanets) {
        super(activity, 0);

        this.activity = activity;
        this.app = (AstroApplication) activity.getApplication();
        this.uncheckedPlanets = uncheckedPlanets;
        planetIcons = MyStaticCommon.getPlanetIconResources();
        planetColors = MyStaticCommon.getPlanetColorResources();

        // planet ids whose main check box is hidden
        fixedPlanetIds.add(0);
        fixedPlanetIds.add(1);
        fixedPlanetIds.add(2);
        fixedPlanetIds.add(3);
        fixedPlanetIds.add(4);
        fixedPlanetIds.add(10);
        fixedPlanetIds.add(11);
        fixedPlanetIds.add(12);
    }

    /**
     * Sets the icon, text, state and listeners of the row on each call, because a recycled
     * convertView still carries those of the previous planet.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position.
        Planet planet = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_aspect_filter, parent, false);
        }

        // Main check box
        CheckBox mainCheckBox = convertView.findViewById(R.id.mainCheckBox);

        // Main icon
        final ImageView mainIcon = convertView.findViewById(R.id.mainIcon);
        // Icons are looked up by planet id; an id without an icon gets an INVISIBLE icon, which
        // still keeps its space in the row.
        if (planetIcons.containsKey(planet.getPlanetId())) {
            mainIcon.setImageResource((int) planetIcons.get(planet.getPlanetId()));
            mainIcon.setVisibility(View.VISIBLE);

            try {
                // If no color is mapped for the id, unboxing the null throws, and the empty catch
                // leaves the icon without a new tint.
                int tint = (Integer) planetColors.get(planet.getPlanetId());

                mainIcon.setColorFilter(ContextCompat.getColor(activity, tint));
            } catch (Exception e) {}
        } else {
            mainIcon.setVisibility(View.INVISIBLE);
        }

        LinearLayout orbLayout = convertView.findViewById(R.id.orbLayout);
        if (fixedPlanetIds.contains(planet.getPlanetId())) {
            orbLayout.setVisibility(View.INVISIBLE);
            // Clears any listener left by a recycled row, so a click cannot edit another planet's
            // entry.
            mainCheckBox.setOnClickListener(null);
        } else {
            orbLayout.setVisibility(View.VISIBLE);
            mainCheckBox.setText(planet.getName());
            // Checked means the id is not in uncheckedMainPlanets; for example, with the list [5],
            // planet 5 shows unchecked and planet 6 shows checked.
            mainCheckBox.setChecked(!uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId()));
            mainCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Read inside the click handler, after the box has already toggled, so this is
                    // the new state.
                    boolean isChecked = ((CompoundButton) view).isChecked();

                    // The lock keeps the list from changing while a save thread reads it.
                    synchronized (uncheckedPlanets) {
                        if (isChecked) {
                            if (uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId())) {
                                // The cast to Integer selects List.remove(Object); with a plain
                                // int, remove would treat the id as an index.
                                uncheckedPlanets.uncheckedMainPlanets.remove((Integer) planet.getPlanetId());
                            }
                        } else {
                            // The contains check keeps each id in the list at most once.
                            if (!uncheckedPlanets.uncheckedMainPlanets.contains(planet.getPlanetId())) {
                                uncheckedPlanets.uncheckedMainPlanets.add((Integer) planet.getPlanetId());
                            }
                        }
                    }

                    (new Thread(new Runnable() {
                        public void run() {
                            synchronized (uncheckedPlanets) {
                                // Each click starts its own thread for this save, and holding the
                                // lock means it writes a state that no edit is halfway through.
                                Saving.saveImpactfulTransitPlanets(app, uncheckedPlanets);
                            }
                        }
                    })).start();
                }
            });
        }

        // Second check box
        CheckBox secondCheckBox = convertView.findViewById(R.id.secondCheckBox);

        // Second icon
        final ImageView secondIcon = convertView.findViewById(R.id.secondIcon);
        // The secondary icon uses the same lookup as the main one but is never tinted.
        if (planetIcons.containsKey(planet.getPlanetId())) {
            secondIcon.setImageResource((int) planetIcons.get(planet.getPlanetId()));
            secondIcon.setVisibility(View.VISIBLE);
        } else {
            secondIcon.setVisibility(View.INVISIBLE);
        }

        // Second info
        secondCheckBox.setText(planet.getName());
        // Same rule as the main box, checked against uncheckedSecondaryPlanets; this box is set up
        // for every id, fixed ones included.
        secondCheckBox.setChecked(!uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId()));
        secondCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isChecked = ((CompoundButton) view).isChecked();

                synchronized (uncheckedPlanets) {
                    if (isChecked) {
                        if (uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId())) {
                            uncheckedPlanets.uncheckedSecondaryPlanets.remove((Integer) planet.getPlanetId());
                        }
                    } else {
                        if (!uncheckedPlanets.uncheckedSecondaryPlanets.contains(planet.getPlanetId())) {
                            uncheckedPlanets.uncheckedSecondaryPlanets.add((Integer) planet.getPlanetId());
                        }
                    }
                }

                (new Thread(new Runnable() {
                    public void run() {
                        synchronized (uncheckedPlanets) {
                            // Saves both lists together, so a secondary change also rewrites the
                            // main list's current state.
                            Saving.saveImpactfulTransitPlanets(app, uncheckedPlanets);
                        }
                    }
                })).start();
            }
        });

        return convertView;
    }
}
