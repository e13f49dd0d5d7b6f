/*
 * Computes one year's retrograde periods off the main thread and hands them to RetrogradeActivity.
 * onPreExecute shows the activity's progress bar. doInBackground builds a RetrogradeSwissEphimeris
 * for the year and runs computeRetrogrades. onPostExecute then runs back on the main thread,
 * passes the result to showRetrogrades and hides the bar.
 */
package astro.com.synastry.Retrograde;

import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Retrograde.models.RetrogradeModel;

public class GetRetrogradeDataTask extends AsyncTask<Void, Void, RetrogradeModel> {

    private final AstroApplication app;

    private final RetrogradeActivity activity;

    private int year;

    public GetRetrogradeDataTask(AstroApplication app, RetrogradeActivity activity, int year) {
        this.app = app;
        this.activity = activity;
        this.year = year;
    }

    @Override
    protected RetrogradeModel doInBackground(Void... voids) {
        RetrogradeSwissEphimeris retrogradeSwissEphimeris = new RetrogradeSwissEphimeris(app, year);
        return retrogradeSwissEphimeris.computeRetrogrades();
    }

    @Override
    protected void onPostExecute(RetrogradeModel retrogradeModel) {
        super.onPostExecute(retrogradeModel);

        activity.showRetrogrades(retrogradeModel);

        activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        activity.progressBar.setVisibility(View.VISIBLE);
    }
}
