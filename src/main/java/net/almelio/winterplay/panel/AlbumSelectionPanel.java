package net.almelio.winterplay.panel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import net.almelio.winterplay.PlaybackHost;
import net.almelio.winterplay.R;
import net.almelio.winterplay.albumart.AlbumArtPrompt;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.AlbumAdapter;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;

/**
 * The album selection panel shows the album grid of a given artist
 */
public final class AlbumSelectionPanel extends BasePanel {

    /** The album grid view of this panel */
    private final GridView albumGrid;

    /** Artist whose albums are shown */
    Artist artist;

    /** Click listener shared by all album views */
    private final AlbumClickListener albumClickListener;

    /** The shortest unique prefix threshold for short artist name */
    private int remainingThreshold;

    /**
     * Builds the grid and the shared click listener once and reuses them for every artist. The
     * prefix threshold is read once, from the same resource that RangePanel and PlayerPanel use.
     */
    public AlbumSelectionPanel (final Context context, final PlaybackHost host,
                                final View fragmentView) {
        super (context, host, fragmentView);
        this.albumGrid = (GridView) this.panelView.findViewById (R.id.album_grid);
        this.albumClickListener = new AlbumClickListener();
        this.remainingThreshold = this.context.getResources ().
                                  getInteger (R.integer.remaining_artist_threshold);
    }

    /**
     * Writes nothing. The artist comes only from the arguments given to onResume, under
     * "artist_objected".
     */
    @Override
    public final void saveState (final Bundle panelArguments) {
        // nothing to save
        // Artist is passed from previous panel or event arguments
    }

    @Override
    public final boolean goBack () {
        final ArtistIndex libraryIndex = this.host.getLibrary ();
        // Needs the artist set by onResume. Going back hands the host the shortest unique prefix
        // of this artist's name, bounded by the shared threshold.
        final String name = this.artist.name;
        final String prefix = libraryIndex.shortestUniquePrefix (this.context,
                                                                 name, this.remainingThreshold);
        this.host.openPrefix (prefix);
        return true;
    }

    @Override
    public final void onButtonPressed (final View view) {
    }

    @Override
    public final boolean handleEvent (final String eventName) {
        // no events for this panel
        return false;
    }

    /**
     * Switch to this panel with the artist, handles the case of missing album artwork
     * @param arguments arguments from previous panel
     */
    @Override
    public final void onResume (final Bundle arguments) {

        // The key must match the one PlayerPanel.saveState writes for the artist.
        this.artist = arguments.getParcelable ("artist_objected");

        if (this.artist != null) {
            final Collection<Album> albumList = this.artist.albums.values ();
            boolean isArtworkComplete = true;
            // Stops at the first album with no artwork file, because one missing file is enough to
            // call the prompt.
            for (final Album album: albumList) {
                final File artworkFile = new File (album.artworkUri.getPath ());
                if (!artworkFile.exists ()) {
                    isArtworkComplete = false;
                    break;
                }
            }

            if (isArtworkComplete == false) {
                AlbumArtPrompt.showIfDue (this.host.getAnalytics (), this.context,
                                          this.host.getPreferences ());
            }
            // The adapter gets its own list holding the album map's values.
            this.albumGrid.setAdapter (new AlbumAdapter (this.context, new ArrayList<Album> (albumList),
                                                         this.albumClickListener));
            this.host.updateToolbar (null, 1);
        } else {
            android.util.Log.e ("AlbumSelectionPanel", "onResumePanel called without artist");
            // Without an artist there is nothing to show, so the host is asked to open a null
            // prefix instead.
            this.host.openPrefix (null);
        }
    }

    /**
     * Album views are passed to click listener
     */
    private final class AlbumClickListener implements View.OnClickListener {

        @Override
        public void onClick (final View view) {
            // Views without an album tag are ignored.
            final Album album = (Album) view.getTag (R.id.tag_album);
            if (album != null) {
                AlbumSelectionPanel.this.host.playAlbum ("ENTRY_POINT_VALUE_ACTIVITY",
                                                         AlbumSelectionPanel.this.artist, album);
            }
        }
    }


}
