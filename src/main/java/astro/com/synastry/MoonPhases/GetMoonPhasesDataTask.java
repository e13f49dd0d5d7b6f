package astro.com.synastry.MoonPhases;

import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.MoonPhases.models.MoonPhasesModel;

/**
 * Computes one year's moon phases off the main thread and hands them to MoonPhasesActivity.
 * onPreExecute shows the progress bar, doInBackground builds the phases, and onPostExecute passes
 * them to showPhases and then hides the bar.
 */
public class GetMoonPhasesDataTask extends AsyncTask<Void, Void, MoonPhasesModel> {
    private final MoonPhasesActivity activity;
    private final AstroApplication app;
    private int year;

    public GetMoonPhasesDataTask(AstroApplication application, MoonPhasesActivity moonPhasesActivity, int year) {
        this.app = application;
        this.activity = moonPhasesActivity;
        this.year = year;
    }

    @Override
    protected MoonPhasesModel doInBackground(Void... voidArr) {
        // Each run builds its own MoonPhasesSwissEphimeris, so tasks running in parallel share no
        // SwissEph instance.
        return new MoonPhasesSwissEphimeris(this.app, this.year).computePhases();
    }

    @Override
    protected void onPostExecute(MoonPhasesModel moonPhasesModel) {
        super.onPostExecute(moonPhasesModel);
        this.activity.showPhases(moonPhasesModel);
        // The bar is hidden even when showPhases drops a stale year, so with several tasks in
        // flight it disappears as soon as the first one finishes.
        this.activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.activity.progressBar.setVisibility(View.VISIBLE);
    }
}
