/*
 * Shows a filtered list of Dieleusi aspects as RecyclerView rows held by CustomViewHolderAspect.
 * The constructor drops the aspects excluded by an UncheckedPlanets filter once, up front. Binding
 * fills the title, the orb, a status text chosen by comparing the given time with the aspect's
 * exact moment, and a two-part bar whose split follows the orb. Tapping a row opens
 * ExplanationActivity with the aspect as an extra.
 */
package astro.com.synastry.Main.FragmentCurrent;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AspectRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolderAspect> {
    /**
     * Holds only the aspects that passed the filter; positions index into this list, not the input
     * list.
     */
    private final List items = new ArrayList<>();
    private final AstroApplication app;
    private final Map planetColorMap = new HashMap<>();
    private Calendar currentTime;

    public AspectRecyclerAdapter(AstroApplication app, List<Dieleusi> dieleusiList, Calendar currentTime, UncheckedPlanets uncheckedPlanets) {

        this.app = app;

        for (Dieleusi dieleusi : dieleusiList) {

            // An aspect is kept only if its first planet is not in uncheckedMainPlanets and its
            // second is not in uncheckedSecondaryPlanets; for example, with main [4], an aspect
            // whose first planet is 4 is dropped whatever its second planet is.
            if (!uncheckedPlanets.uncheckedMainPlanets.contains(dieleusi.getFirstPlanet().getPlanetId())
                    && !uncheckedPlanets.uncheckedSecondaryPlanets.contains(dieleusi.getSecondPlanet().getPlanetId())) {

                items.add(dieleusi);
            }
        }

        this.currentTime = currentTime;
    }

    @Override
    public CustomViewHolderAspect onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_aspect, parent, false);
        return new CustomViewHolderAspect(itemView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolderAspect holder, int position) {
        final Dieleusi dieleusi = (Dieleusi) items.get(position);
        holder.titleText.setText(dieleusi.describe());
        holder.valueText.setText(String.format(Locale.US, "%.2f°", dieleusi.getOrb()));

        // Before exactMillis the aspect's own text is shown; from that moment on, the GotExact
        // string replaces it.
        if (currentTime.getTimeInMillis() < dieleusi.exactMillis) {
            holder.statusText.setText(dieleusi.getText());
        } else {
            holder.statusText.setText(app.getResources().getString(R.string.GotExact));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ExplanationActivity.class);
                // Passed as an intent extra, so Dieleusi must be Serializable or Parcelable for
                // this putExtra overload.
                intent.putExtra("dieleusi", dieleusi);
                view.getContext().startActivity(intent);
            }
        });

        // Maps the orb onto 0..1 over the range -limit..+limit; with a limit of 8, an orb of -4
        // gives (-4+8)/16 = 0.25, and an orb of 0 gives 0.5.
        final double alpha = (dieleusi.getOrb() + dieleusi.getAspectType().getOrbLimit()) / (2.0 * dieleusi.getAspectType().getOrbLimit());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.startBar.getLayoutParams();
        // The start bar takes 1 - alpha and the end bar takes alpha, so 0.25 gives weights of 0.75
        // and 0.25.
        params.weight = 1.0F - (float) alpha;
        holder.startBar.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) holder.endBar.getLayoutParams();
        params.weight = (float) alpha;
        holder.endBar.setLayoutParams(params);

        // Only the start bar is colored, by aspect type, while the end bar keeps its layout color.
        holder.startBar.setBackgroundColor(app.getOpsiColor(dieleusi.getAspectType()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the same position.
        return position;
    }
}
