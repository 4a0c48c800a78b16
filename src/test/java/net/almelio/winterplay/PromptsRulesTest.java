/*
 * Checks the rules behind the storage permission result, the review and album-art prompts, the
 * Maps step of the tour and the analytics buckets. Most tests build a fresh Host and seed
 * MainActivity's preferences through preferences(). They then launch over a generated library with
 * launchOffersReview and read what analytics sent through PromptsTest. preferences() marks the
 * tour as seen and turns the album-art offer off, so that only the rule under test reacts to a
 * launch.
 */
package net.almelio.winterplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.almelio.winterplay.albumart.AlbumArtPrompt;
import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.host.Host;
import net.almelio.winterplay.review.ReviewActivity;
import net.almelio.winterplay.utils.StoragePermissions;
import net.almelio.winterplay.utils.StoragePermissions.PermissionResult;

/** The rules that the permission, prompt and analytics jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PromptsRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final int YES = PackageManager.PERMISSION_GRANTED;
    static final int NO = PackageManager.PERMISSION_DENIED;

    @Test
    public void storageIsGrantedOnlyWhenReadAndWriteAreBothGranted() {
        // The order of the names does not matter, but both must be present and granted; a missing
        // WRITE or empty arrays give DENIED.
        assertEquals(PermissionResult.GRANTED,
                StoragePermissions.getStoragePermissionResult(new String[] {WRITE, READ}, new int[] {YES, YES}));
        assertEquals(PermissionResult.DENIED,
                StoragePermissions.getStoragePermissionResult(new String[] {READ, WRITE}, new int[] {YES, NO}));
        assertEquals(PermissionResult.DENIED,
                StoragePermissions.getStoragePermissionResult(new String[] {READ}, new int[] {YES}));
        assertEquals(PermissionResult.DENIED,
                StoragePermissions.getStoragePermissionResult(new String[0], new int[0]));
    }

    /** Launches over a library of the given number of artists, and says whether the review prompt showed. */
    boolean launchOffersReview(Host host, int artists) throws Exception {
        // Each artist gets one album with one track, so the artist count equals the argument.
        String[] paths = new String[artists];
        for (int i = 0; i < artists; i++) {
            paths[i] = "Artist " + i + "/Album/01 Track.wav";
        }
        File music = TestMusic.write(tmp.newFolder(), 100, paths);
        host.installMusic(music);
        host.grantStorage();
        host.launch();
        return PromptsTest.sent("Review", "Offered");
    }

    /**
     * launches and daysAgo seed the counters that the review rule reads. A negative daysAgo stores
     * 0, meaning no earlier prompt; otherwise the stored time is now minus daysAgo days, so 8 days
     * puts it 691,200,000 ms back.
     */
    SharedPreferences preferences(Host host, int launches, long daysAgo, boolean never) {
        host.seenTour();
        SharedPreferences preferences = host.app.getSharedPreferences(MainActivity.class.getCanonicalName(), 0);
        preferences.edit().putInt("launch_count", launches).putBoolean("review_neveragain", never)
                .putString("offer_album_art", "offer_album_art_never")
                .putLong("last_review_prompt_time", daysAgo < 0 ? 0 : System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L)
                .commit();
        return preferences;
    }

    @Test
    public void reviewIsOfferedAfterTwentyLoadsAndSevenDaysUntilNever() throws Exception {
        Host host = new Host();
        // With 30 launches but no earlier prompt time, the review is not offered; the launch
        // instead records a prompt time and raises the count to 31.
        SharedPreferences preferences = preferences(host, 30, -1, false);
        assertFalse(launchOffersReview(host, 1));
        assertTrue(ReviewActivity.getLastReviewPromptTime(preferences) > 0);
        assertEquals(31, preferences.getInt("launch_count", 0));

        host = new Host();
        // 19 launches is too few even 8 days on, 20 launches only 6 days on is too soon, and the
        // never flag blocks even 20 launches and 8 days.
        preferences(host, 19, 8, false);
        assertFalse(launchOffersReview(host, 1));
        host = new Host();
        preferences(host, 20, 6, false);
        assertFalse(launchOffersReview(host, 1));
        host = new Host();
        preferences(host, 20, 8, true);
        assertFalse(launchOffersReview(host, 1));
        host = new Host();
        // 20 launches and 8 days with no never flag offers the review and moves the prompt time to
        // now.
        preferences = preferences(host, 20, 8, false);
        assertTrue(launchOffersReview(host, 1));
        assertTrue(System.currentTimeMillis() - ReviewActivity.getLastReviewPromptTime(preferences) < 60000);
    }

    @Test
    public void albumArtPromptIsDueUnlessNeverOrWithinTenDaysOfLater() {
        // showIfDue is called directly here, with a bare Activity and its own preferences file.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsApplication analytics = (AnalyticsApplication) activity.getApplication();
        analytics.ensureInitialized();
        SharedPreferences preferences = activity.getSharedPreferences("art", 0);
        long day = 24 * 3600 * 1000L;
        // With no offer_album_art value stored, the prompt shows.
        AlbumArtPrompt.showIfDue(analytics, activity, preferences);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A "later" answer 9 days ago is still too recent, while 11 days ago makes the prompt due
        // again, so the wait ends somewhere between the two.
        preferences.edit().putString("offer_album_art", "offer_album_art_later")
                .putLong("offer_album_art_last_check", System.currentTimeMillis() - 9 * day).commit();
        AlbumArtPrompt.showIfDue(analytics, activity, preferences);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        preferences.edit().putLong("offer_album_art_last_check", System.currentTimeMillis() - 11 * day).commit();
        AlbumArtPrompt.showIfDue(analytics, activity, preferences);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("offer_album_art_never", preferences.getString("offer_album_art", null));
        AlbumArtPrompt.showIfDue(analytics, activity, preferences);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withMapsTheTourEndsAfterAFourteenthCaptionForMaps() throws Exception {
        // No seenTour call here, so the launch starts the tour; with Maps installed the tour has a
        // fourteenth caption, Maps, and tapping it ends in MainActivity.
        Host host = new Host();
        host.installMaps();
        launchOffersReview(host, 1);
        for (int step = 0; step < 13; step++) {
            host.tap(captionOf(host));
        }
        assertEquals("Maps", captionOf(host));
        host.tap("Maps");
        assertTrue(host.top() instanceof MainActivity);
    }

    /**
     * Reads the caption text from a fixed place in the top activity's content: the second child,
     * that child's first child, and then its first TextView.
     */
    static String captionOf(Host host) {
        android.view.ViewGroup content = host.top().findViewById(android.R.id.content);
        android.view.ViewGroup caption = (android.view.ViewGroup) ((android.view.ViewGroup) content.getChildAt(1)).getChildAt(0);
        return ((android.widget.TextView) caption.getChildAt(0)).getText().toString();
    }

    @Test
    public void artistCountsFallIntoTheirBuckets() throws Exception {
        // Each bucket boundary paired with the count just above it: 10 and 11, 20 and 21, 50 and
        // 51, 100 and 101.
        int[] counts = {10, 11, 20, 21, 50, 51, 100, 101};
        String[] buckets = {"TenOrFewer", "TwentyOrFewer", "TwentyOrFewer", "FiftyOrFewer", "FiftyOrFewer",
                "OneHundredOrFewer", "OneHundredOrFewer", "MoreThanOneHundred"};
        for (int i = 0; i < counts.length; i++) {
            Host host = new Host();
            // The never flag is set so that the review prompt stays out of the hits.
            preferences(host, 0, 0, true);
            launchOffersReview(host, counts[i]);
            List<String> hits = PromptsTest.hits();
            // The bucket is expected in the el field of the hit fifth from the end of this
            // launch's hits.
            assertTrue(counts[i] + " artists", hits.get(hits.size() - 5).contains("&el=" + buckets[i] + ","));
            org.robolectric.shadows.ShadowLog.clear();
        }
    }

    @Test
    public void artistNamesAreCountedAsInvalidAlphanumericOrAlphaOnly() {
        AnalyticsApplication analytics = (AnalyticsApplication) Robolectric.buildActivity(Activity.class).get().getApplication();
        analytics.ensureInitialized();
        List<Artist> artists = new ArrayList<>();
        for (String name : new String[] {"AC/DC", "Bj\u00f6rk", "Blink 182", "", "Abba"}) {
            artists.add(new Artist(name, name));
        }
        // The four events come in order: invalid, alphanumeric, alpha-only, then total; 2 + 1 + 2
        // makes the total of 5, so each name lands in exactly one class.
        analytics.reportArtistNameStats(artists);
        List<String> hits = PromptsTest.hits();
        assertTrue(hits.get(0).contains("&el=Invalid count, &ev=2,"));
        assertTrue(hits.get(1).contains("&el=Alphanumeric count, &ev=1,"));
        assertTrue(hits.get(2).contains("&el=Alpha-only count, &ev=2,"));
        assertTrue(hits.get(3).contains("&el=Total count, &ev=5,"));
    }
}
