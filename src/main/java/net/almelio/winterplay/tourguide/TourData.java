/*
 * Builds and caches the made-up music library shown during the tour. getLibrary fills a static
 * ArtistIndex on its first call and returns that same index on every later call, and is
 * synchronized so that concurrent first calls do not both build it. Each of the three artists gets
 * the albums in its row of ALBUM_TITLES, and every album is given one shared list of eight tracks.
 * The first artist's albums take their covers from ALBUM_COVERS by position, while the other two
 * artists use a single cover each.
 */
package net.almelio.winterplay.tourguide;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.utils.TokenUtils;

/**
 * App data for the tour activity.
 */
public final class TourData {

    /** Artists for the tour */
    private static final String[] ARTIST_NAMES = {
        "Meow Meow Lincoln", "Odd Jobs", "The Neckties"
    };

    /**
     * Album titles per artist, where row i belongs to ARTIST_NAMES[i]; the first row has four
     * titles, matching the four entries of ALBUM_COVERS, which are looked up by the same index.
     */
    private static final String[][] ALBUM_TITLES = {
        {"Wickerman", "Silent Engine", "Copperhead Dreams", "Greatest Hits"},
        {"coffeeshop girls"},
        {"Dancing in Puddles"}
    };

    /** Artwork for albums, used to lay out artist panel and album panel */
    private static final Uri[] ALBUM_COVERS = {
        Uri.parse("file:///android_asset/meow_wickerman.png"),
        Uri.parse("file:///android_asset/meow_forest.png"),
        Uri.parse("file:///android_asset/meow_copperhead.png"),
        Uri.parse("file:///android_asset/meow_greatest.png")
    };

    /**
     * Cover used for every album of the second artist.
     */
    private static final Uri ODD_JOBS_COVER = Uri.parse("file:///android_asset/oddjobs.png");

    /**
     * Cover used for every album of the third artist.
     */
    private static final Uri NECKTIES_COVER = Uri.parse("file:///android_asset/neckties.png");

    /** Track titles shared by all albums */
    private static final String[] TRACK_TITLES = {
        "Sunshine Girls",
        "Blue Green Eyes",
        "Our Society",
        "Copperhead Dreams",
        "Metropolis",
        "Wickerman",
        "Farvel Elske (Live)",
        "YOLO (Live)"
    };

    /** Dummy cover art for all the tracks */
    private static final Uri LINCOLN_COVER =
            Uri.parse("file:///android_asset/lincoln1_cover.png");

    /**
     * Lazily built cache; it is null until the first getLibrary call.
     */
    static ArtistIndex library;

    public static synchronized ArtistIndex getLibrary(Context context) {
        if (library == null) {
            library = new ArtistIndex();

            // One Track per title, with titleIdx + 1 as the third argument, so the values run from
            // 1 for "Sunshine Girls" to 8 for "YOLO (Live)".
            List<Track> tracks = new ArrayList<>();
            for (int titleIdx = 0; titleIdx < TRACK_TITLES.length; titleIdx++) {
                tracks.add(new Track(
                        LINCOLN_COVER,
                        TRACK_TITLES[titleIdx],
                        (titleIdx + 1)));
            }

            for (int artistIdx = 0; artistIdx < ARTIST_NAMES.length; artistIdx++) {
                // Falls back to the first row if an artist has no row of its own; with three names
                // and three rows, the current data never takes the fallback.
                final String[] albumData =
                        (artistIdx < ALBUM_TITLES.length) ? ALBUM_TITLES[artistIdx] : ALBUM_TITLES[0];

                for (int j = 0; j < albumData.length; j++) {
                    final Uri artwork;
                    // Artist 0 takes its cover from ALBUM_COVERS[j], so its row of titles must not
                    // be longer than ALBUM_COVERS.
                    if (artistIdx == 0) {
                        artwork = ALBUM_COVERS[j];
                    } else if (artistIdx == 1) {
                        artwork = ODD_JOBS_COVER;
                    } else {
                        artwork = NECKTIES_COVER;
                    }

                    // Every album is passed the same tracks list, and both string keys are the
                    // album's position j, so albums of different artists share keys such as "0".
                    final Album album = new Album(
                            albumData[j],
                            Integer.toString(j),
                            Integer.toString(j),
                            artwork,
                            tracks);

                    final String artistName = ARTIST_NAMES[artistIdx];
                    final String artistCode = Integer.toString(artistIdx);
                    // Artists are keyed by their index as a string ("0", "1", "2"); this lookup
                    // creates and indexes an artist only on its first album, and later albums
                    // reuse it.
                    Artist artist = library.artistsByKey.get(artistCode);
                    if (artist == null) {
                        artist = new Artist(artistName, artistCode);
                        library.artistsByKey.put(artistCode, artist);
                        // The trie is keyed by the sort key that TokenUtils derives from the
                        // artist name using the context.
                        library.artistTrie.put(TokenUtils.getSortKey(context, artistName), artist);
                    }

                    // The artist keeps the artwork of its first album; later albums do not
                    // overwrite it.
                    if (artist.artworkUri == null) {
                        artist.artworkUri = album.artworkUri;
                    }
                    // Albums are stored by albumKey; within one artist the keys are the distinct
                    // positions j, so none replaces another.
                    artist.albums.put(album.albumKey, album);
                }
            }
        }
        return TourData.library;
    }
}
