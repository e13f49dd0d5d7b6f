/*
 * Caches the views of one aspect row (the root, three texts and two bar layouts) so that binding
 * does not search the view tree again.
 */
package astro.com.synastry.Main.FragmentFuture;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.R;

public class CustomViewHolderAspect extends RecyclerView.ViewHolder {
    public final TextView descriptionView;
    public final LinearLayout leftBar;
    public final View root;
    public final LinearLayout rightBar;
    public final TextView titleView;
    public final TextView valueView;

    /**
     * The ids are looked up once per holder, so the inflated layout must contain all five; any id
     * that is missing leaves its field null, and binding will then fail.
     */
    public CustomViewHolderAspect(View view) {
        super(view);
        this.root = view;
        this.titleView = view.findViewById(R.id.aspect_title);
        this.valueView = view.findViewById(R.id.aspect_value);
        this.descriptionView = view.findViewById(R.id.aspect_description);
        this.leftBar = view.findViewById(R.id.leftBar);
        this.rightBar = view.findViewById(R.id.rightBar);
    }
}
