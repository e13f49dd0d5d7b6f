/*
 * Builds and shows a dialog listing the planets the user can filter out of the chart. The
 * constructor turns the application's id-to-name labels into Planet entries and loads the saved
 * unchecked-planet state once. `onCreate` hands that same state object to the list adapter, which
 * changes and saves it as boxes are ticked. No result is returned to the caller.
 */
package astro.com.synastry.PersonalXartis.DialogFilter;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Dialog to choose which planets are shown in the chart
public class CustomDialogFilterPlanets extends Dialog {

    /**
     * Keyed by planet id, so each label yields at most one entry and the list cannot hold
     * duplicates.
     */
    private Map planets = new HashMap();
    private final AstroApplication app;
    private ListView planetList;
    public final Activity activity;
    private UncheckedPlanetsInXartis uncheckedPlanets;

    public CustomDialogFilterPlanets(Activity activity) {
        super(activity);
        this.activity = activity;
        this.app = (AstroApplication)activity.getApplication();
        // This object is shared with the adapter, which edits it in place, so no reload is needed
        // while the dialog is open.
        uncheckedPlanets = Saving.loadUncheckedPlanetsXartis(app);

        // Planet ids that are not offered in the filter
        List exceptions = new ArrayList();
        // Matching uses `List.contains`, so a label key is skipped only if it equals the boxed
        // Integer 3.
        exceptions.add(3);
        Map planetLabels = app.labels;
        for (Object o : planetLabels.entrySet()) {
            Map.Entry label = (Map.Entry)o;
            if (exceptions.contains(label.getKey())) {
                continue;
            }
            // Every entry is built with 0.0 as its third argument; only id and name are read by
            // the adapter.
            planets.put(label.getKey(), new Planet((int)label.getKey(), (String)label.getValue(), 0.0));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_filter_planets_list);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.planetList = this.findViewById(R.id.planet_list);
        ImageView closeBtn = this.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        MyListFilterPlanetsAdapter adapter = new MyListFilterPlanetsAdapter(activity, uncheckedPlanets);
        planetList.setAdapter(adapter);
        // Rows appear in HashMap iteration order, which is not guaranteed to follow planet id
        // order.
        adapter.addAll(planets.values());
        adapter.notifyDataSetChanged();
    }
}
