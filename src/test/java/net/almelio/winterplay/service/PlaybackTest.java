/*
 * Plays a seven-track library through MainActivity and PlayerService joined together. Taps go
 * through Host, Host hands the service the intents the activity starts, and the tests read back
 * the footer, the track grid, the notification and the service's playState. launch() builds a new
 * Host and library for each test, and playNorthernSky() opens the three-track album, which starts
 * its first track. Progress and completion follow the looper's virtual clock, which settle moves.
 * States follow PlayerServiceTest's numbering: 1 playing, 2 paused, 3 reset with a track, 5
 * shutdown confirmed.
 */
package net.almelio.winterplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.almelio.winterplay.MainActivity;
import net.almelio.winterplay.R;
import net.almelio.winterplay.TestMusic;
import net.almelio.winterplay.host.Host;

/** The playback jobs, from the launch, with PlayerService and MainActivity joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by launch() at the start of each test.
     */
    Host host;
    MainActivity activity;

    /**
     * Northern Sky's files are written out of track order, so the grid's ordering by track number
     * is put to the test. Mono Tones holds a single album.
     */
    void launch() throws Exception {
        host = new Host();
        activity = TestMusic.launch(host, TestMusic.write(tmp.getRoot(), 2000,
                "Aurora Fields/First Light/01 Dawn.wav", "Aurora Fields/First Light/02 Mist.wav",
                "Aurora Fields/Northern Sky/02 Polar Night.wav", "Aurora Fields/Northern Sky/01 Green Veil.wav",
                "Aurora Fields/Northern Sky/03 Solstice.wav",
                "Mono Tones/Grey Scale/01 Black.wav", "Mono Tones/Grey Scale/02 White.wav"));
    }

    /**
     * The service Host built when the app first started it; null before any start.
     */
    PlayerService service() {
        return host.service(PlayerService.class);
    }

    String footer() {
        return ((TextView) activity.findViewById(R.id.track_name)).getText().toString();
    }

    /**
     * The drawable resource the footer button was made from, which tells the play icon from the
     * pause icon.
     */
    int playIcon() {
        return shadowOf(((ImageButton) activity.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opening the artist and then the album starts the album's first track.
     */
    void playNorthernSky() throws Exception {
        launch();
        host.tap("Aurora Fields");
        host.tap("Northern Sky");
    }

    @Test
    public void tappingAnAlbumPlaysItsFirstTrackAndShowsItInPanelAndFooter() throws Exception {
        playNorthernSky();
        assertEquals(1, service().playState);
        assertTrue(activity.findViewById(R.id.panel_player).isShown());
        GridView tracks = activity.findViewById(R.id.player_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        // Ordered by the number in the file names, even though 02 was written before 01.
        assertEquals(List.of("Green Veil", "Polar Night", "Solstice"), titles);
        assertEquals(R.drawable.grid_track_active, shadowOf(tracks.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.grid_track, shadowOf(tracks.getChildAt(1).getBackground()).getCreatedFromResId());
        // The footer shows the track number and title. While the track plays, the button offers
        // pause.
        assertEquals("1. Green Veil", footer());
        assertEquals(R.drawable.footer_pause, playIcon());
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        host.settle(500);
        // the service reports progress every 100 ms of real time
        for (int i = 0; i < 20 && progress.getProgress() == 0; i++) {
            host.settle(20);
        }
        assertTrue(progress.getProgress() > 0);
    }

    @Test
    public void footerControlsAndTrackTapsDriveThePlayerUntilItStopsAtTrackOne() throws Exception {
        playNorthernSky();
        // Each tap toggles between playing and paused, and paused shows the play icon.
        host.tap("play_pause_button");
        assertEquals(2, service().playState);
        assertEquals(R.drawable.footer_play, playIcon());
        host.tap("play_pause_button");
        assertEquals(1, service().playState);

        // Fast forward moves to the second track.
        host.tap("fast_forward_button");
        assertEquals("2. Polar Night", footer());
        // 1500 ms in is past the first second, so the rewind restarts Polar Night from near zero
        // rather than stepping back.
        host.settle(1500);
        host.tap("rewind_button");
        assertEquals("2. Polar Night", footer());
        assertTrue(service().mediaPlayer.getCurrentPosition() < 1000);
        // Now within the first second, so rewind steps back to track one.
        host.tap("rewind_button");
        assertEquals("1. Green Veil", footer());

        // On the last track fast forward is disabled, since nothing follows it.
        host.tap("Solstice");
        assertEquals("3. Solstice", footer());
        assertFalse(activity.findViewById(R.id.fast_forward_button).isEnabled());
        // The tap on Polar Night leaves Solstice in the footer, still playing 2.5 s later. A
        // further 2.5 s ends the album, with the player reset on track one and the play icon
        // shown.
        host.tap("Polar Night");
        host.settle(2500);
        assertEquals("3. Solstice", footer());
        assertEquals(1, service().playState);
        host.settle(2500);
        assertEquals("1. Green Veil", footer());
        assertEquals(3, service().playState);
        assertEquals(R.drawable.footer_play, playIcon());
    }

    /**
     * Rebuilds the view from the last foreground notification on each call, so asserts after a
     * click see the notification as last posted.
     */
    View notification() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertNotNull(notification);
        return notification.contentView.apply(host.app, new FrameLayout(host.app));
    }

    @Test
    public void notificationShowsTheTrackAndDrivesTheServiceAndBringsThePlayerBack() throws Exception {
        playNorthernSky();
        View view = notification();
        assertEquals("Green Veil", ((TextView) view.findViewById(R.id.song_text)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.logo)).getDrawable());
        // Clicking sends the notification's intent, and settle lets Host.pump deliver it to the
        // service.
        view.findViewById(R.id.play_notif_button).performClick();
        host.settle(300);
        assertEquals(2, service().playState);
        notification().findViewById(R.id.next_notif_button).performClick();
        host.settle(300);
        assertEquals("2. Polar Night", footer());
        notification().findViewById(R.id.rewind_notif_button).performClick();
        host.settle(300);
        assertEquals("1. Green Veil", footer());

        // Leaving the player hides its panel; tapping the notification body brings it back.
        host.tap("toolbar_home_button");
        assertFalse(activity.findViewById(R.id.panel_player).isShown());
        notification().performClick();
        host.settle(300);
        assertTrue(activity.findViewById(R.id.panel_player).isShown());
    }

    @Test
    public void closeFromTheNotificationStopsPlaybackAndClosesTheActivity() throws Exception {
        playNorthernSky();
        // Within one settle the close finishes the activity, stops playback and leaves the
        // foreground. It also ends in state 5, so the shutdown confirmation has reached the
        // service too.
        notification().findViewById(R.id.close_notif_button).performClick();
        host.settle(300);
        assertTrue(activity.isFinishing());
        assertFalse(service().mediaPlayer.isPlaying());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(5, service().playState);
    }

    @Test
    public void closeWhilePausedForAFocusLossLeavesNothingToResume() throws Exception {
        playNorthernSky();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss pauses the service before the close arrives.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Host's notification tap settles on its own, so no extra settle follows.
        host.tap("notification:close_notif_button");
        assertTrue(activity.isFinishing());
        // The player is reset rather than paused, so no later focus gain can resume it.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service().mediaPlayer).getState());
    }

    @Test
    public void audioFocusLossPausesDuckLowersAndNoisyOutputPauses() throws Exception {
        playNorthernSky();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(2, service().playState);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, service().playState);

        // Ducking from volume 10 lowers the stream to 7, and the gain restores exactly 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, service().playState);

        // The noisy-output broadcast is delivered on the looper, so settle runs before the paused
        // state is checked.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle(100);
        assertEquals(2, service().playState);
    }

    @Test
    public void backFromThePlayerGoesToTheAlbumsOrForOneAlbumToTheRange() throws Exception {
        playNorthernSky();
        // For an artist with several albums, back from the player returns to the albums, and back
        // again returns to the artists.
        activity.onBackPressed();
        host.settle(300);
        assertTrue(activity.findViewById(R.id.album_grid).isShown());
        activity.onBackPressed();
        host.settle(300);
        // Mono Tones has one album, so tapping it opens the player directly, and back skips the
        // album grid.
        host.tap("Mono Tones");
        assertTrue(activity.findViewById(R.id.panel_player).isShown());
        activity.onBackPressed();
        host.settle(300);
        assertTrue(activity.findViewById(R.id.artist_grid).isShown());
    }
}
