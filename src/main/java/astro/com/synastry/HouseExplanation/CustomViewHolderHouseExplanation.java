package astro.com.synastry.HouseExplanation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.ViewHolder que irá exibir as explicações de uma casa dieleusi
 */
public class CustomViewHolderHouseExplanation extends RecyclerView.ViewHolder {

    /**
     * Protected, so only subclasses or classes in this package can create one.
     */
    protected CustomViewHolderHouseExplanation() {
        super(null);
    }
}
