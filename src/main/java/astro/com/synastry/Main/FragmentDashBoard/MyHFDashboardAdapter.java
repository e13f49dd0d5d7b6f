/*
 * Adapts a list of DashboardMsg objects to message cards, with an optional header on top and an
 * optional footer at the bottom, set by the two constructor flags. View type 0 is the header, 1 a
 * message and 2 the footer. getItemViewType picks the type by position, and getMessage shifts the
 * index by one when a header is present. Binding a message fills its title and text, computes
 * relative start and end times, picks a detail line from phrases in the text and colours the badge
 * by aspect type. A card reveals its detail line on the first click and opens ExplanationActivity
 * on later clicks.
 */
package astro.com.synastry.Main.FragmentDashBoard;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.ExplanationActivity;
import astro.com.synastry.Main.FragmentDashBoard.models.DashboardMsg;
import astro.com.synastry.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MyHFDashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final boolean hasHeader;
    private final boolean hasFooter;

    private final AstroApplication app;
    private final FragmentDashBoard fragment;

    /**
     * Raw list; getMessage casts each element to DashboardMsg.
     */
    private final List messages;

    public MyHFDashboardAdapter(boolean hasHeader, boolean hasFooter, AstroApplication app, FragmentDashBoard fragment, List messages) {
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.app = app;
        this.fragment = fragment;
        this.messages = messages;
    }

    /**
     * Inflates & returns the ViewHolder appropriate to the given view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // The numbers here must match those returned by getItemViewType: 0 header, 1 message, 2
        // footer.
        if (viewType == 0) {
            // The header shows nothing, so an empty view stands for it.
            return new VHHeader(new View(parent.getContext()));
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_message_card, parent, false);
            return new CustomViewHolderDashboard(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_dashboard_footer, parent, false);
            return new VHFooter(v);
        }

        // Reached only for a viewType other than 0, 1 or 2.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    /**
     * Binds information from the data object for the given position to the appropriate holder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Header and footer holders need no binding; only message cards are filled.
        if (holder instanceof CustomViewHolderDashboard) {
            // Cast Holder to the ViewHolder provided by the parent class
            final CustomViewHolderDashboard holderItem = (CustomViewHolderDashboard)holder;

            final DashboardMsg msg = getMessage(position);

            holderItem.titleText.setText(msg.aspect.describe());
            holderItem.messageText.setText(msg.text);

            // getTimeInMillis returns epoch milliseconds, so the UTC zone does not change the
            // "now" value used below.
            final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Both relative strings are written back into the message's aspect, recomputed on
            // every bind, and later fed into the detail line.
            msg.aspect.summary = DateUtils.getRelativeTimeSpanString(msg.aspect.startMillis, c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL).toString();
            msg.aspect.activeText = DateUtils.getRelativeTimeSpanString(msg.aspect.exactMillis, c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL).toString();

            // A recycled holder starts over: details hidden, the next click reveals them.
            holderItem.clickCount = 0;
            holderItem.detailText.setVisibility(View.GONE);
            holderItem.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // first click reveals the details, later clicks open the explanation
                    if(holderItem.clickCount == 0) {
                        // The fade uses the platform's short animation time. Alpha is set to 0
                        // before the view becomes visible, so it never appears at full opacity.
                        int mShortAnimationDuration = app.getResources().getInteger(android.R.integer.config_shortAnimTime);

                        holderItem.detailText.setAlpha(0f);
                        holderItem.detailText.setVisibility(View.VISIBLE);

                        // setListener(null) clears any listener that an earlier animation on this
                        // view left set.
                        holderItem.detailText.animate()
                                .alpha(1f)
                                .setDuration(mShortAnimationDuration)
                                .setListener(null);
                    } else {
                        Intent intent = new Intent(v.getContext(), ExplanationActivity.class);
                        // This adapter also sends flagHideMonitor as true, while the transit
                        // adapter sends only the aspect.
                        intent.putExtra("dieleusi", msg.aspect);
                        intent.putExtra("flagHideMonitor", true);
                        v.getContext().startActivity(intent);
                    }

                    // Counts every click, so after the first one the card keeps opening the
                    // explanation until it is bound again.
                    holderItem.clickCount++;
                }
            });

            // mutate() gives this card its own drawable state, so setColor below recolours no
            // other badge.
            GradientDrawable badge = (GradientDrawable) holderItem.badgeImage.getDrawable().mutate();

            // Mark the subtitle based on specifics
            if(msg.text.toLowerCase().contains("new transit")) {
                // The checks run in order and the first phrase found in the lower-cased text wins.
                // If none matches, detailText keeps whatever text it already had.
                holderItem.detailText.setText(String.format("Started: %s - Ends: %s", msg.aspect.summary, msg.aspect.activeText));
            } else if(msg.text.toLowerCase().contains("is now finished")) {
                holderItem.detailText.setText(String.format("Started: %s - Ended: %s", msg.aspect.summary, msg.aspect.activeText));
            } else if(msg.text.toLowerCase().contains("is leaving soon")) {
                holderItem.detailText.setText(String.format("Started: %s - Ends: %s", msg.aspect.summary, msg.aspect.activeText));
            } else if(msg.text.toLowerCase().contains("is coming soon")) {
                // For a coming transit, activeText is overwritten with the time to peakMillis,
                // replacing the exact-time value set above.
                msg.aspect.activeText = DateUtils.getRelativeTimeSpanString(msg.aspect.peakMillis, c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL).toString();
                holderItem.detailText.setText(String.format("Starts: %s", msg.aspect.activeText));
            }

            // Color the dieleusi type
            if (msg.aspect.getAspectType().getIndex() == 1) {
                // Indexes 1 to 6 each pick one colour, applied to both the badge and the message
                // text; any other index leaves both unchanged.
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_13));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_13));
            } else if (msg.aspect.getAspectType().getIndex() == 2) {
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_3));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_3));
            } else if(msg.aspect.getAspectType().getIndex() == 3) {
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_9));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_9));
            }  else if(msg.aspect.getAspectType().getIndex() == 4) {
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_10));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_10));
            }  else if(msg.aspect.getAspectType().getIndex() == 5) {
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_1));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_1));
            }  else if(msg.aspect.getAspectType().getIndex() == 6) {
                badge.setColor(ContextCompat.getColor(this.app, R.color.color_planet_4));
                holderItem.messageText.setTextColor(ContextCompat.getColor(this.app, R.color.color_planet_4));
            }
        } else if (holder instanceof VHHeader) {
        } else if (holder instanceof VHFooter) {
        }
    }

    /**
     * Returns the item count, including header and footer if enabled.
     */
    @Override
    public int getItemCount() {
        // Example: 3 messages with both header and footer give 5 rows, with the header at 0,
        // messages at 1 to 3 and the footer at 4.
        int itemCount = getMessageCount();

        // +1 in case a header was activated
        if(hasHeader) {
            itemCount++;
        }

        // +1 in case a footer was activated
        if(hasFooter) {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The header test runs first, so with both enabled and no messages, position 0 is the
        // header and position 1 is the footer.
        if(hasHeader && isHeaderPosition(position)) {
            return 0;
        }

        if (hasFooter && isFooterPosition(position)) {
            return 2;
        }

        return 1;
    }

    /**
     * Get the data object for a given position.
     */
    protected DashboardMsg getMessage(int position) {
        // Only a header shifts the index. The footer sits after the last message and is never
        // bound as a message, since only type 1 rows reach this method.
        if(hasHeader) {
            return (DashboardMsg)messages.get(position - 1);
        } else {
            return (DashboardMsg)messages.get(position);
        }
    }

    /**
     * Get the data object count.
     */
    protected int getMessageCount() {
        return messages.size();
    }

    /**
     * Is position the header position?
     */
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Is position the footer position?
     */
    private boolean isFooterPosition(int position) {
        // Compares against getItemCount, so the footer is always the last row, after any header
        // and messages.
        return position == getItemCount() - 1;
    }

    // View Holder
    class VHHeader extends RecyclerView.ViewHolder {

        protected VHHeader(View view) {
            super(view);
        }
    }

    class VHFooter extends RecyclerView.ViewHolder {

        public final View rootView;

        private final Button markAllButton;

        public VHFooter(View view) {
            super(view);
            this.rootView = view;
            this.markAllButton = view.findViewById(R.id.markAllReadButton);

        }
    }
}
