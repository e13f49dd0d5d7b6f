/*
 * Builds a chart model in the background that compares planet positions on a chosen day against
 * the natal chart of the activity's person, and collects the aspects it finds, tightest first.
 * onPreExecute shows the progress bar and doInBackground calls buildModel off the main thread.
 * onPostExecute delivers the result only if the activity's calendar still matches this task's
 * date, so a task started for an earlier choice cannot overwrite a newer one. buildModel reads
 * activity.person from the background thread.
 */
package astro.com.synastry.PersonalXartis;

import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Opsi;
import astro.com.synastry.MyModels.Planet;
import astro.com.synastry.MyModels.XartisModel;
import astro.com.synastry.Persons.PersonModel;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.MySwissEphemeris;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class GetXartisDataTask extends AsyncTask<Void, Void, XartisModel> {

    private final AstroApplication app;
    private final XartisTwraActivity activity;
    private final Calendar date;

    public GetXartisDataTask(AstroApplication application, XartisTwraActivity xartisTwraActivity, Calendar day)
    {
        app = application;
        activity = xartisTwraActivity;
        date = day;
    }
    public XartisModel buildModel(Calendar day){
            XartisModel model = new XartisModel();

            // For today's date, the current moment in UTC replaces the passed calendar, so
            // transits reflect the present time. Any other day is used exactly as given.
            Calendar date = MyStaticCommon.isSameDay(day, Calendar.getInstance()) ? Calendar.getInstance(TimeZone.getTimeZone("UTC")):day;
            PersonModel person = activity.person;
            // Both the transit and natal calculations use the person's longitude and latitude.
            MySwissEphemeris transitEphemeris = new MySwissEphemeris(app, date, person.longitude, person.latitude);
            transitEphemeris.calculate();

            // Copies the birth instant into a UTC calendar. The milliseconds are unchanged; only
            // the calendar's time zone differs.
            Calendar birthCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            birthCalendar.setTimeInMillis(activity.person.getCalendar().getTimeInMillis());
            MySwissEphemeris natalEphemeris = new MySwissEphemeris(app, birthCalendar, person.longitude, person.latitude);
            natalEphemeris.calculate();

            try {
                model.transitPlanets.addAll(transitEphemeris.getFilteredPlanets());
                // natalPlanets and natalHouses come from the birth chart, transitPlanets from the chosen
                // date.
                model.natalPlanets.addAll(natalEphemeris.getPlanets());
                model.natalHouses = natalEphemeris.getHouses();
                Boolean moonOpsi = app.prefs.getBoolean("moonOpsi", false);
                for (Planet transitPlanet : model.transitPlanets) {
                    // Planet id 10 is skipped unless the moonOpsi preference is true, which
                    // defaults to false.
                    if(transitPlanet.getPlanetId()== 10 && !moonOpsi) continue;
                    for (Planet radioPlanet : model.natalPlanets) {
                        // The distance is computed once per transit–natal pair and shared by every
                        // Opsi. Each Opsi returns null when it does not match, and matches without
                        // explanations are dropped.
                        float distance = MyStaticCommon.angularDistance(transitPlanet.getLongitude(), radioPlanet.getLongitude());
                        // Several Opsi entries may match the same pair, each adding its own
                        // aspect.
                        for (Opsi opsi : app.opsis) {
                            Dieleusi dieleusi = opsi.findTransit(transitPlanet, radioPlanet, distance, app);
                            if(dieleusi!=null && dieleusi.getExplanations().size()>0)
                                model.aspects.add(dieleusi);
                        }
                    }
                }
            }
            catch (Exception e){
                // An exception leaves the model partly filled, and it is still sorted and
                // returned.
                e.printStackTrace();
            }
            // Sorting ascending by orb puts the closest aspects first.
            Collections.sort(model.aspects, new Comparator<Dieleusi>() {
                @Override
                public int compare(Dieleusi o1, Dieleusi o2) {
                    return Double.compare(o1.getOrb(), o2.getOrb());
                }
            });
            return model;
        }

        @Override
        protected XartisModel doInBackground(Void... voids)
        {
            return buildModel(date);
        }

        @Override
        protected void onPostExecute(XartisModel xartisModel)
        {
            super.onPostExecute(xartisModel);
            // Calendar.compareTo compares instants in milliseconds. If the dates differ, the
            // result is discarded and the progress bar is left for the matching task to hide.
            if(activity.calendar.compareTo(date)==0) {
                activity.setXartisModel(xartisModel);
                activity.progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            activity.progressBar.setVisibility(View.VISIBLE);
        }
}
