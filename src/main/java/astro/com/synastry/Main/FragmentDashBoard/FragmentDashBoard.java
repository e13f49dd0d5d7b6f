/*
 * Drives the dashboard screen, which shows four lists: active aspects, upcoming aspects, unseen
 * messages and monitored transits. onCreateView inflates the layout and stores the application and
 * root view. onViewCreated then gives each RecyclerView a layout manager, an animator and a
 * divider, attaches the message listeners and calls updateContent. updateContent rebuilds every
 * list from the shared model and switches each list against its empty-state text. Swiping a
 * message right or pressing the mark-all button sets seen flags on model.messages, saves them
 * through Saving and calls updateContent again, so those messages drop out of the message list.
 */
package astro.com.synastry.Main.FragmentDashBoard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Main.DialogFilter.UncheckedPlanets;
import astro.com.synastry.Main.FragmentCurrent.AspectRecyclerAdapter;
import astro.com.synastry.Main.FragmentDashBoard.models.DashboardMsg;
import astro.com.synastry.Main.FragmentDashBoard.models.MonitoredDieleusi;
import astro.com.synastry.MainActivity;
import astro.com.synastry.MyModels.OuranosModel;
import astro.com.synastry.R;
import astro.com.synastry.tools.Saving;

import com.tsuryo.swipeablerv.SwipeLeftRightCallback;
import com.tsuryo.swipeablerv.SwipeableRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FragmentDashBoard extends Fragment {

    /**
     * Taken from the hosting activity in onCreateView and passed to every adapter and to Saving.
     */
    public AstroApplication app;
    /**
     * Shared data source for all four lists. Nothing in this class assigns it, so updateContent
     * does nothing until it has been set.
     */
    public OuranosModel model;

    private TextView firstListTitle;
    private TextView firstListSubtitle;
    private RecyclerView firstAspectRecycler;
    private TextView firstListEmptyText;
    private LinearLayoutManager firstAspectLayoutManager;

    private TextView secondListTitle;
    private TextView secondListSubtitle;
    private RecyclerView secondAspectRecycler;
    private TextView secondListEmptyText;
    private LinearLayoutManager secondAspectLayoutManager;

    private NestedScrollView scrollView;

    private SwipeableRecyclerView messageRecycler;
    private TextView messagesEmptyText;
    private TextView markAllReadButton;
    private LinearLayoutManager messageLayoutManager;

    private LinearLayoutManager transitLayoutManager;
    private TextView transitEmptyText;
    private RecyclerView transitRecycler;

    /**
     * Assigned in onCreateView; updateContent checks it so that it changes nothing before the
     * layout exists.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.scrollView = view.findViewById(R.id.scrollView);
        this.firstListTitle = view.findViewById(R.id.firstListTitle);
        this.secondListTitle = view.findViewById(R.id.secondListTitle);
        this.firstListSubtitle = view.findViewById(R.id.firstListSubtitle);
        this.secondListSubtitle = view.findViewById(R.id.secondListSubtitle);
        this.firstListEmptyText = view.findViewById(R.id.firstListEmptyText);
        this.firstAspectRecycler = view.findViewById(R.id.firstAspectRecycler);
        this.secondAspectRecycler = view.findViewById(R.id.secondAspectRecycler);
        this.secondListEmptyText = view.findViewById(R.id.secondListEmptyText);

        this.messageRecycler = view.findViewById(R.id.messageRecycler);
        this.messagesEmptyText = view.findViewById(R.id.messagesEmptyText);
        this.markAllReadButton = view.findViewById(R.id.markAllReadButton);

        this.transitRecycler = view.findViewById(R.id.transitRecycler);
        this.transitEmptyText = view.findViewById(R.id.transitEmptyText);

        // Each list gets its own LinearLayoutManager, because a layout manager can be attached to
        // only one RecyclerView. The default orientation is vertical, and the divider reads it
        // from the manager.
        messageLayoutManager = new LinearLayoutManager(getActivity());
        messageRecycler.setLayoutManager(messageLayoutManager);
        messageRecycler.setItemAnimator(new DefaultItemAnimator());
        messageRecycler.addItemDecoration(new DividerItemDecoration(messageRecycler.getContext(), messageLayoutManager.getOrientation()));

        // Configure RecyclerView for the first content area (active aspects)
        firstAspectLayoutManager = new LinearLayoutManager(getActivity());
        firstAspectRecycler.setLayoutManager(firstAspectLayoutManager);
        firstAspectRecycler.setItemAnimator(new DefaultItemAnimator());
        firstAspectRecycler.addItemDecoration(new DividerItemDecoration(firstAspectRecycler.getContext(), firstAspectLayoutManager.getOrientation()));

        // Configure RecyclerView for the second content area (upcoming aspects)
        secondAspectLayoutManager = new LinearLayoutManager(getActivity());
        secondAspectRecycler.setLayoutManager(secondAspectLayoutManager);
        secondAspectRecycler.setItemAnimator(new DefaultItemAnimator());
        secondAspectRecycler.addItemDecoration(new DividerItemDecoration(secondAspectRecycler.getContext(), secondAspectLayoutManager.getOrientation()));

        transitLayoutManager = new LinearLayoutManager(getActivity());
        transitRecycler.setLayoutManager(transitLayoutManager);
        transitRecycler.setItemAnimator(new DefaultItemAnimator());
        transitRecycler.addItemDecoration(new DividerItemDecoration(transitRecycler.getContext(), transitLayoutManager.getOrientation()));

        // Only a right swipe does anything; a left swipe is ignored.
        this.messageRecycler.setListener(new SwipeLeftRightCallback.Listener() {
            @Override
            public void onSwipedLeft(int position) {
            }

            @Override
            public void onSwipedRight(int position) {
                try {
                    // The swiped position is looked up in model.getUnreadMessages(), so that list
                    // must hold the same unseen messages, in the same order, as the list built in
                    // updateContent.
                    DashboardMsg swipeMsg = (DashboardMsg) model.getUnreadMessages().get(position);
                    // mark the message as seen
                    for (DashboardMsg msg : model.messages) {
                        // Matches on text plus the aspect's describe() string rather than by
                        // reference, and stops at the first message with both equal, seen or not.
                        // Of two such messages, only the first is flagged.
                        if (msg.text.equals(swipeMsg.text) && msg.aspect.describe().equals(swipeMsg.aspect.describe())) {
                            msg.seen = true;
                            break;
                        }
                    }
                    // Persists the changed flag first; updateContent then rebuilds the message
                    // list, which now leaves out the swiped message.
                    Saving.saveDashboardMessages(app, model.messages);
                    updateContent();
                } catch (Exception ex) {
                    // Any exception, such as an out-of-range position or a failed cast, is printed
                    // and not rethrown, so the steps after the failing one are skipped.
                    ex.printStackTrace();
                }
            }
        });

        markAllReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mark all messages as seen
                try {
                    for (DashboardMsg msg : model.messages) {
                        msg.seen = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Saving.saveDashboardMessages(app, model.messages);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                updateContent();
            }
        });

        // Runs only after all recyclers are configured. onViewCreated follows onCreateView, so
        // rootView is already set at this point.
        updateContent();
    }

    /**
     * Rebuilds all four areas from the model on each call, creating a new adapter for every
     * non-empty list rather than updating an existing one. It returns without changes when model
     * or rootView is null.
     */
    public void updateContent() {
        if(model != null && rootView != null) {
            // Configure the first content area (active aspects)
            if (model.getActiveAspects().size() > 0) {
                RecyclerView.Adapter firstAspectsAdapter = new AspectRecyclerAdapter(this.app, model.getActiveAspects(), model.selectedDate, new UncheckedPlanets());
                firstAspectRecycler.setAdapter(firstAspectsAdapter);
                firstAspectsAdapter.notifyDataSetChanged();

                // display data views
                this.firstListTitle.setVisibility(View.VISIBLE);
                this.firstListSubtitle.setVisibility(View.VISIBLE);
                this.firstListEmptyText.setVisibility(View.GONE);
                this.firstAspectRecycler.setVisibility(View.VISIBLE);
            } else {
                // hide data views
                this.firstListTitle.setVisibility(View.INVISIBLE);
                // The title and subtitle become INVISIBLE rather than GONE, so they keep their
                // space in the layout. The empty recycler is removed from the layout and the empty
                // text is shown instead.
                this.firstListSubtitle.setVisibility(View.INVISIBLE);
                this.firstListEmptyText.setVisibility(View.VISIBLE);
                this.firstAspectRecycler.setVisibility(View.GONE);
            }

            // Configure the second content area (upcoming aspects)
            if (model.getUpcomingAspects().size() > 0) {
                RecyclerView.Adapter secondAspectsAdapter = new AspectRecyclerAdapter(this.app, model.getUpcomingAspects(), model.selectedDate, new UncheckedPlanets());
                secondAspectRecycler.setAdapter(secondAspectsAdapter);
                secondAspectsAdapter.notifyDataSetChanged();

                // display data views
                this.secondListTitle.setVisibility(View.VISIBLE);
                this.secondListSubtitle.setVisibility(View.VISIBLE);
                this.secondListEmptyText.setVisibility(View.GONE);
                this.secondAspectRecycler.setVisibility(View.VISIBLE);
            } else {
                // hide data views
                this.secondListTitle.setVisibility(View.INVISIBLE);
                this.secondListSubtitle.setVisibility(View.INVISIBLE);
                this.secondListEmptyText.setVisibility(View.VISIBLE);
                this.secondAspectRecycler.setVisibility(View.GONE);
            }

            // Configure the message content area
            List<DashboardMsg> recentMsgs = new ArrayList<>();
            // weed out seen msgs
            for (DashboardMsg dashMsg : model.messages) {
                // Only messages with seen false are copied; model.messages itself keeps every
                // message, seen or not.
                if (!dashMsg.seen) {
                    recentMsgs.add(dashMsg);
                }
            }
            // check if recents is empty
            if (recentMsgs.size() > 0) {
                // With no header and no footer, each row of that adapter maps to recentMsgs at the
                // same index, and every row is a message card.
                RecyclerView.Adapter messagesAdapter = new MyHFDashboardAdapter(false, false, this.app, this, recentMsgs);
                messageRecycler.setAdapter(messagesAdapter);
                messagesAdapter.notifyDataSetChanged();

                this.messageRecycler.setVisibility(View.VISIBLE);
                // The mark-all button is shown only while at least one unseen message exists.
                markAllReadButton.setVisibility(View.VISIBLE);
                this.messagesEmptyText.setVisibility(View.GONE);
            } else {
                this.messageRecycler.setVisibility(View.GONE);
                markAllReadButton.setVisibility(View.GONE);
                this.messagesEmptyText.setVisibility(View.VISIBLE);
            }

            // Configure Transit content area
            List<MonitoredDieleusi> monitoredAspects = model.reconcileMonitored();
            if(monitoredAspects.size() > 0) {
                // The transit adapter takes a MainActivity, so getActivity() is cast here; any
                // other host activity would throw ClassCastException.
                RecyclerView.Adapter transitAdapter = new MonitoredTransitRecyclerAdapter(this.app, (MainActivity) getActivity(), monitoredAspects);
                transitRecycler.setAdapter(transitAdapter);
                transitAdapter.notifyDataSetChanged();

                this.transitRecycler.setVisibility(View.VISIBLE);
                this.transitEmptyText.setVisibility(View.GONE);
            } else {
                this.transitEmptyText.setVisibility(View.VISIBLE);
                this.transitRecycler.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application is read here, before onViewCreated runs, so the listeners and adapters
        // that use app find it already set.
        this.app = (AstroApplication) getActivity().getApplication();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return rootView;
    }
}
