/*
 * Shows a filtered list of Dieleusi aspects, each row giving a description, the orb in degrees,
 * explanation text, and a two-part bar coloured by aspect type. The constructor filters the input
 * once, against the unchecked planet sets, into a private list. Binding only reads that list, so a
 * filter change shows up only when a new adapter is built. Tapping a row opens ExplanationActivity
 * with the tapped Dieleusi as the "dieleusi" extra.
 */
package astro.com.synastry.Main.FragmentFuture;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AspectRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolderAspect> {
    private final AstroApplication app;
    /**
     * Filtered Dieleusi in the order of the input list; positions used by the RecyclerView index
     * into this list.
     */
    private List items;
    private final Map cache = new HashMap();

    public AspectRecyclerAdapter(AstroApplication application, List list, UncheckedPlanets uncheckedPlanets) {
        this.items = new ArrayList();
        this.app = application;
        for (final Dieleusi dieleusi : (List<Dieleusi>) list) {
            // An aspect is dropped when its first planet's id is in the unchecked main set or its
            // second planet's id is in the unchecked secondary set; either match alone excludes
            // it.
            if (!uncheckedPlanets.uncheckedMainPlanets.contains(dieleusi.getFirstPlanet().getPlanetId()) && !uncheckedPlanets.uncheckedSecondaryPlanets.contains(dieleusi.getSecondPlanet().getPlanetId())) {
                this.items.add(dieleusi);
            }
        }
    }

    @Override
    public void onBindViewHolder(CustomViewHolderAspect customViewHolderAspect, int position) {
        final Dieleusi dieleusi = (Dieleusi) this.items.get(position);
        customViewHolderAspect.titleView.setText(dieleusi.describe());
        // Locale.US keeps the decimal separator a dot whatever the device locale, and two decimals
        // are kept, so an orb of 1.236 shows as "1.24°".
        customViewHolderAspect.valueView.setText(String.format(Locale.US, "%.2f°", dieleusi.getOrb()));
        customViewHolderAspect.descriptionView.setText(dieleusi.getText());
        // Before the aspect's peakMillis the row keeps the aspect text; at or after the peak it
        // shows the alreadyHappened string instead.
        if (System.currentTimeMillis() < dieleusi.peakMillis) {
            customViewHolderAspect.descriptionView.setText(dieleusi.getText());
        } else {
            customViewHolderAspect.descriptionView.setText(this.app.getResources().getString(R.string.alreadyHappened));
        }
        // The listener captures this row's Dieleusi, so a tap always opens the aspect bound at
        // this position.
        customViewHolderAspect.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ExplanationActivity.class);
                intent.putExtra("dieleusi", dieleusi);
                view.getContext().startActivity(intent);
            }
        });
        // ratio is (|orb| - orbLimit) / orbLimit; for example, orb 8 with limit 8 gives 0, so the
        // left bar gets weight 0 and the right bar weight 1.
        double ratio = (Math.abs(dieleusi.getOrb()) - dieleusi.getAspectType().getOrbLimit()) / dieleusi.getAspectType().getOrbLimit();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) customViewHolderAspect.leftBar.getLayoutParams();
        float leftWeight = (float) ratio;
        layoutParams.weight = leftWeight;
        customViewHolderAspect.leftBar.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) customViewHolderAspect.rightBar.getLayoutParams();
        // The right weight is 1 minus the left one, so the two bar weights always sum to 1.
        layoutParams2.weight = 1.0f - leftWeight;
        customViewHolderAspect.rightBar.setLayoutParams(layoutParams2);
        customViewHolderAspect.rightBar.setBackgroundColor(this.app.getOpsiColor(dieleusi.getAspectType()));
    }

    @Override
    public CustomViewHolderAspect onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new CustomViewHolderAspect(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_aspect_pattern, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Ids are the positions themselves, so an id follows the slot in the list, not the aspect
     * shown there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView keeps a separate
     * recycle pool per position and never rebinds one row's holder at another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
