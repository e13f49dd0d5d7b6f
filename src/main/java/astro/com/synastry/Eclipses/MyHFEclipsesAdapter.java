/*
 * Binds a list of EclipseModel objects to RecyclerView rows, with optional header and footer rows
 * around them. getItemCount and getItemViewType decide which rows are header, footer or eclipse,
 * and getItem shifts positions by one when a header is present. Each eclipse row shows its type,
 * date and time, zodiac sign, degree and sign icon. The row whose model is the same object as
 * selected gets a different time colour.
 */
package astro.com.synastry.Eclipses;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.Eclipses.models.EclipseModel;
import astro.com.synastry.tools.MySwissCommon;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MyHFEclipsesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_ITEM = 1;
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_FOOTER = 2;

    private final boolean hasHeader;
    private final boolean hasFooter;

    private final AstroApplication app;
    private final EclipsesActivity activity;

    /**
     * Raw list: each element is cast to EclipseModel when read, so it must hold only EclipseModel
     * objects.
     */
    private final List eclipses;

    /**
     * Gives two lines such as 08 Apr and 18:17; no zone is set on the formatter, so times are
     * shown in the device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM\nHH:mm", Locale.US);

    /**
     * Compared by reference when binding, so an equal but different object is not highlighted, and
     * null highlights nothing.
     */
    private EclipseModel selected;

    public MyHFEclipsesAdapter(boolean header, boolean footer,
                               AstroApplication app, EclipsesActivity activity,
                               List eclipses, EclipseModel selected) {
        this.hasHeader = header;
        this.hasFooter = footer;
        this.app = app;
        this.activity = activity;
        this.eclipses = eclipses;
        this.selected = selected;
    }

    /**
     * Depends on getItemCount, so it marks a footer only when hasFooter is true, which
     * getItemViewType checks first.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * With a header, row 1 maps to list index 0; without one, rows map directly to list indexes.
     */
    protected EclipseModel getItem(int position) {
        return hasHeader ? (EclipseModel)eclipses.get(position - 1)
                : (EclipseModel)eclipses.get(position);
    }

    protected int getDataCount() {
        return eclipses.size();
    }

    /**
     * Three eclipses with header and footer give 5 rows: header at 0, eclipses at 1 to 3, footer
     * at 4.
     */
    @Override
    public int getItemCount() {
        int count = getDataCount();
        count = hasHeader ? count + 1 : count;
        count = hasFooter ? count + 1 : count;
        return count;
    }

    /**
     * The header is tested before the footer, so with both enabled and no eclipses, row 0 is the
     * header and row 1 the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasHeader && isHeaderPosition(position)) {
            return ITEM_TYPE_HEADER;
        }

        if (hasFooter && isFooterPosition(position)) {
            return ITEM_TYPE_FOOTER;
        }
        return ITEM_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHItem) {
            EclipseModel eclipseModel = getItem(position);
            VHItem vhItem = (VHItem) holder;
            vhItem.titleText.setText(eclipseModel.getType());
            String calendarDateStr = dateFormat.format(eclipseModel.getCalendar().getTime());
            SpannableString dateStr = new SpannableString(calendarDateStr);
            // The text is the six-character day and month, a newline at index 6, then the time, so
            // the span shrinks the newline and time to 80 percent size.
            dateStr.setSpan(new RelativeSizeSpan(0.8f), 6, calendarDateStr.length(), 0);
            vhItem.timeText.setText(dateStr);
            if (eclipseModel == selected) {
                vhItem.timeText.setTextColor(app.getColor(R.color.primary_text_night));
            } else {
                vhItem.timeText.setTextColor(app.getColor(R.color.eclipse_time_text_color));
            }
            // The degree is the position modulo 30, truncated: 125.7 gives 5.7 and shows as 5°.
            String degreeSign = String.format(Locale.US, "%d\u00B0",
                    (int) (eclipseModel.getPosition() % 30));
            String zodiac = MySwissCommon.zodiacSignName(eclipseModel.getPosition());
            vhItem.signText.setText(zodiac);
            vhItem.degreeText.setText(degreeSign);
            // The icon is looked up by the lowercased sign name as a drawable resource name, so
            // every name zodiacSignName can return needs a drawable of that name; getIdentifier
            // gives 0 when none exists.
            final int resID = app.getResources().getIdentifier(
                    MySwissCommon.zodiacSignName(eclipseModel.getPosition()).toLowerCase(),
                    "drawable", app.getPackageName());
            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(app.getResources(),
                    resID, null);
            vhItem.iconView.setImageDrawable(vectorDrawable);
        } else if (holder instanceof VHHeader) {
        } else if (holder instanceof VHFooter) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eclipses_list_item, parent, false);
            return new VHItem(view);
        } else if (viewType == ITEM_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plants_list_header, parent, false);
            return new VHHeader(view);
        } else if (viewType == ITEM_TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plants_list_footer, parent, false);
            return new VHFooter(view);
        }
        // Any view type other than the three constants ends in this exception.
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " + make sure your using types correctly");
    }

    class VHItem extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleText;
        public TextView timeText;
        public TextView signText;
        public TextView degreeText;
        public ImageView iconView;

        public VHItem(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleText = itemView.findViewById(R.id.title);
            timeText = itemView.findViewById(R.id.time);
            signText = itemView.findViewById(R.id.sign);
            degreeText = itemView.findViewById(R.id.degree);
            iconView = itemView.findViewById(R.id.icon);
        }

    }

    class VHHeader extends RecyclerView.ViewHolder {
        public final View itemView;

        private final TextView yearText;
        private final FloatingActionButton plusButton;
        private final FloatingActionButton minusButton;

        public VHHeader(View itemView) {
            super(itemView);
            this.itemView = itemView;
            minusButton = itemView.findViewById(R.id.minus);
            plusButton = itemView.findViewById(R.id.plus);
            yearText = itemView.findViewById(R.id.year);
        }
    }

    class VHFooter extends RecyclerView.ViewHolder {
        public final View itemView;

        public VHFooter(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
