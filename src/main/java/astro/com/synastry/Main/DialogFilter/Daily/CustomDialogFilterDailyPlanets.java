/*
 * Builds a dialog that lists the planets from app.labels so the user can pick which are unchecked
 * for the daily filter. The constructor loads the saved UncheckedPlanets state with
 * Saving.loadUncheckedPlanetsDaily. It then maps every label id except id 3 to a Planet. onCreate
 * sets up a borderless, full-width window and wires the close icon. It then hands the planets and
 * the same UncheckedPlanets object to the daily MyListFilterPlanetsAdapter, which edits and saves
 * that object as boxes are toggled.
 */
package astro.com.synastry.Main.DialogFilter.Daily;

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
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.R;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomDialogFilterDailyPlanets extends Dialog {

    public final Activity activity;
    private final AstroApplication app;
    private ListView listView;
    private UncheckedPlanets uncheckedPlanets;
    /**
     * Keyed by planet id. Values come out of a HashMap in no defined order, so the rows in
     * onCreate are not sorted by id.
     */
    private Map<Integer, Planet> planetsById = new HashMap<Integer, Planet>();

    public CustomDialogFilterDailyPlanets(Activity activity) {
        super(activity);
        this.activity = activity;
        this.app = (AstroApplication) activity.getApplication();
        uncheckedPlanets = Saving.loadUncheckedPlanetsDaily(this.app);

        // Any id listed here is left out of the dialog entirely. Only id 3 is listed.
        List<Integer> planetsToHide = new ArrayList<>();
        planetsToHide.add(Integer.valueOf(3));

        for (Map.Entry entry : (Set<Map.Entry>) app.labels.entrySet()) {
            if (planetsToHide.contains(entry.getKey())) {
                continue;
            }
            // Each Planet gets 0.0 as its third argument, and the adapter reads only its id and
            // name.
            planetsById.put((Integer) entry.getKey(),
                    new Planet(((Integer) entry.getKey()).intValue(), (String) entry.getValue(), 0.0));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter_planets);
        // The transparent window background lets the layout's own background show. The window is
        // then stretched to full width and sized to its content's height.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = findViewById(R.id.listViewItems);

        ((ImageView) findViewById(R.id.ic_close_filter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The adapter gets the UncheckedPlanets instance loaded in the constructor, so checkbox
        // clicks change that object in place.
        MyListFilterPlanetsAdapter adapter = new MyListFilterPlanetsAdapter(activity, uncheckedPlanets);
        listView.setAdapter(adapter);

        adapter.addAll(planetsById.values());
        adapter.notifyDataSetChanged();

    }
}
