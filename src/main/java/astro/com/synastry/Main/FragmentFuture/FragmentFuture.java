/*
 * Shows two lists of aspects taken from model: short transits in transitList and long transits in
 * impactList. Each list is filtered by its own saved set of unchecked planets. The model field
 * starts null and is filled from outside. refreshAdapters does nothing until the root view, both
 * lists and the model all exist, so it must run again once the model is set. onCreateView stores
 * app and rootView, and onViewCreated then finds the lists and triggers the first refresh. Two
 * filter buttons ask the host MainActivity to open its filter dialog for daily or impactful
 * transits.
 */
package astro.com.synastry.Main.FragmentFuture;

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
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;
import astro.com.synastry.tools.Saving;

import com.google.android.ads.nativetemplates.TemplateView;

public class FragmentFuture extends Fragment {
    public AstroApplication app;
    private ImageView dailyButton;
    private ImageView impactfulButton;
    public RecyclerView impactList;
    public OuranosModel model = null;
    private View rootView;

    public RecyclerView transitList;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Compares by identity against each pager item; if no item is this exact instance, the
            // activity is restarted. Any exception is printed and swallowed, so resuming never
            // fails here.
            if (getActivity() instanceof MainActivity) {
                ViewPagerAdapter viewPagerAdapter = ((MainActivity) getActivity()).viewPagerAdapter;
                for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                    if (viewPagerAdapter.getItem(i) == this) {
                        return;
                    }
                }
                // This fragment is no longer part of the pager, so rebuild the activity
                ((MainActivity) getActivity()).restartActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.transitList = view.findViewById(R.id.transitlist);
        this.impactList = view.findViewById(R.id.impactlist);
        // Each RecyclerView gets its own LinearLayoutManager, because one layout manager instance
        // can be attached to only one RecyclerView.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        this.transitList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        this.impactList.setLayoutManager(linearLayoutManager);
        this.transitList.setItemAnimator(new DefaultItemAnimator());
        this.impactList.setItemAnimator(new DefaultItemAnimator());
        this.dailyButton = view.findViewById(R.id.filterdaily);
        this.impactfulButton = view.findViewById(R.id.filterimpact);
        refreshAdapters();
    }

    public void refreshAdapters() {
        // When any of these is still null the method returns early, so a call made before the view
        // exists or before the model is set is ignored, not an error.
        if (this.rootView == null || this.transitList == null || this.impactList == null || this.model == null) {
            return;
        }
        // A new adapter is built on every refresh and the unchecked planet sets are read again
        // from Saving, so calling this after a filter change applies the new filter.
        AspectRecyclerAdapter transitAdapter = new AspectRecyclerAdapter(this.app, this.model.getShortTransits(), Saving.loadUncheckedPlanetsDaily(this.app));
        this.transitList.setAdapter(transitAdapter);
        transitAdapter.notifyDataSetChanged();
        AspectRecyclerAdapter impactAdapter = new AspectRecyclerAdapter(this.app, this.model.getLongTransits(), Saving.loadUncheckedPlanetsImpactful(this.app));
        this.impactList.setAdapter(impactAdapter);
        impactAdapter.notifyDataSetChanged();
        // The button listeners are set here and not in onViewCreated, so the buttons respond only
        // after a refresh that got past the guard.
        this.dailyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) FragmentFuture.this.getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.DAILY_TRANSITS);
            }
        });
        this.impactfulButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) FragmentFuture.this.getActivity()).showFilterDialog(FilteredEnum.FILTEREDTYPE.IMPACTFUL_TRANSITS);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // app is set here, before onViewCreated runs, because refreshAdapters passes it to both
        // adapters.
        this.app = (AstroApplication) getActivity().getApplication();
        this.rootView = layoutInflater.inflate(R.layout.fragment_future, viewGroup, false);
        // The runnable loads the native ad into the top bar template with the night_night colour;
        // an exception while loading is printed and not rethrown, and null is passed as the second
        // callback.
        MyAdsSubscriptionHandler.checkSubscription(getActivity(), new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentFuture.this.app.loadNativeAd((TemplateView) FragmentFuture.this.rootView.findViewById(R.id.top_bar_template_view), FragmentFuture.this.getString(R.string.GOOGLE_ADMOB_NATIVE_GIANT_ID), ContextCompat.getColor(FragmentFuture.this.app, R.color.night_night));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
        return this.rootView;
    }
}
