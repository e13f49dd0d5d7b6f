/*
 * Lists one aspect's explanations, optionally wrapped by a header row at the top and a footer row
 * at the bottom. Positions map to explanations by subtracting one when the header is shown, and
 * view types 0, 1 and 2 mark header, explanation and footer. Each explanation row shows its text,
 * a clickable reference link to its site and, when a preference allows, a button that opens the
 * text in Google Translate. Creating the footer starts a native ad load, subject to the
 * subscription check; header and footer rows bind no data.
 */
package astro.com.synastry.ErwtikiSynastria;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import astro.com.synastry.AstroApplication;
import astro.com.synastry.Explanation.CustomViewHolderExplanation;
import astro.com.synastry.MyModels.Dieleusi;
import astro.com.synastry.MyModels.Explanation;
import astro.com.synastry.R;
import astro.com.synastry.tools.MyAdsSubscriptionHandler;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.Locale;

public class MyHFErwtikiExplanationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final boolean showHeader;
    private final boolean showFooter;
    private final AstroApplication app;
    /**
     * Untyped list; each element must be an Explanation, as getExplanation casts it.
     */
    private final List explanations;
    private final Dieleusi dieleusi;
    private ErwtikiExplanationActivity activity;

    public MyHFErwtikiExplanationAdapter(boolean showHeader, boolean showFooter, AstroApplication app,
                                         ErwtikiExplanationActivity activity, Dieleusi dieleusi) {
        this.showHeader = showHeader;
        this.showFooter = showFooter;
        this.app = app;
        this.activity = activity;
        this.explanations = dieleusi.getExplanations();
        this.dieleusi = dieleusi;
    }

    private boolean isFooterPosition(int position) {
        // Last position is the footer; only meaningful when showFooter is true, which
        // getItemViewType checks first.
        return position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    protected Explanation getExplanation(int position) {
        // With a header, adapter position 1 is explanation 0; without one, positions match indexes
        // directly.
        position -= showHeader ? 1 : 0;
        return (Explanation) explanations.get(position);
    }

    protected int getExplanationCount() {
        return explanations.size();
    }

    @Override
    public int getItemCount() {
        // Example: 3 explanations, no header and a footer give 4 rows, positions 0 to 2 for
        // explanations and 3 for the footer.
        int count = getExplanationCount();
        count += showHeader ? 1 : 0;
        count += showFooter ? 1 : 0;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The header test comes first, so with both rows on and no explanations, position 0 is the
        // header and 1 the footer.
        if (showHeader && isHeaderPosition(position)) {
            return 0; // HEADER
        } else if (showFooter && isFooterPosition(position)) {
            return 2; // FOOTER
        } else {
            return 1; // ITEM
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CustomViewHolderExplanation) {

            CustomViewHolderExplanation explanationHolder = (CustomViewHolderExplanation) holder;
            final Explanation item = getExplanation(position);
            explanationHolder.titleText.setText(item.getText());
            // The reference line is HTML: a label followed by a link whose target is the site's
            // description and whose text is the site's name.
            explanationHolder.bodyText.setText(Html.fromHtml(
                    String.format(Locale.US, "%s <a href='%s'>%s</a>",
                            app.getResources().getString(R.string.reference),
                            item.getSite().getDescription(), item.getSite().getName())));
            // Without LinkMovementMethod the anchor would render but not respond to taps.
            explanationHolder.bodyText.setMovementMethod(LinkMovementMethod.getInstance());

            if (app.prefs.getBoolean("buttonTranslateVisible", false)) {
                explanationHolder.translateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The source language is fixed to English and the target is the device
                        // language; the text is URL-encoded into the fragment.
                        String url = String.format(Locale.US, "https://translate.google.com/#en/%s/%s",
                                Locale.getDefault().getLanguage(), Uri.encode(item.getText()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The activity is started from the application context, which requires
                        // NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    }
                });
            } else {
                // The button is hidden unless the preference "buttonTranslateVisible" is true; it
                // defaults to false.
                explanationHolder.translateButton.setVisibility(View.GONE);
            }
        } else if (holder instanceof VHHeader) {

        } else if (holder instanceof VHFooter) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_detailed, parent, false);
            return new CustomViewHolderExplanation(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_header, parent, false);
            return new VHHeader(view);
        } else  if (viewType == 2) {
            final View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_footer, parent, false);
            // The native ad loads into the footer's template view with the rate-us background
            // color, and only runs if the subscription check invokes it.
            Runnable loadAd = new Runnable() {
                @Override
                public void run() {
                    app.loadNativeAd((TemplateView) footerView.findViewById(R.id.native_template),
                            app.getString(R.string.id_rateus_native),
                            ContextCompat.getColor(app, R.color.rateus_background));
                }
            };

            MyAdsSubscriptionHandler.checkSubscription(activity, loadAd, null);
            return new VHFooter(footerView);
        }
        // Any view type other than 0, 1 or 2 is a programming error and fails at once.
        throw new RuntimeException("there is no type that matches the type " +
                viewType + " + make sure your using types correctly");
    }

    class VHHeader extends RecyclerView.ViewHolder {
        /**
         * Holds references to the header layout's views; none is set by onBindViewHolder.
         */
        public final View rootView;
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView detailText;
        private final TextView linkText;
        private final LinearLayout actionLayout;
        private final FloatingActionButton fabButton;

        public VHHeader(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleText = rootView.findViewById(R.id.titleText);
            subtitleText = rootView.findViewById(R.id.subtitle_text);
            detailText = rootView.findViewById(R.id.detail_text);
            linkText = rootView.findViewById(R.id.link_text);
            actionLayout = rootView.findViewById(R.id.action_layout);
            fabButton = rootView.findViewById(R.id.fab);
        }
    }

    class VHFooter extends RecyclerView.ViewHolder {
        public final View rootView;

        public VHFooter(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }
}
