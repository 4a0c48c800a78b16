/*
 * Drives the app end to end under Robolectric. Each test writes a small tree of artist/album/track
 * files into a temporary folder and launches MainActivity through Host and TestMusic. It then taps
 * views by id name or by visible text, the way a user would. LIBRARY, together with the range
 * rules in TokenUtils, decides every expected list below. launch() replaces host each time, so a
 * test that launches twice talks to a fresh Host while music still points at the same folder.
 */
package net.almelio.winterplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.host.Host;

/** The browsing jobs, run from the launch as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * Holds the written music; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Sixteen artists, eleven of them in the MNO range. */
    static final String[] LIBRARY = {
        "Abba Tribute/Gold/01 One.wav", "Ace Pilots/Sky/01 One.wav", "Black Birds/Wings/01 One.wav",
        "Delta Waves/Sleep/01 One.wav", "The Pale Moon/Tide/01 One.wav", "Tin Cans/Rattle/01 One.wav",
        "Tin Cans/Ringtones/01 Ring.wav", "Zebra Crossing/Stripes/01 One.wav",
        "Mango/Ripe/01 One.wav", "Marble Arch/Stone/01 One.wav", "Mars Rovers/Dust/01 One.wav",
        "Meadow Larks/Spring/01 One.wav", "Mono Tones/Grey Scale/01 Black.wav",
        "Mono Tones/Grey Scale/02 White.wav", "Mono Tones/White Album/01 Snow.wav",
        "Mono Tones/Notifications/01 Ding.wav", "Moon Dogs/Howl/02 Late.wav", "Moon Dogs/Howl/01 Early.wav",
        "Night Owls/Moonlit/01 One.wav", "Nightjar/Dusk/01 One.wav", "Nova/Burst/01 One.wav",
        "Omega Point/End/01 One.wav", "Orbit/Launch/01 One.wav", "Orbit/Launch/02 Two.wav",
    };

    /**
     * The Host of the latest launch; launch() replaces it, so a test reads host only after its
     * last launch.
     */
    Host host;
    /**
     * The folder the music was written to; launch() reuses it, so a second launch sees the same
     * library.
     */
    File music;

    MainActivity launch() throws Exception {
        host = new Host();
        return TestMusic.launch(host, music);
    }

    MainActivity launchLibrary() throws Exception {
        music = TestMusic.write(tmp.getRoot(), 2000, LIBRARY);
        return launch();
    }

    /**
     * Linear search by display name, returning null when no artist has that name.
     */
    static Artist artist(ArtistIndex library, String name) {
        for (Artist artist : library.getArtists()) {
            if (artist.name.equals(name)) {
                return artist;
            }
        }
        return null;
    }

    /**
     * Reads the given view's text in each child the grid currently has, so it sees only rows that
     * were laid out.
     */
    static List<String> texts(GridView grid, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * isShown needs the view and every parent to be visible, so it also fails when a whole panel
     * is hidden.
     */
    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void libraryLoadListsExistingTracksWithoutExcludedAlbums() throws Exception {
        music = TestMusic.write(tmp.getRoot(), 2000, LIBRARY);
        // A symbolic link whose target, gone.wav, is not among the written paths; Orbit must still
        // count only its two real tracks.
        Files.createSymbolicLink(new File(music, "Orbit/Launch/03 Gone.wav").toPath(), new File(music, "gone.wav").toPath());
        MainActivity activity = launch();

        assertTrue(shown(activity, R.id.range_buttons));
        ArtistIndex library = activity.getLibrary();
        // Eighteen artists: every first path component of LIBRARY, with Tin Cans and Mono Tones
        // counted once each.
        assertEquals(18, library.getArtists().size());
        assertEquals(2, artist(library, "Orbit").albums.values().iterator().next().getSortedTracks().size());
        List<String> monoAlbums = new ArrayList<>();
        for (Album album : artist(library, "Mono Tones").albums.values()) {
            monoAlbums.add(album.title);
        }
        assertEquals(new TreeSet<>(List.of("Grey Scale", "White Album")), new TreeSet<>(monoAlbums));
        // Tin Cans has only Rattle left once its Ringtones album is excluded.
        assertEquals(1, artist(library, "Tin Cans").albums.size());

        // a change in the MediaStore does not load the library again or leave the range chosen
        host.tap("range_MO");
        // After MNO is chosen, a MediaStore change is announced; settle lets any reaction run
        // before the path is checked for the single M letter and the launch count for 1.
        host.app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        host.settle(1500);
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.toolbar_path)).getChildCount());
        assertEquals(1, activity.getPreferences().getInt("launch_count", 0));
    }

    @Test
    public void rangeButtonsNarrowToTheArtistGridAndBackAndHomeWiden() throws Exception {
        MainActivity activity = launchLibrary();
        Button mno = activity.findViewById(R.id.range_MO);
        assertEquals("MNO", mno.getText().toString());
        assertTrue(mno.isEnabled());
        // No artist's key starts with G, H or I, so that button is disabled.
        assertFalse(activity.findViewById(R.id.range_GI).isEnabled());

        host.tap("range_MO");
        // eleven artists in MNO: the buttons stay, for the second letter
        assertTrue(shown(activity, R.id.range_buttons));
        // Mango, Marble Arch and Mars Rovers have a as their second letter, which enables AC; no
        // MNO key has W, X, Y or Z second.
        assertTrue(activity.findViewById(R.id.range_AC).isEnabled());
        assertFalse(activity.findViewById(R.id.range_WZ).isEnabled());
        host.tap("range_AC");
        GridView grid = activity.findViewById(R.id.artist_grid);
        assertTrue(grid.isShown());
        // Their keys start MA: three artists, few enough for the grid. Each of them has one album,
        // and that album's title becomes the subtitle.
        assertEquals(List.of("Mango", "Marble Arch", "Mars Rovers"), texts(grid, R.id.title));
        assertEquals(List.of("Ripe", "Stone", "Dust"), texts(grid, R.id.subtitle));
        assertNotNull(((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable());

        host.tap("backspace_button");
        assertTrue(shown(activity, R.id.range_buttons));
        assertTrue(activity.findViewById(R.id.range_AC).isEnabled());
        // Meadow Larks is the only MNO artist with e second, and e maps to D.
        host.tap("range_DF");
        assertEquals(List.of("Meadow Larks"), texts(grid, R.id.title));
        // Home clears the prefix, so backspace has nothing left to remove.
        host.tap("toolbar_home_button");
        assertTrue(shown(activity, R.id.range_buttons));
        assertFalse(activity.findViewById(R.id.backspace_button).isEnabled());
    }

    @Test
    public void toolbarPathOpensShorterRangesAndLongPrefixesShowDotDotDot() throws Exception {
        MainActivity activity = launchLibrary();
        host.tap("range_MO");
        host.tap("range_AC");
        LinearLayout path = activity.findViewById(R.id.toolbar_path);
        // One path entry per prefix letter: M and MA.
        assertEquals(2, path.getChildCount());
        // Tapping the first entry goes back to the one-letter prefix M and its range buttons.
        path.getChildAt(0).performClick();
        host.settle(300);
        assertTrue(shown(activity, R.id.range_buttons));
        assertEquals(1, path.getChildCount());

        // Seven letters set straight on the toolbar overflow the path in mode 0.
        activity.updateToolbar("MAAAAAA", 0);
        assertFalse(path.isShown());
        assertTrue(shown(activity, R.id.toolbar_dotdotdot));

        // album grid, then the player: the albums button steps back to the album grid
        host.tap("range_MO");
        // Mono Tones has two albums, so tapping it opens the album grid rather than playing.
        host.tap("Mono Tones");
        assertTrue(shown(activity, R.id.toolbar_albums));
        host.tap("White Album");
        assertTrue(shown(activity, R.id.panel_player));
        host.tap("toolbar_albums");
        assertTrue(shown(activity, R.id.panel_album));
    }

    @Test
    public void artistWithSeveralAlbumsOpensAlbumGridAndOneAlbumPlaysAtOnce() throws Exception {
        MainActivity activity = launchLibrary();
        // Tapping MNO twice reaches prefix MM, whose four artists show as a grid.
        host.tap("range_MO");
        host.tap("range_MO");
        host.tap("Mono Tones");
        GridView albums = activity.findViewById(R.id.album_grid);
        assertTrue(albums.isShown());
        assertEquals(List.of("Grey Scale", "White Album"), texts(albums, R.id.title));
        assertNotNull(((android.widget.ImageView) albums.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable());

        activity.onBackPressed();
        host.settle(300);
        assertTrue(shown(activity, R.id.artist_grid));
        // Moon Dogs has one album, Howl, so the tap plays it at once. Its tracks are listed 02
        // before 01 in LIBRARY, yet the first one played is 1. Early, so the order follows the
        // track number.
        host.tap("Moon Dogs");
        assertTrue(shown(activity, R.id.panel_player));
        assertEquals("1. Early", ((TextView) activity.findViewById(R.id.track_name)).getText().toString());
    }

    @Test
    public void volumePanelSetsTheMusicVolumeAndClosesByButtonOrBack() throws Exception {
        MainActivity activity = launchLibrary();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With, say, a maximum of 15, the volume is set to 5 and the bar must read 5 * 100 / 15 =
        // 33: the progress is an integer percentage of the music stream's maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        host.tap("volume_button");
        SeekBar seekBar = activity.findViewById(R.id.volume_seekbar);
        assertTrue(seekBar.isShown());
        // While it is open, the volume panel hides the content area and the home button.
        assertFalse(shown(activity, R.id.container_area));
        assertFalse(shown(activity, R.id.toolbar_home_button));
        assertEquals(max / 3 * 100 / max, seekBar.getProgress());

        // Moving the bar to 80 sets the stream to max * 80 / 100, which is 12 of 15 in the same
        // example.
        seekBar.setProgress(80);
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.tap("volume_button");
        assertFalse(seekBar.isShown());
        assertTrue(shown(activity, R.id.range_buttons));

        host.tap("volume_button");
        // Back closes the volume panel first and leaves the activity running.
        activity.onBackPressed();
        assertFalse(seekBar.isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mapsButtonShowsAndOpensMapsOnlyWhenInstalled() throws Exception {
        // Without Maps the button is hidden; a fresh launch after installMaps shows it.
        assertFalse(shown(launchLibrary(), R.id.maps_button));
        host.installMaps();
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.maps_button));
        host.tap("maps_button");
        // The tap's intent is the first one that host records as opened, and it is aimed at the
        // Maps package.
        Intent maps = host.opened.get(0);
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
    }

    @Test
    public void relaunchReopensLastTrackWithoutPlayingAndRecreateKeepsState() throws Exception {
        MainActivity activity = launchLibrary();
        host.tap("range_MO");
        host.tap("range_MO");
        host.tap("Moon Dogs");
        // Fast forward moves from 1. Early to 2. Late, and the next tap stops playback before the
        // relaunch.
        host.tap("fast_forward_button");
        assertEquals("2. Late", ((TextView) activity.findViewById(R.id.track_name)).getText().toString());
        host.tap("play_pause_button");

        // A second launch over the same folder, with a new Host, must restore Late but start on
        // the range buttons and show the play icon, since nothing is playing.
        activity = launch();
        assertEquals("2. Late", ((TextView) activity.findViewById(R.id.track_name)).getText().toString());
        assertTrue(shown(activity, R.id.range_buttons));
        ImageButton play = activity.findViewById(R.id.play_pause_button);
        assertEquals(R.drawable.footer_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        host.tap("range_MO");
        ArtistIndex library = activity.getLibrary();
        // Recreating the first activity in host's list must hand the new instance the same library
        // object, not a reloaded one, and must keep the chosen M range.
        host.activities.get(0).recreate();
        host.settle(300);
        MainActivity recreated = (MainActivity) host.top();
        assertSame(library, recreated.getLibrary());
        // the receivers of the destroyed instance (activity, footer, player panel) went with it
        assertEquals(3, ((Map<?, ?>) ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(host.app), "mReceivers")).size());
        assertTrue(shown(recreated, R.id.range_buttons));
        assertEquals(1, ((LinearLayout) recreated.findViewById(R.id.toolbar_path)).getChildCount());
        assertTrue(recreated.findViewById(R.id.range_AC).isEnabled());
        assertFalse(recreated.findViewById(R.id.range_WZ).isEnabled());
    }
}
