/*
 * Computes a person's synastry result for one date off the UI thread, then hands it to the person
 * screen. The progress bar is shown before the work starts. When the date is today, the chart and
 * calendar data held on the activity's person are also copied into the stored persons list and
 * saved. On completion the result is shown in the first two pager fragments. This happens only if
 * the activity is still on the same day the task was started for.
 */
package astro.com.synastry.Persons;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.Main.FragmentFuture.FragmentFuture;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.tools.MyStaticCommon;
import astro.com.synastry.tools.Saving;

import java.util.Calendar;
import java.util.List;

// Asynchronous task to get chart and calendar for person
public class GetPersonTask extends AsyncTask<String, String, OuranosModel> {
    private final AstroApplication app;
    private final PersonActivity personActivity;
    /**
     * The day being computed; it is compared with `personActivity.calendarDay` when the task ends.
     */
    private Calendar date;
    private FragmentCurrent currentFragment;
    private FragmentFuture futureFragment;

    public GetPersonTask(AstroApplication app, PersonActivity personActivity, Calendar date) {
        this.app = app;
        this.personActivity = personActivity;
        this.date = date;
    }

    @Override
    protected OuranosModel doInBackground(String... params) {
        // Compute chart and calendar for person
        OuranosModel result = this.app.computeSynastry(personActivity.person, date);
        // Only today's result is persisted, so browsing other days never overwrites the stored
        // chart.
        if (DateUtils.isToday(date.getTimeInMillis())) {
            // Save chart and calendar for person
            List personList = Saving.loadPersons(this.app);
            for (Object o: personList) {
                PersonModel p = (PersonModel)o;
                // Stored persons are matched by id, and the chart, related persons, stale flag and
                // calendar are copied over.
                if (p.personId == personActivity.person.personId) {
                    p.chart = personActivity.person.chart;
                    p.relatedPersons = personActivity.person.relatedPersons;
                    p.calendarStale = personActivity.person.calendarStale;
                    p.calendar = personActivity.person.calendar;
                }
            }
            Saving.savePersons(this.app, personList);
        }
        // The result is set on the activity from the background thread, before `onPostExecute`
        // runs.
        this.personActivity.ouranos = result;
        return result;
    }

    @Override
    protected void onPostExecute(OuranosModel result) {
        super.onPostExecute(result);
        // If the user moved to another day while this ran, the result is dropped and the progress
        // bar stays as it is.
        if (MyStaticCommon.isSameDay(this.date, this.personActivity.calendarDay)) {
            // Update View
            this.personActivity.progressBar.setVisibility(View.GONE);
            // The pager is expected to hold the current-day fragment at index 0 and the future
            // fragment at index 1; the casts fail otherwise.
            currentFragment = (FragmentCurrent) this.personActivity.pagerAdapter.getItem(0);
            futureFragment = (FragmentFuture) this.personActivity.pagerAdapter.getItem(1);

            currentFragment.model = result;
            currentFragment.bindData();
            futureFragment.model = result;
            futureFragment.refreshAdapters();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before `doInBackground`, so the bar is visible for the whole
        // computation.
        this.personActivity.progressBar.setVisibility(View.VISIBLE);
    }
}
