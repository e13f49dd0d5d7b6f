/*
 * Adapts the explanations of one HouseDieleusi to a RecyclerView, with an optional header row
 * before them and an optional footer position after. Positions map to view types: 0 for the
 * header, 1 for an explanation, 2 for the footer, and getItem removes the header offset before
 * indexing the list. The header shows the house text and summary, three of the station times of
 * the house's planet computed with MySwissEphemeris from the stored birthplace, a floating action
 * button that calls back into HouseExplanationActivity, and a native ad requested through the
 * subscription check. Explanation rows show the text, a source link and an optional translate
 * button.
 */
package astro.com.synastry.HouseExplanation;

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
import astro.com.synastry.Explanation.CustomViewHolderExplanation;
import astro.com.synastry.MyModels.Explanation;
import astro.com.synastry.MyModels.HouseDieleusi;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.MySwissEphemeris;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyHFHouseExplanationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final boolean showHeader;
    private final boolean showFooter;
    private final AstroApplication app;
    private final HouseExplanationActivity activity;
    private final List<Explanation> items;
    private final HouseDieleusi house;

    public MyHFHouseExplanationAdapter(boolean showHeader, boolean showFooter, AstroApplication app, HouseExplanationActivity activity, HouseDieleusi house) {
        this.showHeader = showHeader;
        this.showFooter = showFooter;
        this.app = app;
        this.activity = activity;
        this.items = house.getExplanations();
        this.house = house;
    }

    /**
     * The count includes the header and footer rows, so with a footer the last position is the
     * footer, not the last explanation.
     */
    private boolean isLastPosition(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isFirstPosition(int position) {
        return position == 0;
    }

    /**
     * The icon and tint follow activity.isExpanded(): expand_more on red when true, expand_less on
     * green when false. Any exception while resolving them is printed and ignored, which leaves
     * the button as it was.
     */
    private void updateFabIcon(FloatingActionButton fab) {
        try {
            if (activity.isExpanded()) {
                fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.expand_more));
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(app, R.color.expandedRed)));
            } else {
                fab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.expand_less));
                fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(app, R.color.collapsedGreen)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //depending on the position, return the correct items
    protected Explanation getItem(int position) {
        // With a header, adapter position 1 is list index 0; the header position itself must not
        // reach this method, since it would give index -1.
        return showHeader ? items.get(position - 1) : items.get(position);
    }


    protected int getDataSize() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        final int count = getDataSize();
        // Example: 3 explanations with a header and no footer give 4 rows; with both, 5; with
        // neither, 3.
        return showFooter ? (showHeader ? count + 2 : count + 1) : (showHeader ? count + 1 : count);
    }

    // 0 = header, 1 = explanation, 2 = footer
    @Override
    public int getItemViewType(int position) {
        // The header test comes first, so with both flags and an empty list, position 0 is the
        // header and position 1 the footer.
        if (showHeader && isFirstPosition(position))
            return 0;
        if (showFooter && isLastPosition(position))
            return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's class rather than on the view type; a holder of any other class
        // is left unbound.
        if (holder instanceof CustomViewHolderExplanation) {
            final CustomViewHolderExplanation vh = (CustomViewHolderExplanation) holder;
            final Explanation item = getItem(position);

            // The title gets the explanation text. The body is built as HTML: the source label,
            // followed by a link whose target is the site description and whose visible text is
            // the site name.
            vh.titleText.setText(item.getText());
            //language=HTML
            vh.bodyText.setText(Html.fromHtml(String.format(Locale.US,
                    "%s <a href='%s'>%s</a>",
                    app.getResources().getString(R.string.text_source),
                    item.getSite().getDescription(),
                    item.getSite().getName())));
            // Without LinkMovementMethod the link would render but would not respond to taps.
            vh.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            // The translate button is wired only when the buttonTranslateVisible preference is
            // true (it defaults to false); otherwise it is hidden.
            if (app.prefs.getBoolean("buttonTranslateVisible", false)) {
                vh.translateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds a Google Translate link from English into the device's language,
                        // with the explanation text URL-encoded so spaces and symbols survive in
                        // the path.
                        String url = String.format(Locale.US, "https://translate.google.com/#en/%s/%s", Locale.getDefault().getLanguage(), Uri.encode(item.getText()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The intent is started from the application context, which is not an
                        // activity, so FLAG_ACTIVITY_NEW_TASK is required.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    }
                });
            } else vh.translateButton.setVisibility(View.GONE);
        } else if (holder instanceof VHHeader) {
            final VHHeader vh = (VHHeader) holder;

            vh.hiddenLayout.setVisibility(View.GONE);
            vh.titleView.setText(house.text);
            // A positive peakMillis shows the summary details; zero or a negative value hides them
            // and puts the house_out text in the time label.
            if (house.peakMillis > 0) {
                vh.detailsLayout.setVisibility(View.VISIBLE);
                vh.detailView.setText(house.summary);
            } else {
                vh.detailsLayout.setVisibility(View.GONE);
                vh.timeLabelView.setText(app.getResources().getString(R.string.house_out));
            }
            //timezone 0
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Birthplace coordinates come from preferences and default to 0,0 if never stored; the
            // ephemeris takes longitude before latitude.
            float lat = app.prefs.getFloat("birthplaceLat", 0.0f);
            float lng = app.prefs.getFloat("birthplaceLong", 0.0f);
            MySwissEphemeris swissEphemeris = new MySwissEphemeris(app, calendar, lng, lat);
            List<Calendar> times = swissEphemeris.findStationTimes(house.getPlanet());
            // Times are shown only when exactly four are returned: entries 1 to 3 fill the three
            // fields and entry 0 is not displayed. Each is rendered relative to now with
            // abbreviated wording, so a time two days ahead reads like "in 2 days".
            if (times.size() == 4) {
                vh.timesLayout.setVisibility(View.VISIBLE);
                vh.nameView.setText(app.getString(R.string.house_dieleusi_when, house.getPlanet().getName()));
                vh.firstTimeView.setText(DateUtils.getRelativeTimeSpanString(times.get(1).getTimeInMillis(),
                        calendar.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                vh.secondTimeView.setText(DateUtils.getRelativeTimeSpanString(times.get(2).getTimeInMillis(),
                        calendar.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                vh.thirdTimeView.setText(DateUtils.getRelativeTimeSpanString(times.get(3).getTimeInMillis(),
                        calendar.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
            }

            // The icon is set on every bind, so a recycled header reflects the activity's current
            // state.
            updateFabIcon(vh.fab);
            vh.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When expanded, a click calls onExpand, otherwise onCollapse; the icon is
                    // then recomputed from isExpanded().
                    if (activity.isExpanded())
                        activity.onExpand();
                    else activity.onCollapse();
                    updateFabIcon(vh.fab);
                }
            });
            // hideFab is read on each bind, so a change only affects headers bound after it.
            if (activity.hideFab)
                vh.fab.hide();
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Type 1 inflates the explanation row into a CustomViewHolderExplanation; attachToRoot is
        // false because RecyclerView adds the view itself.
        if (viewType == 1) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explanation, parent, false);
            vh = new CustomViewHolderExplanation(v);
        } else if (viewType == 0) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_house, parent, false);
            final Runnable setupNativeAdView = new Runnable() {
                @Override
                public void run() {
                    // Runs only if checkSubscription invokes it. It loads the native ad into the header
                    // container, passing the primary color.
                    app.loadNativeAd((TemplateView) v.findViewById(R.id.header_native_ad_container),
                            app.getString(R.string.app_native_ad_id),
                            ContextCompat.getColor(app, R.color.colorPrimary));
                }
            };
            // The subscription check runs each time a header view is inflated, and the runnable
            // loads the native ad into that header's container.
            MyAdsSubscriptionHandler.checkSubscription(activity, setupNativeAdView, null);
            vh = new VHHeader(v);
        } else {
            // Any type other than 0 or 1 ends here with a RuntimeException naming the value.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return vh;
    }

    class VHHeader extends RecyclerView.ViewHolder {

        public final View rootView;
        private final TextView labelView;
        private final TextView titleView;
        private final TextView timeLabelView;
        private final TextView detailView;
        private final TextView nameView;
        private final TextView firstTimeView;
        private final TextView secondTimeView;
        private final TextView thirdTimeView;
        private final LinearLayout detailsLayout;
        private final LinearLayout hiddenLayout;
        private final LinearLayout timesLayout;
        private final FloatingActionButton fab;

        public VHHeader(View itemView) {
            super(itemView);
            this.rootView = itemView;
            labelView = itemView.findViewById(R.id.text_label);
            titleView = itemView.findViewById(R.id.text_title);
            timeLabelView = itemView.findViewById(R.id.text_time_label);
            detailView = itemView.findViewById(R.id.text_detail);

            nameView = itemView.findViewById(R.id.text_name);
            firstTimeView = itemView.findViewById(R.id.text_first_time);
            secondTimeView = itemView.findViewById(R.id.text_second_time);
            thirdTimeView = itemView.findViewById(R.id.text_third_time);

            detailsLayout = itemView.findViewById(R.id.layout_details);
            hiddenLayout = itemView.findViewById(R.id.layout_hidden);
            timesLayout = itemView.findViewById(R.id.layout_times);

            fab = itemView.findViewById(R.id.fab);
        }
    }


    class VHFooter extends RecyclerView.ViewHolder {
        protected VHFooter() {
            super(null);
        }
    }
}
