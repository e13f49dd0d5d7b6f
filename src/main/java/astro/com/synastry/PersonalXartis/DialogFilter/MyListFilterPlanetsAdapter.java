/*
 * Renders one row per planet with two checkboxes, a primary one and a secondary one, each
 * mirroring whether the planet's id is absent from the matching list in the shared
 * unchecked-planets object. A click updates that list under a lock on the object. It then starts a
 * new thread that saves the whole object under the same lock. The primary column is hidden for a
 * fixed set of ids; the secondary column is shown for every planet.
 */
package astro.com.synastry.PersonalXartis.DialogFilter;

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
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// List adapter for the planet filter, with a primary and a secondary checkbox per planet.
public class MyListFilterPlanetsAdapter extends ArrayAdapter<Planet> {
    /**
     * Planet id to drawable resource; a planet without an entry gets an invisible icon rather than
     * a missing view.
     */
    private final HashMap planetIcons;
    /**
     * Planet id to color resource, applied only to the primary icon.
     */
    private final HashMap planetColors;
    private Activity activity;
    private AstroApplication app;
    private UncheckedPlanetsInXartis uncheckedPlanets;
    // Planet ids whose primary checkbox is hidden
    private List lockedPlanetIds = new ArrayList();

    public MyListFilterPlanetsAdapter(Activity activity, UncheckedPlanetsInXartis uncheckedPlanets) {
        super(activity, 0);
        this.activity = activity;
        this.app = (AstroApplication)activity.getApplication();
        this.uncheckedPlanets = uncheckedPlanets;
        planetIcons = MyStaticCommon.getPlanetIconResources();
        planetColors = MyStaticCommon.getPlanetColorResources();
        // Ids are boxed Integers, so `contains(planet.getPlanetId())` matches by value.
        lockedPlanetIds.add(11);
        lockedPlanetIds.add(12);
        lockedPlanetIds.add(18);
        lockedPlanetIds.add(19);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Planet planet = getItem(position);

        // Row views are recycled, so every visible state below is set again for each position
        // instead of relying on the inflated defaults.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_entry_filter_planet, parent, false);
        }
        final CheckBox cb = convertView.findViewById(R.id.checkbox_primary);
        ImageView primary = convertView.findViewById(R.id.primary);
        if (planetIcons.containsKey(planet.getPlanetId())) {
            primary.setImageResource((int) planetIcons.get(planet.getPlanetId()));
            primary.setVisibility(View.VISIBLE);
            try {
                primary.setColorFilter(ContextCompat.getColor(activity, (int)planetColors.get(planet.getPlanetId())));
            } catch (Exception ex) {

            }
        } else {
            primary.setVisibility(View.INVISIBLE);
        }
        LinearLayout primaryRoot = convertView.findViewById(R.id.primary_root);
        if (lockedPlanetIds.contains(planet.getPlanetId())) {
            primaryRoot.setVisibility(View.INVISIBLE);
            // Removing the listener keeps a hidden, recycled checkbox from editing the primary
            // list for a locked planet.
            cb.setOnClickListener(null);
        } else {
            primaryRoot.setVisibility(View.VISIBLE);
            cb.setText(planet.getName());
            // Checked means the id is not in the primary unchecked list, so an empty list shows
            // every box ticked.
            cb.setChecked(!uncheckedPlanets.uncheckedPlanetIdsPrimary.contains(planet.getPlanetId()));
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Locking on the shared object stops a save thread from serializing the list
                    // while it is being changed here.
                    synchronized (uncheckedPlanets) {
                        if (((CompoundButton) view).isChecked()) {
                            // The `contains` guards keep each id at most once in the list, however
                            // many times the box is clicked.
                            if (uncheckedPlanets.uncheckedPlanetIdsPrimary.contains(planet.getPlanetId())) {
                                // `Integer.valueOf` forces `remove(Object)`; a plain int would
                                // call `remove(int index)` and drop the wrong element. For
                                // example, with id 7, index 7 would be removed instead.
                                uncheckedPlanets.uncheckedPlanetIdsPrimary.remove(Integer.valueOf(planet.getPlanetId()));
                            }
                        } else {
                            if (!uncheckedPlanets.uncheckedPlanetIdsPrimary.contains(planet.getPlanetId())) {
                                uncheckedPlanets.uncheckedPlanetIdsPrimary.add(planet.getPlanetId());
                            }
                        }
                    }
                    // Saving runs off the UI thread, and one thread is started per click. The lock
                    // makes each save see a complete state, though rapid clicks may finish saving
                    // in any order.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            synchronized (uncheckedPlanets) {
                                Saving.saveXartisPlanets(app, uncheckedPlanets);
                            }
                        }
                    };
                    new Thread(runnable).start();
                }
            });
        }

        // Unlike the primary box, the secondary box is always shown, including for locked ids.
        final CheckBox cbSecond = convertView.findViewById(R.id.checkbox_secondary);
        ImageView secondary = convertView.findViewById(R.id.secondary);
        if (planetIcons.containsKey(planet.getPlanetId())) {
            secondary.setImageResource((int) planetIcons.get(planet.getPlanetId()));
            secondary.setVisibility(View.VISIBLE);
        } else {
            secondary.setVisibility(View.INVISIBLE);
        }
        cbSecond.setText(planet.getName());
        // Checked means the id is absent from the secondary unchecked list.
        cbSecond.setChecked(!uncheckedPlanets.uncheckedPlanetIdsSecondary.contains(planet.getPlanetId()));
        cbSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (uncheckedPlanets) {
                    if (((CompoundButton)view).isChecked()) {
                        if (uncheckedPlanets.uncheckedPlanetIdsSecondary.contains(planet.getPlanetId())) {
                            // As with the primary list, `valueOf` makes this a removal by value,
                            // not by index.
                            uncheckedPlanets.uncheckedPlanetIdsSecondary.remove(Integer.valueOf(planet.getPlanetId()));
                        }
                    } else {
                        if (!uncheckedPlanets.uncheckedPlanetIdsSecondary.contains(planet.getPlanetId())) {
                            uncheckedPlanets.uncheckedPlanetIdsSecondary.add(planet.getPlanetId());
                        }
                    }
                }
                Runnable runnable = new Runnable() {
                    public void run() {
                        synchronized (uncheckedPlanets) {
                            Saving.saveXartisPlanets(app, uncheckedPlanets);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

        return convertView;
    }
}
