/*
 * Holds the views of one explanation row, looked up once by id from the inflated row, so the
 * adapter can fill the title, the linked source text and the translate button without searching
 * the layout on each bind.
 */
package astro.com.synastry.Explanation;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.R;

public class CustomViewHolderExplanation extends  RecyclerView.ViewHolder {
    public final View view;
    private final View separator;
    public final TextView titleText;
    public final TextView bodyText;
    public final ImageButton translateButton;

    public CustomViewHolderExplanation(View itemView) {
        super(itemView);
        this.view = itemView;
        separator = view.findViewById(R.id.separatorExplanation);
        titleText = view.findViewById(R.id.textExplanationTitle);
        bodyText = view.findViewById(R.id.textExplanation);
        translateButton = view.findViewById(R.id.translationButton);
    }
}
