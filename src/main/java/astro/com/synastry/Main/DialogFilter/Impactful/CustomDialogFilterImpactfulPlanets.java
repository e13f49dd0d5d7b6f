/*
 * Builds the filter dialog for impactful transits. The constructor loads the saved impactful
 * unchecked-planet sets and turns the application's id-to-name labels into Planet objects,
 * skipping id 3. onCreate lays out the dialog and hands both to a MyListFilterPlanetsAdapter. The
 * adapter receives the same UncheckedPlanets instance, so ticking boxes edits the object loaded
 * here and the adapter persists it.
 */
package astro.com.synastry.Main.DialogFilter.Impactful;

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

public class CustomDialogFilterImpactfulPlanets extends Dialog {

    public final Activity activity;
    private ListView planetListView;
    /**
     * Keyed by planet id, so each label yields at most one row; rows appear in HashMap iteration
     * order, not sorted by id.
     */
    private Map planets = new HashMap();
    private final AstroApplication app;
    private UncheckedPlanets uncheckedPlanets;

    public CustomDialogFilterImpactfulPlanets(Activity activity) {
        super(activity);
        this.activity = activity;
        app = (AstroApplication) activity.getApplication();

        uncheckedPlanets = Saving.loadUncheckedPlanetsImpactful(app);

        // planet ids that are not offered in this filter
        List nonplanets = new ArrayList();
        nonplanets.add(3);

        for (Map.Entry entry : (Set<Map.Entry>) app.labels.entrySet()) {
            Integer id = (Integer) entry.getKey();
            String name = (String) entry.getValue();

            // An id listed in nonplanets gets no Planet; every other label becomes one with 0.0 as
            // its third value, which the filter rows never read, since they use only id and name.
            if (!nonplanets.contains(id)) {
                planets.put(id, new Planet(id, name, 0.0));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filter);

        // A transparent window background lets the layout's own background show, and the next call
        // stretches the dialog to full width while its height fits the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        planetListView = findViewById(R.id.planetListView);

        ImageView closeImageView = findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CustomDialogFilterImpactfulPlanets.this.dismiss();
            }
        });

        MyListFilterPlanetsAdapter adapter = new MyListFilterPlanetsAdapter(activity, uncheckedPlanets);
        planetListView.setAdapter(adapter);

        // Rows are added after the adapter is attached, and notifyDataSetChanged then redraws the
        // list with them.
        adapter.addAll(planets.values());
        adapter.notifyDataSetChanged();

    }
}
