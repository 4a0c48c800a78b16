/*
 * Decides, from a stored preference, whether to show a dialog offering the Album Art grabber tool,
 * and stores the user's answer. showIfDue reads the stored choice and, for a "later" answer, the
 * time of that answer. showDialog builds a three-button dialog whose handlers record a tracked
 * name on the AnalyticsApplication and write the new choice back into the same SharedPreferences.
 * The two methods therefore share key names and value strings, and these must stay in step.
 */
package net.almelio.winterplay.albumart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.almelio.winterplay.R;
import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.utils.BrowserLauncher;

/**
 * Dialog offering the user the Album Art grabber tool.
 */
public final class AlbumArtPrompt {
    /**
     * Ten days in milliseconds (864,000,000): the least gap between a "later" answer and the next
     * prompt.
     */
    private static final long REMIND_INTERVAL_MS = TimeUnit.DAYS.toMillis(10);

    public static final void showIfDue(final AnalyticsApplication application,
                                       final Context context,
                                       final SharedPreferences preferences) {
        // Any stored value other than the never and later strings leads to the dialog, and so does
        // the unknown default used when nothing is stored yet.
        String offer = preferences.getString("offer_album_art", "offer_album_art_unknown");
        if ("offer_album_art_never".equals(offer)) {
            return;
        }

        if ("offer_album_art_later".equals(offer)) {
            long last = preferences.getLong("offer_album_art_last_check", 0);
            // The test is strictly greater: with the last check stored on day 0, a call on day 11
            // shows the dialog but a call at exactly day 10 does not. A missing timestamp reads as
            // 0, so the gap is the whole current epoch time and the dialog appears.
            if (new Date().getTime() - last > REMIND_INTERVAL_MS) {
                showDialog(application, context, preferences);
                return;
            }

            return;
        }

        showDialog(application, context, preferences);
    }

    private static final void showDialog(final AnalyticsApplication application,
                                         final Context context,
                                         final SharedPreferences preferences) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.album_art_dialog_title)
            .setMessage(R.string.album_art_dialog_message)
            .setPositiveButton(R.string.album_art_dialog_learn_more, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Learn more writes no preference, so the next showIfDue call offers the
                    // dialog again.
                    application.addTrackedName("Art: Learn more");
                    BrowserLauncher.openUrl(context, context.getResources().getString(R.string.album_art_grabber_url));
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.album_art_dialog_later, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    application.addTrackedName("Art: Ask me later");
                    // The choice and its time are written by two separate edits, each applied
                    // asynchronously; showIfDue needs both when it takes the later branch.
                    preferences.edit().putString("offer_album_art", "offer_album_art_later").apply();
                    preferences.edit().putLong("offer_album_art_last_check", new Date().getTime()).apply();
                }
            })
            .setNeutralButton(R.string.album_art_dialog_never, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    application.addTrackedName("Art: Never");
                    preferences.edit().putString("offer_album_art", "offer_album_art_never").apply();
                }
            })
            .setCancelable(false)
            .show();
    }
}
