/*
 * Shows a circular transit chart for one person and one UTC day, and lets the user pan,
 * pinch-zoom, choose another date and hide planets. The activity works out the person and the
 * date, then starts a background load with a copy of the calendar. setXartisModel takes the loaded
 * model and puts a new MyView into the container. MyView draws natal planets, house cusps, transit
 * planets and aspect curves on the same rings. The pan offsets, zoom scale, touch state, planet
 * filter and calendar are activity fields, so they outlive each replaced MyView and are shared by
 * the view and its gesture handling.
 */
package astro.com.synastry.PersonalXartis;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.R;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.XartisModel;
import astro.com.synastry.PersonalXartis.DialogFilter.CustomDialogFilterPlanets;
import astro.com.synastry.PersonalXartis.DialogFilter.UncheckedPlanetsInXartis;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class XartisTwraActivity extends AppCompatActivity {
    public ProgressBar progressBar;
    /**
     * The UTC zone here must match the zone of the title formatter in onDraw, or the date shown
     * under the chart could differ from the date picked. A calendar passed in the extras replaces
     * this one.
     */
    public Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private XartisModel model;
    private LinearLayout container;
    private AstroApplication app;
    public PersonModel person;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * These are the canvas translation applied before drawing, in unscaled chart units. The
     * chart's centre sits at this point, and a drag adds to it.
     */
    private float offsetX, offsetY;
    private float lastTouchX, lastTouchY;
    /**
     * This is the zoom factor applied around the view's pivot. ScaleListener keeps it between 0.1
     * and 5.
     */
    private float scale = 1.0f;
    private ScaleGestureDetector scaleDetector;
    private int activePointerId = -559038737;
    private Menu menu;
    /**
     * These are the planet ids the user unchecked, loaded from saved settings. Its secondary set
     * hides natal planets, its primary set hides transit planets, and aspects check both.
     */
    private UncheckedPlanetsInXartis filter;

    /**
     * Takes a freshly loaded model and rebuilds the chart. It reloads the filter first, because
     * onDraw reads it. It then swaps in a new MyView and resets the pan and zoom: both offsets are
     * set to half the screen width, so the chart centre starts horizontally centred and that same
     * distance from the top. For example, on a screen 1080 pixels wide the centre starts at (540,
     * 540).
     */
    public void setXartisModel(XartisModel model) {
        this.model = model;
        this.filter = Saving.loadUncheckedPlanetsXartis(app);

        container.removeAllViews();
        container.addView(new MyView(container.getContext(), model), 0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        offsetX = (float) width / 2;
        offsetY = (float) width / 2; // Starting point for drawing
        scale = 1.0f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AstroApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A person passed in the extras takes priority. If there are none, or the key is
            // missing, the person is built from saved preferences below.
            this.person = (PersonModel) extras.getSerializable("person");
            try {
                // This is wrapped in try because a value of another type under this key would fail
                // the cast. In that case the default of the current UTC time is kept.
                Calendar saved = (Calendar) extras.getSerializable("calendarDay");
                if (saved != null) {
                    calendar = saved;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fallback person reads the birthday, coordinates and zone id from preferences. If no
        // zone id was saved, one is derived from the saved coordinates, and missing coordinates
        // default to 0.
        if (this.person == null) {
            this.person = new PersonModel();
            this.person.birthDateTime = this.app.prefs.getString("birthday", null);
            this.person.latitude = this.app.prefs.getFloat("birthplaceLat", 0);
            this.person.longitude = this.app.prefs.getFloat("birthplaceLong", 0);
            this.person.timeZoneId = this.app.prefs.getString("zoneid", MyStaticCommon.fetchTimeZoneId(this.app.prefs.getFloat("birthplaceLat", 0), this.app.prefs.getFloat("birthplaceLong", 0)));
        }

        setContentView(R.layout.activity_xartis);
        Toolbar toolbar = findViewById(R.id.layoutToolbar);
        setSupportActionBar(toolbar);
        if (this.person.title.isEmpty()) {
            getSupportActionBar().setTitle(R.string.navItemTransits);
        } else {
            getSupportActionBar().setTitle(this.person.title);
        }

        // Enable the action bar home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = findViewById(R.id.container);
        progressBar = findViewById(R.id.progressBar);

        // Only the date fields change. The time of day already in the calendar is kept, and a new
        // load starts straight away for the chosen day.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                loadXartis();
            }
        };

        this.loadXartis();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter dialog opens only while no load is showing the progress bar. This
                // keeps the dismiss handler from rebuilding the view while the model is being
                // replaced.
                if (progressBar.getVisibility() == View.GONE) {
                    Dialog dialog = new CustomDialogFilterPlanets(XartisTwraActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(dialog2 -> {
                        filter = Saving.loadUncheckedPlanetsXartis(app);
                        // The model and filter are rebuilt, but offsetX, offsetY and scale are
                        // left untouched, so the current pan and zoom carry over. The new chart
                        // replaces the old one.
                        container.removeAllViews();
                        container.addView(new MyView(container.getContext(), model), 0);
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored, though nothing shown reads it. The date item opens a dark date
        // picker seeded with the calendar's current year, month and day.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_options_xartis, menu);
        MenuItem datePickerItem = menu.findItem(R.id.action_choose_day);
        datePickerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(XartisTwraActivity.this,
                            AlertDialog.THEME_DEVICE_DEFAULT_DARK, dateSetListener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        return true;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow acts, by going back. Every item is reported as handled anyway.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }

    /**
     * The task gets a clone, so a date picked while it runs cannot change the date it loads. It
     * runs on the thread pool, not the serial executor.
     */
    public void loadXartis() {
        new GetXartisDataTask(this.app, this, (Calendar) this.calendar.clone()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draws the chart centred on the canvas origin, with the activity's pan and zoom applied. Each
     * instance holds one model, so a new model or filter needs a new instance. Constructing it
     * also replaces the activity's scale detector.
     */
    public class MyView extends View {
        /**
         * onDraw draws these in array order, one in each 30-degree sector of the sign ring,
         * starting at the sector just past 0 degrees. There are exactly twelve of them, matching
         * the twelve sectors.
         */
        final int[] planetIconIds = {
                R.drawable.ic_planet_sun_vector,
                R.drawable.ic_planet_nodes_vector,
                R.drawable.ic_planet_moon_vector,
                R.drawable.ic_planet_jupiter_vector,
                R.drawable.ic_planet_chiron_vector,
                R.drawable.ic_planet_mercury_vector,
                R.drawable.ic_planet_venus_vector,
                R.drawable.ic_planet_northnode_vector,
                R.drawable.ic_planet_dragonhead_vector,
                R.drawable.ic_planet_mars_vector,
                R.drawable.ic_planet_saturn_vector,
                R.drawable.ic_planet_pluto_vector,
        };

        final Paint paint;
        private final XartisModel model;
        private final HashMap planetIcons;
        private final HashMap planetColors;
        private final HashMap signIconIds;
        /**
         * This maps a planet id to the ring radius where its natal icon was drawn. It is refilled
         * on every draw by the natal pass and then read by the transit pass and the aspect pass.
         */
        private final HashMap planetRadii = new HashMap();


        public MyView(Context context, XartisModel model) {
            super(context);
            this.model = model;
            paint = new Paint();
            planetIcons = MyStaticCommon.getPlanetIconResources();
            planetColors = MyStaticCommon.getPlanetColorResources();
            // Keys 1 to 12. The house-cusp pass looks them up by house number.
            signIconIds = new HashMap();
            signIconIds.put(1, R.drawable.ic_copy_08_planet_aries);
            signIconIds.put(2, R.drawable.ic_copy_07_planet_taurus);
            signIconIds.put(3, R.drawable.ic_copy_10_planet_gemini);
            signIconIds.put(4, R.drawable.ic_copy_09_planet_cancer);
            signIconIds.put(5, R.drawable.ic_planet_leo_vector);
            signIconIds.put(6, R.drawable.ic_planet_virgo_vector);
            signIconIds.put(7, R.drawable.ic_planet_libra_vector);
            signIconIds.put(8, R.drawable.ic_planet_scorpio_vector);
            signIconIds.put(9, R.drawable.ic_copy_11_planet_sagit);
            signIconIds.put(10, R.drawable.ic_planet_capricorn_vector);
            signIconIds.put(11, R.drawable.ic_planet_aquarius_vector);
            signIconIds.put(12, R.drawable.ic_planet_fishes_vector);
            scaleDetector = new ScaleGestureDetector(context, new MyView.ScaleListener());
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step multiplies the scale by the step's factor and then clamps it.
                // For example, 4.5 times 1.2 gives 5.4, which is stored as 5.
                scale *= detector.getScaleFactor();
                scale = Math.max(0.1f, Math.min(scale, 5.0f));
                invalidate();
                return true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.save();
            // Scaling comes before translating, so the offsets are in unscaled units. This is also
            // why onTouchEvent divides the touch coordinates by scale.
            canvas.scale(scale, scale, getPivotX(), getPivotY());
            canvas.translate(offsetX, offsetY);

            // Black background
            float radius = (getWidth() < getHeight() ? getWidth() : getHeight()) / 2f;
            radius -= 70;
            paint.setColor(ContextCompat.getColor(getContext(), R.color.planetsBackgroudBlack));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setAntiAlias(true);
            // drawPaint fills the whole clip, not just the circle. Style, join and antialias set
            // here carry over to the later draws that use this shared paint.
            canvas.drawPaint(paint);

            // Zodiac sign rings
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.goldenColor));

            // outer sign ring
            canvas.drawCircle(0, 0, radius, paint);

            // sign ring
            float innerRadius = 0.9f * radius;
            canvas.drawCircle(0, 0, innerRadius, paint);

            // inner sign ring
            float signInnerRadius = 0.2f * radius;
            canvas.drawCircle(0, 0, signInnerRadius, paint);

            // Zodiac sign lines
            paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            paint.setStrokeWidth(2);
            int signIndex = 0;
            // Draws one tick per degree, inward from the inner sign circle. Whole tens reach 0.94
            // of innerRadius, other multiples of five reach 0.96, and the rest reach 0.97. Angles
            // are negated, so degrees run counterclockwise on screen from the right-hand side.
            for (int i = 0; i < 360; ++i) {

                float outerPos = 0.97f * innerRadius;
                if (i % 10 == 0)
                    outerPos = 0.94f * innerRadius;
                else if (i % 5 == 0)
                    outerPos = 0.96f * innerRadius;
                canvas.drawLine(innerRadius * (float) Math.cos(Math.toRadians(-i)),
                        innerRadius * (float) Math.sin(Math.toRadians(-i)),
                        outerPos * (float) Math.cos(Math.toRadians(-i)),
                        outerPos * (float) Math.sin(Math.toRadians(-i)), paint);
            }
            paint.setColor(ContextCompat.getColor(getContext(), R.color.goldenColor));
            paint.setStrokeWidth(4);
            // Every 30 degrees a divider runs from the small centre circle to the outer ring. An
            // icon then goes at the middle of that sector: halfway between the two outer circles,
            // at 15 degrees further along.
            for (int i = 0; i < 360; i += 30) {
                canvas.drawLine(signInnerRadius * (float) Math.cos(Math.toRadians(-i)),
                        signInnerRadius * (float) Math.sin(Math.toRadians(-i)),
                        radius * (float) Math.cos(Math.toRadians(-i)),
                        radius * (float) Math.sin(Math.toRadians(-i)), paint);

                VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getContext().getResources(), planetIconIds[signIndex++], null);
                iconDrawable.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.signIconColor));
                // Despite its name, this value is used as the full icon width. The icon is shifted
                // by half of it, using integer division, so it centres on the point.
                int halfIconSize = (int) (0.1 * radius);

                int planetIconX = (int) ((radius + innerRadius ) / 2f * Math.cos(Math.toRadians(-i - 15)) - halfIconSize / 2);
                int planetIconY = (int) ((radius + innerRadius )/ 2f * Math.sin(Math.toRadians(-i - 15)) - halfIconSize / 2);
                iconDrawable.setBounds(planetIconX, planetIconY, planetIconX + halfIconSize, planetIconY + halfIconSize);
                iconDrawable.draw(canvas);
            }

            // Planet lines
            paint.setStrokeWidth(2);
            for (Planet planet : this.model.natalPlanets) {

                // Adding 180 puts longitude 0 on the left side of the chart. Negating it when
                // drawing makes longitude grow counterclockwise. For example, longitude 90 gives
                // 270, and cos(-270) = 0 with sin(-270) = 1, so the point is straight below the
                // centre.
                float angle = (planet.getLongitude() + 180) % 360;
                if (planetIcons.containsKey(planet.getPlanetId())) {
                    VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getContext().getResources(), (int) planetIcons.get(planet.getPlanetId()), null);
                    iconDrawable.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.ghostPlanetsICOColor));
                    final int visualRadius = (int) (radius * 0.06);

                    // Icon ids above 3 move down by one, so ids 3 and 4 share a ring. For example,
                    // with radius 470, innerRadius is 423 and signInnerRadius is 94. If the icon
                    // map held 12 entries, id 5 would get order 4 and a radius of 94 + 4 × 329 /
                    // 12, about 203.7.
                    int iconVisualOrder = planet.getPlanetId();
                    if (iconVisualOrder > 3) {
                        iconVisualOrder--;
                    }
                    float drawRadius = signInnerRadius + iconVisualOrder * (innerRadius - signInnerRadius) * (1 / (float) planetIcons.size());

                    // Ids 11 and 12 sit on the inner sign circle itself, not on a ring of their
                    // own.
                    if (planet.getPlanetId() == 11 || planet.getPlanetId() == 12) {
                        drawRadius = innerRadius;
                    }
                    // The radius is recorded before the filter check. A hidden natal planet still
                    // gives its radius to the transit and aspect passes.
                    planetRadii.put(planet.getPlanetId(), drawRadius);

                    if (filter.uncheckedPlanetIdsSecondary.contains(planet.getPlanetId())) {
                        continue;
                    }

                    int planetIconX = (int) (drawRadius * Math.cos(Math.toRadians(-angle)) - visualRadius / 2);
                    int planetIconY = (int) (drawRadius * Math.sin(Math.toRadians(-angle)) - visualRadius / 2);
                    iconDrawable.setBounds(planetIconX, planetIconY, planetIconX + visualRadius, planetIconY + visualRadius);
                    iconDrawable.draw(canvas);

                    float lineX = innerRadius * (float) Math.cos(Math.toRadians(-angle));
                    float lineY = innerRadius * (float) Math.sin(Math.toRadians(-angle));

                    paint.setColor(ContextCompat.getColor(getContext(), R.color.ghostPlanetsICOColor));
                    // A line runs from the inner circle inward, to 1.12 times the icon's radius.
                    // When that point would lie on or beyond the inner circle, as for ids 11 and
                    // 12 where it is 1.12 × innerRadius, the line stops at 0.96 of innerRadius, so
                    // it still points inward.
                    float lineEnd = 1.12f * drawRadius;
                    if (innerRadius > lineEnd) {
                        canvas.drawLine(lineX, lineY, lineEnd * (float) Math.cos(Math.toRadians(-angle)), lineEnd * (float) Math.sin(Math.toRadians(-angle)), paint);
                    } else {
                        canvas.drawLine(lineX, lineY, 0.96f * innerRadius * (float) Math.cos(Math.toRadians(-angle)), 0.96f * innerRadius * (float) Math.sin(Math.toRadians(-angle)), paint);
                    }
                }
            }

            // House cusp lines
            if (this.model.natalHouses.size() == 12) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.whiteText));
                for (Map.Entry<Integer, Double> cusp : this.model.natalHouses.entrySet()) {
                    int numberOfHouse = cusp.getKey();
                    // This uses the same turn as the planets, so cusps line up with planet
                    // longitudes. Each cusp is a line across the band between the inner and outer
                    // sign circles.
                    double angle = (cusp.getValue() + 180) % 360;
                    canvas.drawLine(innerRadius * (float) Math.cos(Math.toRadians(-angle)),
                            innerRadius * (float) Math.sin(Math.toRadians(-angle)),
                            radius * (float) Math.cos(Math.toRadians(-angle)),
                            radius * (float) Math.sin(Math.toRadians(-angle)), paint);
                    VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getContext().getResources(), (int) signIconIds.get(numberOfHouse), null);
                    iconDrawable.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.whiteText));
                    final int visualRadius = (int) (radius * 0.08);
                    // The icon's centre lies just outside the outer ring, at radius less 2 percent
                    // plus the icon width. For example, with radius 470 and a width of 37, it is
                    // 470 − 9.4 + 37, about 497.6, from the centre.
                    int planetIconX = (int) ((float) (visualRadius + radius - (radius * 0.02)) * Math.cos(Math.toRadians(-angle)) - visualRadius / 2);
                    int planetIconY = (int) ((float) (visualRadius + radius - (radius * 0.02)) * Math.sin(Math.toRadians(-angle)) - visualRadius / 2);
                    iconDrawable.setBounds(planetIconX, planetIconY, planetIconX + visualRadius, planetIconY + visualRadius);
                    iconDrawable.draw(canvas);
                }
            }

            // Transit icons use the ring radius recorded for the same id in the natal pass. A
            // transit planet therefore shares its natal counterpart's ring and differs from it
            // only in angle and in planet colour.
            for (Planet planet : this.model.transitPlanets) {

                if (planetIcons.containsKey(planet.getPlanetId())) {
                    if (!filter.uncheckedPlanetIdsPrimary.contains(planet.getPlanetId())) {
                        float angle = (planet.getLongitude() + 180) % 360;
                        VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(getContext().getResources(), (int) planetIcons.get(planet.getPlanetId()), null);
                        iconDrawable.mutate().setTint(ContextCompat.getColor(getBaseContext(), (int) planetColors.get(planet.getPlanetId())));
                        final int visualRadius = (int) (radius * 0.06);

                        // This unboxes the stored value. It expects the natal pass of this same
                        // draw to have stored a radius for this id.
                        float drawRadius = ((float) (planetRadii.get(planet.getPlanetId())));

                        int planetIconX = (int) (drawRadius * Math.cos(Math.toRadians(-angle)) - visualRadius / 2);
                        int planetIconY = (int) (drawRadius * Math.sin(Math.toRadians(-angle)) - visualRadius / 2);
                        iconDrawable.setBounds(planetIconX, planetIconY, planetIconX + visualRadius, planetIconY + visualRadius);
                        iconDrawable.draw(canvas);

                        float lineX = innerRadius * (float) Math.cos(Math.toRadians(-angle));
                        float lineY = innerRadius * (float) Math.sin(Math.toRadians(-angle));

                        paint.setColor(ContextCompat.getColor(getContext(), (int) planetColors.get(planet.getPlanetId())));

                        float lineEnd = drawRadius * 1.12f;
                        if (innerRadius > lineEnd) {
                            canvas.drawLine(lineX, lineY, lineEnd * (float) Math.cos(Math.toRadians(-angle)), lineEnd * (float) Math.sin(Math.toRadians(-angle)), paint);
                        } else {
                            canvas.drawLine(lineX, lineY, 0.96f * innerRadius * (float) Math.cos(Math.toRadians(-angle)), 0.96f * innerRadius * (float) Math.sin(Math.toRadians(-angle)), paint);
                        }
                    }
                }
            }

            // Dieleuseis lines
            for (Dieleusi dieleusi : this.model.aspects) {

                // An aspect is drawn only when both planets have icons and neither is hidden. The
                // first planet is checked against the transit filter and the second against the
                // natal filter.
                if (planetIcons.containsKey(dieleusi.getSecondPlanet().getPlanetId()) && planetIcons.containsKey(dieleusi.getFirstPlanet().getPlanetId())) {
                    if (filter.uncheckedPlanetIdsPrimary.contains(dieleusi.getFirstPlanet().getPlanetId())
                    || filter.uncheckedPlanetIdsSecondary.contains(dieleusi.getSecondPlanet().getPlanetId())
                    ) {
                        continue;
                    }

                    float mainAngle = (dieleusi.getFirstPlanet().getLongitude() + 180) % 360;
                    final float mainF1X = (float) Math.cos(Math.toRadians(-mainAngle));
                    final float mainF1Y = (float) Math.sin(Math.toRadians(-mainAngle));

                    float mainAngle2 = (dieleusi.getSecondPlanet().getLongitude() + 180) % 360;
                    final float mainF2X = (float) Math.cos(Math.toRadians(-mainAngle2));
                    final float mainF2Y = (float) Math.sin(Math.toRadians(-mainAngle2));

                    // A new paint is made for each aspect, so the dashes and thin stroke do not
                    // leak into the shared paint used for the title. The colour comes from the
                    // aspect type with alpha set to 220 of 255. Dashes are 10 on and 20 off.
                    Paint aspectPaint = new Paint();
                    aspectPaint.setStrokeWidth(1);
                    int color = app.getOpsiColor(dieleusi.getAspectType());
                    int newColor = ColorUtils.setAlphaComponent(color, 220);
                    aspectPaint.setColor(newColor);
                    aspectPaint.setStyle(Paint.Style.STROKE);
                    aspectPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

                    // Both ends sit at 0.9 of their planet's ring radius, just inside the icons.
                    // The control point at the centre bends each curve toward the middle of the
                    // chart.
                    float planet1Radius = ((float) (planetRadii.get(dieleusi.getFirstPlanet().getPlanetId()))) * 0.9f;
                    final float f1X = planet1Radius * mainF1X;
                    final float f1Y = planet1Radius * mainF1Y;
                    float planet2Radius = ((float) (planetRadii.get(dieleusi.getSecondPlanet().getPlanetId()))) * 0.9f;
                    final float f2X = planet2Radius * mainF2X;
                    final float f2Y = planet2Radius * mainF2Y;
                    Path path = new Path();
                    path.moveTo(f1X, f1Y);
                    path.quadTo(0, 0, f2X, f2Y);
                    canvas.drawPath(path, aspectPaint);
                }
            }

            // Title
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(46);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.grayedText));
            // The date is formatted in UTC from the activity's current calendar and centred 128
            // units below the outer ring. Once a date is picked, this shows the new day even
            // before its model arrives.
            DateFormat titleFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
            titleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDate = titleFormat.format(calendar.getTime());
            canvas.drawText(currentDate, -paint.measureText(currentDate) / 2, radius + 128, paint);
            // The restore matches the save at the top, so the pan and zoom transform does not
            // build up across draws.
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Let the ScaleGestureDetector inspect all events.
            scaleDetector.onTouchEvent(ev);

            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Coordinates are divided by scale, so the pan moves in the same units as
                    // offsetX and offsetY. With this, at zoom 2 the chart follows the finger
                    // instead of moving twice as far.
                    final float x = ev.getX() / scale;
                    final float y = ev.getY() / scale;
                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    try {
                        // If activePointerId matches no pointer, findPointerIndex returns -1 and
                        // getX throws. The catch then drops that one move event.
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex) / scale;
                        final float y = ev.getY(pointerIndex) / scale;
                        // The last touch point is still updated during a pinch. Otherwise the
                        // first drag after the pinch would jump by the distance the fingers moved
                        // while zooming.
                        if (!scaleDetector.isInProgress()) {
                            // Only move if the ScaleGestureDetector isn't processing a scale action
                            final float dx = x - lastTouchX;
                            final float dy = y - lastTouchY;
                            offsetX += dx;
                            offsetY += dy;
                            invalidate();
                        }
                        lastTouchX = x;
                        lastTouchY = y;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // This gets the index of the pointer that lifted. If it was the one driving
                    // the pan, the other index (0 or 1) takes over and its position becomes the
                    // new start, so the chart does not jump.
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = ev.getX(newPointerIndex) / scale;
                        lastTouchY = ev.getY(newPointerIndex) / scale;
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // After the last finger lifts there is no active pointer. The next ACTION_DOWN
                    // sets one again.
                    activePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = INVALID_POINTER_ID;
                    break;
                }

                default:
                    break;
            }

            // Every event is consumed, so this view keeps receiving the rest of each gesture.
            return true;
        }
    }
}
