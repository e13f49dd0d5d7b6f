package astro.com.synastry.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a Play in-app review at most once every 30 days. Play itself decides whether the
 * dialog really shows; a failed request is dropped.
 */
public class MyReviewer {

    /**
     * Default SharedPreferences key of the last request, epoch milliseconds.
     */
    private static final String KEY_LAST_REQUEST = "lastReviewRequest";
    private static final long MIN_INTERVAL_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static void maybeRequestReview(final Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(KEY_LAST_REQUEST, 0) < MIN_INTERVAL_MILLIS)
            return;
        prefs.edit().putLong(KEY_LAST_REQUEST, now).apply();

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful())
                    manager.launchReviewFlow(activity, task.getResult());
            }
        });
    }
}
