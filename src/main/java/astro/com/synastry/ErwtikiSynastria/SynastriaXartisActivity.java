/*
 * Draws a synastry chart for the SynastryModel passed in the launching intent, and lets the user
 * pan it with one finger and pinch to zoom it. onCreate reads the model, sets up the toolbar and
 * calls showChart, which inserts a MyView and sets the starting pan offset and zoom. MyView draws
 * everything around a centre at (0,0) and uses the canvas transform to place it: zoom scales about
 * the view's pivot, and offsetX/offsetY then translate the origin. Those values and the last touch
 * position are fields of the activity, shared by the view's drawing, its touch handler and its
 * scale listener, so a change made by one shows on the next invalidate.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.SynastryModel;
import astro.com.synastry.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynastriaXartisActivity extends AppCompatActivity {
    /**
     * Zoom factor used by onDraw. Each pinch step in ScaleListener multiplies it, and the result
     * is kept between 0.1 and 5. Touch positions are divided by it so panning follows the finger.
     */
    private float zoom = 1.0f;
    /**
     * Created by MyView's constructor, so it stays null until showChart has built the view.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Canvas translation in unscaled chart units. onDraw translates after scaling, so a shift of
     * 50 here moves the chart 100 pixels at zoom 2.
     */
    private float offsetX, offsetY;
    /**
     * Previous pointer position, already divided by zoom, used to turn each move event into a
     * delta.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Id of the pointer that drives panning. ACTION_DOWN sets it, ACTION_POINTER_UP may hand it to
     * another finger, and ACTION_UP or ACTION_CANCEL set it to -1.
     */
    private int activePointerId = 0xDEADBEEF;

    private LinearLayout container;
    private AstroApplication application;
    private SynastryModel synastryModel;

    /**
     * Loader that showChart hides once the chart view has been added.
     */
    public ProgressBar progressBar;

    /**
     * Inner, non-static view, so it can read and write the activity's zoom, offsets, touch state
     * and application directly.
     */
    public class MyView extends View {

        /**
         * One Paint is reused for the fill, circles, ticks, spokes and planet and house lines.
         * Each section sets its own colour and stroke width before drawing, so reordering sections
         * can carry a colour or width over.
         */
        final Paint paint;

        private final SynastryModel chartModel;

        /**
         * Ring radius of each drawn planet, keyed by planet id. The planet loops in onDraw fill
         * it, and the aspect loop later in the same pass reads it.
         */
        private final HashMap<Integer, Float> planetRadii = new HashMap<>();

        /**
         * Map planet ids to icon and colour resources, and house numbers 1 to 12 to icons. A
         * planet, and any aspect using it, is drawn only when its id is a key in planetIconIds.
         */
        private final HashMap<Integer, Integer> planetIconIds, planetColorIds, houseIconIds;
        /**
         * Ordered by sign from Aries at index 0, matching the twelve 30-degree sectors that onDraw
         * walks.
         */
        final int[] signIconIds = {
                R.drawable.sign_aries, R.drawable.sign_taurus, R.drawable.sign_gemini, R.drawable.sign_cancer, R.drawable.sign_leo, R.drawable.sign_virgo,
                R.drawable.sign_libra, R.drawable.sign_scorpio, R.drawable.sign_sagittarius, R.drawable.sign_capricorn, R.drawable.sign_aquarius, R.drawable.sign_pisces
        };

        /**
         * Builds the lookup maps once, so onDraw only reads them.
         */
        public MyView(Context context, SynastryModel chartModel) {
            super(context);

            this.chartModel = chartModel;
            this.paint = new Paint();

            this.planetIconIds = new HashMap<>();
            // Id 3 has no entry, so planets with that id are not drawn, and onDraw shifts ids
            // above 3 down one ring.
            this.planetIconIds.put(0, R.drawable.planet_ascendant);
            this.planetIconIds.put(1, R.drawable.planet_sun);
            this.planetIconIds.put(2, R.drawable.planet_moon);
            this.planetIconIds.put(4, R.drawable.planet_jupiter);
            this.planetIconIds.put(5, R.drawable.planet_venus);
            this.planetIconIds.put(6, R.drawable.planet_midheaven);
            this.planetIconIds.put(7, R.drawable.planet_neptune);
            this.planetIconIds.put(8, R.drawable.planet_pluto);
            this.planetIconIds.put(9, R.drawable.planet_north_node);
            this.planetIconIds.put(10, R.drawable.planet_lilith_north);
            this.planetIconIds.put(11, R.drawable.planet_vertex);

            this.planetColorIds = new HashMap<>();
            this.planetColorIds.put(0, R.color.col_planet_ascendant);
            this.planetColorIds.put(1, R.color.col_planet_sun);
            this.planetColorIds.put(2, R.color.col_planet_moon);
            this.planetColorIds.put(4, R.color.col_planet_jupiter);
            this.planetColorIds.put(5, R.color.col_planet_venus);
            this.planetColorIds.put(6, R.color.col_planet_midheaven);
            this.planetColorIds.put(7, R.color.col_planet_neptune);
            this.planetColorIds.put(8, R.color.col_planet_pluto);
            this.planetColorIds.put(9, R.color.col_planet_north_node);
            this.planetColorIds.put(10, R.color.col_planet_lilith_north);
            this.planetColorIds.put(11, R.color.col_planet_vertex);

            this.houseIconIds = new HashMap<>();
            this.houseIconIds.put(1, R.drawable.house_1);
            this.houseIconIds.put(2, R.drawable.house_2);
            this.houseIconIds.put(3, R.drawable.house_3);
            this.houseIconIds.put(4, R.drawable.house_4);
            this.houseIconIds.put(5, R.drawable.house_5);
            this.houseIconIds.put(6, R.drawable.house_6);
            this.houseIconIds.put(7, R.drawable.house_7);
            this.houseIconIds.put(8, R.drawable.house_8);
            this.houseIconIds.put(9, R.drawable.house_9);
            this.houseIconIds.put(10, R.drawable.house_10);
            this.houseIconIds.put(11, R.drawable.house_11);
            this.houseIconIds.put(12, R.drawable.house_12);

            // Stored in the activity field that onTouchEvent reads, so each new MyView replaces
            // the detector.
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // Paired with the restore at the end, so the zoom and pan transform does not persist
            // beyond this draw.
            canvas.save();

            // Apply zoom
            canvas.scale(zoom, zoom, getPivotX(), getPivotY());

            // Apply pan
            canvas.translate(offsetX, offsetY);

            // Margin in pixels between the outer circle and the nearer view edge, leaving room for
            // the house icons drawn outside that circle.
            int distance = 70;

            // Ring radii follow the smaller view side. On a 1080 by 1920 view the radius is 540 -
            // 70 = 470, the degree ring is at 423 and the central circle at 94.
            float radius = (getWidth() < getHeight() ? getWidth() : getHeight()) / 2.0f - distance;
            float innerRadius = radius * 0.90f;
            float centralRadius = radius * 0.20f;

            paint.setColor(ContextCompat.getColor(getContext(), R.color.col_chart_fill));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setAntiAlias(true);

            // drawPaint covers the whole clip, not only the circle, so the area around the chart
            // gets the fill colour too.
            canvas.drawPaint(paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);

            paint.setColor(ContextCompat.getColor(getContext(), R.color.col_chart_border));
            // Circles are centred at (0,0); the translation by offsetX and offsetY puts that point
            // on screen.
            canvas.drawCircle(0, 0, radius, paint);
            canvas.drawCircle(0, 0, innerRadius, paint);
            canvas.drawCircle(0, 0, centralRadius, paint);

            float l = innerRadius * 0.97f;

            paint.setColor(ContextCompat.getColor(getContext(), R.color.col_chart_grades));
            paint.setStrokeWidth(2);
            // Draws one tick per degree inward from innerRadius. Ticks are 6% long every 10
            // degrees, 4% every 5 degrees and 3% otherwise. Angles are negated because screen y
            // grows downward, so degrees run counterclockwise.
            for (int i = 0; i < 360; i++) {
                if(i % 10 == 0){
                    l = innerRadius * 0.94f;
                }
                else if(i % 5 == 0){
                    l = innerRadius * 0.96f;
                }
                else{
                    l = innerRadius * 0.97f;
                }

                canvas.drawLine(innerRadius * (float)Math.cos(Math.toRadians(-i)), innerRadius * (float)Math.sin(Math.toRadians(-i)), l * (float)Math.cos(Math.toRadians(-i)), l * (float)Math.sin(Math.toRadians(-i)), paint);
            }

            paint.setColor(ContextCompat.getColor(getContext(), R.color.col_chart_border));
            paint.setStrokeWidth(4);
            int signIndex = 0;
            // Draws twelve spokes from the central circle to the outer circle, each followed by
            // the sign icon for its sector. signIndex walks 0 to 11 in step with i.
            for (int i = 0; i < 360; i+=30){
                canvas.drawLine(centralRadius * (float)Math.cos(Math.toRadians(-i)), centralRadius * (float)Math.sin(Math.toRadians(-i)), radius * (float)Math.cos(Math.toRadians(-i)), radius * (float)Math.sin(Math.toRadians(-i)), paint);

                VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), this.signIconIds[signIndex++], null);
                // mutate keeps the tint from spreading to other drawables built from the same
                // resource.
                icon.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.col_chart_icons));

                // Icons are sized relative to the radius so they scale with the view; at radius
                // 470 this gives 47 pixels.
                int size = (int)(radius * 0.10);

                // Sign icons sit halfway between the outer circle and the degree ring.
                l = (radius + innerRadius) / 2;
                // The extra -15 puts the icon in the middle of its 30 degree sector, and -180 puts
                // Aries on the left, where the planets put longitude 0. Subtracting size / 2
                // centres the bounds on that point.
                int x = (int) (l * Math.cos(Math.toRadians(-i-15-180)) - size / 2);
                int y = (int) (l * Math.sin(Math.toRadians(-i-15-180)) - size / 2);

                icon.setBounds(x, y, x + size, y + size);
                icon.draw(canvas);
            }

            // Width 2 carries over to the planet pointer lines and house cusp lines drawn below.
            paint.setStrokeWidth(2);
            for(Planet planet : this.chartModel.userPlanets){
                // Adding 180 places longitude 0 on the left, matching the sign icons. For example,
                // longitude 90 becomes 270 and, with the negated angle, lands at the bottom.
                float degrees = (planet.getLongitude() + 180) % 360;
                if(this.planetIconIds.containsKey(planet.getPlanetId())){
                    VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), this.planetIconIds.get(planet.getPlanetId()), null);
                    icon.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.col_pendingTransits));

                    int size = (int)(radius * 0.11);

                    int planetId = planet.getPlanetId();
                    // Closes the gap left by id 3 so the rings are consecutive. Ids 0 to 2 keep
                    // their index, and ids 4 to 11 become 3 to 10.
                    if(planetId > 3) planetId--;

                    // Each index steps out by a tenth of the band between the central circle and
                    // the degree ring. With 94 and 423, the Sun at index 1 sits at 126.9, and
                    // index 10 reaches 423, the degree ring itself.
                    float newR = (float)(centralRadius + (innerRadius - centralRadius) * 0.10 * planetId);

                    // Keyed by the unshifted id, which is how the aspect loop looks it up. User
                    // and asker planets with the same id store the same value.
                    this.planetRadii.put(planet.getPlanetId(), newR);

                    int x = (int) (newR * Math.cos(Math.toRadians(-degrees)) - size / 2);
                    int y = (int) (newR * Math.sin(Math.toRadians(-degrees)) - size / 2);
                    icon.setBounds(x, y, x + size, y + size);
                    icon.draw(canvas);

                    // The pointer line starts on the degree ring at the planet's true longitude.
                    float lineX = (float) Math.cos(Math.toRadians(-degrees)) * innerRadius;
                    float lineY = (float) Math.sin(Math.toRadians(-degrees)) * innerRadius;

                    paint.setColor(ContextCompat.getColor(getContext(), R.color.col_pendingTransits));
                    // The line runs inward to 20% beyond the icon's ring. When that would reach or
                    // pass the degree ring, it is cut to a short 4% mark instead. For example,
                    // index 8 sits at 357.2, and 357.2 * 1.2 = 428.6, which is past 423.
                    float lineEnd = newR * 1.20f;
                    if(innerRadius > lineEnd){
                        canvas.drawLine(lineX, lineY, (float)Math.cos(Math.toRadians(-degrees)) * lineEnd, lineEnd * (float)Math.sin(Math.toRadians(-degrees)), paint);
                    }
                    else{
                        lineEnd = innerRadius * 0.96f;
                        canvas.drawLine(lineX, lineY, (float)Math.cos(Math.toRadians(-degrees)) * lineEnd, lineEnd * (float)Math.sin(Math.toRadians(-degrees)), paint);
                    }
                }
            }

            // Uses the same placement as the user loop, but in the synastry colour. Both charts'
            // planets share rings by id and differ only in tint and longitude.
            for(Planet planet : this.chartModel.askerPlanets){
                float degrees = (planet.getLongitude() + 180) % 360;
                if(this.planetIconIds.containsKey(planet.getPlanetId())){
                    VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), this.planetIconIds.get(planet.getPlanetId()), null);
                    icon.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.col_pendingSynastry));

                    int size = (int)(radius * 0.11);

                    int planetId = planet.getPlanetId();
                    if(planetId > 3) planetId--;

                    float newR = (float)(centralRadius + (innerRadius - centralRadius) * 0.10 * planetId);

                    this.planetRadii.put(planet.getPlanetId(), newR);

                    int x = (int) (newR * Math.cos(Math.toRadians(-degrees)) - size / 2);
                    int y = (int) (Math.sin(Math.toRadians(-degrees)) * newR - size / 2);
                    icon.setBounds(x, y, x + size, y + size);
                    icon.draw(canvas);

                    float lineX = (float) Math.cos(Math.toRadians(-degrees)) * innerRadius;
                    float lineY = (float) Math.sin(Math.toRadians(-degrees)) * innerRadius;

                    paint.setColor(ContextCompat.getColor(getContext(), R.color.col_pendingSynastry));
                    float lineEnd = newR * 1.20f;
                    if(innerRadius > lineEnd){
                        canvas.drawLine(lineX, lineY, (float)Math.cos(Math.toRadians(-degrees)) * lineEnd, lineEnd * (float)Math.sin(Math.toRadians(-degrees)), paint);
                    }
                    else{
                        lineEnd = innerRadius * 0.96f;
                        canvas.drawLine(lineX, lineY, (float)Math.cos(Math.toRadians(-degrees)) * lineEnd, lineEnd * (float)Math.sin(Math.toRadians(-degrees)), paint);
                    }
                }
            }

            // House cusps are drawn only when exactly 12 are present. Each cusp is a line across
            // the band between the degree ring and the outer circle.
            if(this.chartModel.userHouses.size() == 12){
                paint.setColor(ContextCompat.getColor(getContext(), R.color.col_pendingTransits));

                for (Map.Entry<Integer, Double> house : this.chartModel.userHouses.entrySet()) {
                    // Uses the same 180 shift as the planets, so cusps line up with planet
                    // longitudes.
                    double degrees = (house.getValue() + 180) % 360;
                    canvas.drawLine(innerRadius * (float)Math.cos(Math.toRadians(-degrees)), innerRadius * (float)Math.sin(Math.toRadians(-degrees)), radius * (float)Math.cos(Math.toRadians(-degrees)), radius * (float)Math.sin(Math.toRadians(-degrees)), paint);

                    // Keys must be house numbers 1 to 12, since they select the icon from
                    // houseIconIds.
                    VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), this.houseIconIds.get(house.getKey()), null);
                    icon.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.col_pendingTransits));

                    int size = (int)(radius * 0.08);
                    // House icons sit just outside the outer circle. At radius 470 the size is 37,
                    // and the centre is 37 + 470 - 9.4 = 497.6 from the middle, within the 70
                    // pixel margin.
                    int x = (int) ((float)(size + radius - radius*0.02) * Math.cos(Math.toRadians(-degrees)) - size / 2);
                    int y = (int) ((float)(size + radius - radius*0.02) * Math.sin(Math.toRadians(-degrees)) - size / 2);

                    icon.setBounds(x, y, x + size, y + size);
                    icon.draw(canvas);
                }
            }

            // Repeats the user cusp drawing in the synastry colour. Because the asker icons are
            // drawn later, they are painted over nearby user icons.
            if(this.chartModel.askerHouses.size() == 12){
                paint.setColor(ContextCompat.getColor(getContext(), R.color.col_pendingSynastry));

                for (Map.Entry<Integer, Double> house : this.chartModel.askerHouses.entrySet()) {
                    double degrees = (house.getValue() + 180) % 360;
                    canvas.drawLine(innerRadius * (float)Math.cos(Math.toRadians(-degrees)), innerRadius * (float)Math.sin(Math.toRadians(-degrees)), radius * (float)Math.cos(Math.toRadians(-degrees)), radius * (float)Math.sin(Math.toRadians(-degrees)), paint);

                    VectorDrawableCompat icon = VectorDrawableCompat.create(getContext().getResources(), this.houseIconIds.get(house.getKey()), null);
                    icon.mutate().setTint(ContextCompat.getColor(getBaseContext(), R.color.col_pendingSynastry));

                    int size = (int)(radius * 0.08);
                    int x = (int) ((float)(size + radius - radius*0.02) * Math.cos(Math.toRadians(-degrees)) - size / 2);
                    int y = (int) ((float)(size + radius - radius*0.02) * Math.sin(Math.toRadians(-degrees)) - size / 2);

                    icon.setBounds(x, y, x + size, y + size);
                    icon.draw(canvas);
                }
            }

            // Draws an aspect only when both of its planets have icons, so its ends match drawn
            // planets.
            for(Dieleusi aspect: (List<Dieleusi>) this.chartModel.aspects){
                if(this.planetIconIds.containsKey(aspect.getSecondPlanet().getPlanetId()) && this.planetIconIds.containsKey(aspect.getFirstPlanet().getPlanetId())){
                    float degrees1 = (aspect.getFirstPlanet().getLongitude() + 180) % 360;
                    int x1 = (int) (innerRadius * Math.cos(Math.toRadians(-degrees1)));
                    int y1 = (int) (innerRadius * Math.sin(Math.toRadians(-degrees1)));

                    float degrees2 = (aspect.getSecondPlanet().getLongitude() + 180) % 360;
                    int x2 = (int) (innerRadius * Math.cos(Math.toRadians(-degrees2)));
                    int y2 = (int) (innerRadius * Math.sin(Math.toRadians(-degrees2)));

                    Paint aspectPaint = new Paint();

                    aspectPaint.setStrokeWidth(1);
                    // The colour comes from the application by aspect type, with alpha set to 220
                    // of 255.
                    aspectPaint.setColor(ColorUtils.setAlphaComponent(application.getOpsiColor(aspect.getAspectType()), 220));
                    aspectPaint.setStyle(Paint.Style.STROKE);
                    // Dashes are 10 pixels on and 20 off, starting at phase 0.
                    aspectPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

                    // Each end sits at 85% of its planet's ring radius, just inside the icon. get
                    // returns null for an id that no planet loop has stored, and unboxing that
                    // null throws.
                    float r = this.planetRadii.get(aspect.getFirstPlanet().getPlanetId()) * 0.85f;
                    float sx = r * (float) Math.cos(Math.toRadians(-degrees1));
                    float sy = r * (float) Math.sin(Math.toRadians(-degrees1));

                    // ex first holds the second planet's radius. ey is computed from it before ex
                    // is overwritten with the x coordinate, so these lines must stay in this
                    // order.
                    float ex = this.planetRadii.get(aspect.getSecondPlanet().getPlanetId()) * 0.85f;
                    float ey = ex * (float) Math.sin(Math.toRadians(-degrees2));
                    ex = ex * (float) Math.cos(Math.toRadians(-degrees2));

                    Path path = new Path();
                    path.moveTo(sx, sy);
                    // Putting the control point at the chart centre bends each curve toward the
                    // middle.
                    path.quadTo(0, 0, ex, ey);
                    canvas.drawPath(path, aspectPaint);
                }

            }

            // Undoes the save above.
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Let the ScaleGestureDetector inspect all events.
            scaleDetector.onTouchEvent(ev);

            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Dividing by zoom keeps deltas in chart units. At zoom 2, a 100 pixel finger
                    // move gives dx 50, which the scaled canvas turns back into 100 pixels.
                    final float x = ev.getX() / zoom;
                    final float y = ev.getY() / zoom;

                    lastTouchX = x;
                    lastTouchY = y;

                    // Save the ID of this pointer (in case of active dragging)
                    activePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    try {
                        // Find the index of the active pointer and fetch its position
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex) / zoom;
                        final float y = ev.getY(pointerIndex) / zoom;

                        // Calculate the distance moved
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;

                        // The chart does not pan while a pinch is in progress. The last position
                        // is still updated below, so the chart does not jump when the pinch ends.
                        if (!scaleDetector.isInProgress()) {
                            // Move the center point according to the translation
                            offsetX += dx;
                            offsetY += dy;
                            invalidate();
                        }

                        // Remember this touch position for the next move event
                        lastTouchX = x;
                        lastTouchY = y;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // -1 means no pointer drives panning until the next ACTION_DOWN.
                    activePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Takes the index of the lifted pointer from the action bits, which
                    // getActionMasked above strips.
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = ev.getX(newPointerIndex) / zoom;
                        lastTouchY = ev.getY(newPointerIndex) / zoom;
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }

            // Returning true keeps this view receiving the rest of the gesture's events.
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each step multiplies the zoom. For example, 4 times a factor of 1.5 gives 6,
                // which is then clamped to 5.
                zoom *= detector.getScaleFactor();
                zoom = Math.max(0.1f, Math.min(zoom, 5.0f));
                MyView.this.invalidate();
                return true;
            }
        }
    }

    /**
     * Must run after container and progressBar are found. The view goes in at index 0, the first
     * child of the layout. Both offsets are half the display width, so at zoom 1 the chart centre
     * sits that far in from the view's left and top edges.
     */
    public void showChart(){

        this.container.addView(new MyView(this.container.getContext(), this.synastryModel), 0);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int w = displaymetrics.widthPixels;
        this.offsetX = w / 2.0f;
        this.offsetY = w / 2.0f;
        this.zoom = 1.0f;
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the view can get aspect colours through getOpsiColor.
        this.application = (AstroApplication) this.getApplication();

        if(this.getIntent().getExtras() != null){
            this.synastryModel = (SynastryModel) this.getIntent().getSerializableExtra("synastryModel");
        }

        // Without a model, the activity finishes at once without setting a layout.
        if(this.synastryModel != null){
            setContentView(R.layout.activity_chart);
            Toolbar toolbar = findViewById(R.id.own_toolbar);
            setSupportActionBar(toolbar);

            this.getSupportActionBar().setTitle(R.string.synastryChart);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            this.container = findViewById(R.id.layoutChart);
            this.progressBar = findViewById(R.id.pbLoader);

            FloatingActionButton fabNow = findViewById(R.id.fab);
            // The layout's floating button is not used here, so it is hidden.
            fabNow.setVisibility(View.GONE);

            showChart();
        }
        else{
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button. Every item, handled or not,
            // returns true.
            super.onBackPressed();
        }
        return true;
    }
}
