/*
 * Pins down, under Robolectric, the rules that browsing rests on. It checks how TokenUtils turns
 * names into sort keys, labels and drawables, and how ArtistIndex picks the shortest prefix that
 * narrows the library enough. It also checks how Toolbar lays out its path and how ArtistAdapter,
 * Artist and PanelManager behave. The index helper builds an ArtistIndex by hand and keys its trie
 * with TokenUtils.getSortKey, so the prefix test depends on the sort-key rules checked first. The
 * toolbar and panel tests inflate activity_main under AppTheme and drive the objects directly,
 * with no activity running.
 */
package net.almelio.winterplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistAdapter;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.panel.PanelManager;
import net.almelio.winterplay.ui.Toolbar;
import net.almelio.winterplay.utils.TokenUtils;

/** The rules that browsing rests on. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingRulesTest {
    /**
     * Robolectric's application, used as the Context for string lookups and, cast, as the
     * AnalyticsApplication that the toolbar and the panels take.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenUtilsMapsCharactersToRangesLabelsAndDrawables() {
        // Each letter becomes the first letter of its range and a leading "The " is dropped:
        // Beatles gives B→A, e→D, a→A, t→T, l→J, e→D, s→P, which is ADATJDP.
        assertEquals("ADATJDP", TokenUtils.getSortKey(app, "The Beatles"));
        // Spaces stay spaces: P→P, i→G, n→M, k→J, then a space, then F→D, l→J, o→M, y→W, d→D.
        assertEquals("PGMJ DJMWD", TokenUtils.getSortKey(app, "Pink Floyd"));
        // only a leading prefix is dropped; digits, ':' and lower case map to their ranges
        assertEquals("A TGD", TokenUtils.getSortKey(app, "A The"));
        // Digits and ':' both come out as 0, so 19a: becomes 00A0.
        assertEquals("00A0", TokenUtils.getSortKey(app, "19a:"));
        // Characters with no letter range become a space: a→A, '-'→' ', e→D, é→' '.
        assertEquals("A D ", TokenUtils.getSortKey(app, "a-e\u00e9"));

        // getRangeLabel answers only for a range's first character: M gives MNO, 0 gives 0-9, a
        // space gives the range_space string, and X, which is not a range start, gives an empty
        // string.
        assertEquals("MNO", TokenUtils.getRangeLabel(app, 'M'));
        assertEquals("0-9", TokenUtils.getRangeLabel(app, '0'));
        assertEquals(app.getString(R.string.range_space), TokenUtils.getRangeLabel(app, ' '));
        assertEquals("", TokenUtils.getRangeLabel(app, 'X'));

        // getRangeDrawable looks at the character at the given index: Z at index 1 gives the WXYZ
        // picture and 7 the digits picture, while '-' or an index past the end of the key gives
        // -1.
        assertEquals(R.drawable.wxyz_normal_64, TokenUtils.getRangeDrawable("AZ", 1));
        assertEquals(R.drawable.digits_normal_64, TokenUtils.getRangeDrawable("7", 0));
        assertEquals(-1, TokenUtils.getRangeDrawable("A-", 1));
        assertEquals(-1, TokenUtils.getRangeDrawable("", 0));
    }

    /**
     * Builds an index without any media query: each name goes into artistsByKey under the artist's
     * sortKey, and into artistTrie under its TokenUtils sort key, which is what the prefix lookups
     * search.
     */
    static ArtistIndex index(String... names) {
        ArtistIndex index = new ArtistIndex();
        for (String name : names) {
            Artist artist = new Artist(name, name.toLowerCase());
            index.artistsByKey.put(artist.sortKey, artist);
            index.artistTrie.put(TokenUtils.getSortKey(RuntimeEnvironment.getApplication(), name), artist);
        }
        return index;
    }

    @Test
    public void shortestUniquePrefixIsTheFirstPrefixWithFewEnoughArtists() {
        // The trie keys are Mango MAMGM, Marble MAPAJD, Meadow MDADMW, Nova MMTA and Abba AAAA.
        // Prefixes are tried from the empty one upward, and the first whose artist count is at
        // most the limit wins. For Mango with limit 4, "" holds 5 and M holds 4; with limit 1, M
        // holds 4, MA holds 2 and MAM holds 1.
        ArtistIndex index = index("Mango", "Marble", "Meadow", "Nova", "Abba");
        assertEquals("", index.shortestUniquePrefix(app, "Mango", 5));
        assertEquals("M", index.shortestUniquePrefix(app, "Mango", 4));
        assertEquals("MA", index.shortestUniquePrefix(app, "Marble", 2));
        assertEquals("MAM", index.shortestUniquePrefix(app, "Mango", 1));
        // the full key is never tried
        assertNull(index.shortestUniquePrefix(app, "Mango", 0));
        // MA covers Mango and Marble, the same two that made MA the answer for Marble with limit
        // 2.
        assertEquals(2, index.getArtistsWithPrefix("MA").size());
    }

    @Test
    public void toolbarShowsThePathWhileItFitsAndDotDotDotOtherwise() {
        View root = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.activity_main, null);
        // The toolbar is built straight on the inflated layout; mode and prefix are set as plain
        // fields and populateRangePage redraws from them, so each change below needs its own
        // populateRangePage call.
        Toolbar toolbar = new Toolbar(null, (AnalyticsApplication) app, app, root, 8);
        toolbar.mode = 1;
        toolbar.prefix = "MADGP";
        toolbar.populateRangePage();
        // In mode 1 a five-letter prefix fits: one path child per letter, no dot-dot-dot button,
        // and the artists button shown.
        assertEquals(View.VISIBLE, toolbar.pathLayout.getVisibility());
        assertEquals(5, toolbar.pathLayout.getChildCount());
        assertEquals(View.GONE, toolbar.dotDotDotButton.getVisibility());
        assertEquals(View.VISIBLE, toolbar.artistsButton.getVisibility());

        // One letter more no longer fits in mode 1, so the whole path is hidden in favour of the
        // dot-dot-dot button rather than being cut short.
        toolbar.prefix = "MADGPA";
        toolbar.populateRangePage();
        assertEquals(View.GONE, toolbar.pathLayout.getVisibility());
        assertEquals(View.VISIBLE, toolbar.dotDotDotButton.getVisibility());
        assertTrue(toolbar.backspaceButton.isEnabled());

        // mode 0 and 2 have no albums button, so one more letter fits; backspace needs a prefix
        toolbar.mode = 0;
        toolbar.populateRangePage();
        // The same six letters now all fit as path children.
        assertEquals(6, toolbar.pathLayout.getChildCount());
        assertEquals(View.GONE, toolbar.artistsButton.getVisibility());
        toolbar.prefix = "";
        toolbar.populateRangePage();
        assertFalse(toolbar.backspaceButton.isEnabled());
    }

    @Test
    public void aRecycledArtistRowTakesTheNewArtistsSubtitleAndPicture() {
        // Mango has one album and artwork, while Mono Tones has two albums and no artwork, so the
        // reused row must lose both the Ripe subtitle and Mango's picture.
        Artist mango = new Artist("Mango", "mango");
        mango.albums.put("ripe", new Album("Ripe", "ripe", "1", null, new ArrayList<Track>()));
        mango.artworkUri = Uri.parse("content://media/external/audio/albumart/1");
        Artist mono = new Artist("Mono Tones", "mono tones");
        mono.albums.put("grey", new Album("Grey Scale", "grey", "2", null, new ArrayList<Track>()));
        mono.albums.put("white", new Album("White Album", "white", "3", null, new ArrayList<Track>()));
        ArtistAdapter adapter = new ArtistAdapter(new ContextThemeWrapper(app, R.style.AppTheme),
                List.of(mango, mono), null);
        // A single album puts its title in the subtitle.
        View row = adapter.getView(0, null, null);
        assertEquals("Ripe", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        // Passing the first row back as convertView must reuse it, so the checks below see
        // whatever getView reset or left behind.
        assertSame(row, adapter.getView(1, row, null));
        assertEquals("", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.thumbnail);
        // With no artworkUri, Mono Tones' thumbnail is the cd_pile drawable.
        assertEquals(R.drawable.cd_pile, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    /**
     * Adds one MediaStore-style row in the column order of the cursor below: the path is
     * /music/<id>, the title is Track <id>, the artist is always Mono Tones, and the album key is
     * "key " plus the album name.
     */
    static void row(MatrixCursor cursor, int id, int track, String album, int albumId) {
        cursor.addRow(new Object[] {id, "/music/" + id, "Track " + id, track, "Mono Tones", "mono tones",
                album, "key " + album, albumId});
    }

    @Test
    public void artistsAndAlbumsAreBuiltFromRowsWithoutExcludedAlbums() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "title", "track", "artist",
                "artist_key", "album", "album_key", "album_id"});
        // The Ringtones and Notifications rows are the ones the result must drop; the three Grey
        // rows carry album ids 4, 5 and 4.
        row(cursor, 1, 3, "Ringtones", 9);
        row(cursor, 2, 2, "Grey", 4);
        row(cursor, 3, 1, "Grey", 5);
        row(cursor, 4, 2, "Grey", 4);
        row(cursor, 5, 1, "Notifications", 6);
        cursor.moveToFirst();
        // The Artist is built from the first row, and the do-while then passes that same first row
        // to addRow too, so every row, the Ringtones one included, goes through addRow.
        Artist artist = new Artist(cursor);
        do {
            Artist.addRow(artist, cursor);
        } while (cursor.moveToNext());
        cursor.close();

        assertEquals(1, artist.albums.size());
        // Albums are keyed by album_key, so Grey is found under "key Grey".
        Album grey = artist.albums.get("key Grey");
        // The artwork uses album id 4, which the first and last Grey rows carry, not the 5 of the
        // middle one.
        assertEquals("content://media/external/audio/albumart/4", grey.artworkUri.toString());
        assertSame(grey.artworkUri, artist.artworkUri);
        List<String> titles = new ArrayList<>();
        for (Track track : grey.getSortedTracks()) {
            titles.add(track.title);
        }
        // Tracks sort by track number: Track 3 is number 1, then Track 2 and Track 4, both number
        // 2, come out in that order.
        assertEquals(List.of("Track 3", "Track 2", "Track 4"), titles);
    }

    @Test
    public void panelManagerShowsOnePanelAndIgnoresUnknownKeys() {
        // A stub PlaybackHost serves a two-artist library and records each toolbar update as
        // "toolbar <prefix> <mode>", the only callback this test checks.
        View root = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme))
                .inflate(R.layout.activity_main, null);
        final ArtistIndex library = index("Mango", "Nova");
        final List<String> events = new ArrayList<>();
        PlaybackHost host = new PlaybackHost() {
            public AnalyticsApplication getAnalytics() { return (AnalyticsApplication) app; }
            public void updateToolbar(String prefix, int mode) { events.add("toolbar " + prefix + " " + mode); }
            public SharedPreferences getPreferences() { return app.getSharedPreferences("test", 0); }
            public ArtistIndex getLibrary() { return library; }
            public void playAlbum(String entryPoint, Artist artist, Album album) { }
            public void showArtist(Artist artist) { }
            public void setPage(int pageCount) { }
            public ComponentName startService(Intent intent) { return null; }
            public void openPrefix(String prefix) { }
        };
        PanelManager manager = new PanelManager(app, host, root);
        Bundle args = new Bundle();
        args.putString("new_prefix", "M");
        manager.switchToPanel("range_panel", args);
        // Changing the caller's bundle after the switch must not reach the manager: panelArguments
        // still reads M.
        args.putString("new_prefix", "MA");
        assertEquals("M", manager.panelArguments.getString("new_prefix"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.panel_range).getVisibility());

        // An unknown key changes nothing, and the range panel stays current.
        manager.switchToPanel("no_such_panel", null);
        assertEquals("range_panel", manager.currentPanelKey);

        // the same key only resumes the panel with the new arguments
        manager.switchToPanel("range_panel", args);
        assertEquals("M", manager.panelArguments.getString("new_prefix"));
        // The resumed panel saw MA, as the toolbar event shows, while the stored arguments stay
        // those of the first switch.
        assertEquals("toolbar MA 0", events.get(events.size() - 1));

        ((AnalyticsApplication) app).ensureInitialized();
        // Whichever artist the library yields first, passed under the artist_objected key.
        Artist nova = library.getArtists().iterator().next();
        Bundle artist = new Bundle();
        artist.putParcelable("artist_objected", nova);
        manager.switchToPanel("album_selection_panel", artist);
        // Switching to another key hides the old panel as INVISIBLE, not GONE, and shows the new
        // one.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.panel_range).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.panel_album).getVisibility());
    }
}
