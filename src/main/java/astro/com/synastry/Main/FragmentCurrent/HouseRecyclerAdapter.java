/*
 * Shows HouseDieleusi house transits in the same row layout that AspectRecyclerAdapter uses. The
 * constructor drops transits whose planet id is in the saved house filter and builds a
 * planet-id-to-color table. Binding fills the title, a status text chosen by comparing the given
 * time with startMillis, and a bar whose split follows how far the time lies between peakMillis
 * and startMillis. The bar is tinted with the planet's color. Tapping a row opens
 * HouseExplanationActivity.
 */
package astro.com.synastry.Main.FragmentCurrent;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.HouseExplanation.HouseExplanationActivity;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.R;
import astro.com.synastry.tools.Saving;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HouseRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolderAspect> {
    private final List items = new ArrayList<>();
    private Map houseLabels;
    private Calendar currentTime;

    private final AstroApplication app;
    private final HashMap planetColors;

    /**
     * Loaded from storage in the constructor, so filter changes take effect only in a new adapter.
     */
    public List hiddenPlanetIds;

    public HouseRecyclerAdapter(AstroApplication app, List<HouseDieleusi> dieleusiList, Map houseLabels, Calendar currentTime) {

        this.app = app;

        hiddenPlanetIds = Saving.loadFilteredHouseTransits(app);

        for (HouseDieleusi dieleusi : dieleusiList) {

            // A transit is kept when its planet id is not hidden; with [0] hidden, any transit
            // whose planet id is 0 is dropped.
            if (!hiddenPlanetIds.contains(dieleusi.getPlanet().getPlanetId())) {
                items.add(dieleusi);
            }
        }

        this.houseLabels = houseLabels;
        this.currentTime = currentTime;

        // planet id -> color resource
        planetColors = new HashMap();

        planetColors.put(0, R.color.sun);
        planetColors.put(1, R.color.mercury);
        planetColors.put(2, R.color.venus);
        planetColors.put(4, R.color.mars);
        planetColors.put(5, R.color.jupiter);
        planetColors.put(6, R.color.saturn);
        planetColors.put(7, R.color.uranus);
        planetColors.put(8, R.color.neptune);
        planetColors.put(9, R.color.pluto);
        planetColors.put(10, R.color.moon);
        planetColors.put(11, R.color.ascendant);
        planetColors.put(13, R.color.chiron);
        planetColors.put(14, R.color.ceres);
        planetColors.put(15, R.color.pallas);
        planetColors.put(16, R.color.juno);
        planetColors.put(17, R.color.vesta);
        planetColors.put(20, R.color.lilith);
        // Ids without an entry here, such as 3, 12, 18 and 19, fall back to planet_default when a
        // row is bound.
        planetColors.put(21, R.color.pholus);
    }

    @Override
    public CustomViewHolderAspect onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_aspect, parent, false);
        return new CustomViewHolderAspect(itemView);
    }

    @Override
    public void onBindViewHolder(CustomViewHolderAspect holder, int position) {
        final HouseDieleusi houseDieleusi = (HouseDieleusi) items.get(position);

        holder.titleText.setText(houseDieleusi.describe());
        // House rows have no numeric value, so the value text is set empty.
        holder.valueText.setText("");

        // Before startMillis the transit's own text is shown, and afterwards the GotExact string.
        if (currentTime.getTimeInMillis() < houseDieleusi.startMillis) {
            holder.statusText.setText(houseDieleusi.getText());
        } else {
            holder.statusText.setText(app.getResources().getString(R.string.GotExact));
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), HouseExplanationActivity.class);
                intent.putExtra("houseDieleusi", houseDieleusi);
                view.getContext().startActivity(intent);
            }
        });

        // Fraction of the way from peakMillis to startMillis; with a peak of 1000, a start of 3000
        // and now at 2000, alpha is 1000/2000 = 0.5, while now equal to the peak gives 0 and equal
        // to the start gives 1.
        final double alpha = ((double) (currentTime.getTimeInMillis() - houseDieleusi.peakMillis)) / ((double) (houseDieleusi.startMillis - houseDieleusi.peakMillis));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.startBar.getLayoutParams();
        // The start bar takes 1 - alpha and the end bar takes alpha, so the example above gives
        // 0.5 each.
        params.weight = 1.0F - (float) alpha;
        holder.startBar.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) holder.endBar.getLayoutParams();
        params.weight = (float) alpha;
        holder.endBar.setLayoutParams(params);

        if (planetColors.containsKey(houseDieleusi.getPlanet().getPlanetId())) {
            int color = ContextCompat.getColor(app, (int) planetColors.get(houseDieleusi.getPlanet().getPlanetId()));
            // Alpha 160 of 255 makes the planet color partly see-through; the default branch
            // applies no alpha change.
            holder.startBar.setBackgroundColor(ColorUtils.setAlphaComponent(color, 160));
        } else {
            holder.startBar.setBackgroundColor(ContextCompat.getColor(app, R.color.planet_default));
        }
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
        // One view type per position, as in AspectRecyclerAdapter, so a holder is only reused for
        // the same position.
        return position;
    }
}
