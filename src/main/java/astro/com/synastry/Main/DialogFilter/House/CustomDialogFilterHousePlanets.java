/*
 * Builds a dialog that lists planets from app.labels, sorted by id, for the house transit filter.
 * The constructor loads the saved list of unchecked ids with Saving.loadFilteredHouseTransits. It
 * maps every label id outside a fixed hidden set to a Planet, and also drops id 10 unless the
 * moonOpsi preference is true. onCreate sets up a borderless, full-width window, wires the close
 * icon and fills the house MyListFilterPlanetsAdapter, which edits and saves that same list.
 */
package astro.com.synastry.Main.DialogFilter.House;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.R;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomDialogFilterHousePlanets extends Dialog {

    public final Activity activity;
    private final AstroApplication app;
    private ListView listView;
    private Map<Integer, Planet> planetsById = new HashMap<Integer, Planet>();

    /**
     * Raw list of unchecked planet ids, shared with the adapter. The adapter adds and removes ids
     * in place and locks on this list while saving it.
     */
    private List uncheckedPlanetIds;

    public CustomDialogFilterHousePlanets(Activity activity) {
        super(activity);
        this.activity = activity;
        this.app = (AstroApplication) activity.getApplication();

        List<Integer> planetsToHide = new ArrayList<>();

        uncheckedPlanetIds = Saving.loadFilteredHouseTransits(app);

        // These five ids never appear in the house list.
        planetsToHide.add(Integer.valueOf(3));
        planetsToHide.add(Integer.valueOf(11));
        planetsToHide.add(Integer.valueOf(12));
        planetsToHide.add(Integer.valueOf(18));
        planetsToHide.add(Integer.valueOf(19));

        for (Map.Entry entry : (Set<Map.Entry>) app.labels.entrySet()) {
            if (planetsToHide.contains(entry.getKey())) {
                continue;
            }
            planetsById.put((Integer) entry.getKey(),
                    new Planet(((Integer) entry.getKey()).intValue(), (String) entry.getValue(), 0.0));
        }

        // With the preference missing, the default false applies and id 10 is removed; removing a
        // key that is not there does nothing.
        if (!app.prefs.getBoolean("moonOpsi", false)) {
            planetsById.remove(Integer.valueOf(10));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter_planets_house);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = findViewById(R.id.listViewItems);

        ((ImageView) findViewById(R.id.ic_close_filter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        MyListFilterPlanetsAdapter adapter = new MyListFilterPlanetsAdapter(activity, uncheckedPlanetIds);
        listView.setAdapter(adapter);

        // Copies the map values into a list, because HashMap order is undefined. Sorting by id
        // gives ascending rows: ids 6, 1, 4 become 1, 4, 6.
        ArrayList<Planet> planetArrayList = new ArrayList<>(planetsById.values());

        Collections.sort(planetArrayList, new Comparator<Planet>() {
            @Override
            public int compare(Planet planet1, Planet planet2) {
                return Integer.compare(planet1.getPlanetId(), planet2.getPlanetId());
            }
        });

        adapter.addAll(planetArrayList);

        adapter.notifyDataSetChanged();
    }
}
