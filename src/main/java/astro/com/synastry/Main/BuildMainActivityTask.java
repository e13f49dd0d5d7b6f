/*
 * Computes the transit model off the UI thread and passes it to the main activity's three pager
 * fragments. onPreExecute shows the activity's progress bar. doInBackground calls
 * app.computeTransits, saves the model's aspects with Saving.saveDieleuseis and stores the model
 * on the activity. onPostExecute hides the bar and hands that same model to each fragment, then
 * calls that fragment's own refresh method.
 */
package astro.com.synastry.Main;

import android.os.AsyncTask;
import android.view.View;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.FragmentCurrent.FragmentCurrent;
import astro.com.synastry.Main.FragmentDashBoard.FragmentDashBoard;
import astro.com.synastry.Main.FragmentFuture.FragmentFuture;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.tools.Saving;

public class BuildMainActivityTask extends AsyncTask<String, String, OuranosModel> {

    private final AstroApplication app;
    private final MainActivity activity;
    private FragmentCurrent currentFragment;
    private FragmentFuture futureFragment;
    private FragmentDashBoard dashBoardFragment;

    public BuildMainActivityTask(MainActivity mainActivity, AstroApplication app) {
        this.app = app;
        this.activity = mainActivity;
    }

    @Override
    protected OuranosModel doInBackground(String... strings) {
        // Runs on the background thread, so the computation and the save do not block the UI.
        OuranosModel ouranosModel = app.computeTransits();
        Saving.saveDieleuseis(app, ouranosModel.aspects);
        activity.ouranosModel = ouranosModel;
        return ouranosModel;
    }

    @Override
    protected void onPostExecute(OuranosModel ouranosModel) {
        super.onPostExecute(ouranosModel);
        activity.progressBar.setVisibility(View.GONE);

        // Pages are fetched by position, so these casts need the pager to hold the dashboard,
        // current and future fragments at indexes 0, 1 and 2, in that order.
        dashBoardFragment = (FragmentDashBoard) activity.viewPagerAdapter.getItem(0);
        currentFragment = (FragmentCurrent) activity.viewPagerAdapter.getItem(1);
        futureFragment = (FragmentFuture) activity.viewPagerAdapter.getItem(2);

        currentFragment.model = ouranosModel;
        currentFragment.bindData();

        futureFragment.model = ouranosModel;
        futureFragment.refreshAdapters();

        dashBoardFragment.model = ouranosModel;
        dashBoardFragment.updateContent();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressBar.setVisibility(View.VISIBLE);
    }
}
