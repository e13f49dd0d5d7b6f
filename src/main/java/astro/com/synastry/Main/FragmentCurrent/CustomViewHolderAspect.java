/*
 * Holds the views of one list_item_aspect row, looked up once when the row is inflated, so the
 * aspect and house adapters can fill the same layout without repeated findViewById calls.
 */
package astro.com.synastry.Main.FragmentCurrent;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.R;

public class CustomViewHolderAspect extends RecyclerView.ViewHolder {

    public final View rootView;
    public final TextView titleText;
    public final TextView valueText;
    public final TextView statusText;
    /**
     * startBar and endBar share the bar by layout weight, and both adapters set the two weights to
     * sum to 1.
     */
    public final LinearLayout startBar;
    public final LinearLayout endBar;

    public CustomViewHolderAspect(View v) {
        super(v);
        this.rootView = v;
        this.titleText = v.findViewById(R.id.titleText);
        this.valueText = v.findViewById(R.id.valueText);
        this.statusText = v.findViewById(R.id.statusText);
        this.startBar = v.findViewById(R.id.startBar);
        this.endBar = v.findViewById(R.id.endBar);
    }
}
