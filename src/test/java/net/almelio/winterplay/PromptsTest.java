/*
 * Drives the app from a launcher start through Host, tapping views by their text or id. The tests
 * then read back the intents sent to other apps, the shared preferences and the analytics hits.
 * Before launching, each test writes its own folder of silent two-second WAV files and sets the
 * first-run state it needs: a seen tour, a regular user's launch history, or granted storage.
 * Tests that replace host start a fresh process of the app over the same preferences, so flags
 * saved by the first run decide what the second run shows. hits and sent read the log, so they
 * only see what has been logged by the time they are called.
 */
package net.almelio.winterplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import net.almelio.winterplay.host.Host;
import net.almelio.winterplay.review.ReviewActivity;
import net.almelio.winterplay.tourguide.WinterTourGuideActivity;

/** First-run, permission, prompt and analytics jobs, from the launch. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * A new empty folder for each test. music() writes its files under the root, and the bare root
     * serves as a library with no music.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh Host, whose
     * constructor clears the broadcast manager and Picasso singletons.
     */
    Host host = new Host();
    /**
     * MainActivity keeps its flags in this file, and the tests read and write it to set up and
     * check prompt state. host.app is the test's one application, so this stays valid after host
     * is replaced.
     */
    SharedPreferences preferences = host.app.getSharedPreferences(MainActivity.class.getCanonicalName(), 0);

    /**
     * Three 2000 ms files make two artists: Aurora Fields has two albums and Mono Tones has one.
     * Calling this again rewrites the same paths and returns the same root.
     */
    File music() throws Exception {
        return TestMusic.write(tmp.getRoot(), 2000, "Aurora Fields/First Light/01 Dawn.wav",
                "Aurora Fields/Northern Sky/01 Veil.wav", "Mono Tones/Grey Scale/01 Black.wav");
    }

    /**
     * Installs the music and grants storage, but marks neither the tour nor the album-art choice,
     * so the caller's earlier setup decides which first-run screens appear.
     */
    MainActivity launch(File music) throws Exception {
        host.installMusic(music);
        host.grantStorage();
        return host.launch();
    }

    /** The analytics hits sent so far, as the analytics stand-in logs them. */
    public static List<String> hits() {
        // Messages come in the order ShadowLog kept them, so the list holds only hits logged
        // before this call.
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /**
     * A hit matches when both fields appear with a comma right after the value, so sent("Review",
     * "Five") would not match a hit whose label is "Five Stars".
     */
    public static boolean sent(String action, String label) {
        for (String hit : hits()) {
            if (hit.contains("&ea=" + action + ",") && hit.contains("&el=" + label + ",")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Storage is not granted here, so the launch asks for it. Host answers each permission request
     * only once, so "Allow: answered" proves that OK on the rationale made a second request.
     */
    @Test
    public void storageRequestThenRationaleAsksAgainAndAGrantLoadsTheLibrary() throws Exception {
        host.seenTour();
        host.installMusic(music());
        MainActivity activity = host.launch();
        assertEquals("Deny: answered", host.tap("Deny"));
        assertEquals("OK: tapped", host.tap("OK"));
        assertEquals("Allow: answered", host.tap("Allow"));
        assertTrue(activity.findViewById(R.id.artist_grid).isShown());
    }

    /**
     * After Deny, OK and Deny again, the app offers Settings and Close instead of another
     * rationale.
     */
    @Test
    public void secondDenialOffersSettingsOrClose() throws Exception {
        host.seenTour();
        host.installMusic(music());
        MainActivity activity = host.launch();
        host.tap("Deny");
        host.tap("OK");
        host.tap("Deny");
        assertEquals("Settings: tapped", host.tap("Settings"));
        // The first intent sent to another app is the app-details settings screen for this
        // package.
        Intent settings = host.opened.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "net.almelio.winterplay", null), settings.getData());
        assertTrue(activity.isFinishing());

        // This starts a new process. The application, its preferences (including viewed_tour) and
        // the still-ungranted storage permission carry over, while opened starts empty.
        host = new Host();
        host.installMusic(music());
        activity = host.launch();
        host.tap("Deny");
        host.tap("OK");
        host.tap("Deny");
        assertEquals("Close: tapped", host.tap("Close"));
        assertTrue(activity.isFinishing());
        // Close finishes the app without sending anything to another app.
        assertTrue(host.opened.isEmpty());
    }

    /**
     * The empty temporary root holds no WAV files, so the library is empty and the no-music dialog
     * is the one whose OK is tapped.
     */
    @Test
    public void noMusicOkOpensTheHelpPageAndFinishes() throws Exception {
        host.seenTour();
        MainActivity activity = launch(tmp.getRoot());
        assertEquals("OK: tapped", host.tap("OK"));
        assertEquals(Uri.parse(activity.getString(R.string.no_music_url)), host.opened.get(0).getData());
        assertTrue(activity.isFinishing());
    }

    String caption() {
        return PromptsRulesTest.captionOf(host);
    }

    /**
     * Without seenTour the launch opens WinterTourGuideActivity over MainActivity, starting at
     * "Pick a range".
     */
    @Test
    public void firstLaunchToursOnceThroughThirteenCaptions() throws Exception {
        launch(music());
        assertTrue(host.top() instanceof WinterTourGuideActivity);
        assertEquals("Pick a range", caption());
        assertTrue(host.top().findViewById(R.id.range_buttons).isShown());
        List<String> captions = new ArrayList<>();
        // Tapping the caption text moves the tour on. Twelve taps after the first caption make
        // thirteen captions, and captions.get(11) is the last of them.
        for (int step = 1; step < 13; step++) {
            host.tap(caption());
            captions.add(caption());
            // step counts taps, so step 2 is the screen after the second tap. At step 5 the footer
            // shows a title that none of the written files carries.
            if (step == 2) {
                assertTrue(host.top().findViewById(R.id.artist_grid).isShown());
            } else if (step == 4) {
                assertTrue(host.top().findViewById(R.id.album_grid).isShown());
            } else if (step == 5) {
                assertEquals("Sunshine Girls", ((TextView) host.top().findViewById(R.id.track_name)).getText().toString());
            }
        }
        assertEquals("Volume", captions.get(11));
        // Tapping the last caption ends the tour and leaves MainActivity on top.
        host.tap("Volume");
        assertTrue(host.top() instanceof MainActivity);

        // A second launch in a new process skips the tour, which shows that the first run saved
        // that the tour was seen.
        host = new Host();
        launch(music());
        assertTrue(host.top() instanceof MainActivity);
    }

    /**
     * Twenty launches and a last prompt eight days back make the launch offer the review.
     * TestMusic.launch also marks the tour seen and refuses album art beforehand.
     */
    MainActivity launchRegularUser() throws Exception {
        host.regularUser();
        return TestMusic.launch(host, music());
    }

    @Test
    public void reviewPromptLeadsToTheStoreOrToAFeedbackEmail() throws Exception {
        launchRegularUser();
        assertEquals("Ok: tapped", host.tap("Ok"));
        assertTrue(host.top() instanceof ReviewActivity);
        // no store app answers here, a browser does
        shadowOf(host.app).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=net.almelio.winterplay"));
        // Only the store page's web address is registered, so the asserted data shows which
        // address the app ended up opening.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(browser, info);
        host.tap("5 stars");
        assertEquals("Rate on the store: tapped", host.tap("Rate on the store"));
        assertEquals(browser.getData(), host.opened.get(0).getData());
        assertTrue(host.top() instanceof MainActivity);
        // Each step of the flow logs a Review event: the offer, the rating and the store choice.
        assertTrue(sent("Review", "Offered") && sent("Review", "Five Stars") && sent("Review", "Great - Market"));

        // With checkActivities(false) any intent is accepted, so the feedback email is recorded as
        // the new host's first opened intent.
        sendFeedbackOnANewLaunch(false);
        Intent email = host.opened.get(0);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("WinterPlay 1.0 feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: "));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("OS: Android "));
        // Sending feedback sets the never-again flag, which sendFeedbackOnANewLaunch clears before
        // each run.
        assertTrue(ReviewActivity.isReviewNeverAgain(preferences));

        // on a phone with no app for the email, the rating screen still closes
        sendFeedbackOnANewLaunch(true);
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Rates two stars and sends feedback, on a new launch; with checkActivities only apps that are there answer. */
    void sendFeedbackOnANewLaunch(boolean checkActivities) throws Exception {
        host = new Host();
        // Cleared so the regular-user launch offers the review again after an earlier run set the
        // flag.
        preferences.edit().putBoolean("review_neveragain", false).commit();
        launchRegularUser();
        host.tap("Ok");
        // Set after the prompt's Ok, so the switch applies to the intents sent from the rating
        // screen.
        shadowOf(host.app).checkActivities(checkActivities);
        host.tap("2 stars");
        assertEquals("Send feedback: tapped", host.tap("Send feedback"));
    }

    @Test
    public void reviewNeverAndNotNowCloseTheRatingScreen() throws Exception {
        launchRegularUser();
        host.tap("Ok");
        // Not now closes the screen but leaves the flag false, so the prompt can come back.
        assertEquals("Not now: tapped", host.tap("Not now"));
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(ReviewActivity.isReviewNeverAgain(preferences));
        // Opened directly, without waiting for another regular-user launch; settle lets Host.pump
        // push the new activity.
        host.top().startActivity(new Intent(host.app, ReviewActivity.class));
        host.settle(100);
        assertEquals("Never: tapped", host.tap("Never"));
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ReviewActivity.isReviewNeverAgain(preferences));
    }

    @Test
    public void albumArtPromptOffersTheGrabberAndLaterWaits() throws Exception {
        host.seenTour();
        MainActivity activity = launch(music());
        // The album-art prompt shows because launch() leaves offer_album_art unset. Learn more
        // opens the grabber page.
        assertEquals("Learn more: tapped", host.tap("Learn more"));
        assertEquals(Uri.parse(activity.getString(R.string.album_art_grabber_url)), host.opened.get(0).getData());
        // Opening an artist offers the prompt again, this time with a Later choice.
        host.tap("Aurora Fields");
        assertEquals("Later: tapped", host.tap("Later"));
        // After going back to the artists, opening the same artist shows no Later, and the choice
        // is stored as offer_album_art_later.
        activity.onBackPressed();
        host.settle(300);
        host.tap("Aurora Fields");
        assertEquals("Later: not on the screen", host.tap("Later"));
        assertEquals("offer_album_art_later", preferences.getString("offer_album_art", null));
    }

    @Test
    public void analyticsSendsButtonsOnPauseLoadStatsAndTheServiceIdsEveryThirtySeconds() throws Exception {
        // TestMusic.launch refuses the album-art prompt beforehand, so no prompt covers the artist
        // grid.
        TestMusic.launch(host, music());
        // Two artists fall in the TenOrFewer bucket, and the total is logged with the value 2.
        assertTrue(sent("Artist Count", "TenOrFewer"));
        assertTrue(sent("Artist Names", "Total count") && hits().toString().contains("&el=Total count, &ev=2"));
        // Mono Tones has one album, so tapping it opens the player, whose notification the next
        // tap uses.
        host.tap("Mono Tones");
        host.tap("notification:play_notif_button");
        host.tap("volume_button");
        // Footer button counts are logged only when the activity pauses.
        assertFalse(sent("Button usage", "Volume"));
        host.activities.get(0).pause();
        assertTrue(sent("Button usage", "Volume"));
        long start = System.currentTimeMillis();
        // The service logs notification buttons on its own timer in real time, so the loop waits
        // up to 40 s of wall clock. settle(0) pumps without moving the virtual clock and sleeps
        // about 0.4 s per call.
        while (!sent("Button usage", "Notif: Play/Pause") && System.currentTimeMillis() - start < 40000) {
            host.settle(0);
        }
        assertTrue(sent("Button usage", "Notif: Play/Pause"));
    }
}
