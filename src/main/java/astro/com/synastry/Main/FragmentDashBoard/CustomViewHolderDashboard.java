/*
 * Holds the views of one dashboard message card, looked up by id once when the row is inflated so
 * binding can set them directly, plus a click counter for that card.
 */
package astro.com.synastry.Main.FragmentDashBoard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.R;

public class CustomViewHolderDashboard extends RecyclerView.ViewHolder {

    public final View rootView;

    public final TextView titleText;
    public final TextView messageText;
    public final TextView detailText;
    public final ImageView badgeImage;

    /**
     * Clicks since the card was last bound; the message adapter resets it to 0 on bind, reveals
     * the details on a click at 0 and opens the explanation on later clicks.
     */
    public int clickCount = 0;

    public CustomViewHolderDashboard(View view) {
        super(view);
        this.rootView = view;
        this.titleText = view.findViewById(R.id.titleText);
        this.messageText = view.findViewById(R.id.messageText);
        this.detailText = view.findViewById(R.id.detailText);
        this.badgeImage = view.findViewById(R.id.badgeImage);
    }
}
