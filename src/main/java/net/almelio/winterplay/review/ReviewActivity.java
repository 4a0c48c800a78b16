/*
 * Shows a rating screen whose buttons each send an analytics event and then close it: four or five
 * stars open a dialog offering the app's store page, one to three stars open a dialog offering a
 * feedback email, "Never" stops future prompts and "Not now" leaves them allowed. The state
 * between visits is two values in one preferences file, a never-again flag and the time of the
 * last prompt. Static helpers that take the preferences object read and write both values, so they
 * work without an instance of this activity.
 */
package net.almelio.winterplay.review;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import net.almelio.winterplay.MainActivity;
import net.almelio.winterplay.R;
import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.utils.BrowserLauncher;

public class ReviewActivity extends AppCompatActivity {
    /**
     * Cast from the Application in onCreate; every button handler reports through it, so no
     * handler may run before onCreate.
     */
    private AnalyticsApplication analytics;
    /**
     * Opened in onCreate on the file named after MainActivity's canonical class name; every flag
     * write in this class goes to that file.
     */
    private SharedPreferences preferences;

    /**
     * Returns 0 when no prompt time has been stored yet, which reads as the epoch, earlier than
     * any real prompt time.
     */
    public static long getLastReviewPromptTime(SharedPreferences preferences) {
        return preferences.getLong("last_review_prompt_time", 0);
    }

    /**
     * Stores the current wall-clock time in milliseconds; apply makes the value visible to later
     * reads in this process at once and writes it to disk in the background.
     */
    public static void setLastReviewPromptTime(SharedPreferences preferences) {
        preferences.edit().putLong("last_review_prompt_time", new Date().getTime()).apply();
    }

    /**
     * The never-again flag is set only after startActivity returns. If the version name lookup
     * throws or no app takes the email, an error dialog is shown.
     */
    static void sendFeedbackEmail(ReviewActivity activity) {
        try {
            // Finds the VERSION_CODES constant whose value equals the running SDK level and uses
            // its name as the OS name; the loop does not stop at a match, so the last matching
            // field wins, and osName stays null when none matches.
            String osName = null;
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    osName = field.getName();
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{activity.getResources().getString(R.string.review_sorry_feedback_address)});
            // The version name comes from the package manager; a NameNotFoundException here jumps
            // straight to the error dialog before any app is started.
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(activity.getString(R.string.feedback_subject),
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
            // The body begins with a device line and an OS line followed by a blank line, leaving
            // room for the user's own text.
            intent.putExtra(Intent.EXTRA_TEXT,
                    activity.getString(R.string.feedback_device, Build.MANUFACTURER, Build.MODEL)
                    + activity.getString(R.string.feedback_os, Build.VERSION.RELEASE,
                    osName) + "\n\n");
            activity.startActivity(intent);
            setReviewNeverAgain(activity.preferences);
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException | IllegalAccessException e) {
            new AlertDialog.Builder(activity).setTitle(R.string.feedback_error_title).setMessage(R.string.feedback_error_body).show();
        }
    }

    public static boolean isReviewNeverAgain(SharedPreferences preferences) {
        return preferences.getBoolean("review_neveragain", false);
    }

    public static void setReviewNeverAgain(SharedPreferences preferences) {
        preferences.edit().putBoolean("review_neveragain", true).apply();
    }

    /**
     * Sets never-again before the dialog appears, so the flag stays set even if the user leaves
     * without pressing either button.
     */
    private void onClickGood() {
        setReviewNeverAgain(preferences);
        new AlertDialog.Builder(this).setTitle(R.string.review_great_title).setMessage(R.string.review_great_body).setPositiveButton(R.string.review_great_send_feedback, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                analytics.sendReviewEvent("Great - Market");
                Context context = ReviewActivity.this;
                String packageName = getPackageName();
                // The market: scheme targets an installed store app; when no activity handles it,
                // the catch falls back to the web page for the same package id.
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the opened store screen out of the back stack, and NEW_DOCUMENT
                // with MULTIPLE_TASK opens it in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BrowserLauncher.openUrl(context, "http://play.google.com/store/apps/details?id=" + packageName);
                }
                // Reached whether the store app or the browser fallback was used.
                finish();
            }
        }).setNegativeButton(R.string.review_great_no_thanks, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                analytics.sendReviewEvent("Great - No Thanks");
                finish();
            }
        }).create().show();
    }

    /**
     * Same flag-first order as onClickGood; the email path sets the flag a second time after
     * starting the mail app.
     */
    private void onClickPoor() {
        setReviewNeverAgain(preferences);
        new AlertDialog.Builder(this).setTitle(R.string.review_sorry_title).setMessage(R.string.review_sorry_body).setPositiveButton(R.string.review_sorry_send_feedback, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                analytics.sendReviewEvent("Poor - Email");
                ReviewActivity.sendFeedbackEmail(ReviewActivity.this);
                // Called once sendFeedbackEmail returns, whether or not an email app was found.
                finish();
            }
        }).setNegativeButton(R.string.review_sorry_no_thanks, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                analytics.sendReviewEvent("Poor - No Thanks");
                finish();
            }
        }).create().show();
    }

    /**
     * Each star handler logs its rating before the shared dialog path logs the button choice, so
     * one visit can produce two events.
     */
    public void onClickFiveStars(View v) {
        analytics.sendReviewEvent("Five Stars");
        onClickGood();
    }

    public void onClickFourStars(View v) {
        analytics.sendReviewEvent("Four Stars");
        onClickGood();
    }

    /**
     * Sets the flag at once with no dialog, unlike the star paths.
     */
    public void onClickNever(View v) {
        analytics.sendReviewEvent("Never");
        setReviewNeverAgain(preferences);
        finish();
    }

    public void onClickOneStar(View v) {
        analytics.sendReviewEvent("One Star");
        onClickPoor();
    }

    /**
     * Of all the buttons, the only one that closes the screen without setting the never-again
     * flag.
     */
    public void onClickReviewLater(View v) {
        analytics.sendReviewEvent("Not now");
        finish();
    }

    public void onClickThreeStars(View v) {
        analytics.sendReviewEvent("Three Stars");
        onClickPoor();
    }

    public void onClickTwoStars(View v) {
        analytics.sendReviewEvent("Two Stars");
        onClickPoor();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_activity);
        // Hides the status bar while this screen is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        analytics = (AnalyticsApplication) getApplication();
        // MODE_PRIVATE limits the file to this app.
        preferences = getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE);
    }
}
