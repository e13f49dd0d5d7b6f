/*
 * Feeds the explanation screen's list: an optional header describing the Dieleusi, one row per
 * explanation, and an optional empty footer. Positions are offset by one when a header is present,
 * and getItemViewType, onCreateViewHolder and onBindViewHolder agree on three view type ids. The
 * header shows the orb, two timing cards, three times from MySwissEphemeris computed for the
 * stored birthplace, and a button that toggles the Dieleusi in the activity's monitored list.
 * Creating a header also requests a native ad through MyAdsSubscriptionHandler.
 */
package astro.com.synastry.Explanation;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Explanation;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.MySwissEphemeris;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyHFExplanationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final boolean hasHeader;
    private final boolean hasFooter;
    private final AstroApplication application;
    private final ExplanationActivity activity;
    /**
     * Raw list taken from the Dieleusi once, at construction. Elements are cast to Explanation on
     * access.
     */
    private final List explanations;
    private final Dieleusi dieleusi;

    public MyHFExplanationAdapter(boolean hasHeader, boolean hasFooter, AstroApplication application, ExplanationActivity activity, Dieleusi dieleusi) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.application = application;
        this.activity = activity;
        this.explanations = dieleusi.getExplanations();
        this.dieleusi = dieleusi;
    }


    /**
     * View type ids shared by getItemViewType and onCreateViewHolder; any other id makes
     * onCreateViewHolder throw.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Meaningful only when hasFooter is set, and getItemViewType checks that first.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }


    /**
     * Redraws the button from the activity's current monitored state. Monitored shows the
     * notifications-on icon on the error color; otherwise it shows the off icon on the primary
     * color. A failure is printed, and the button keeps its previous look.
     */
    private void updateFavoriteButton(FloatingActionButton favoriteButton) {
        try {
            if (activity.isMonitored()) {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_notifications_on_24dp));
                favoriteButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this.application, R.color.errorColor)));
            }
            else {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_notifications_off_24dp));
                favoriteButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this.application, R.color.primaryColor)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an adapter position to a list index; with a header, position 1 is explanation 0. Only
     * item rows reach here, so position 0 never does when a header exists.
     */
    protected Explanation getExplanation(int position) {
        return hasHeader ? (Explanation) explanations.get(position - 1) : (Explanation) explanations.get(position);
    }

    protected int getExplanationCount() {
        return explanations.size();
    }

    /**
     * One row per explanation, plus one each for a header and a footer. For example, 3
     * explanations with a header and no footer give 4 rows.
     */
    @Override
    public int getItemCount() {
        int itemCount = getExplanationCount();
        if (hasHeader) itemCount++;
        if (hasFooter) itemCount++;
        return itemCount;
    }

    /**
     * The header test runs first. With a header, a footer and no explanations, position 0 is the
     * header and position 1 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasHeader && isHeaderPosition(position))
            return TYPE_HEADER;

        if (hasFooter && isFooterPosition(position))
            return TYPE_FOOTER;

        return TYPE_ITEM;
    }

    /**
     * Holder for the footer row; it binds nothing.
     */
    class VHFooter extends RecyclerView.ViewHolder {
        protected VHFooter(View view) {
            super(view);
        }
    }

    /**
     * Holds the header's views, looked up once from header_explanation_aspect.
     */
    class VHHeader extends RecyclerView.ViewHolder {
        public final View root;
        private final TextView degreeText;
        private final TextView signText;
        private final TextView nameText;
        private final TextView labelText;
        private final TextView dateText;
        private final TextView riseText;
        private final TextView culminateText;
        private final TextView setText;
        private final TextView titleText;
        private final LinearLayout firstCard;
        private final LinearLayout secondCard;
        private final LinearLayout timesContainer;
        private final FloatingActionButton favoriteButton;

        public VHHeader(View itemView) {
            super(itemView);
            this.root = itemView;
            degreeText = itemView.findViewById(R.id.degreeText);
            signText = itemView.findViewById(R.id.secondSignText);
            nameText = itemView.findViewById(R.id.aspectName);
            labelText = itemView.findViewById(R.id.labelText);
            dateText = itemView.findViewById(R.id.dateText);
            titleText = itemView.findViewById(R.id.titleText);
            riseText = itemView.findViewById(R.id.riseText);
            culminateText = itemView.findViewById(R.id.culminateText);
            setText = itemView.findViewById(R.id.setText);
            firstCard = itemView.findViewById(R.id.firstRow);
            secondCard = itemView.findViewById(R.id.secondRow);
            timesContainer = itemView.findViewById(R.id.timesContainer);
            favoriteButton = itemView.findViewById(R.id.favoriteButton);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class rather than by view type; each class is created for exactly
        // one type in onCreateViewHolder.
        if (holder instanceof CustomViewHolderExplanation) {
            CustomViewHolderExplanation itemHolder = (CustomViewHolderExplanation) holder;
            Explanation explanation = getExplanation(position);

            itemHolder.titleText.setText(explanation.getText());
            // The body is a source label followed by a link whose target is the site's description
            // and whose text is the site's name. Locale.US keeps the formatting independent of the
            // device locale.
            itemHolder.bodyText.setText(Html.fromHtml(String.format(
                    Locale.US, "%s <a href='%s'>%s</a>",
                    application.getResources().getString(R.string.explanation_source),
                    explanation.getSite().getDescription(),
                    explanation.getSite().getName()
            )));
            // Needed for the anchor in the Html text to respond to taps.
            itemHolder.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            // Off unless the "buttonTranslateVisible" preference is true; when it is off, the
            // button is removed from the layout.
            boolean buttonTranslateVisible = application.prefs.getBoolean("buttonTranslateVisible", false);
            if (buttonTranslateVisible) {
                itemHolder.translateButton.setOnClickListener(view -> {

                    // Builds a translate link from English into the device language with the title
                    // text URI-encoded; for example, a German device gives a language segment of
                    // de.
                    String translateText = String.format(Locale.US,"https://translate.google.com/#en/%s/%s", Locale.getDefault().getLanguage(), Uri.encode(explanation.getText()));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(translateText));
                    // The activity is started from the application context rather than from an
                    // Activity, which requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.application.startActivity(intent);
                });
            }
            else {
                itemHolder.translateButton.setVisibility(View.GONE);
            }

        } else if (holder instanceof VHHeader) {
            VHHeader itemHolder = (VHHeader) holder;

            // Shows the orb to two decimals with a degree sign, so 3.456 becomes 3.46°. Locale.US
            // keeps the decimal point.
            itemHolder.degreeText.setText(String.format(Locale.US,"%.2f°", this.dieleusi.getOrb()));

            // The first card prefers the start time. If startMillis is set, it shows summary; else
            // if peakMillis is set, it shows the forming label with inactiveText; with neither, it
            // is hidden. The label text changes only in the second case.
            if (this.dieleusi.startMillis > 0) {
                itemHolder.firstCard.setVisibility(View.VISIBLE);
                itemHolder.dateText.setText(this.dieleusi.summary);
            }
            else if (this.dieleusi.peakMillis > 0) {
                itemHolder.firstCard.setVisibility(View.VISIBLE);
                itemHolder.labelText.setText(application.getResources().getString(R.string.notable_forming));
                itemHolder.dateText.setText(this.dieleusi.inactiveText);
            }
            else {
                itemHolder.firstCard.setVisibility(View.GONE);
            }

            // The second card uses the same precedence: exactMillis shows activeText, else
            // endMillis shows details, else the card is hidden.
            if (this.dieleusi.exactMillis > 0) {
                itemHolder.secondCard.setVisibility(View.VISIBLE);
                itemHolder.signText.setText(this.dieleusi.activeText);
            }
            else if (this.dieleusi.endMillis > 0) {
                itemHolder.secondCard.setVisibility(View.VISIBLE);
                itemHolder.signText.setText(this.dieleusi.details);
            }
            else {
                itemHolder.secondCard.setVisibility(View.GONE);
            }

            // Birthplace from preferences, 0 for each coordinate when none is stored.
            float birthLat = application.prefs.getFloat("birthplaceLat", 0.0f);
            float birthLong = application.prefs.getFloat("birthplaceLong", 0.0f);

            // The ephemeris is built for the moment of binding in UTC, so the times are recomputed
            // on each bind of the header.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            MySwissEphemeris swissEphemeris = new MySwissEphemeris(application, now, birthLong, birthLat);

            List<Calendar> times = swissEphemeris.findStationTimes(this.dieleusi.getFirstPlanet());

            // Times are shown only when exactly four come back. The first is not displayed, and
            // the other three go to the three fields, each as a span relative to now, such as "in
            // 3 hours" or "2 hours ago".
            if (times.size() == 4) {
                itemHolder.timesContainer.setVisibility(View.VISIBLE);
                itemHolder.titleText.setText(application.getString(R.string.times_title, this.dieleusi.getFirstPlanet().getName()));

                itemHolder.riseText.setText(DateUtils.getRelativeTimeSpanString(times.get(1).getTimeInMillis(), now.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                itemHolder.culminateText.setText(DateUtils.getRelativeTimeSpanString(times.get(2).getTimeInMillis(), now.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                itemHolder.setText.setText(DateUtils.getRelativeTimeSpanString(times.get(3).getTimeInMillis(), now.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
            }
            else {
                itemHolder.timesContainer.setVisibility(View.GONE);
            }

            updateFavoriteButton(itemHolder.favoriteButton);
            // Toggles monitoring through the activity, which saves the list, then redraws the
            // button from the new state.
            itemHolder.favoriteButton.setOnClickListener(view -> {
                if (activity.isMonitored()) {
                    activity.removeFromMonitor();
                }
                else {
                    activity.addToMonitor();
                }
                updateFavoriteButton(itemHolder.favoriteButton);
            });
            // hideMonitor does not change while the activity runs, so when it is set the button is
            // hidden on every bind.
            if (activity.hideMonitor) {
                itemHolder.favoriteButton.hide();
            }
        } else if (holder instanceof VHFooter) {
            // Footer has nothing to bind
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row_text_bold_item, parent, false);
            return new CustomViewHolderExplanation(view);
        } else if (viewType == TYPE_HEADER) {
            // A native ad is requested once per header holder created, and only through the first
            // callback of checkSubscription; the second callback is null.
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_explanation_aspect, parent, false);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Shows native ad
                    application.loadNativeAd((TemplateView) headerView.findViewById(R.id.my_template),
                            application.getString(R.string.ad_unit_id_explanation_header),
                            ContextCompat.getColor(application, R.color.pureGreyText));
                }
            };
            MyAdsSubscriptionHandler.checkSubscription(this.activity, runnable, null);

            return new VHHeader(headerView);

        } else if (viewType == TYPE_FOOTER) {
            // The footer shows nothing, so an empty view stands for it.
            return new VHFooter(new View(parent.getContext()));
        }
        // Reached for any view type other than item, header and footer.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }
}
