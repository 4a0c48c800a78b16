package net.almelio.winterplay.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import net.almelio.winterplay.PlaybackHost;
import net.almelio.winterplay.R;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.service.PlayerService;
import net.almelio.winterplay.utils.BundleExtras;

/***
 * Player panel showing tracks of the selected album.
 */
public final class PlayerPanel extends BasePanel {

    /**
     * The track view
     */
    final GridView trackGrid;

    /**
     * Artist of the album shown
     */
    private Artist currentArtist;

    /**
     * Album with tracks to play
     */
    private Album currentAlbum;

    /**
     * The current track number for highlighting
     */
    int currentTrack;

    /**
     * Offset from the current track used when scrolling the track grid
     */
    final int scrollThreshold;

    /**
     * The shortest unique prefix threshold for short artist name
     */
    private int artistThreshold;

    /**
     * Receiver for player service broadcasts: album loaded and playback updates
     */
    private final BroadcastReceiver receiver;

    /**
     * Init members, and set item click listener in the constructor.
     *
     * @param context          android context
     * @param host             host of the panels
     * @param fragmentView     root view of this panel
     */
    public PlayerPanel(final Context context, final PlaybackHost host,
                       final View fragmentView) {
        // The receiver is registered here, once, so broadcasts reach this panel even while it is
        // hidden, until release.
        super(context, host, fragmentView);
        this.trackGrid = (GridView) this.panelView.findViewById(R.id.player_grid);
        // A tap sends the grid position to PlayerService as the track index. This panel does not
        // switch tracks itself; it only redraws when the service broadcasts.
        this.trackGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view,
                                    final int dataIndex, final long id) {
                final Bundle arguments = new Bundle();
                arguments.putInt("net.almelio.winterplay.SWITCH_AND_PLAY_DATA_TRACK", dataIndex);
                final Intent playIntent = new Intent(PlayerPanel.this.context, PlayerService.class);
                playIntent.setAction("net.almelio.winterplay.SWITCH_AND_PLAY");
                BundleExtras.putBundleExtra(playIntent, arguments);
                PlayerPanel.this.host.startService(playIntent);
            }
        });
        // Same threshold resource that RangePanel and AlbumSelectionPanel use for prefixes.
        this.artistThreshold = this.context.getResources().getInteger(R.integer.remaining_artist_threshold);
        this.scrollThreshold = this.context.getResources().getInteger(R.integer.player_scroll_threshold);
        this.receiver = new PlayerReceiver();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("net.almelio.winterplay.BROADCAST_ALBUM_LOADED");
        filter.addAction("net.almelio.winterplay.BROADCAST_UPDATE");

        // register a local broadcast manager to listen to player events
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(this.receiver, filter);
    }

    /**
     * Unregisters the receiver, which holds this panel's views, when the host activity is
     * destroyed.
     */
    final void release() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
    }

    @Override
    public final void saveState(final Bundle panelArguments) {
        // These keys are the ones onResume and the broadcast handler read back.
        // AlbumSelectionPanel also reads "artist_objected".
        panelArguments.putParcelable("artist_objected", this.currentArtist);
        panelArguments.putParcelable("album_object", this.currentAlbum);
    }

    @Override
    public final void onButtonPressed(final View button) {
    }

    /**
     * claimedAlbum must not be null. Both current fields are replaced, and a new adapter rebuilds
     * every row from the album's sorted tracks.
     */
    final void showAlbum(final Artist claimedArtist, final Album claimedAlbum) {
        this.currentArtist = claimedArtist;
        this.currentAlbum = claimedAlbum;
        final List<Track> trackSource = claimedAlbum.getSortedTracks();
        final TrackAdapter trackAdapter = new TrackAdapter(this.context, trackSource);
        this.trackGrid.setAdapter(trackAdapter);
    }

    @Override
    public final boolean goBack() {
        boolean result = true;
        // Returns false when there is no artist, leaving back handling to the caller. A one-album
        // artist goes straight back to its prefix; otherwise the host shows the artist's albums.
        if (this.currentArtist == null) {
            android.util.Log.e("PlayerPanel", "PlayerPanel should always have an artist, existing activity");
            result = false;
        } else if (this.currentArtist.albums.size() == 1) {
            final ArtistIndex libraryIndex = this.host.getLibrary();
            final String artistName = this.currentArtist.name;
            final String prefix = libraryIndex.shortestUniquePrefix(
                    this.context, artistName, this.artistThreshold);
            this.host.openPrefix(prefix);
        } else {
            this.host.showArtist(this.currentArtist);
        }
        return result;
    }

    @Override
    public final boolean handleEvent(final String eventName) {
        // no events for this panel
        return false;
    }

    @Override
    public final void onResume(final Bundle arguments) {
        // With null arguments the album last set by showAlbum stays shown; the toolbar below is
        // still updated.
        if (arguments != null) {
            final Artist claimedArtist = arguments.getParcelable("artist_objected");
            final Album claimedAlbum = arguments.getParcelable("album_object");
            showAlbum(claimedArtist, claimedAlbum);
        }
        // The toolbar differs for one-album and multi-album artists, the same split goBack uses.
        if (this.currentArtist != null && this.currentArtist.albums != null) {
            if (this.currentArtist.albums.size() == 1) {
                this.host.updateToolbar(null, 2);
            } else {
                this.host.updateToolbar(null, 3);
            }
        }
    }

    private final class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // update the UI with either a newly loaded album or a playback update
            final String action = intent.getAction();
            // A loaded album replaces whatever album is shown.
            if ("net.almelio.winterplay.BROADCAST_ALBUM_LOADED".equals(action)) {
                final Bundle arguments = intent.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
                final Artist artist = arguments.getParcelable("artist_objected");
                final Album album = arguments.getParcelable("album_object");
                PlayerPanel.this.showAlbum(artist, album);
            } else if ("net.almelio.winterplay.BROADCAST_UPDATE".equals(action)) {
                // then update current track number
                final Bundle arguments = intent.getBundleExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");

                final Artist claimedArtist = arguments.getParcelable("artist_objected");
                final Album claimedAlbum = arguments.getParcelable("album_object");
                // An update may carry no artist or album; then only the current track changes.
                if (claimedArtist != null && claimedAlbum != null) {
                    PlayerPanel.this.showAlbum(claimedArtist, claimedAlbum);
                }
                // Defaults to -1 when "number" is absent, so no row position matches and nothing
                // is highlighted. The rows already drawn are rebound, so the highlight moves.
                PlayerPanel.this.currentTrack = arguments.getInt("number", -1);
                PlayerPanel.this.trackGrid.invalidateViews();
                // Scrolls so that scrollThreshold rows sit before the current track. For example,
                // track 10 with a threshold of 3 selects position 7.
                PlayerPanel.this.trackGrid.setSelection(
                        PlayerPanel.this.currentTrack - PlayerPanel.this.scrollThreshold);
            }
        }
    }

    /**
     * The typeface is loaded from assets once per adapter, so once per showAlbum call, not once
     * per row.
     */
    private final class TrackAdapter<T> extends ArrayAdapter<T> {
        private final Typeface trackTypeface;

        TrackAdapter(final Context context, final List<T> data) {
            super(context, R.layout.track_view, R.id.grid_track_name, data);
            this.trackTypeface = Typeface.createFromAsset(PlayerPanel.this.context.getAssets(),
                    PlayerPanel.this.context.getResources().getString(R.string.track_name_font));
        }

        @Override
        public View getView(final int position, final View convertView,
                            final ViewGroup parent) {
            final View trackView = super.getView(position, convertView, parent);
            final TextView trackName = (TextView) trackView.findViewById(R.id.grid_track_name);

            final int backgroundResource;
            final int colorResource;
            // currentTrack is compared with the grid position, so it counts from zero in the
            // sorted track list.
            if (position == PlayerPanel.this.currentTrack) {
                backgroundResource = R.drawable.grid_track_active;
                colorResource = PlayerPanel.this.context.getResources().getColor(R.color.trackTextHighlighted);
            } else {
                backgroundResource = R.drawable.grid_track;
                colorResource = PlayerPanel.this.context.getResources().getColor(R.color.trackTextNormal);
            }
            // Both branches set background and colour, because recycled rows must lose an earlier
            // highlight.
            trackView.setBackgroundResource(backgroundResource);
            trackName.setTextColor(colorResource);
            trackName.setTypeface(this.trackTypeface);

            return trackView;
        }
    }

}
