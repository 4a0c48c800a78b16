// Stand-in for Android's MediaStore on this host: a ContentProvider for the authority "media"
// built from a music folder laid out as <folder>/<artist>/<album>/<NN title>.<ext>. It answers
// the audio query with one row per audio file, read from the folder at each query (a dangling
// link gives a row whose file is gone, as MediaStore keeps rows of deleted files), and opens
// content://media/external/audio/albumart/<album_id> as that album folder's cover image.
package net.almelio.winterplay.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreStandIn extends ContentProvider {
    static final String[] COLUMNS = {"_id", "_data", "title", "track", "artist", "artist_key",
            "album", "album_key", "album_id"};
    private static final Pattern TRACK_FILE =
            Pattern.compile("(?i)^(\\d*)[\\s._-]*(.*?)\\.(wav|mp3|ogg|oga|flac|m4a|aac|opus)$");
    private static final Pattern COVER_FILE = Pattern.compile("(?i).*\\.(png|jpe?g|webp)$");

    /** The music folder; rows are read from it at every query. */
    public File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The album folders, artist by artist, each sorted by name; album_id is the position + 1. */
    List<File> albumFolders() {
        List<File> albums = new ArrayList<File>();
        for (File artist : sorted(folder)) {
            if (artist.isDirectory()) {
                for (File album : sorted(artist)) {
                    if (album.isDirectory()) {
                        albums.add(album);
                    }
                }
            }
        }
        return albums;
    }

    private static File[] sorted(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // as MediaStore's cursors do, this one tells its loader when the store changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        List<File> albums = albumFolders();
        int id = 0;
        for (int albumIndex = 0; albumIndex < albums.size(); albumIndex++) {
            File album = albums.get(albumIndex);
            String artistName = album.getParentFile().getName();
            for (File track : sorted(album)) {
                Matcher m = TRACK_FILE.matcher(track.getName());
                if (track.isDirectory() || !m.matches()) {
                    continue;
                }
                id++;
                cursor.addRow(new Object[] {id, track.getAbsolutePath(),
                        m.group(2).isEmpty() ? track.getName() : m.group(2),
                        m.group(1).isEmpty() ? null : Integer.valueOf(m.group(1)),
                        artistName, key(artistName), album.getName(),
                        key(artistName + "/" + album.getName()), albumIndex + 1});
            }
        }
        return cursor;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The cover of an album folder: the first image file in it, or null. */
    static File cover(File album) {
        for (File file : sorted(album)) {
            if (file.isFile() && COVER_FILE.matcher(file.getName()).matches()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 4 && "albumart".equals(segments.get(2))) {
            List<File> albums = albumFolders();
            int albumId = Integer.parseInt(segments.get(3));
            File cover = albumId >= 1 && albumId <= albums.size() ? cover(albums.get(albumId - 1)) : null;
            if (cover != null) {
                return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("no file for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
