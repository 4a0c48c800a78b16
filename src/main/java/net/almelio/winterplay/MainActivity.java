/*
 * Runs the whole player UI: it checks storage permissions, builds the views, indexes the device's
 * audio tracks from MediaStore into an ArtistIndex, and then hands control to PlayerService.
 * Startup follows a fixed order: onCreate decides on permissions, then initViews runs, then either
 * the cursor loader (onLoadFinished) or the library held in the DataFragment leads to
 * restorePlayback. Requests to the service go out as startService intents carrying action strings.
 * Replies come back as local broadcasts to PlaybackReceiver, which updates
 * currentArtist/currentAlbum and writes them to preferences so the next launch can reload that
 * album without autoplay. Panels are switched through PanelManager, and saved state round-trips
 * through onSaveInstanceState/onRestoreInstanceState.
 */
package net.almelio.winterplay;

import android.Manifest;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.data.DataFragment;
import net.almelio.winterplay.panel.PanelManager;
import net.almelio.winterplay.review.ReviewActivity;
import net.almelio.winterplay.service.PlayerService;
import net.almelio.winterplay.tourguide.WinterTourGuideActivity;
import net.almelio.winterplay.ui.Footer;
import net.almelio.winterplay.ui.Toolbar;
import net.almelio.winterplay.utils.BrowserLauncher;
import net.almelio.winterplay.utils.BundleExtras;
import net.almelio.winterplay.utils.CursorColumns;
import net.almelio.winterplay.utils.ExitListener;
import net.almelio.winterplay.utils.OpenSettingsListener;
import net.almelio.winterplay.utils.PicassoTargetRelativeLayout;
import net.almelio.winterplay.utils.StoragePermissions;
import net.almelio.winterplay.utils.StoragePermissions.PermissionResult;
import net.almelio.winterplay.utils.TokenUtils;

/**
 * MainActivity: container for all interactions with the
 * application.
 *
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, PlaybackHost {
    /**
     * Seven days converted to milliseconds (604,800,000); a review prompt is offered again only
     * after more time than this has passed since the last one.
     */
    private static final long reviewIntervalMillis = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    /**
     * Set on the first onLoadFinished so the library is built only once per activity instance.
     */
    private boolean skipLoad = false;

    // our data from the service
    private Artist currentArtist = null;
    private Album currentAlbum = null;
    /**
     * Track number from the latest update broadcast; persisted as last_track_number so
     * restorePlayback can reopen the same track.
     */
    private int currentTrackNumber = 0;

    /**
     * Looked up by the "music_store" tag in onCreate, or added if absent; onDestroy stores
     * musicLibrary in it so a recreated activity can skip the MediaStore query.
     */
    private DataFragment musicStoreFragment;
    /**
     * Null until onLoadFinished builds it or initViews takes it from musicStoreFragment.
     */
    private ArtistIndex musicLibrary;

    /**
     * Private preferences named after this class; they hold the tour flag, last
     * artist/album/track, the launch count and the review prompt state.
     */
    SharedPreferences preferences;

    /***** UI and other components *****/

    PicassoTargetRelativeLayout backgroundLayout;

    /**
     * Hidden while the volume panel is shown.
     */
    private View containerArea;

    /**
     * Used by onNewIntent to tell a notification tap on the lock screen from one elsewhere.
     */
    private KeyguardManager keyguardManager;

    private ImageView splashImage;

    private ImageButton mapsButton;

    /**
     * Null when no launch intent exists for the maps package; it decides both the button's
     * visibility and which branch onClickMapsButton takes.
     */
    private Intent mapsIntent;

    /***** Range Specifier *****/
    private Toolbar toolbar;

    /***** Track Details *****/

    private Footer footer;

    /***** Volume Control *****/

    private boolean volumePanelShown;

    /**
     * Works on a 0–100 scale that is mapped onto the music stream's 0..maxVolume range in both
     * directions.
     */
    private SeekBar volumeSeekBar;

    private AudioManager audioManager;

    private PanelManager panelManager;

    AnalyticsApplication analytics;

    /**
     * Records whether the rationale has already been shown, so a second denial leads to the
     * close/settings dialog instead.
     */
    private boolean permissionAsked;

    /**
     * Upper bound of STREAM_MUSIC, read once in initViews for the seek bar conversions.
     */
    private int maxVolume;

    /**
     * Passed to shortestUniquePrefix when the footer jumps the toolbar to the current artist.
     */
    private int remainingArtistThreshold;

    /**
     * Created and registered in restorePlayback and unregistered in onDestroy.
     */
    private PlaybackReceiver playbackReceiver;

    /**
     * Runs only once storage access is granted, either from onCreate or from
     * onRequestPermissionsResult. It finishes either by starting loader 123, whose cursor arrives
     * in onLoadFinished, or by restoring playback at once when the fragment already holds a
     * library.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        backgroundLayout = (PicassoTargetRelativeLayout)findViewById(R.id.application);
        splashImage = (ImageView)findViewById(R.id.splashscreen);
        containerArea = findViewById(R.id.container_area);

        mapsIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
        mapsButton = (ImageButton)findViewById(R.id.maps_button);
        // INVISIBLE rather than GONE, so the button keeps its layout space.
        mapsButton.setVisibility(mapsIntent != null ? View.VISIBLE : View.INVISIBLE);

        panelManager = new PanelManager(this, MainActivity.this, findViewById(R.id.main_content));

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumePanelShown = false;

        // The footer click switches to the player panel and moves the range toolbar to the
        // shortest prefix that picks out the playing artist.
        footer = new Footer(analytics, this, backgroundLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.addTrackedName("Track name");
                panelManager.switchToPanel("player_panel", null);
                if (currentArtist != null) {
                    // remainingArtistThreshold is handed to the index along with the artist name;
                    // nothing is done when no artist has been reported yet.
                    String prefix = musicLibrary.shortestUniquePrefix(MainActivity.this, currentArtist.name, remainingArtistThreshold);
                    toolbar.prefix = prefix;
                    toolbar.populateRangePage();
                }
            }
        });

        toolbar = new Toolbar(this, analytics, MainActivity.this, backgroundLayout,
                getResources().getInteger(R.integer.max_toolbar_items));
        // Toolbar buttons stay disabled until restorePlayback enables them, so they cannot be used
        // before the library exists.
        toolbar.setButtonsEnabled(false);

        volumeSeekBar = (SeekBar)findViewById(R.id.volume_seekbar);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer math truncates; with maxVolume 15 and progress 50, 15*50/100 gives 7.
                // Flag 0 changes the volume without showing the system volume UI.
                int newVolume = maxVolume * progress / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backgroundLayout.setFailureResourceId(R.drawable.backup_background);

        Uri imageUri;
        // Picks the splash asset that matches the current orientation.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            imageUri = Uri.parse("file:///android_asset/splash_land.png");
        } else {
            imageUri = Uri.parse("file:///android_asset/splash_port.png");
        }
        Picasso.with(getApplicationContext())
                .load(imageUri)
                .into(splashImage, null);

        // The flag is written before the tour starts, so the tour is shown only on the first
        // launch that reaches this point.
        boolean viewedTour = preferences.getBoolean("viewed_tour", false);
        if (!viewedTour) {
            preferences.edit().putBoolean("viewed_tour", true).apply();
            startActivity(new Intent(this, WinterTourGuideActivity.class));
        }

        musicLibrary = musicStoreFragment.library;
        if (musicLibrary == null) {
            // Loader id 123 with this activity as callbacks; onCreateLoader ignores the id.
            getLoaderManager().initLoader(123, null, this);
        } else {
            restorePlayback();
        }
    }

    /**
     * Triggered after a delay to allow the splash image to display, or immediately
     * when the music library was already loaded.
     *
     */
    void restorePlayback() {
        // create a new broadcast receiver, listen for these callbacks
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.almelio.winterplay.BROADCAST_ALBUM_LOADED");
        filter.addAction("net.almelio.winterplay.BROADCAST_CLOSE_ACTIVITY");
        filter.addAction("net.almelio.winterplay.BROADCAST_UPDATE");

        playbackReceiver = new PlaybackReceiver();
        // The receiver is registered before REQUEST_UPDATE_ACTION is sent, so the service's
        // answering broadcast has somewhere to go.
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, filter);

        // Splash is replaced by the main background once the library is ready.
        splashImage.setVisibility(View.INVISIBLE);
        backgroundLayout.setVisibility(View.VISIBLE);

        // Ask the service for its current state
        Intent i = new Intent(MainActivity.this, PlayerService.class);
        i.setAction("net.almelio.winterplay.REQUEST_UPDATE_ACTION");
        startService(i);

        // Counterpart of the disable in initViews.
        toolbar.setButtonsEnabled(true);

        // If we were launched from a notification, go straight to the player panel.
        Bundle extras = getIntent().getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
        // Extras live in a nested bundle under the BundleUtils key; the "notification" flag marks
        // launches from the playback notification.
        if (extras != null && extras.getBoolean("notification", false)) {
            extras.putString("player_entry_point",
                    "ENTRY_POINT_VALUE_NOTIFICATION");
            panelManager.switchToPanel("player_panel", extras);
        } else {
            // The range panel is opened with a null prefix, showing the unfiltered range page.
            openPrefix(null);
            // Reload the album and track the user was last viewing, without autoplay
            // and without switching panels.
            String lastArtist = preferences.getString("last_artist", null);
            String lastAlbum = preferences.getString("last_album", null);
            int lastTrackNumber = preferences.getInt("last_track_number", 0);
            // last_artist holds the artist sortKey and last_album the albumKey, as written by
            // handleUpdateBroadcast; nothing is loaded unless both still exist in the library.
            Artist artist = musicLibrary.getArtist(lastArtist);
            Album album = (artist != null) ? artist.albums.get(lastAlbum) : null;
            if (artist != null && album != null) {
                Bundle bundle = new Bundle();
                bundle.putString("player_entry_point",
                        "ENTRY_POINT_VALUE_ACTIVITY");
                // Asks for the album to be loaded silently; handleAlbumLoadedBroadcast reads the
                // BROADCAST_ALBUM_DISABLE_* flags of the reply to skip playing and skip switching
                // panels.
                bundle.putBoolean("net.almelio.winterplay.LOAD_ALBUM_ACTION_DISABLE_AUTOPLAY", true);
                bundle.putBoolean("net.almelio.winterplay.LOAD_ALBUM_ACTION_DISABLE_SWITCHPANEL", true);
                bundle.putParcelable("artist_objected", artist);
                bundle.putParcelable("album_object", album);
                bundle.putInt("number", lastTrackNumber);

                Intent loadIntent = new Intent(MainActivity.this, PlayerService.class);
                loadIntent.setAction("net.almelio.winterplay.LOAD_ALBUM");
                BundleExtras.putBundleExtra(loadIntent, bundle);
                startService(loadIntent);
            }
        }
    }

    @Override
    public void openPrefix(String prefixHint) {
        Bundle bundle = new Bundle();
        bundle.putString("new_prefix", prefixHint);
        panelManager.switchToPanel("range_panel", bundle);
    }

    @Override
    public void updateToolbar(String prefix, int mode) {
        if (prefix != null) {
            toolbar.prefix = prefix;
        }
        toolbar.mode = mode;
        toolbar.populateRangePage();
    }

    @Override
    public void playAlbum(String entryPoint, Artist artist, Album album) {
        // If user preses the same album that was just playing, toggle to playing
        // panel immediately; else, load via the service.
        if (artist != null && album != null && currentArtist != null && currentAlbum != null &&
                artist.sortKey.equals(currentArtist.sortKey) &&
                album.albumKey.equals(currentAlbum.albumKey)) {
            panelManager.switchToPanel("player_panel", null);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("player_entry_point", entryPoint);
            bundle.putParcelable("artist_objected", artist);
            bundle.putParcelable("album_object", album);

            Intent playIntent = new Intent(MainActivity.this, PlayerService.class);
            playIntent.setAction("net.almelio.winterplay.LOAD_ALBUM");
            BundleExtras.putBundleExtra(playIntent, bundle);
            startService(playIntent);
        }
    }

    @Override
    public void showArtist(Artist artist) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("artist_objected", artist);
        panelManager.switchToPanel("album_selection_panel", bundle);
    }

    @Override
    public AnalyticsApplication getAnalytics() {
        return analytics;
    }

    @Override
    public void setPage(int pageCount) {
        for (int i = 0; i < pageCount; i++) {
            onBackPressed();
        }
    }

    @Override
    public ArtistIndex getLibrary() {
        return musicLibrary;
    }

    @Override
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Handles broadcasts from the PlayerService: album loaded, playback updates
     * and requests to close the activity.
     *
     */
    private final class PlaybackReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action; actions other than the three registered ones are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("net.almelio.winterplay.BROADCAST_ALBUM_LOADED".equals(action)) {
                handleAlbumLoadedBroadcast(intent);
            } else if("net.almelio.winterplay.BROADCAST_UPDATE".equals(action)) {
                handleUpdateBroadcast(intent);
            } else if("net.almelio.winterplay.BROADCAST_CLOSE_ACTIVITY".equals(action)) {
                // Confirms the shutdown to the service before the activity finishes.
                Intent serviceIntent = new Intent(MainActivity.this, PlayerService.class)
                        .setAction("net.almelio.winterplay.CONFIRM_SHUTDOWN_ACTION");
                startService(serviceIntent);
                finish();
            }
        }

        /**
         * Without the disable flag the service is told to PLAY; otherwise it is only asked for an
         * update so the UI still learns the state. The required-field check applies only when
         * switching to the player panel, which receives the whole broadcast bundle.
         */
        private void handleAlbumLoadedBroadcast(Intent src) {
            Bundle bundle = src.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
            if (bundle == null) {
                return;
            }
            if (!bundle.getBoolean("net.almelio.winterplay.BROADCAST_ALBUM_DISABLE_AUTOPLAY")) {
                Intent play = new Intent(MainActivity.this, PlayerService.class).setAction("net.almelio.winterplay.PLAY");
                startService(play);
            } else {
                Intent update = new Intent(MainActivity.this, PlayerService.class);
                update.setAction("net.almelio.winterplay.REQUEST_UPDATE_ACTION");
                startService(update);
            }
            if (!bundle.getBoolean("net.almelio.winterplay.BROADCAST_ALBUM_DISABLE_SWITCHPANEL")) {
                String entryPoint = bundle.getString("player_entry_point");
                Artist artist = bundle.getParcelable("artist_objected");
                Album album = bundle.getParcelable("album_object");
                if (entryPoint == null || artist == null || album == null) {
                    Log.e("MainActivity", "BROADCAST_ALBUM_LOADED received without required fields");
                    return;
                }
                panelManager.switchToPanel("player_panel", bundle);
            }
        }

        /**
         * A broadcast missing its bundle, artist or album is dropped before any state changes, so
         * currentArtist and currentAlbum are always set together.
         */
        private void handleUpdateBroadcast(Intent src) {
            Bundle bundle = src.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
            if (bundle == null) {
                return;
            }
            Artist artist = bundle.getParcelable("artist_objected");
            Album album = bundle.getParcelable("album_object");
            int trackNumber = bundle.getInt("number");
            if (artist == null || album == null) {
                Log.w("MainActivity", "handleUpdateBroadcast received update without artist/album");
                return;
            }

            currentArtist = artist;

            // Artwork is reloaded only when the received Album is a different object from the held
            // one; an OutOfMemoryError is logged so the state below is still stored and persisted.
            if (currentAlbum != album) {
                Uri artworkFilePath = album.artworkUri;
                try {
                    setArtwork(artworkFilePath);
                } catch (OutOfMemoryError e) {
                    Log.e("MainActivity", "error setting application background, out of memory!", e);
                }
            }

            currentAlbum = album;

            currentTrackNumber = trackNumber;

            // These are the keys restorePlayback reads on the next start to reload this album
            // silently.
            preferences.edit()
                    .putString("last_artist", currentArtist.sortKey)
                    .putString("last_album", currentAlbum.albumKey)
                    .putInt("last_track_number", currentTrackNumber)
                    .apply();
         }
    }

    /**
     * backup_background serves as both placeholder and error image, so the background is never
     * left empty while loading or after a failure.
     */
    private void setArtwork(Uri path) {
        Picasso.with(MainActivity.this)
                .load(path)
                .placeholder(R.drawable.backup_background)
                .error(R.drawable.backup_background)
                .into(backgroundLayout);
    }

    @Override
    public void onBackPressed() {
        if (volumePanelShown) {
            onClickVolumeButton(null);
        } else {
            boolean handled = (panelManager.currentPanel != null) && panelManager.currentPanel.goBack();
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    public void onClickBackButton(View v) {
        analytics.addTrackedName("Backspace");
        onBackPressed();
    }

    /**
     * After switching, the range panel is told to reset its range so Home always shows the
     * starting page.
     */
    public void onClickHomeButton(View v) {
        analytics.addTrackedName("Home");
        panelManager.switchToPanel("range_panel", null);
        if(panelManager.currentPanel != null) {
            panelManager.currentPanel.handleEvent("reset_range");
        }
    }

    /**
     * Logs success or failure; the toast branch covers the case where no maps launch intent was
     * found.
     */
    public void onClickMapsButton(View v) {
        if (mapsIntent != null) {
            analytics.addTrackedName("Maps Success");
            startActivity(mapsIntent);
        } else {
            analytics.addTrackedName("Maps Fail");
            Toast.makeText(
                    MainActivity.this,
                    getResources().getString(R.string.maps_activity_fail),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Panel buttons are routed to whichever panel is current; nothing happens when none is set.
     */
    public void onClickPanelButton(View v) {
        if(panelManager.currentPanel != null) {
            panelManager.currentPanel.onButtonPressed(v);
        }
    }

    /**
     * Toggles between the volume slider and the normal controls. On opening, the slider is set
     * from the current volume, e.g. 7 of 15 gives 7*100/15 = 46. On closing, the toolbar page is
     * rebuilt.
     */
    public void onClickVolumeButton(View v) {
        analytics.addTrackedName("Volume");
        volumePanelShown = !volumePanelShown;
        if (mapsIntent != null) {
            mapsButton.setVisibility(volumePanelShown ? View.INVISIBLE : View.VISIBLE);
        }
        containerArea.setVisibility(volumePanelShown ? View.INVISIBLE : View.VISIBLE);
        int toolbarVisibility = volumePanelShown ? View.INVISIBLE : View.VISIBLE;
        toolbar.backspaceButton.setVisibility(toolbarVisibility);
        toolbar.homeButton.setVisibility(toolbarVisibility);
        toolbar.pathLayout.setVisibility(toolbarVisibility);
        toolbar.dotDotDotButton.setVisibility(toolbarVisibility);
        toolbar.artistsButton.setVisibility(toolbarVisibility);
        footer.setControlsVisibility(volumePanelShown ? View.INVISIBLE : View.VISIBLE);
        volumeSeekBar.setVisibility(volumePanelShown ? View.VISIBLE : View.INVISIBLE);
        if (volumePanelShown) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setProgress(currentVolume * 100 / maxVolume);
        } else {
            toolbar.populateRangePage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = (AnalyticsApplication)getApplication();
        analytics.ensureInitialized();

        preferences = getSharedPreferences(getClass().getCanonicalName(), MODE_PRIVATE);
        remainingArtistThreshold = getResources().getInteger(R.integer.remaining_artist_threshold);

        FragmentManager fm = getFragmentManager();
        musicStoreFragment = (DataFragment) fm.findFragmentByTag("music_store");

        if (musicStoreFragment == null) {
            musicStoreFragment = new DataFragment();
            fm.beginTransaction().add(musicStoreFragment, "music_store").commit();
        }

        keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        permissionAsked = false;
        // GRANTED needs both read and write. RATIONALE means the system asks for an explanation
        // for either permission. DENIED covers everything else, including a first launch where no
        // request has been made yet.
        PermissionResult result;
        {
            boolean read = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean write = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (read && write) {
                result = PermissionResult.GRANTED;
            } else {
                boolean canRead = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                boolean canWrite = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                result = (canRead || canWrite) ? PermissionResult.RATIONALE : PermissionResult.DENIED;
            }
        }

        switch (result) {
            case GRANTED:
                initViews();
                break;
            case RATIONALE:
                StoragePermissions.showPermissionRationale(this);
                permissionAsked = true;
                break;
            case DENIED:
                // Request code 101 is the only one onRequestPermissionsResult accepts.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.ARTIST + " ASC");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // save the artist list to the fragment for future restore
        if (musicStoreFragment != null) {
            musicStoreFragment.library = musicLibrary;
        }
        // The receivers hold this activity's views, so they go with it; the next instance
        // registers its own.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        if (panelManager != null) {
            panelManager.release();
            footer.release();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;

        if(!skipLoad) {
            // The library is built once. A cursor redelivered after a MediaStore change is
            // skipped, so it neither counts as a launch nor restores playback again.
            skipLoad = true;
            musicLibrary = new ArtistIndex();
            // Build the artist index from the tracks whose files still exist
            if (cursor == null) {
                // A null cursor gives an empty index, which leads to the no-music dialog further
                // down.
                musicLibrary.artistsByKey.clear();
                musicLibrary.artistTrie.clear();
            } else if (cursor.moveToFirst()) {
                do {
                    // Rows whose file path no longer exists on disk are skipped.
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (new File(path).exists()) {
                        String artistKey = CursorColumns.getArtistKey(cursor);
                        // Rows without an artist key are skipped. The first row of each artist
                        // creates the Artist and its trie entry, keyed by the sort key of the
                        // artist name; every kept row is then added through addRow.
                        if (artistKey != null) {
                            Artist artist = musicLibrary.artistsByKey.get(artistKey);
                            if (artist == null) {
                                artist = new Artist(cursor);
                                musicLibrary.artistsByKey.put(artistKey, artist);
                                String artistName = CursorColumns.getArtistName(cursor);
                                musicLibrary.artistTrie.put(TokenUtils.getSortKey(this, artistName), artist);
                            }
                            Artist.addRow(artist, cursor);
                        }
                    }
                } while (cursor.moveToNext());
            }

            // The count rises once per library build, not once per activity start.
            int launchCount = preferences.getInt("launch_count", 0);
            preferences.edit().putInt("launch_count", launchCount + 1).apply();

            boolean wontReview = ReviewActivity.isReviewNeverAgain(preferences);
            // Read after the increment, so a prompt becomes possible from the 21st build onward.
            boolean launchCountCheck = preferences.getInt("launch_count", 0) > 20;
            long lastReviewPrompt = ReviewActivity.getLastReviewPromptTime(preferences);

            boolean maybeReview;
            // With no prompt time stored yet, the current time is stored and no prompt is shown,
            // so the first offer comes at least seven days later.
            if (lastReviewPrompt == 0) {
                ReviewActivity.setLastReviewPromptTime(preferences);
                maybeReview = false;
            } else {
                Date now = new Date();
                long millisDiff = now.getTime() - lastReviewPrompt;
                maybeReview = millisDiff > reviewIntervalMillis;
            }

            if (!wontReview && launchCountCheck && maybeReview) {
                analytics.sendReviewEvent("Offered");
                // The prompt time is reset as soon as the offer appears, whichever button is
                // pressed afterwards.
                ReviewActivity.setLastReviewPromptTime(preferences);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.feedbase_offer_title);
                builder.setMessage(R.string.feedbase_offer_body);
                builder.setNegativeButton(R.string.feedbase_offer_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendReviewEvent("Later");
                            }
                        });
                builder.setNeutralButton(R.string.feedbase_offer_neveragain,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendReviewEvent("Never");
                                ReviewActivity.setReviewNeverAgain(preferences);
                            }
                        });
                builder.setPositiveButton(R.string.feedbase_offer_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                analytics.sendReviewEvent("Ok");
                                Intent intent = new Intent(MainActivity.this, ReviewActivity.class);
                                startActivity(intent);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            Collection<Artist> artists = musicLibrary.getArtists();
            // Buckets by artist count: 0 Zero, 1–10 TenOrFewer, 11–20 TwentyOrFewer, 21–50
            // FiftyOrFewer, 51–100 OneHundredOrFewer, above 100 MoreThanOneHundred.
            synchronized (analytics.lock) {
                int size = artists.size();
                analytics.sendEvent("Release-Music Store", "Artist Count",
                        size == 0 ? "Zero"
                        : size <= 10 ? "TenOrFewer"
                        : size <= 20 ? "TwentyOrFewer"
                        : size <= 50 ? "FiftyOrFewer" : size <= 100 ? "OneHundredOrFewer" : "MoreThanOneHundred", 1);
                analytics.reportArtistNameStats(artists);
            }

            // The dialog cannot be cancelled and both buttons finish the activity, so
            // restorePlayback is never reached with an empty library.
            if (musicLibrary.artistsByKey.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.no_music_title);
                builder.setMessage(R.string.no_music_body);

                builder.setPositiveButton(R.string.no_music_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserLauncher.openUrl(MainActivity.this,
                                getString(R.string.no_music_url));
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.no_music_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                builder.setCancelable(false);
                builder.create().show();
            } else {
                // keep the splash screen visible for a moment
                final int splashMilliseconds = 1000;
                // The Handler is created on the main thread here, so restorePlayback runs on the
                // UI thread after the delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restorePlayback();
                    }
                }, splashMilliseconds);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification has been pressed: show the player panel.
        Bundle extras = intent.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
        if (extras != null && extras.getBoolean("notification", false)) {
            // Track whether notification was pressed from lock screen
            String analyticsId = keyguardManager.inKeyguardRestrictedInputMode() ?
                "Lockscreen: Trackname" : "Notif: Track name";
            analytics.addTrackedId(analyticsId);

            extras.putString("player_entry_point",
                    "ENTRY_POINT_VALUE_NOTIFICATION");
            panelManager.switchToPanel("player_panel", extras);
        } else {
            Log.e("MainActivity", "onNewIntent reached from somewhere other than a notification; ignore");
        }
    }

    @Override
    protected void onPause() {
        if (volumePanelShown) {
            onClickVolumeButton(null);
        }
        // Dump any pending button usage stats
        synchronized (analytics.lock) {
            for (String name : analytics.trackedNames) {
                analytics.sendEvent("Release-Usage", "Button usage", name, 1);
            }
            analytics.trackedNames.clear();
        }
        super.onPause();
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 101) {
            Log.e("MainActivity", "received unexpected permission results for " + Arrays.toString(permissions));
            return;
        }

        PermissionResult grantResult = StoragePermissions.getStoragePermissionResult(permissions, grantResults);

        switch (grantResult) {
            case GRANTED:
                initViews();
                break;
            case DENIED:
                if (!permissionAsked) {
                    StoragePermissions.showPermissionRationale(this);
                    permissionAsked = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.permission_explanation_close));
                    builder.setPositiveButton(getResources().getString(R.string.permission_explanation_close_learn_more),
                            new OpenSettingsListener(this));
                    builder.setNegativeButton(getResources().getString(R.string.permission_explanation_close_close),
                            new ExitListener(this));
                    builder.create().show();
                }
                break;
            default:
                Log.e("MainActivity", "unexpected!");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (panelManager != null) {
            String panelKey = savedInstanceState.getString("bundle_key_panel");
            Bundle panelArgs = savedInstanceState.getBundle("bundle_key_args");
            if (panelKey != null) {
                panelManager.switchToPanel(panelKey, panelArgs);
            }
        }
        if (toolbar != null) {
            toolbar.prefix = savedInstanceState.getString("Toolbar.PREFIX_KEY");
            toolbar.mode = savedInstanceState.getInt("Toolbar.STATE");
            toolbar.populateRangePage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (panelManager != null) {
            outState.putString("bundle_key_panel", panelManager.currentPanelKey);
            Bundle panelArgs;
            if (panelManager.panelArguments != null) {
                panelArgs = new Bundle(panelManager.panelArguments);
            } else {
                panelArgs = new Bundle();
            }
            if (panelManager.currentPanel != null) {
                panelManager.currentPanel.saveState(panelArgs);
            }
            outState.putBundle("bundle_key_args", panelArgs);
        }
        if (toolbar != null) {
            outState.putString("Toolbar.PREFIX_KEY", toolbar.prefix);
            outState.putInt("Toolbar.STATE", toolbar.mode);
        }
    }
}
