/*
 * Feeds a RecyclerView with one year's new and full moons, optionally framed by a header row and a
 * footer row. The header shows the year with previous and next buttons. Adapter positions map onto
 * the phase list by subtracting one when a header is present. View types 0, 1 and 2 mean header,
 * phase row and footer in both getItemViewType and onCreateViewHolder. Each phase row shows its
 * label, date, and the moon's and sun's sign and degree; for the current year the first phase
 * after the adapter's creation time is colored apart. One phase row, picked at random in the
 * constructor, also hosts a native ad that is loaded once and reused on later binds.
 */
package astro.com.synastry.MoonPhases;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.MoonPhases.models.MoonPhaseModel;
import astro.com.synastry.MoonPhases.models.MoonPhasesModel;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.MySwissCommon;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

public class MyHFMoonPhasesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final boolean hasHeader;
    private final boolean hasFooter;
    private final AstroApplication application;
    private final List<MoonPhaseModel> phases;
    private final int year;
    /**
     * Produces text such as "05 Jan\n14:30" in the device's default time zone; onBindViewHolder
     * relies on the first six characters being the day and month.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM\nHH:mm", Locale.US);
    /**
     * Adapter position, header already counted, of the single phase row that shows the ad; keeps
     * the default 1 when the random pick in the constructor throws.
     */
    private int adPosition = 1;
    /**
     * Both values are captured once, when the adapter is built: currentYear decides whether
     * highlighting and near-now ad placement apply, and utcCalendar is the "now" that phase times
     * are compared with.
     */
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    private Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Kept after the first successful load so that rebinding the ad row reuses it instead of
     * requesting a new ad.
     */
    private NativeAd nativeAd = null;
    private MoonPhasesActivity activity;

    public MyHFMoonPhasesAdapter(boolean hasHeader, boolean hasFooter, AstroApplication application, MoonPhasesActivity activity, MoonPhasesModel moonPhases) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.application = application;
        this.activity = activity;
        this.phases = moonPhases.getMoonPhases();
        this.year = moonPhases.getYear();

        // For the current year the ad goes at the activity's nearest phase index or the one after
        // it; for other years at index 0 or 1. The bound of nextInt is exclusive, so with
        // firstInsertIndex 5 and 24 phases it picks 5 or 6, then 6 or 7 after the header shift.
        int firstInsertIndex = 0;
        if (moonPhases.getYear() == currentYear) {
            firstInsertIndex = this.activity.findNearestPhaseIndex(moonPhases);
        }
        int lastInsertIndex = Math.min(firstInsertIndex + 2, phases.size());
        try {
            // The result is compared against adapter positions in onBindViewHolder, where a header
            // shifts every phase down by one.
            this.adPosition = ThreadLocalRandom.current().nextInt(firstInsertIndex, lastInsertIndex) + (hasHeader ? 1 : 0);
        } catch (Exception ex) {
            // nextInt throws IllegalArgumentException when the bound does not exceed the origin,
            // for example 0 and 0 for an empty phase list; adPosition then stays 1.
            ex.printStackTrace();
        }
    }

    /**
     * Only meaningful when hasFooter is set, which getItemViewType checks first.
     */
    private boolean isFooter(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    /**
     * Callers must pass a phase row position; with a header, position 0 maps to index -1, and the
     * footer position maps past the end of the list.
     */
    protected MoonPhaseModel getItem(int position) {
        if (hasHeader) return phases.get(position - 1);
        else return phases.get(position);
    }

    protected int getPhaseCount() {
        return phases.size();
    }

    /**
     * Fills adTemplateView with a native ad, styled with bgColor as its main background and a
     * white primary-text background. On the first call it requests an ad for adId and shows the
     * container only once the ad arrives, hiding it on failure. Once nativeAd is set, later calls
     * restyle and reattach it at once with no new request.
     */
    public void loadAd(View adContainer, TemplateView adTemplateView, String adId, int bgColor) {
        if (this.nativeAd == null) {
            AdLoader.Builder builder = new AdLoader.Builder(this.application, adId);

            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Stored before the views are shown, so any later call takes the reuse branch.
                    MyHFMoonPhasesAdapter.this.nativeAd = nativeAd;
                    adContainer.setVisibility(View.VISIBLE);
                    NativeTemplateStyle style = new NativeTemplateStyle.Builder()
                            .withMainBackgroundColor(new ColorDrawable(bgColor))
                            .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(MyHFMoonPhasesAdapter.this.application, R.color.white)))
                            .build();
                    adTemplateView.setVisibility(View.VISIBLE);
                    adTemplateView.setStyles(style);
                    adTemplateView.setNativeAd(nativeAd);
                    adTemplateView.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
                }
            });

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError err) {
                    adContainer.setVisibility(View.GONE);
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            NativeTemplateStyle style = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(new ColorDrawable(bgColor))
                    .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(application, R.color.white)))
                    .build();
            adTemplateView.setStyles(style);
            adTemplateView.setNativeAd(this.nativeAd);
            adTemplateView.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
            adContainer.setVisibility(View.VISIBLE);
            adTemplateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Phases plus one row for each enabled header or footer: 24 phases with both flags give 26
        // rows.
        int count = getPhaseCount();
        if (hasHeader)
            count++;
        if (hasFooter)
            count++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first; with an empty phase list and both flags, position 0 is the
        // header and position 1 the footer.
        if (hasHeader && isHeader(position)) return 0;
        if (hasFooter && isFooter(position)) return 2;
        else return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VHItem) {
            final MoonPhaseModel model = getItem(position);
            // adPosition already includes the header shift, so it is compared with the raw
            // position. Holders are recycled, so every other row must hide its ad container
            // explicitly, or a reused ad row would keep showing the ad.
            if (position == this.adPosition) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        MyHFMoonPhasesAdapter.this.loadAd(((VHItem) holder).adContainer, ((VHItem) holder).adTemplateView, MyHFMoonPhasesAdapter.this.application.getString(R.string.dropIn2), ContextCompat.getColor(MyHFMoonPhasesAdapter.this.application, R.color.moon_phases_ad_background));
                    }
                };
                // The ad load is wrapped in a Runnable and handed to
                // MyAdsSubscriptionHandler.checkSubscription with the activity; whether and when
                // it runs is decided there.
                MyAdsSubscriptionHandler.checkSubscription(this.activity, action, null);
            } else {
                ((VHItem) holder).adContainer.setVisibility(View.GONE);
            }
            VHItem viewHolder = (VHItem) holder;
            viewHolder.titleView.setText(model.getPhaseLabel());
            // Only FULL gets the full-moon color and icon; NEW falls into the else branch.
            if (model.getPhase() == MoonPhaseModel.Phase.FULL) {
                viewHolder.titleView.setTextColor(this.application.getColor(R.color.mars));
                viewHolder.phaseIcon.setImageDrawable(this.application.getDrawable(R.drawable.ic_phase_full));
            } else {
                viewHolder.titleView.setTextColor(this.application.getColor(R.color.sun));
                viewHolder.phaseIcon.setImageDrawable(this.application.getDrawable(R.drawable.ic_phase_new));
            }
            String formattedDate = dateFormat.format(model.getCalendar().getTime());
            SpannableString dateString = new SpannableString(formattedDate);
            // Index 6 is the newline after "dd MMM", since a US month abbreviation has three
            // letters, so the span shrinks the time line. For "05 Jan\n14:30" it covers characters
            // 6 to 12.
            dateString.setSpan(new RelativeSizeSpan(0.8f), 6, formattedDate.length(), 0);
            viewHolder.dateView.setText(dateString);
            // A row counts as first upcoming when its time is after utcCalendar and it either is
            // the first phase row (position 1 with a header, 0 without) or the phase before it
            // lies before utcCalendar. The position test keeps getItem(position - 1) from reaching
            // the header. For other years no date color is set here.
            if (year == currentYear) {
                // highlight the first upcoming phase
                if (model.getCalendar().after(utcCalendar) && (position == (hasHeader ? 1 : 0) || getItem(position - 1).getCalendar().before(utcCalendar))) {
                    viewHolder.dateView.setTextColor(this.application.getColor(R.color.zodiac8));
                } else {
                    viewHolder.dateView.setTextColor(this.application.getColor(R.color.mars));
                }
            }

            // Longitude modulo 30 gives the degree within the sign, truncated by the int cast:
            // 75.4 becomes 15.4 and prints "15°". The sun line below works the same way.
            String moonPositionString = String.format(Locale.US, "%d°", (int) (model.getMoonPosition() % 30));
            String moonSignString = MySwissCommon.zodiacSignName(model.getMoonPosition());
            viewHolder.moonSignView.setText(moonSignString);
            viewHolder.moonDegreeView.setText(moonPositionString);
            // The sign name, lowercased, is resolved as a drawable name at runtime; getIdentifier
            // returns 0 when no drawable of that name exists.
            int moonSignResourceId = this.application.getResources().getIdentifier(MySwissCommon.zodiacSignName(model.getMoonPosition()).toLowerCase(), "drawable", this.application.getPackageName());
            VectorDrawableCompat moonSignIcon = VectorDrawableCompat.create(application.getResources(), moonSignResourceId, null);
            viewHolder.moonSignIcon.setImageDrawable(moonSignIcon);

            String sunPositionString = String.format(Locale.US, "%d°", (int) (model.getSunPosition() % 30));
            String sunSignString = MySwissCommon.zodiacSignName(model.getSunPosition());
            viewHolder.sunSignView.setText(sunSignString);
            viewHolder.sunDegreeView.setText(sunPositionString);
            int sunSignResourceId = this.application.getResources().getIdentifier(MySwissCommon.zodiacSignName(model.getSunPosition()).toLowerCase(), "drawable", this.application.getPackageName());
            VectorDrawableCompat sunSignIcon = VectorDrawableCompat.create(application.getResources(), sunSignResourceId, null);
            viewHolder.sunSignIcon.setImageDrawable(sunSignIcon);
        } else if (holder instanceof VHHeader) {
            VHHeader vhHeader = (VHHeader) holder;
            vhHeader.yearView.setText(String.valueOf(year));

            // Listeners are set again on each bind and capture this adapter's year; the activity
            // is asked to load the adjacent year.
            vhHeader.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.loadYear(year + 1);
                }
            });

            vhHeader.previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.loadYear(year - 1);
                }
            });
        } else if (holder instanceof VHFooter) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type codes must match getItemViewType; any other value throws.
        if (viewType == 1) {//item
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_moon_phase, parent, false);
            return new VHItem(v);
        } else if (viewType == 0) {//header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            return new VHHeader(v);
        } else if (viewType == 2) {//footer
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_footer, parent, false);
            return new VHFooter(v);
        }
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    /**
     * Caches a phase row's subviews, including the ad container and template that only the
     * adPosition row makes visible.
     */
    class VHItem extends RecyclerView.ViewHolder {
        public View root;
        public TextView titleView;
        public TextView dateView;
        public ImageView phaseIcon;
        public TextView moonSignView;
        public TextView sunSignView;
        public TextView moonDegreeView;
        public TextView sunDegreeView;
        public ImageView moonSignIcon;
        public ImageView sunSignIcon;
        public View adContainer;
        public TemplateView adTemplateView;

        public VHItem(View v) {
            super(v);
            this.root = v;
            titleView = root.findViewById(R.id.title);
            dateView = root.findViewById(R.id.date);
            moonSignView = root.findViewById(R.id.moonSign);
            sunSignView = root.findViewById(R.id.sunSign);
            moonDegreeView = root.findViewById(R.id.moonDegree);
            sunDegreeView = root.findViewById(R.id.sunDegree);
            moonSignIcon = v.findViewById(R.id.moonSignIcon);
            sunSignIcon = v.findViewById(R.id.sunSignIcon);
            phaseIcon = v.findViewById(R.id.phaseIcon);
            adContainer = v.findViewById(R.id.adContainer);
            adTemplateView = v.findViewById(R.id.adTemplateView);
        }
    }

    /**
     * The buttons get their click listeners in onBindViewHolder.
     */
    class VHHeader extends RecyclerView.ViewHolder {
        public final View root;
        private final FloatingActionButton previousButton;
        private final FloatingActionButton nextButton;
        private final TextView yearView;

        public VHHeader(View itemView) {
            super(itemView);
            this.root = itemView;
            previousButton = root.findViewById(R.id.previousBtn);
            nextButton = root.findViewById(R.id.nextBtn);
            yearView = root.findViewById(R.id.year);
        }
    }

    /**
     * Holds the footer layout; onBindViewHolder binds nothing to it.
     */
    class VHFooter extends RecyclerView.ViewHolder {
        public final View root;

        public VHFooter(View itemView) {
            super(itemView);
            this.root = itemView;
        }
    }
}
