/*
 * Binds a list of MonitoredDieleusi items to monitoring cards. Each card shows the aspect
 * description, its orb in degrees, a status text and a two-part bar. The bar splits layout weight
 * between startBar and endBar, using the orb and the aspect type's orb limit, with the formula
 * chosen by isPeaking(). Tapping a card opens ExplanationActivity with the aspect as the
 * "dieleusi" extra.
 */
package astro.com.synastry.Main.FragmentDashBoard;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.FragmentCurrent.CustomViewHolderAspect;
import astro.com.synastry.Main.FragmentDashBoard.models.MonitoredDieleusi;
import astro.com.synastry.MainActivity;
import astro.com.synastry.R;

import java.util.List;
import java.util.Locale;

public class MonitoredTransitRecyclerAdapter extends RecyclerView.Adapter<CustomViewHolderAspect> {

    private final AstroApplication app;
    private final MainActivity activity;
    /**
     * Raw list; each element is cast to MonitoredDieleusi when bound, so an element of any other
     * type fails with ClassCastException.
     */
    private final List transits;

    public MonitoredTransitRecyclerAdapter(AstroApplication app, MainActivity activity, List transits) {
        this.app = app;
        this.activity = activity;
        this.transits = transits;
    }

    @Override
    public void onBindViewHolder(CustomViewHolderAspect holder, final int position) {

        final MonitoredDieleusi transit = (MonitoredDieleusi)this.transits.get(position);
        holder.titleText.setText(transit.aspect.describe());
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so an orb of
        // -3.456 shows as -3.46°.
        holder.valueText.setText(String.format(Locale.US, "%.2f°", transit.aspect.getOrb()));
        holder.statusText.setText(transit.aspect.getText());

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ExplanationActivity.class);
                // The aspect travels as an intent extra, so its type must fit one of the
                // Serializable or Parcelable putExtra overloads.
                intent.putExtra("dieleusi", transit.aspect);
                v.getContext().startActivity(intent);
            }
        });

        // draw the graphic bar display
        if(!transit.aspect.isPeaking()) {
            // calculate how far away the dieleusi is from the peak target (max distance vs actual)
            double ratio = (transit.aspect.getOrb() + transit.aspect.getAspectType().getOrbLimit()) / (transit.aspect.getAspectType().getOrbLimit() * 2f);

            // apply ratio display to the layout
            LinearLayout.LayoutParams lpStart = (LinearLayout.LayoutParams) holder.startBar.getLayoutParams();
            // The ratio maps an orb in -limit..+limit onto 0..1. With a limit of 8, an orb of -4
            // gives (-4 + 8) / 16 = 0.25, so startBar gets weight 0.75 and endBar 0.25. An orb of
            // 0 gives an even split.
            lpStart.weight = 1 - (float)ratio;
            holder.startBar.setLayoutParams(lpStart);

            LinearLayout.LayoutParams lpEnd = (LinearLayout.LayoutParams) holder.endBar.getLayoutParams();
            lpEnd.weight = (float)ratio;
            holder.endBar.setLayoutParams(lpEnd);

            // set the leading bar color
            holder.startBar.setBackgroundColor(this.app.getOpsiColor(transit.aspect.getAspectType()));
        } else {
            // Here the ratio is (|orb| - limit) / limit. When |orb| equals the limit it is 0, so
            // endBar takes the full weight of 1 and startBar none. In this branch the end bar is
            // coloured; in the other branch the start bar is.
            double ratio = (Math.abs(transit.aspect.getOrb()) - transit.aspect.getAspectType().getOrbLimit()) / transit.aspect.getAspectType().getOrbLimit();

            // apply ratio display to the layout
            LinearLayout.LayoutParams lpStart = (LinearLayout.LayoutParams)holder.startBar.getLayoutParams();
            lpStart.weight = (float)ratio;
            holder.startBar.setLayoutParams(lpStart);

            LinearLayout.LayoutParams lpEnd = (LinearLayout.LayoutParams)holder.endBar.getLayoutParams();
            lpEnd.weight = 1 - (float)ratio;
            holder.endBar.setLayoutParams(lpEnd);

            // set the trailing bar display color
            holder.endBar.setBackgroundColor(this.app.getOpsiColor(transit.aspect.getAspectType()));
        }
    }

    @Override
    public CustomViewHolderAspect onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same card layout; viewType is not read.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_monitoring_card, parent, false);
        return new CustomViewHolderAspect(v);
    }

    @Override
    public int getItemCount() {
        return this.transits.size();
    }

    /**
     * The id is the position, so it names a row slot, not a particular transit.
     */
    @Override
    public long getItemId(int position) { return position; }

    /**
     * Returning the position gives each row its own view type, so a holder can only be reused for
     * the same position.
     */
    @Override
    public int getItemViewType(int position) {return position; }
}
