/*
 * Drives PlayerService alone by calling onStartCommand with its action intents and idling the main
 * looper after each. There is no activity and no Host pump, so intents the service starts are not
 * delivered. setUp registers three 2000 ms tracks as content URIs so the shadow media player can
 * load them. The tests read playState and check which track's data source the player holds. Before
 * LOAD_ALBUM the service makes no player, so play() comes before the other actions.
 */
package net.almelio.winterplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.host.Host;
import net.almelio.winterplay.utils.BundleExtras;

/** PlayerService's state rules: 0 reset, 1 playing, 2 paused, 3 reset with a track, 4 closed, 5 shutdown confirmed. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    PlayerService service;
    /**
     * The album key also serves as the map key in artist.albums.
     */
    Artist artist = new Artist("Aurora Fields", "aurora fields");
    Album album;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // a phone with the MediaStore, holding no album art
        new Host().installMusic(tmp.getRoot());
        // Three tracks numbered 1 to 3, each registered with a 2000 ms duration and no preparation
        // delay, so the player can load them by URI.
        List<Track> tracks = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Uri uri = Uri.parse("content://media/external/audio/media/" + i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
            tracks.add(new Track(uri, "Track " + i, i));
        }
        // Put under its own key so the service can reach it through the artist.
        album = new Album("Northern Sky", "aurora fields/northern sky", "1", null, tracks);
        artist.albums.put(album.albumKey, album);
        // Created but never started; send calls onStartCommand itself.
        service = Robolectric.buildService(PlayerService.class).create().get();
    }

    void send(String action, Bundle extras) {
        // The action names the command, and any extras go through BundleExtras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerService.class).setAction(action);
        if (extras != null) {
            BundleExtras.putBundleExtra(intent, extras);
        }
        // Every command uses the same start id. Idling the looper runs what the service posted
        // before the next assert.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action) {
        send(action, null);
    }

    /**
     * Track numbers are zero-based indexes into the album's sorted tracks, so play(1) starts the
     * second track.
     */
    void play(int track) {
        Bundle load = new Bundle();
        load.putParcelable("artist_objected", artist);
        load.putParcelable("album_object", album);
        load.putInt("number", track);
        send("net.almelio.winterplay.LOAD_ALBUM", load);
        send("net.almelio.winterplay.PLAY");
    }

    void switchTo(int track) {
        Bundle data = new Bundle();
        data.putInt("net.almelio.winterplay.SWITCH_AND_PLAY_DATA_TRACK", track);
        send("net.almelio.winterplay.SWITCH_AND_PLAY", data);
    }

    /** The number of the track in the player, from its data source. */
    int track() {
        // Zero-based like play(); returns -1 when the player holds none of the three tracks.
        for (int i = 0; i < 3; i++) {
            if (DataSource.toDataSource(service, album.getSortedTracks().get(i).uri)
                    .equals(shadowOf(service.mediaPlayer).getDataSource())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the looper's virtual clock, which the shadow player's position and completion follow.
     */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rewindRestartsAfterTheFirstSecondAndStepsBackWithinIt() {
        play(1);
        assertEquals(1, service.playState);
        // At 1500 ms in, rewind restarts the same track.
        pass(1500);
        send("net.almelio.winterplay.REWIND_ACTION");
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.getCurrentPosition() < 1000);
        assertEquals(1, track());
        // Now within the first second, so rewind steps back one track and keeps playing.
        send("net.almelio.winterplay.REWIND_ACTION");
        assertEquals(1, service.playState);
        assertEquals(0, track());
        send("net.almelio.winterplay.REWIND_ACTION");
        // on the first track within the first second nothing happens
        assertEquals(1, service.playState);
        assertEquals(0, service.mediaPlayer.getCurrentPosition());

        // paused, a step back leaves the player reset with the new track
        switchTo(1);
        send("net.almelio.winterplay.PAUSE");
        send("net.almelio.winterplay.REWIND_ACTION");
        assertEquals(3, service.playState);
    }

    @Test
    public void fastForwardStopsAtTheLastTrackAndCompletionOfItResetsToTrackOne() {
        // Index 2 is the last track, so fast forward leaves it playing.
        play(2);
        send("net.almelio.winterplay.FAST_FORWARD_ACTION");
        assertEquals(1, service.playState);
        assertTrue(service.mediaPlayer.isPlaying());
        // 2100 ms passes the 2000 ms duration, so completion resets the player with a track,
        // stopped.
        pass(2100);
        assertEquals(3, service.playState);
        assertFalse(service.mediaPlayer.isPlaying());
        // In that state fast forward changes nothing.
        send("net.almelio.winterplay.FAST_FORWARD_ACTION");
        assertEquals(3, service.playState);
    }

    @Test
    public void switchAndPlayIgnoresTheCurrentTrackAndSurvivesAnInvalidIndex() {
        play(0);
        send("net.almelio.winterplay.PAUSE");
        // Switching to the track already loaded leaves it paused.
        switchTo(0);
        assertEquals(2, service.playState);
        // Switching to another index plays it at once.
        switchTo(2);
        assertEquals(1, service.playState);
        assertEquals(2, track());
        // Index 7 is past the three tracks, and the service resets instead of throwing.
        switchTo(7);
        assertEquals(0, service.playState);
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void actionsBeforeLoadAlbumDoNothing() {
        // Without LOAD_ALBUM there is no album, so none of these creates a player.
        send("net.almelio.winterplay.PLAY");
        send("net.almelio.winterplay.FAST_FORWARD_ACTION");
        send("net.almelio.winterplay.REQUEST_UPDATE_ACTION");
        assertNull(service.mediaPlayer);
        assertEquals(0, service.playState);
    }

    @Test
    public void destroyReleasesThePlayerTheNoisyReceiverAndBothThreads() throws Exception {
        play(0);
        MediaPlayer player = service.mediaPlayer;
        // Read by reflection before onDestroy so the threads can still be joined after it; each
        // join waits at most 2 s.
        Thread progress = ReflectionHelpers.getField(service, "progressThread");
        Thread analytics = ReflectionHelpers.getField(service, "analyticsThread");
        service.onDestroy();
        progress.join(2000);
        analytics.join(2000);
        assertFalse(progress.isAlive() || analytics.isAlive());
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No registered receiver still listens for the noisy-output broadcast.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    @Test
    public void afterNotificationCloseOnlyTheShutdownConfirmationCounts() {
        play(0);
        // Closing from the notification stops playback and sets state 4.
        send("net.almelio.winterplay.NOTIF_CLOSE");
        assertEquals(4, service.playState);
        assertFalse(service.mediaPlayer.isPlaying());
        // A new album and a resume after the close are ignored: the state stays 4 and nothing
        // plays.
        play(1);
        send("net.almelio.winterplay.RESUME");
        assertEquals(4, service.playState);
        assertFalse(service.mediaPlayer.isPlaying());
        // Only the shutdown confirmation moves the state on, to 5.
        send("net.almelio.winterplay.CONFIRM_SHUTDOWN_ACTION");
        assertEquals(5, service.playState);
    }
}
