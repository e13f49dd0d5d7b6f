/*
 * Shows a list of synastry aspects, each row giving the aspect's description, its orb to two
 * decimals, and a two-part bar whose split reflects how close the aspect is to exact. The bar's
 * first part takes the color the application assigns to the aspect type. Tapping a row opens the
 * explanation screen for that aspect, passing the aspect object in the intent extras under
 * "dieleusi".
 */
package astro.com.synastry.ErwtikiSynastria;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.FragmentCurrent.CustomViewHolderAspect;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.R;

import java.util.List;
import java.util.Locale;

public class AspectRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolderAspect> {
    private final AstroApplication app;
    private final SynastriaResultActivity activity;
    /**
     * Untyped list; every element must be a Dieleusi, as binding casts each one.
     */
    private final List items;

    public AspectRecyclerAdapter(AstroApplication app, SynastriaResultActivity activity, List items) {
        this.app = app;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CustomViewHolderAspect onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_list_item_3, parent, false);
        return new CustomViewHolderAspect(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolderAspect holder, int position) {
        final Dieleusi dieleusi = (Dieleusi) items.get(position);
        holder.titleText.setText(dieleusi.describe());
        // Locale.US keeps a dot as decimal separator, e.g. an orb of -1.234 shows as "-1.23°".
        holder.valueText.setText(String.format(Locale.US, "%.2f°", dieleusi.getOrb()));
        holder.statusText.setVisibility(View.GONE);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ErwtikiExplanationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dieleusi", dieleusi);
                activity.startActivity(intent);
            }
        });

        // 1 for an exact aspect, falling to 0 at the edge of the allowed orb.
        double tension = 1. + (-1. * Math.abs(dieleusi.getOrb())) / dieleusi.getAspectType().getSynastryOrbLimit();

        // View Resizing: change the bar color/split
        LinearLayout.LayoutParams startLayoutParams = (LinearLayout.LayoutParams) holder.startBar.getLayoutParams();
        // The two bar weights sum to 1, so the split is proportional: with an orb limit of 8 and
        // an orb of 2, tension is 1 - 2/8 = 0.75, giving 0.75 to the colored start bar and 0.25 to
        // the end bar.
        startLayoutParams.weight = (float) tension;
        holder.startBar.setLayoutParams(startLayoutParams);
        LinearLayout.LayoutParams endLayoutParams = (LinearLayout.LayoutParams) holder.endBar.getLayoutParams();
        endLayoutParams.weight = 1.0f - startLayoutParams.weight;
        holder.endBar.setLayoutParams(endLayoutParams);
        holder.startBar.setBackgroundColor(app.getOpsiColor(dieleusi.getAspectType()));
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled holder is only reused for the same
        // position.
        return position;
    }
}
