package net.almelio.winterplay.panel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import net.almelio.winterplay.PlaybackHost;
import net.almelio.winterplay.R;
import net.almelio.winterplay.albumart.AlbumArtPrompt;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistAdapter;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.utils.TokenUtils;

/***
 * Range panel allow 2 views, one shows buttons for range query, the other shows the artist grid
 */
public final class RangePanel extends BasePanel implements Panel {

    /**
     * Root panel containing all range buttons
     */
    private final View buttonPanel;
    /**
     * The artist grid view of this panel
     */
    private final GridView artistGrid;
    /**
     * Maps each range button to its letter
     */
    private final Map<Button, Character> buttonLetters;
    /**
     * Key for prefix matching
     */
    private String prefix;
    /**
     * The shortest unique prefix threshold for short artist name
     */
    private final int artistThreshold;

    /**
     * Letters in each of the cell in the button panel
     */
    private static final Character[] RANGE_LETTERS = {'0', 'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', ' ', ' ', ' '};

    /**
     * Button IDs corresponding to the letters above
     */
    private static final int[] RANGE_BUTTON_IDS = {
            R.id.range_number,
            R.id.range_AC,
            R.id.range_DF,
            R.id.range_GI,
            R.id.range_JL,
            R.id.range_MO,
            R.id.range_PS,
            R.id.range_TV,
            R.id.range_WZ,
            0,
            R.id.range_zero_nine,
            0,
    };

    /**
     * @param context      android context
     * @param host         host of the panels
     * @param panelView    root view of this panel
     */
    public RangePanel(final Context context, final PlaybackHost host, final View panelView) {
        // Also sees RANGE_LETTERS and RANGE_BUTTON_IDS, which are parallel arrays: entry i of one
        // pairs with entry i of the other. An ID of 0 means that cell has no button and its letter
        // is skipped.
        super(context, host, panelView);
        this.buttonLetters = new ArrayMap<>();

        // Loops over the letter array's length, so the ID array must be at least as long.
        for (int i = 0; i < RANGE_LETTERS.length; ++i) {
            final int id = RANGE_BUTTON_IDS[i];
            if (id != 0) {
                final Button button = (Button) panelView.findViewById(id);
                this.buttonLetters.put(button, RANGE_LETTERS[i]);
            }
        }

        // An empty prefix matches every artist.
        this.prefix = "";
        this.artistThreshold = context.getResources().getInteger(R.integer.remaining_artist_threshold);
        this.buttonPanel = panelView.findViewById(R.id.range_buttons);
        this.artistGrid = (GridView) panelView.findViewById(R.id.artist_grid);
    }

    /**
     * Switch between range query or artist grid view, based on how many artists
     * match the current prefix
     */
    private void refresh() {
        final ArtistIndex index = this.host.getLibrary();
        final Map<String, Artist> artists = index.getArtistsWithPrefix(this.prefix);

        // allow letter selection of the subranges, we query the app model for number of artists match
        final int refineCount = this.prefix.length() + 1;
        final int rangeCount = artists.size();
        // The toolbar is updated with the current prefix on every refresh, whichever view is
        // chosen.
        this.host.updateToolbar(this.prefix, 0);

        // switch to grid view as soon as the available artist name is short enough
        if (refineCount > 0 && rangeCount <= this.artistThreshold) {
            // Few enough artists match, so they are listed directly. For example, with a threshold
            // of 10 and 7 matching artists, the grid is shown.
            this.buttonPanel.setVisibility(View.INVISIBLE);
            this.artistGrid.setVisibility(View.VISIBLE);
            final Collection<Artist> artistList = artists.values();
            boolean isArtworkComplete = true;
            for (final Artist artist : artistList) {
                // A null artwork URI counts as missing, like a URI whose file does not exist.
                if (artist.artworkUri == null
                        || !new File(artist.artworkUri.getPath()).exists()) {
                    isArtworkComplete = false;
                    break;
                }
            }

            if (!isArtworkComplete) {
                AlbumArtPrompt.showIfDue(this.host.getAnalytics(), this.context, this.host.getPreferences());
            }

            this.artistGrid.setAdapter(new ArtistAdapter(this.context, artistList,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final Artist selectedArtist = (Artist) view.getTag(R.id.tag_artist);
                            // An artist with one album is played directly, skipping the album
                            // screen. PlayerPanel.goBack skips it the same way when going back.
                            if (selectedArtist.albums.size() == 1) {
                                final Album firstAlbum = selectedArtist.albums.values().iterator().next();
                                RangePanel.this.host.playAlbum("ENTRY_POINT_VALUE_ACTIVITY",
                                        selectedArtist, firstAlbum);
                            } else {
                                RangePanel.this.host.showArtist(selectedArtist);
                            }
                        }
                    }));
        } else {
            this.buttonPanel.setVisibility(View.VISIBLE);
            this.artistGrid.setVisibility(View.INVISIBLE);
            for (final Button button : this.buttonLetters.keySet()) {
                final char letter = this.buttonLetters.get(button).charValue();
                // Each button extends the current prefix by one letter. For example, prefix "M"
                // and letter 'A' give "MA".
                final String nextPrefix = this.prefix + letter;
                final String token = TokenUtils.getSortKey(this.context, nextPrefix);
                final Map<String, Artist> matchIDs = index.getArtistsWithPrefix(token);
                final String label = TokenUtils.getRangeLabel(this.context, letter);
                button.setText(label);
                // A button is enabled only when the extended prefix, as a sort key, has at least
                // one match in the artist trie.
                button.setEnabled(matchIDs.size() > 0);
            }
        }
    }

    @Override
    public final void saveState(final Bundle panelArguments) {
        // onResume reads this key back.
        panelArguments.putString("new_prefix", this.prefix);
    }

    @Override
    public final void onButtonPressed(final View button) {
        // Views that are not range buttons have no entry and are ignored. Each press adds exactly
        // one character.
        final Character range = this.buttonLetters.get(button);
        if (range != null) {
            this.prefix += range;
            refresh();
        }
    }

    @Override
    public final boolean goBack() {
        // Drops the last character. At an empty prefix it returns false, so the caller handles
        // back.
        if (this.prefix.length() > 0) {
            this.prefix = this.prefix.substring(0, this.prefix.length() - 1);
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleEvent(final String eventName) {
        boolean visited = false;
        // Only "reset_range" is handled; it clears the prefix back to all artists.
        if ("reset_range".equals(eventName)) {
            this.prefix = "";
            refresh();
            visited = true;
        }
        return visited;
    }

    @Override
    public final void onResume(final Bundle arguments) {
        // Missing arguments or a missing "new_prefix" keep the current prefix. Refresh runs in
        // every case.
        if (arguments != null) {
            final String newPrefix = arguments.getString("new_prefix");
            if (newPrefix != null) {
                this.prefix = newPrefix;
            }
        }
        refresh();
    }


}
