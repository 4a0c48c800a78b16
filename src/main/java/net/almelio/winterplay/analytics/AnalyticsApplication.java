/*
 * Application subclass that owns an analytics Tracker and two sets of tracked strings, and sends
 * events through that tracker. ensureInitialized lazily creates the tracker and both sets under
 * the shared lock and does nothing more on repeated calls. addTrackedName, addTrackedId and
 * sendEvent use those fields without null checks, so ensureInitialized must have run first.
 * reportArtistNameStats sorts artist names into three groups and sends each count, plus their
 * total, as separate events.
 */
package net.almelio.winterplay.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.almelio.winterplay.data.Artist;

/**
 * Main application, which uses Analytics.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;
    /**
     * Guards the lazy setup and every change to the two sets, since a HashSet is not thread-safe
     * by itself.
     */
    public Object lock = new Object();
    public Set<String> trackedNames;
    public Set<String> trackedIds;

    public final void ensureInitialized() {
        synchronized (lock) {
            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                tracker = analytics.newTracker("UA-XXXXXXXX-X");
            }
            if (trackedNames == null) {
                trackedNames = new HashSet<String>();
            }

            if(trackedIds == null){
                trackedIds = new HashSet<String>();
            }

        }
    }


    public final void addTrackedName(String name) {
        synchronized (lock) {
            trackedNames.add(name);
        }
    }

    public final void addTrackedId(String id) {
        synchronized (lock) {
            trackedIds.add(id);
        }
    }

    public final void sendReviewEvent(String label){
        sendEvent("Release-Usage", "Review", label, 1);
    }

    /**
     * Sets the raw hit parameters for category, action, label and value; the int value is sent as
     * its decimal string, so 7 becomes "7". Unlike the set updates, this method does not take the
     * lock.
     */
    public final void sendEvent(String category, String action, String label, int value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", Long.toString(value));
        tracker.send(eventBuilder.build());
    }

    public final void reportArtistNameStats(Collection<Artist> artists) {
        int invalidCount = 0;
        int alphaOnlyCount = 0;
        int alphanumericCount = 0;
        for (Artist artist : artists) {
            String name = artist.name;
            // Only names made of ASCII letters, digits and spaces pass, so "Café Noir" fails on
            // the accented letter and counts as invalid. Among names that pass, any digit makes
            // the name alphanumeric ("Room 9"); otherwise it is alpha-only, and that includes the
            // empty name.
            if (!name.matches("^[a-zA-Z0-9 ]*$")) {
                invalidCount++;
            } else if (name.matches(".*\\d+.*")) {
                alphanumericCount++;
            } else {
                alphaOnlyCount++;
            }
        }

        sendEvent("Release-Music Store", "Artist Names", "Invalid count", invalidCount);
        sendEvent("Release-Music Store", "Artist Names", "Alphanumeric count", alphanumericCount);
        sendEvent("Release-Music Store", "Artist Names", "Alpha-only count", alphaOnlyCount);
        // The total equals the number of artists iterated, because each artist lands in exactly
        // one group.
        sendEvent("Release-Music Store", "Artist Names", "Total count", invalidCount + alphanumericCount + alphaOnlyCount);
    }
}
