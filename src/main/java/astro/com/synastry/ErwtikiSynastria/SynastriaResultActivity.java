/*
 * Lists the aspects of one synastry as a vertical, divided list, and its menu passes the same
 * model on to SynastriaXartisActivity. onCreate reads the serialized SynastryModel from the
 * launching intent, shows a toast and calls finish() when the model has no aspects, and asks
 * MyAdsSubscriptionHandler to either load or remove the banner ad. The model stays in a field so
 * the menu handler can forward it later.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.FragmentCurrent.CustomViewHolderAspect;
import astro.com.synastry.MyModels.SynastryModel;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SynastriaResultActivity extends AppCompatActivity {

    /**
     * Used as the context for the empty-result toast and handed to the list adapter.
     */
    private AstroApplication app;

    /**
     * Kept after onCreate so onOptionsItemSelected can forward the same model.
     */
    private SynastryModel synastry;
    /**
     * A field rather than a local because both subscription runnables below reach it.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (AstroApplication) this.getApplication();

        setContentView(R.layout.activity_erwtiki_synastria_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.home_erwtiki_synastria_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Precondition: the launching intent must carry this extra under this key. Without it the
        // cast yields null, and the aspects check on the next line throws.
        synastry = (SynastryModel) getIntent().getSerializableExtra("synastryModel");

        // finish() only asks for the activity to close and does not return from onCreate, so the
        // ad and list setup below still run on the empty model.
        if (synastry.aspects.isEmpty()) {
            Toast.makeText(
                    app,
                    getResources().getString(R.string.toast_search_zero_results),
                    Toast.LENGTH_LONG
            ).show();

            finish();
        }

        adView = findViewById(R.id.adView);
        // Gets two runnables: the first starts the ads SDK and loads the banner, the second
        // destroys the banner and hides it.
        MyAdsSubscriptionHandler.checkSubscription(
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        // The completion listener is empty, and loadAd is issued right after
                        // without waiting for it.
                        MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

                        AdRequest adRequest = new AdRequest.Builder().build();

                        adView.loadAd(adRequest);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // The view is destroyed and also set to GONE, so the banner slot takes no
                        // space in the layout.
                        adView.destroy();
                        adView.setVisibility(View.GONE);
                    }
                }
        );

        RecyclerView recyclerView = findViewById(R.id.recylcer_view);

        // Vertical by default. The divider decoration below reads its orientation from this
        // manager, so dividers are drawn between rows.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation()
        ));

        // The adapter receives the model's aspect list itself, together with the application and
        // this activity.
        RecyclerView.Adapter<CustomViewHolderAspect> adapter = new AspectRecyclerAdapter(
                app,
                this,
                synastry.aspects
        );
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The inflated menu supplies the action_search_xarti item handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.activity_erwtiki_synastria_result, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up returns to the parent activity declared for this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(SynastriaResultActivity.this);
        } else if (menuItem.getItemId() == R.id.action_search_xarti){
            Intent intent = new Intent(getApplicationContext(), SynastriaXartisActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The model goes on under the same "synastryModel" key it arrived with.
            intent.putExtra("synastryModel", synastry);
            startActivity(intent);
        }

        // Returns true for every item, handled or not, so the selection is always reported as
        // consumed.
        return true;
    }
}
