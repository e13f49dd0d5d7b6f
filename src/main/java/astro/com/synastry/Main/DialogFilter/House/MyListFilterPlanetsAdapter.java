/*
 * Renders one checkbox row per planet, with a tinted icon when an icon is mapped, and keeps a
 * plain list of unchecked planet ids in step with the boxes. A box shows checked when its id is
 * absent from the list. Each click adds or removes the id while holding a lock on the list, then
 * starts a thread that writes the whole list with Saving.saveFilteredHouseTransits under the same
 * lock. The list is the one the dialog loaded, so edits here change it in place.
 */
package astro.com.synastry.Main.DialogFilter.House;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.util.HashMap;
import java.util.List;

public class MyListFilterPlanetsAdapter extends ArrayAdapter<Planet> {

    private Activity activity;
    /**
     * Raw list of boxed ids; contains and remove depend on Integer equality, so its entries must
     * be Integer values.
     */
    private List uncheckedPlanetIds;
    private AstroApplication app;
    private final HashMap planetIcons;
    private final HashMap planetColors;

    public MyListFilterPlanetsAdapter(Activity activity, List uncheckedPlanetIds) {
        super(activity, 0);
        this.activity = activity;
        this.app = (AstroApplication) activity.getApplication();
        this.uncheckedPlanetIds = uncheckedPlanetIds;
        this.planetIcons = MyStaticCommon.getPlanetIconResources();
        this.planetColors = MyStaticCommon.getPlanetColorResources();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Planet planet = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Uses the single-checkbox house row layout. A recycled row gets its icon, text,
            // checked state and listener set again below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_filter_planet_for_house, parent, false);
        }

        CheckBox cb = convertView.findViewById(R.id.checkboxMain);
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

        cb.setText(planet.getName());
        // With the list [10, 14], planets 10 and 14 start unchecked and all others start checked.
        cb.setChecked(!uncheckedPlanetIds.contains(planet.getPlanetId()));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View currentView) {
                CompoundButton cb = (CompoundButton) currentView;
                // onClick sees the state after the toggle. The contains guards keep each id in the
                // list at most once, and Integer.valueOf makes remove match by value rather than
                // by index.
                synchronized (uncheckedPlanetIds) {
                    if (cb.isChecked()) {
                        if (uncheckedPlanetIds.contains(planet.getPlanetId())) {
                            uncheckedPlanetIds.remove(Integer.valueOf(planet.getPlanetId()));
                        }
                    } else {
                        if (!uncheckedPlanetIds.contains(planet.getPlanetId())) {
                            uncheckedPlanetIds.add(Integer.valueOf(planet.getPlanetId()));
                        }
                    }
                }

                // Each click starts a new thread that saves the list as it stands when it gets the
                // lock, so the last save to run includes every edit made before it.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (uncheckedPlanetIds) {
                            Saving.saveFilteredHouseTransits(app, uncheckedPlanetIds);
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
