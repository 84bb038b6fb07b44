/*
 * Keeps its state in the private preferences file feedbackPrompt: an opening counter and an
 * answered flag. show checks the flag, increments and stores the counter, and builds the dialog
 * only once the counter reaches the threshold; each button then rewrites one of the two values.
 * The Builder collects activity, threshold, message and Uri, and build hands them to the private
 * constructor.
 */
package feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user, once the screens that show it have been opened a threshold number of times, to
 * send feedback through the given Uri (a mailto address). "Later" starts the count again; an answer
 * or "Never" stops the prompt for good.
 */
public class FeedbackDialog {
    private static final String PREFS = "feedbackPrompt";
    private static final String KEY_COUNT = "launchCount";
    private static final String KEY_DONE = "answered";

    private final Activity activity;
    private final int threshold;
    private final String message;
    private final Uri feedbackUri;

    private FeedbackDialog(Builder builder) {
        this.activity = builder.activity;
        this.threshold = builder.threshold;
        this.message = builder.message;
        this.feedbackUri = builder.feedbackUri;
    }

    /**
     * Counts this opening and shows the prompt when the count has reached the threshold.
     */
    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        // Counting comes before the check, so with threshold 3 the first two calls store 1 and 2
        // and return, and the third stores 3 and shows. Dismissing without a button leaves the
        // counter at or above the threshold, so every later show prompts again.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count < threshold) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setMessage(message)
                .setPositiveButton("Send feedback", (dialog, which) -> sendFeedback(prefs))
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().putInt(KEY_COUNT, 0).apply())
                .setNegativeButton("Never", (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                .show();
    }

    private void sendFeedback(SharedPreferences prefs) {
        // mailto Uris are sent as ACTION_SENDTO, which targets mail apps; any other scheme is
        // opened with ACTION_VIEW.
        Intent intent = "mailto".equals(feedbackUri.getScheme())
                ? new Intent(Intent.ACTION_SENDTO, feedbackUri)
                : new Intent(Intent.ACTION_VIEW, feedbackUri);
        try {
            activity.startActivity(intent);
            // The flag is set only after startActivity returns, so a failed launch never ends the
            // prompt.
            prefs.edit().putBoolean(KEY_DONE, true).apply();
        } catch (ActivityNotFoundException e) {
            // No app can take the feedback, so the prompt comes back after another round.
            prefs.edit().putInt(KEY_COUNT, 0).apply();
        }
    }

    public static class Builder {
        private final Activity activity;
        /**
         * With the default of 1 the prompt shows on the first call.
         */
        private int threshold = 1;
        private String message;
        private Uri feedbackUri;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Number of openings before the prompt first appears.
         */
        public Builder setThreshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFeedbackUri(Uri feedbackUri) {
            this.feedbackUri = feedbackUri;
            return this;
        }

        public FeedbackDialog build() {
            return new FeedbackDialog(this);
        }
    }
}
