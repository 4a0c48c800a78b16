/*
 * Plays the tracks of one album through a single MediaPlayer, driven by action intents delivered
 * to onStartCommand, and reports back through local broadcasts and a notification. A LOAD_ALBUM
 * intent must come first: it stores the artist, album and sorted track list, creates the player
 * and starts a thread that broadcasts position every 100 ms; playback actions before it are logged
 * and dropped. The intent handler, the three player callbacks, the progress thread and onDestroy
 * synchronize on one lock and share playState: 0 reset or preparing, 1 playing, 2 paused, 3
 * stopped on a track, 4 closed from the notification, 5 shutdown confirmed.
 */
package net.almelio.winterplay.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.notification.NotificationHelper;
import net.almelio.winterplay.utils.BundleExtras;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private Album album;
    /**
     * Index into tracks of the current track; broadcasts, notifications and every track change
     * read it.
     */
    private int trackIndex;
    private NotificationHelper notifier;
    private KeyguardManager keyguardManager;
    /**
     * Set on the first onStartCommand; its null check also keeps the analytics thread from being
     * created twice.
     */
    AnalyticsApplication analyticsApp;
    /**
     * Flushes queued analytics ids every 30 s until onDestroy interrupts it.
     */
    private Thread analyticsThread;
    /**
     * Started by the first LOAD_ALBUM and never replaced; the interrupt in onDestroy ends it.
     */
    private Thread progressThread;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private IntentFilter noisyIntentFilter;
    private BroadcastReceiver noisyReceiver;
    /**
     * Music volume saved before a duck, or -1 when no duck is in effect; restoreDuckedVolume
     * writes it back and returns it to -1.
     */
    private int savedVolume = -1;
    /**
     * Whether playback was running when focus was lost, so a later focus gain resumes only in that
     * case.
     */
    private boolean resumeAfterFocusLoss = false;
    MediaPlayer mediaPlayer;
    /**
     * Starts at 0; while it is 4, onStartCommand drops every action except CONFIRM_SHUTDOWN and
     * onPrepared does not start playback.
     */
    int playState = 0;
    /**
     * Sorted tracks of the loaded album; null before LOAD_ALBUM and after RESET, which
     * updateNotification checks.
     */
    private List<Track> tracks;
    private Artist artist;

    /**
     * Taken by the intent handler, the player callbacks, the progress thread and onDestroy around
     * reads and writes of the player and playback fields.
     */
    Object lock = new Object();

    /**
     * The service is only started, never bound; returning null refuses any bind.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases what would outlive the service: both threads, the player with its audio focus, and
     * the noisy receiver. State 0 keeps the progress thread from reading the released player.
     */
    public void onDestroy() {
        synchronized (this.lock) {
            if (this.analyticsThread != null) {
                this.analyticsThread.interrupt();
            }
            if (this.progressThread != null) {
                this.progressThread.interrupt();
            }
            if (this.mediaPlayer != null) {
                abandonAudioFocus();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                this.playState = 0;
            }
            try {
                if (this.noisyReceiver != null) {
                    unregisterReceiver(this.noisyReceiver);
                }
            } catch (IllegalArgumentException e) {
                // not registered: playback was paused or never started
            }
        }
        super.onDestroy();
    }

    /**
     * Sends the loaded album with the current index, plus the caller's entry point and two UI
     * flags, which the service only passes through and never reads.
     */
    private void broadcastAlbumLoaded(String entryPoint, boolean disableAutoplay, boolean disableSwitchPanel) {
        Bundle data = new Bundle();
        data.putString("player_entry_point", entryPoint);
        data.putBoolean("net.almelio.winterplay.BROADCAST_ALBUM_DISABLE_AUTOPLAY", disableAutoplay);
        data.putBoolean("net.almelio.winterplay.BROADCAST_ALBUM_DISABLE_SWITCHPANEL", disableSwitchPanel);
        data.putParcelable("artist_objected", this.artist);
        data.putParcelable("album_object", this.album);
        data.putInt("number", this.trackIndex);
        Intent albumLoadedIntent = new Intent("net.almelio.winterplay.BROADCAST_ALBUM_LOADED");
        BundleExtras.putBundleExtra(albumLoadedIntent, data);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(albumLoadedIntent);
    }

    /**
     * Only a granted request counts as success. Any other result is logged, and callers then skip
     * starting playback.
     */
    private boolean requestAudioFocus() {
        int result = this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e("PlayerService", "could not get audio focus");
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Sets the music volume back to the one saved when focus was lost for ducking.
     */
    private void restoreDuckedVolume() {
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
        this.savedVolume = -1;
    }

    private void abandonAudioFocus() {
        this.audioManager.abandonAudioFocus(this.audioFocusListener);
    }

    /**
     * Restarts the current track from its beginning: reset drops the old source, state 0 is
     * broadcast at once, and prepareAsync returns before loading ends, so playback starts later in
     * onPrepared, which asks for the focus dropped here. Any failure, such as a bad URI or index,
     * is only logged and leaves state 0.
     */
    private void prepareTrack() {
        try {
            abandonAudioFocus();
            this.mediaPlayer.reset();
            this.playState = 0;
            broadcastUpdate();
            this.mediaPlayer.setDataSource(this, this.tracks.get(this.trackIndex).uri);
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("PlayerService", e.toString());
        }
    }

    /**
     * Ignored when nothing plays, so a repeated pause or a noisy event while paused changes
     * nothing. The noisy receiver is unregistered here because every start registers it again.
     */
    private void pausePlayback() {
        try {
            if (this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) {
                Log.w("PlayerService", "PAUSE_ACTION called when not playing, ignore");
                return;
            }
            if (this.noisyReceiver != null) {
                unregisterReceiver(this.noisyReceiver);
            }
            this.mediaPlayer.pause();
            this.playState = 2;
            broadcastUpdate();
            updateNotification();
        } catch (Exception e) {
            Log.e("PlayerService", e.toString());
        }
    }

    /**
     * Continues from the paused position; when focus is refused nothing changes and the state
     * stays as it was.
     */
    private void resumePlayback() {
        try {
            if (this.mediaPlayer == null || this.mediaPlayer.isPlaying()) {
                Log.w("PlayerService", "RESUME_ACTION called when playing, ignore");
            } else if (requestAudioFocus()) {
                registerNoisyReceiver();
                this.mediaPlayer.start();
                this.playState = 1;
                broadcastUpdate();
                updateNotification();
            }
        } catch (Exception e) {
            Log.e("PlayerService", e.toString());
        }
    }

    /**
     * More than one second into the track restarts it, e.g. at 4500 ms it seeks to 0; within the
     * first second it steps to the previous track, and on the first track it does nothing. A
     * playing player prepares and starts the new track; in any other state the player is left
     * reset with state 3, waiting for a PLAY.
     */
    private void rewind() {
        Log.e("PlayerService", "handle rewind " + this.mediaPlayer.getCurrentPosition());
        if (this.mediaPlayer.getCurrentPosition() > 1000) {
            this.mediaPlayer.seekTo(0);
        } else if (this.trackIndex > 0 && this.tracks.size() > 1) {
            this.trackIndex--;
            abandonAudioFocus();
            this.mediaPlayer.reset();
            if (this.playState == 1) {
                prepareTrack();
                return;
            }
            this.playState = 3;
            broadcastUpdate();
            updateNotification();
        }
    }

    /**
     * Steps to the next track and does nothing on the last one; a playing player moves straight
     * into the new track, any other state leaves the player reset with state 3.
     */
    private void fastForward() {
        if (this.trackIndex < this.tracks.size() - 1) {
            this.trackIndex++;
            if (this.playState == 1) {
                prepareTrack();
                return;
            }
            abandonAudioFocus();
            this.mediaPlayer.reset();
            this.playState = 3;
            broadcastUpdate();
            updateNotification();
        }
    }

    /**
     * The helper is built on first use; while no album is loaded the call is skipped, so a
     * notification appears only after LOAD_ALBUM.
     */
    private void updateNotification() {
        if (this.notifier == null) {
            this.notifier = new NotificationHelper(this);
        }
        if (this.tracks == null) {
            Log.w("PlayerService", "updateNotification called before mTrackList created, ignoring");
            return;
        }
        // trackIndex and playState are passed by value, so any later change to them needs another
        // updateNotification call to show.
        this.notifier.new NotificationTask(this.artist, this.album, this.trackIndex, this.playState).execute();
    }

    /**
     * Each update carries the state code together with the artist, album and index, so a receiver
     * needs no earlier message to read it.
     */
    private void broadcastUpdate() {
        Bundle data = new Bundle();
        data.putInt("net.almelio.winterplay.BROADCAST_UPDATE_STATE", this.playState);
        data.putParcelable("artist_objected", this.artist);
        data.putParcelable("album_object", this.album);
        data.putInt("number", this.trackIndex);
        Intent updateIntent = new Intent("net.almelio.winterplay.BROADCAST_UPDATE");
        BundleExtras.putBundleExtra(updateIntent, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    /**
     * Filter and receiver are created once and reused, so pausePlayback and onDestroy unregister
     * the same object that was registered. Audio becoming noisy, such as headphones being
     * unplugged, pauses playback.
     */
    private void registerNoisyReceiver() {
        if (this.noisyIntentFilter == null) {
            this.noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        }
        if (this.noisyReceiver == null) {
            this.noisyReceiver = new BroadcastReceiver() {
                public final void onReceive(Context context, Intent intent) {
                    pausePlayback();
                }
            };
        }
        registerReceiver(this.noisyReceiver, this.noisyIntentFilter);
    }

    /**
     * Prepares the next track automatically; after the last one the index wraps to 0 and the
     * player is reset with state 3, so on a 10-track album, index 9 finishing leaves playback
     * stopped at index 0 rather than looping.
     */
    public void onCompletion(MediaPlayer mp) {
        synchronized (this.lock) {
            if (this.trackIndex < this.tracks.size() - 1) {
                this.trackIndex++;
                prepareTrack();
            } else {
                this.trackIndex = 0;
                this.mediaPlayer.reset();
                this.playState = 3;
                broadcastUpdate();
                updateNotification();
            }
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, which makes it call
     * onCompletion next, so a failing track moves on as if it had finished.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (this.lock) {
        }
        return false;
    }

    /**
     * Runs once prepareAsync completes; playback starts only with audio focus, otherwise the
     * prepared track waits in state 0.
     */
    public void onPrepared(MediaPlayer mp) {
        synchronized (this.lock) {
            if (this.playState != 4 && requestAudioFocus()) {
                registerNoisyReceiver();
                this.mediaPlayer.start();
                this.playState = 1;
                broadcastUpdate();
                updateNotification();
            }
        }
    }

    /**
     * Handles one action per call under the lock. START_STICKY asks the system to recreate the
     * service after it is killed, and such a restart delivers a null intent, which skips all
     * action handling.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this.lock) {
            if (this.analyticsApp == null) {
                this.analyticsApp = (AnalyticsApplication) getApplication();
                this.analyticsApp.ensureInitialized();
                if (this.analyticsThread == null) {
                    this.analyticsThread = new Thread(new Runnable() {
                        public final void run() {
                            // Every 30 s sends each queued id as one event with value 1 and then
                            // clears the queue, holding the application's lock for both steps.
                            while (true) {
                                try {
                                    synchronized (analyticsApp.lock) {
                                        for (String str : analyticsApp.trackedIds) {
                                            analyticsApp.sendEvent("Release-Usage", "Button usage", str, 1);
                                        }
                                        analyticsApp.trackedIds.clear();
                                    }
                                    Thread.sleep(30000);
                                } catch (InterruptedException e) {
                                    Log.w("PlayerService", "Exception in service analytics sleep, stopping thread", e);
                                    return;
                                }
                            }
                        }
                    });
                    this.analyticsThread.start();
                }
            }
            if (this.keyguardManager == null) {
                this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            }
            String action = null;
            // Labelled so that a playback action without a player can leave the whole block in one
            // break and go on to the audio manager setup.
            handleIntent:
            if (intent != null) {
                action = intent.getAction();
                // Only stores state 5; since 5 is not 4, later intents are handled normally again.
                if ("net.almelio.winterplay.CONFIRM_SHUTDOWN_ACTION".equals(action)) {
                    this.playState = 5;
                } else if (this.playState != 4) {
                    if ("net.almelio.winterplay.LOAD_ALBUM".equals(action)) {
                        // All album data arrives in one nested bundle under the shared bundle key.
                        Bundle extras = intent.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
                        Artist extractedArtistObj = extras.getParcelable("artist_objected");
                        Album extractedAlbumObj = extras.getParcelable("album_object");
                        int selTrack = extras.getInt("number");
                        String entryPoint = extras.getString("player_entry_point");
                        boolean disableAutoplay = extras.getBoolean("net.almelio.winterplay.LOAD_ALBUM_ACTION_DISABLE_AUTOPLAY");
                        boolean disableSwitchPanel = extras.getBoolean("net.almelio.winterplay.LOAD_ALBUM_ACTION_DISABLE_SWITCHPANEL");
                        // Created on the first LOAD_ALBUM only; later loads reuse the running
                        // thread.
                        if (this.progressThread == null) {
                            this.progressThread = new Thread(new Runnable() {
                                public final void run() {
                                    while (true) {
                                        try {
                                            int position;
                                            int duration;
                                            synchronized (PlayerService.this.lock) {
                                                // Only states 1 and 2 read the player, since only
                                                // then does it hold a prepared source; any other
                                                // state reports position 0 and duration 1.
                                                if (PlayerService.this.playState == 1 || PlayerService.this.playState == 2) {
                                                    position = PlayerService.this.mediaPlayer.getCurrentPosition();
                                                    duration = PlayerService.this.mediaPlayer.getDuration();
                                                } else {
                                                    duration = 1;
                                                    position = 0;
                                                }
                                            }
                                            // The broadcast is built after the lock is released,
                                            // so the lock covers only the two player reads.
                                            Bundle data = new Bundle();
                                            data.putInt("position", position);
                                            data.putInt("duration", duration);
                                            Intent progressIntent = new Intent("net.almelio.winterplay.BROADCAST_PROGRESS");
                                            BundleExtras.putBundleExtra(progressIntent, data);
                                            LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(progressIntent);
                                            // An interrupt, sent by onDestroy, ends the thread.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                }
                            });
                            this.progressThread.start();
                        }
                        // Reloads only when nothing is loaded, or when the artist sort key or the
                        // album key differs. Otherwise the requested track number is not
                        // applied and the current album is just rebroadcast.
                        if (this.album == null || this.artist == null || !extractedArtistObj.sortKey.equals(this.artist.sortKey) || !extractedAlbumObj.albumKey.equals(this.album.albumKey)) {
                            // Loading only replaces the data and neither resets nor prepares the
                            // player, so a track already playing goes on until it ends or a later
                            // action starts a track from the new list.
                            this.tracks = extractedAlbumObj.getSortedTracks();
                            // The player is created once and reused across albums, with this
                            // service as all three of its listeners.
                            if (this.mediaPlayer == null) {
                                this.mediaPlayer = new MediaPlayer();
                                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                this.mediaPlayer.setLooping(false);
                                this.mediaPlayer.setOnPreparedListener(this);
                                this.mediaPlayer.setOnCompletionListener(this);
                                this.mediaPlayer.setOnErrorListener(this);
                            }
                            this.trackIndex = selTrack;
                            this.artist = extractedArtistObj;
                            this.album = extractedAlbumObj;
                            // Sent after the fields are set, so receivers see the new album and
                            // index.
                            broadcastAlbumLoaded(entryPoint, disableAutoplay, disableSwitchPanel);
                            updateNotification();
                        } else {
                            broadcastAlbumLoaded(entryPoint, disableAutoplay, disableSwitchPanel);
                        }
                    } else if ("net.almelio.winterplay.REQUEST_UPDATE_ACTION".equals(action)) {
                        // Sends the current state without changing anything.
                        broadcastUpdate();
                    } else if ("net.almelio.winterplay.RESET_ACTION".equals(action)) {
                        // Clearing the album makes the next LOAD_ALBUM always reload; the player
                        // object itself is kept for reuse.
                        if (this.mediaPlayer != null) {
                            this.mediaPlayer.reset();
                        }
                        this.playState = 0;
                        this.artist = null;
                        this.album = null;
                        this.tracks = null;
                        this.trackIndex = 0;
                    } else if ("net.almelio.winterplay.NOTIF_CLOSE".equals(action)) {
                        // A close is counted separately when it comes from the lock screen.
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Close" : "Notif: Close");
                        try {
                            // State 4 is set before the reset so that an in-flight prepare is not
                            // started by onPrepared. A paused player is reset too, so that a focus
                            // regain cannot resume it.
                            this.playState = 4;
                            if (this.mediaPlayer != null) {
                                abandonAudioFocus();
                                this.mediaPlayer.reset();
                                broadcastUpdate();
                            }
                            // Tells in-process screens to close, removes the foreground
                            // notification and collapses the system notification shade.
                            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.almelio.winterplay.BROADCAST_CLOSE_ACTIVITY"));
                            stopForeground(true);
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        } catch (Exception e) {
                            Log.e("PlayerService", e.toString());
                        }
                    } else if (this.mediaPlayer == null) {
                        // Every remaining action needs the player, so without an earlier
                        // LOAD_ALBUM the playback chain below is skipped.
                        Log.e("PlayerService", "caller did not call LOAD_ALBUM before " + action);
                        break handleIntent;
                    }
                    // This chain runs after the one above for every action; LOAD_ALBUM,
                    // REQUEST_UPDATE, RESET and NOTIF_CLOSE match nothing here, so each intent
                    // runs one branch in all.
                    if ("net.almelio.winterplay.PLAY".equals(action)) {
                        // PLAY always restarts the current track from its start through
                        // prepareTrack.
                        prepareTrack();
                    } else if ("net.almelio.winterplay.PAUSE".equals(action)) {
                        pausePlayback();
                    } else if ("net.almelio.winterplay.RESUME".equals(action)) {
                        resumePlayback();
                    } else if ("net.almelio.winterplay.REWIND_ACTION".equals(action)) {
                        rewind();
                    } else if ("net.almelio.winterplay.FAST_FORWARD_ACTION".equals(action)) {
                        fastForward();
                    } else if ("net.almelio.winterplay.SWITCH_AND_PLAY".equals(action)) {
                        // -1 shows in the log below when the index was never read.
                        int newTrackIndex = -1;
                        try {
                            Bundle bundleData = intent.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
                            // A missing key reads as 0, Bundle.getInt's default. Asking for the
                            // current index does nothing, so a track already playing is not
                            // restarted.
                            newTrackIndex = bundleData.getInt("net.almelio.winterplay.SWITCH_AND_PLAY_DATA_TRACK");
                            if (this.trackIndex != newTrackIndex) {
                                this.trackIndex = newTrackIndex;
                                abandonAudioFocus();
                                this.mediaPlayer.reset();
                                this.playState = 0;
                                broadcastUpdate();
                                // Repeats prepareTrack's steps after the index change; an
                                // out-of-range index throws at tracks.get and lands in the second
                                // catch, e.g. index 12 on a 10-track album logs "(12 vs 10)".
                                this.mediaPlayer.setDataSource(this, this.tracks.get(this.trackIndex).uri);
                                Log.e("PlayerService", "state is " + this.playState);
                                this.mediaPlayer.prepareAsync();
                            }
                        } catch (IOException e) {
                            Log.e("PlayerService", e.toString());
                        } catch (IndexOutOfBoundsException e) {
                            Log.e("PlayerService", String.format("called SWITCH_AND_PLAY_ACTION with invalid index (%d vs %d)", newTrackIndex, this.tracks.size()), e);
                        }
                    } else if ("net.almelio.winterplay.NOTIF_REWIND_ACTION".equals(action)) {
                        // Each notification button records an id that tells lock screen use from
                        // notification use, then runs the same step as its plain action.
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Rewind" : "Notif: Rewind");
                        rewind();
                    } else if ("net.almelio.winterplay.NOTIF_PLAY_ACTION".equals(action)) {
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Play/Pause" : "Notif: Play/Pause");
                        // Like PLAY, restarts the current track rather than continuing from the
                        // paused position.
                        prepareTrack();
                    } else if ("net.almelio.winterplay.NOTIF_PAUSE_ACTION".equals(action)) {
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Play/Pause" : "Notif: Play/Pause");
                        pausePlayback();
                    } else if ("net.almelio.winterplay.NOTIF_RESUME_ACTION".equals(action)) {
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Play/Pause" : "Notif: Play/Pause");
                        resumePlayback();
                    } else if ("net.almelio.winterplay.NOTIF_FAST_FORWARD_ACTION".equals(action)) {
                        this.analyticsApp.addTrackedId(this.keyguardManager.inKeyguardRestrictedInputMode() ? "Lockscreen: Fastforward" : "Notif: Fastforward");
                        fastForward();
                    }
                }
            }
            // Created after the first intent is handled; the focus calls in the helpers run only
            // once a player exists, and the call that created the player has already passed
            // through here.
            if (this.audioManager == null) {
                this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    public final void onAudioFocusChange(int focusChange) {
                        // A transient loss pauses and remembers whether playback was running, so
                        // the matching gain can resume it.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            PlayerService.this.resumeAfterFocusLoss = PlayerService.this.playState == 1;
                            pausePlayback();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            // A gain after a duck only restores the volume and does not resume,
                            // since a duck never paused; otherwise playback resumes if it was
                            // running at the loss.
                            if (PlayerService.this.savedVolume != -1) {
                                restoreDuckedVolume();
                            } else if (PlayerService.this.resumeAfterFocusLoss) {
                                resumePlayback();
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            PlayerService.this.resumeAfterFocusLoss = PlayerService.this.playState == 1;
                            // Saves the volume only on the first duck, so repeated ducks do not
                            // compound; the lowered level is 70% rounded down, e.g. 15 becomes 105
                            // / 10 = 10.
                            if (PlayerService.this.savedVolume == -1) {
                                PlayerService.this.savedVolume = PlayerService.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                PlayerService.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (PlayerService.this.savedVolume * 7) / 10, 0);
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            PlayerService.this.resumeAfterFocusLoss = PlayerService.this.playState == 1;
                            pausePlayback();
                            // No regain follows a permanent loss, so a ducked volume is restored now.
                            if (PlayerService.this.savedVolume != -1) {
                                restoreDuckedVolume();
                            }
                        }
                    }
                };
            }
            return START_STICKY;
        }
    }
}
