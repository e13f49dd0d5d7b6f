/*
 * Feeds the retrograde RecyclerView with an optional header, one row per planet and an optional
 * footer. The header shows the year and previous/next buttons. Each planet row gets a bitmap
 * timeline from drawPlanetBitmap, which scales every retrograde period of the shown year onto a
 * horizontal line between startDate and endDate. One randomly chosen row also hosts a native ad,
 * loaded once and cached in nativeAd so rebinding reuses it. The header buttons call
 * RetrogradeActivity.loadData, which later installs a fresh adapter for the new year rather than
 * updating this one.
 */
package astro.com.synastry.Retrograde;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import astro.com.synastry.Retrograde.models.RetrogradeDateModel;
import astro.com.synastry.Retrograde.models.RetrogradeModel;
import astro.com.synastry.Retrograde.models.RetrogradePlanetModel;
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
import java.util.concurrent.ThreadLocalRandom;

public class MyHFRetrogradeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Formats the short date labels drawn on the timeline, such as "05 Mar", with the US locale so
     * month abbreviations are English.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.US);

    private RetrogradeActivity activity;

    /**
     * Planet rows in display order; with a header, row position p maps to index p - 1.
     */
    private final List<RetrogradePlanetModel> planets;
    /**
     * These flags decide whether position 0 and the last position are header and footer rows, so
     * they shift planet indexes and the item count.
     */
    private final boolean hasHeader;
    private final boolean hasFooter;
    private final AstroApplication app;
    /**
     * Cached after the first successful load so later binds of the ad row show it without a new
     * request.
     */
    private NativeAd nativeAd;
    /**
     * Bounds of the displayed span; every x on the timeline is the fraction of (endDate -
     * startDate) elapsed, and only periods whose retrograde date falls in startDate's year are
     * drawn.
     */
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Adapter position of the single row that shows an ad, picked once per adapter between 1 and 5
     * inclusive; position 0 is the header, so 1 is the first planet row.
     */
    private final int adPosition;

    /**
     * Holds a planet row: its label, the timeline image and an ad slot that stays hidden unless
     * the row is the ad row.
     */
    class VHItem extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView title;
        public final ImageView planetImage;

        public final View adContainer;
        public final TemplateView templateView;

        public VHItem(View itemView) {
            super(itemView);
            this.itemView = itemView;
            title = itemView.findViewById(R.id.title);

            planetImage = itemView.findViewById(R.id.planet_image);

            adContainer = itemView.findViewById(R.id.ad_container);
            templateView = itemView.findViewById(R.id.template);

        }
    }

    /**
     * Header row with the shown year and buttons to step one year back or forward.
     */
    class VHHeader extends RecyclerView.ViewHolder {
        public final View itemView;

        private final FloatingActionButton previousButton;
        private final FloatingActionButton nextButton;
        private final TextView yearText;

        public VHHeader(View itemView) {
            super(itemView);
            this.itemView = itemView;

            previousButton = itemView.findViewById(R.id.button_previous_rgd);

            nextButton = itemView.findViewById(R.id.button_next_rgd);

            yearText = itemView.findViewById(R.id.year_text);
        }
    }

    class VHFooter extends RecyclerView.ViewHolder {
        public final View itemView;
        public VHFooter(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * Reads the planet list and date bounds out of the model once; nothing refreshes them later,
     * so showing another year needs a new adapter.
     */
    public MyHFRetrogradeAdapter(boolean hasHeader, boolean hasFooter, AstroApplication app, RetrogradeActivity activity, RetrogradeModel retrogradeModel) {

        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.app = app;
        this.activity = activity;

        this.planets = retrogradeModel.getListOfRetrogradePlanetModels();
        this.startDate = retrogradeModel.getCalendarFirstJanuary();
        this.endDate = retrogradeModel.getNextYearCalendar();

        this.adPosition = ThreadLocalRandom.current().nextInt(1, 5 + 1);
    }

    /**
     * Renders a 600x200 bitmap: a green base line at y = 120 from x = 40 to x = 560 (520 px wide),
     * a red segment per retrograde period in startDate's year, rotated date labels above each end,
     * and a sign icon with a degree label below. A date maps to x = (date - startDate) / (endDate
     * - startDate) * 520 + 40, so a date halfway through the span lands at x = 300.
     */
    private Bitmap drawPlanetBitmap(RetrogradePlanetModel planetModel) {
        // Create a bitmap image
        int width = 600;
        // A third of the width, 200 px.
        int height = (int) (600 / 3.0f);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Create a canvas to draw the line
        Canvas canvas = new Canvas(bitmap);
        // Starts fully transparent so only the strokes, icons and text show over the row
        // background.
        canvas.drawColor(Color.TRANSPARENT);

        // Create a paint object for the line
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
        paint.setAntiAlias(true);
        Typeface italic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        paint.setTypeface(italic);

        // Set the start and stop coordinates for the line
        float startXOfLine = 40.0f;
        // The line sits 80 px above the bottom edge, leaving room below for the icons and degree
        // labels.
        float startYOfLine = canvas.getHeight() - 80.0f;
        float stopXOfLine = canvas.getWidth() - 40.0f;
        float stopYOfLine = startYOfLine;

        float widthOfLine = stopXOfLine - startXOfLine;

        // Draw the line
        paint.setColor(Color.parseColor("#00bf60"));
        canvas.drawLine(startXOfLine, startYOfLine, stopXOfLine, stopYOfLine, paint);

        for(RetrogradeDateModel retrogradeDateModel:planetModel.getListOfRetrogradeDateModels()){
            // Skips periods whose retrograde date is outside the shown year, such as one found
            // after 31 December because the search loop in RetrogradeSwissEphimeris can step past
            // the year end.
            if(retrogradeDateModel.getDateRetrograde().get(Calendar.YEAR) != startDate.get(Calendar.YEAR)){
                continue;
            }

            // The Paint is shared, so colour, style and width are reset for each period after the
            // text and base line changed them.
            paint.setColor(Color.parseColor("#bf0000"));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(9.0f);

            // For example, a retrograde start a quarter of the way through the span gives 0.25 *
            // 520 + 40 = 170.
            float x0 = (float) (retrogradeDateModel.getDateRetrograde().getTimeInMillis() - startDate.getTimeInMillis()) / (float) (endDate.getTimeInMillis() - startDate.getTimeInMillis()) * widthOfLine + startXOfLine;
            // A period whose direct date lies outside the shown year is cut at endDate, so its
            // segment runs to the right end of the line, x = 560.
            float x1 = (float) (((retrogradeDateModel.getDateDirect().get(Calendar.YEAR) == startDate.get(Calendar.YEAR)) ? retrogradeDateModel.getDateDirect() : endDate).getTimeInMillis() - startDate.getTimeInMillis()) / (float) (endDate.getTimeInMillis() - startDate.getTimeInMillis()) * widthOfLine + startXOfLine;

            canvas.drawLine(x0, startYOfLine, x1, startYOfLine, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(20.0f);

            // A start on day 1 of the year is treated as a period already under way when the year
            // began (the ephemeris class starts such periods at 1 January), so no start label is
            // drawn at the left edge.
            if(retrogradeDateModel.getDateRetrograde().get(Calendar.DAY_OF_YEAR) != 1) {
                canvas.save();

                String dateLabel = sdf.format(retrogradeDateModel.getDateRetrograde().getTime());

                Rect bounds = new Rect();
                paint.getTextBounds(dateLabel, 0, dateLabel.length(), bounds);

                float halfTextHeight = bounds.height() / 2.0f;

                // Offsetting the anchor by half the text height keeps the rotated label roughly
                // centred over x0.
                float textX = x0 + halfTextHeight;
                float textY = startYOfLine - 20.0f;

                // Rotating 60 degrees counter-clockwise about the anchor keeps labels of nearby
                // dates from running into each other horizontally.
                canvas.rotate(-60.0f, textX, textY);
                canvas.drawText(dateLabel, textX, textY, paint);

                canvas.restore();
                canvas.save();
            }

            // The end label, icon and degree are drawn only when the direct date is still in the
            // shown year; a clipped period has no end marker.
            if(retrogradeDateModel.getDateDirect().get(Calendar.YEAR) == startDate.get(Calendar.YEAR)) {
                canvas.save();

                String dateLabel = sdf.format(retrogradeDateModel.getDateDirect().getTime());

                Rect bounds = new Rect();
                paint.getTextBounds(dateLabel, 0, dateLabel.length(), bounds);

                float halfTextHeight = bounds.height() / 2.0f;

                float textX = x1 + halfTextHeight;
                float textY = startYOfLine - 20.0f;

                canvas.rotate(-60.0f, textX, textY);
                canvas.drawText(dateLabel, textX, textY, paint);

                canvas.restore();
                canvas.save();
            }

            int planetResIconId;

            // The start icon and degree are skipped on the same day-1 condition as the start
            // label.
            if(retrogradeDateModel.getDateRetrograde().get(Calendar.DAY_OF_YEAR) != 1) {
                // The icon is looked up by name: the sign name for the longitude, lowercased, must
                // match a drawable resource.
                planetResIconId = app.getResources().getIdentifier(MySwissCommon.zodiacSignName(retrogradeDateModel.getPositionRetrograde()).toLowerCase(), "drawable", app.getPackageName());

                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(app.getResources(), planetResIconId, null);
                // mutate() keeps the white tint on this drawable instance instead of the state
                // shared by other drawables from the same resource.
                vectorDrawableCompat.mutate().setTint(ContextCompat.getColor(app, R.color.white));

                int iconWidth = 20;
                int iconHeight = iconWidth;

                // The 20 px icon is centred on x0 and placed one icon height below the line,
                // spanning y = 140 to 160.
                vectorDrawableCompat.setBounds((int) (x0 - iconWidth / 2.0f), (int) startYOfLine + iconHeight, (int) (x0 - iconWidth / 2.0f) + iconWidth, (int) startYOfLine + iconHeight + iconHeight);
                vectorDrawableCompat.draw(canvas);

                paint.setColor(Color.WHITE);
                paint.setTextSize(16);

                // Longitude modulo 30 gives the degree within the sign; for example 245.7 becomes
                // 5.7, truncated to "5°".
                String positionLabel = String.format(Locale.US, "%d", ((int)(retrogradeDateModel.getPositionRetrograde() % 30.0f)));
                positionLabel = positionLabel + "°";

                // Centred under the icon at y = 180, 20 px below its bottom edge.
                canvas.drawText(positionLabel, x0 - paint.measureText(positionLabel) / 2.0f, (int)startYOfLine + iconHeight + iconHeight + 20, paint);
            }

            if(retrogradeDateModel.getDateDirect().get(Calendar.YEAR) == startDate.get(Calendar.YEAR)) {
                // The end marker's sign comes from the longitude at the direct station.
                planetResIconId = app.getResources().getIdentifier(MySwissCommon.zodiacSignName(retrogradeDateModel.getPositionDirect()).toLowerCase(), "drawable", app.getPackageName());

                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(app.getResources(), planetResIconId, null);
                vectorDrawableCompat.mutate().setTint(ContextCompat.getColor(app, R.color.white));

                int iconWidth = 20;
                int iconHeight = iconWidth;

                vectorDrawableCompat.setBounds((int) (x1 - iconWidth / 2.0f), (int) startYOfLine + iconHeight, (int) (x1 - iconWidth / 2.0f) + iconWidth, (int) startYOfLine + iconHeight + iconHeight);
                vectorDrawableCompat.draw(canvas);

                paint.setColor(Color.WHITE);
                paint.setTextSize(16);

                String positionLabel = String.format(Locale.US, "%d", ((int)(retrogradeDateModel.getPositionDirect() % 30.0f)));
                positionLabel = positionLabel + "°";

                canvas.drawText(positionLabel, x1 - paint.measureText(positionLabel) / 2.0f, (int)startYOfLine + iconHeight + iconHeight + 20, paint);
            }

        }

        // Mark the current date if it falls in the displayed year
        Calendar calendarNow = Calendar.getInstance();

        // Draws a 10 px vertical tick for today, only when the shown year is the current calendar
        // year.
        if(calendarNow.get(Calendar.YEAR) == startDate.get(Calendar.YEAR)) {
            // Same scale as the periods; today halfway through the span gives x = 300.
            float x = (float) (calendarNow.getTimeInMillis() - startDate.getTimeInMillis()) / (float) (endDate.getTimeInMillis() - startDate.getTimeInMillis()) * widthOfLine + startXOfLine;

            paint.setColor(Color.parseColor("#CBE91F"));
            paint.setStrokeWidth(3.0f);

            canvas.drawLine(x, startYOfLine - 5, x, startYOfLine + 5, paint);
        }

        return bitmap;
    }

    /**
     * The footer is the last index, so with 13 planets plus header and footer (15 items) it is
     * position 14.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Callers pass only planet row positions; the header, when present, is skipped by subtracting
     * one.
     */
    protected RetrogradePlanetModel getPlanet(int position) {
        return this.hasHeader ? this.planets.get(position - 1) : this.planets.get(position);
    }

    protected int getPlanetCount() {
        return this.planets.size();
    }

    /**
     * Shows a native ad in the template view, loading it on first use and reusing it afterwards
     */
    public void loadNativeAd(final View container, final TemplateView templateView, final String adUnit, final int backgroundResId) {

        // Both branches apply the same style. backgroundResId is used directly as a colour value
        // in ColorDrawable, so callers pass an already resolved colour. The native ad view's own
        // background is cleared so the main background shows through.
        if (this.nativeAd != null) {

            container.setVisibility(View.VISIBLE);

            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(new ColorDrawable(backgroundResId))
                    .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(app, R.color.nativeAdTextBackground)))
                    .build();

            templateView.setStyles(styles);
            templateView.setNativeAd(this.nativeAd);

            templateView.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
            templateView.setVisibility(View.VISIBLE);

        } else {

            AdLoader adLoader = new AdLoader.Builder(app, adUnit)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            // Storing the ad first means later binds of the ad row take the cached
                            // branch instead of sending another request.
                            MyHFRetrogradeAdapter.this.nativeAd = ad;

                            container.setVisibility(View.VISIBLE);

                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                                    .withMainBackgroundColor(new ColorDrawable(backgroundResId))
                                    .withPrimaryTextBackgroundColor(new ColorDrawable(ContextCompat.getColor(app, R.color.nativeAdTextBackground)))
                                    .build();

                            templateView.setVisibility(View.VISIBLE);
                            templateView.setStyles(styles);
                            templateView.setNativeAd(ad);

                            templateView.getNativeAdView().setBackgroundColor(Color.TRANSPARENT);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // On failure the whole ad slot is hidden, leaving a plain planet row.
                            container.setVisibility(View.GONE);
                        }
                    }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public int getItemCount() {
        // Planets plus one each for header and footer; 13 planets with both gives 15.
        int itemCount = this.getPlanetCount();
        if (hasHeader)
            itemCount += 1;
        if (hasFooter)
            itemCount += 1;

        return itemCount;
    }

    // View types: 0 = header, 1 = planet item, 2 = footer
    @Override
    public int getItemViewType(int position) {
        if (this.hasHeader && this.isHeaderPosition(position))
            return 0;
        if (this.hasFooter && this.isFooterPosition(position))
            return 2;

        // Every position that is neither header nor footer is a planet row.
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VHItem) {

            // position includes the header, which getPlanet accounts for.
            final RetrogradePlanetModel planet = getPlanet(position);

            final VHItem vhItem = (VHItem)holder;
            vhItem.title.setText(app.getLabel(planet.getPlanetId()));

            // The timeline bitmap is redrawn on every bind; nothing is cached per planet.
            vhItem.planetImage.setImageBitmap(drawPlanetBitmap(planet));

            // The position counts the header, so it is compared directly with adPosition.
            if (position == this.adPosition) {

                Runnable onValid = new Runnable() {
                    @Override
                    public void run() {

                        loadNativeAd(vhItem.adContainer, vhItem.templateView, app.getString(R.string.admob_nativead_rgd), ContextCompat.getColor(app, R.color.bahamaBlue));
                    }
                };

                // The ad loads only through the handler's onValid callback; no alternative
                // callback is given for this row.
                MyAdsSubscriptionHandler.checkSubscription(activity, onValid, null);

            } else {
                // Rows other than the ad row hide the slot, since recycled views may still show an
                // ad from an earlier bind.
                vhItem.adContainer.setVisibility(View.GONE);
            }

        } else if (holder instanceof VHHeader) {
            VHHeader vhHeader = (VHHeader)holder;

            // The year and both buttons derive from startDate, so each press requests the adjacent
            // year and the activity swaps in a new adapter when the data arrives.
            vhHeader.yearText.setText(String.valueOf(startDate.get(Calendar.YEAR)));

            vhHeader.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.loadData(startDate.get(Calendar.YEAR) + 1);
                }
            });

            vhHeader.previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.loadData(startDate.get(Calendar.YEAR) - 1);
                }
            });

        } else if (holder instanceof VHFooter) {
            // The footer has nothing to bind
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // View type numbers match getItemViewType: 1 item, 0 header, 2 footer; any other value
        // throws.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rgd_item, parent, false);

            vh = new VHItem(v);

        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rgd_header, parent, false);

            vh = new VHHeader(v);

        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rgd_footer, parent, false);

            vh = new VHFooter(v);

        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return vh;
    }
}
