/*
 * Shows three transit lists from an OuranosModel: short aspects, long aspects and house transits.
 * It also loads native ads and wires three buttons that open the matching filter dialog on the
 * host activity. onCreateView inflates the layout and sets app, onViewCreated prepares the three
 * RecyclerViews and calls bindData, and bindData builds fresh adapters from model and the saved
 * filters each time it runs. Nothing is bound until both the views and model exist. onResume
 * checks that this instance is still a page of MainActivity's pager and restarts the activity
 * otherwise.
 */
package astro.com.synastry.Main.FragmentCurrent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.ViewPagerAdapter;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.FilteredEnum;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.Persons.PersonActivity;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.Saving;

import com.google.android.ads.nativetemplates.TemplateView;

public class FragmentCurrent extends Fragment {
    private View contentView;
    private ImageView dailyButton;
    private ImageView impactfulButton;
    private ImageView houseButton;
    public RecyclerView planetRecycler;
    public RecyclerView aspectRecycler;
    public RecyclerView houseRecycler;
    public AstroApplication app;
    /**
     * Assigned from outside; while it is null, bindData leaves the lists empty and the buttons
     * without listeners, so setting it later needs another bindData call to show data.
     */
    public OuranosModel model = null;

    @Override
    public void onResume() {
        super.onResume();

        // restarts the activity when this fragment is no longer one of the pager's pages
        try {
            // Only a MainActivity host is checked; under any other host, such as PersonActivity,
            // onResume does nothing more.
            if (this.getActivity() instanceof MainActivity) {
                ViewPagerAdapter viewPagerAdapter = ((MainActivity) this.getActivity()).viewPagerAdapter;

                // Compares by identity, so if getItem returns a different object at every index,
                // this fragment counts as missing and the activity is restarted.
                for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                    Fragment currentFrag = viewPagerAdapter.getItem(i);
                    if (currentFrag == this) {
                        return;
                    }
                }

                ((MainActivity) this.getActivity()).restartActivity();
            }
        }
        catch (Exception e) {
            // Any failure in the check is only logged, so resuming does not throw from here.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        aspectRecycler = v.findViewById(R.id.aspectRecycler);
        planetRecycler = v.findViewById(R.id.planetRecycler);
        houseRecycler = v.findViewById(R.id.houseRecycler);
        // use a linear layout manager
        aspectRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        planetRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        houseRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        aspectRecycler.setItemAnimator(new DefaultItemAnimator());
        planetRecycler.setItemAnimator(new DefaultItemAnimator());
        houseRecycler.setItemAnimator(new DefaultItemAnimator());

        dailyButton = v.findViewById(R.id.dailyButton);
        impactfulButton = v.findViewById(R.id.impactfulButton);
        houseButton = v.findViewById(R.id.houseButton);

        // Binding runs here because the recyclers and buttons have just been found; before this
        // point bindData does nothing.
        bindData();
    }

    public void bindData() {
        // contentView is set in onCreateView and the recyclers in onViewCreated, so this check
        // turns calls made before the view exists into no-ops.
        if (contentView != null && aspectRecycler != null && planetRecycler != null && houseRecycler != null) {
            if (model != null) {
                // The daily list shows short aspects filtered by the daily unchecked-planet sets;
                // filters are reloaded from storage on each bind, so edits from the filter dialogs
                // show after the next bindData.
                RecyclerView.Adapter aspectAdapter = new AspectRecyclerAdapter(app, model.getShortAspects(), model.selectedDate, Saving.loadUncheckedPlanetsDaily(app));
                aspectRecycler.setAdapter(aspectAdapter);
                aspectAdapter.notifyDataSetChanged();

                // planetRecycler shows the long aspects, filtered by the impactful unchecked sets
                // that the impactful filter dialog saves.
                RecyclerView.Adapter planetAdapter = new AspectRecyclerAdapter(app, model.getLongAspects(), model.selectedDate, Saving.loadUncheckedPlanetsImpactful(app));
                planetRecycler.setAdapter(planetAdapter);
                planetAdapter.notifyDataSetChanged();

                // model.monitored is the house transit list and model.cache is passed as the house
                // labels map; the adapter applies its own saved house filter.
                RecyclerView.Adapter houseAdapter = new HouseRecyclerAdapter(app, model.monitored, model.cache, model.selectedDate);
                houseRecycler.setAdapter(houseAdapter);
                houseAdapter.notifyDataSetChanged();

                // Each button asks the host activity to open the filter dialog for its list type;
                // MainActivity and PersonActivity each provide showFilterDialog, and under any
                // other host a click does nothing.
                dailyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.DAILY_TRANSITS);
                        }
                        else if (getActivity() instanceof PersonActivity) {
                            ((PersonActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.DAILY_TRANSITS);
                        }
                    }
                });

                impactfulButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.IMPACTFUL_TRANSITS);
                        }
                        else if (getActivity() instanceof PersonActivity) {
                            ((PersonActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.IMPACTFUL_TRANSITS);
                        }
                    }
                });

                houseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.HOUSE_TRANSITS);
                        }
                        else if (getActivity() instanceof PersonActivity) {
                            ((PersonActivity) getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.HOUSE_TRANSITS);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app must be set here, before onViewCreated, because bindData passes it to every adapter.
        this.app = (AstroApplication) getActivity().getApplication();

        contentView = inflater.inflate(R.layout.fragment_current, container, false);

        // Loads a native ad into each of the dailyAd and impactfulAd slots; any error is logged so
        // it does not escape the runnable.
        Runnable runnable = new Runnable() {
            @Override public void run() {
                try {
                    app.loadNativeAd((TemplateView) contentView.findViewById(R.id.dailyAd), getString(R.string.ADMOB_DAILY_ID), ContextCompat.getColor(app, R.color.ascendant));
                    app.loadNativeAd((TemplateView) contentView.findViewById(R.id.impactfulAd), getString(R.string.ADMOB_DAILY_ID), ContextCompat.getColor(app, R.color.ascendant));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The ad runnable is not run anywhere else in the fragment, so ads load only through this
        // call.
        MyAdsSubscriptionHandler.checkSubscription(getActivity(), runnable, null);

        return contentView;
    }
}
