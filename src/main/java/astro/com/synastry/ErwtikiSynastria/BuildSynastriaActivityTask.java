/*
 * Builds a synastry chart off the main thread from the two birth dates and places held by the
 * search activity, then opens the result screen with it. Both charts are computed with the Swiss
 * Ephemeris wrapper, every planet of the first chart is compared with every planet of the second
 * against each known aspect type, and matches that carry explanations are kept, tightest orb
 * first. The search activity's progress bar is shown before the work and hidden after it. Any
 * exception during the build yields a null result and no result screen.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.LatLng;
import astro.com.synastry.MyModels.MySearchPlaceModel;
import astro.com.synastry.MyModels.Opsi;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.SynastryModel;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.MySwissEphemeris;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class BuildSynastriaActivityTask extends AsyncTask<String, String, SynastryModel> {
    private final AstroApplication app;
    /**
     * Source of the places, calendars and progress bar; a missing calendar throws inside the build
     * and so ends with no result screen.
     */
    private final SynastriaSearchActivity searchActivity;

    public BuildSynastriaActivityTask(AstroApplication app, SynastriaSearchActivity searchActivity) {
        this.app = app;
        this.searchActivity = searchActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread, so the progress bar can be touched here.
        searchActivity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected SynastryModel doInBackground(String... params) {

        final SynastryModel synastry = new SynastryModel();
        final List<Dieleusi> mSynastryList = new ArrayList<>();
        // The stored birthplace, or 0,0 when none is saved, stands in for either chart that has no
        // place (picked, or the saved person's).
        final float birthplaceLat = app.prefs.getFloat("birthplaceLat", 0.0f);
        final float birthplaceLong = app.prefs.getFloat("birthplaceLong", 0.0f);
        LatLng latLngUser = new LatLng(birthplaceLat, birthplaceLong),
                latLngAsker = new LatLng(birthplaceLat, birthplaceLong);

        MySearchPlaceModel firstPlace = searchActivity.firstPlace;
        if (firstPlace != null) {
            latLngUser = new LatLng(firstPlace.latitude, firstPlace.longitude);
        }
        MySearchPlaceModel secondPlace = searchActivity.secondPlace;
        if (secondPlace != null) {
            latLngAsker = new LatLng(secondPlace.latitude, secondPlace.longitude);
        }
        try {
            // The wall-clock fields of firstCalendar are re-read in the zone of the chosen place,
            // so the same clock time maps to that location's instant, to the whole minute.
            TimeZone timeZone = TimeZone.getTimeZone(MyStaticCommon.fetchTimeZoneId(
                    (float) latLngUser.latitude, (float) latLngUser.longitude));
            Calendar natalCalendar = Calendar.getInstance(timeZone);
            natalCalendar.clear();

            natalCalendar.set(Calendar.YEAR,
                    searchActivity.firstCalendar.get(Calendar.YEAR));
            natalCalendar.set(Calendar.MONTH,
                    searchActivity.firstCalendar.get(Calendar.MONTH));
            natalCalendar.set(Calendar.DAY_OF_MONTH,
                    searchActivity.firstCalendar.get(Calendar.DAY_OF_MONTH));
            natalCalendar.set(Calendar.HOUR_OF_DAY,
                    searchActivity.firstCalendar.get(Calendar.HOUR_OF_DAY));
            natalCalendar.set(Calendar.MINUTE,
                    searchActivity.firstCalendar.get(Calendar.MINUTE));

            // Only the instant is carried over; the ephemeris receives it expressed in UTC fields.
            Calendar calendarUTCUser = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarUTCUser.setTimeInMillis(natalCalendar.getTimeInMillis());


            // Same re-reading for the second chart, in the zone of its own place.
            timeZone = TimeZone.getTimeZone(MyStaticCommon.fetchTimeZoneId(
                    (float) latLngAsker.latitude, (float) latLngAsker.longitude));
            Calendar askerCalendar = Calendar.getInstance(timeZone);
            askerCalendar.clear();

            askerCalendar.set(Calendar.YEAR,
                    searchActivity.secondCalendar.get(Calendar.YEAR));
            askerCalendar.set(Calendar.MONTH,
                    searchActivity.secondCalendar.get(Calendar.MONTH));
            askerCalendar.set(Calendar.DAY_OF_MONTH,
                    searchActivity.secondCalendar.get(Calendar.DAY_OF_MONTH));
            askerCalendar.set(Calendar.HOUR_OF_DAY,
                    searchActivity.secondCalendar.get(Calendar.HOUR_OF_DAY));
            askerCalendar.set(Calendar.MINUTE,
                    searchActivity.secondCalendar.get(Calendar.MINUTE));

            Calendar calendarUTCAsker = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarUTCAsker.setTimeInMillis(askerCalendar.getTimeInMillis());

            // Longitude is passed before latitude; each ephemeris is calculated before its planets
            // and houses are read.
            MySwissEphemeris mSwissEphemerisUser = new MySwissEphemeris(app,
                    calendarUTCUser, latLngUser.longitude, latLngUser.latitude);
            mSwissEphemerisUser.calculate();
            MySwissEphemeris mSwissEphemerisAsker = new MySwissEphemeris(app,
                    calendarUTCAsker, latLngAsker.longitude, latLngAsker.latitude);
            mSwissEphemerisAsker.calculate();

            List<Planet> pendingUser = mSwissEphemerisUser.getPlanets();
            List<Planet> pendingAsker = mSwissEphemerisAsker.getPlanets();
            float distance;

            for (Planet planetUser : pendingUser) {
                for (Planet planetSynastry : pendingAsker) {
                    // The distance is computed once per planet pair and shared by every aspect
                    // type tested.
                    distance = MyStaticCommon.angularDistance(planetUser.getLongitude(), planetSynastry.getLongitude());
                    for (Opsi opsi : app.opsis) {
                        Dieleusi dieleusi = opsi.findSynastry(planetUser, planetSynastry, distance, app);
                        // A match with no explanations is dropped, so every listed aspect has text
                        // to show on the explanation screen.
                        if (dieleusi != null && dieleusi.getExplanations().size() > 0) {
                            mSynastryList.add(dieleusi);
                        }
                    }
                }
            }

            Collections.sort(mSynastryList, new Comparator<Dieleusi>() {
                @Override
                public int compare(Dieleusi o1, Dieleusi o2) {
                    // Ascending absolute orb puts exact aspects first whatever the sign: orbs 1.2
                    // and -0.5 sort as -0.5 then 1.2.
                    return Double.compare(Math.abs(o1.getOrb()), Math.abs(o2.getOrb()));
                }
            });

            // The model is filled only after all steps succeed, so a failure returns null rather
            // than a partly filled chart.
            synastry.userPlanets.addAll(pendingUser);
            synastry.askerPlanets.addAll(pendingAsker);
            synastry.userHouses = mSwissEphemerisUser.getHouses();
            synastry.askerHouses = mSwissEphemerisAsker.getHouses();
            synastry.aspects.addAll(mSynastryList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return synastry;
    }

    @Override
    protected void onPostExecute(SynastryModel synastry) {
        super.onPostExecute(synastry);
        searchActivity.progressBar.setVisibility(View.INVISIBLE);
        // A failed build opens no result screen.
        if (synastry == null) return;

        Intent intent = new Intent(searchActivity, SynastriaResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The whole model travels as an intent extra under "synastryModel", so SynastryModel has
        // to be Serializable or Parcelable for putExtra to accept it.
        intent.putExtra("synastryModel", synastry);
        searchActivity.startActivity(intent);

    }
}
