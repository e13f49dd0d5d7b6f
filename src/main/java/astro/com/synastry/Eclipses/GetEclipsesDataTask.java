/*
 * Computes one year's eclipses off the main thread and hands them to EclipsesActivity.
 * onPreExecute shows the progress bar, doInBackground builds an EclipsesSwissEphimeris for the
 * year, and onPostExecute passes the result to showEclipses before hiding the bar.
 */
package astro.com.synastry.Eclipses;

import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Eclipses.models.EclipsesModel;

public class GetEclipsesDataTask  extends AsyncTask<Void, Void, EclipsesModel> {
    private final EclipsesActivity activity;
    private final AstroApplication app;
    private int year;

    public GetEclipsesDataTask(AstroApplication app, EclipsesActivity activity, int year) {
        this.app = app;
        this.activity = activity;
        this.year = year;
    }

    @Override
    protected EclipsesModel doInBackground(Void... aVoid) {
        // A new calculator per task means tasks running side by side on the thread pool share no
        // SwissEph instance.
        EclipsesSwissEphimeris eclipsesSwissEphimeris =
                new EclipsesSwissEphimeris(app, year);
        return eclipsesSwissEphimeris.computeEclipses();
    }

    @Override
    protected void onPostExecute(EclipsesModel eclipsesModel) {
        super.onPostExecute(eclipsesModel);
        activity.showEclipses(eclipsesModel);
        activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressBar.setVisibility(View.VISIBLE);
    }
}
