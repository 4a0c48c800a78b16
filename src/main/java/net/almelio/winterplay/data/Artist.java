/*
 * Groups MediaStore cursor rows for one artist into albums keyed by album key, and passes the
 * result between components as a Parcelable. For each row, addRow looks up the album by key,
 * creates and stores it on first sight unless its title is excluded, appends the row as a track,
 * and adopts album artwork if the artist has none yet. The parcel form writes the album count,
 * then each key and album pair, then the artwork URI, and the private constructor reads them back
 * in that order.
 */
package net.almelio.winterplay.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.almelio.winterplay.utils.CursorColumns;

/**
 * Represents data about a single artist.
 */
public class Artist implements Parcelable {

  /**
   * Matching is by exact, case-sensitive title.
   */
  private static final Set<String> excludedAlbumTitles = new HashSet<String>(
      Arrays.asList("Notifications", "Ringtones"));

  public final String name;
  public final String sortKey;
  public final Map<String, Album> albums;
  public Uri artworkUri;

  public Artist(Cursor cursor) {
    name = CursorColumns.getArtistName(cursor);
    sortKey = CursorColumns.getArtistKey(cursor);
    albums = new HashMap<String, Album>();
  }

  public Artist(String name, String sortKey) {
    this.name = name;
    this.sortKey = sortKey;
    albums = new HashMap<String, Album>();
  }

  /**
   * Adds an item to this artist's list of albums.
   */
  public static void addRow(Artist artist, Cursor cursor) {
    String albumKey = CursorColumns.getAlbumKey(cursor);
    Album album = artist.albums.get(albumKey);
    if (album == null) {
      album = new Album(cursor);
      // An excluded album is never stored, so every row for it builds a new Album, fails this
      // check again and returns before any track or artwork is recorded.
      if (!excludedAlbumTitles.contains(album.title)) {
        artist.albums.put(albumKey, album);
      } else return;
    }
    Album.addTrack(album, cursor);
    // Artist artwork comes from the first row whose album already has a non-null artworkUri after
    // addTrack; later albums don't replace it.
    if (artist.artworkUri == null) {
      artist.artworkUri = album.artworkUri;
    }
  }

  // Parcelable default implementations.

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeString(name);
    out.writeString(sortKey);
    // The count comes first so the parcel constructor knows how many key and album pairs to read.
    out.writeInt(albums.size());
    for (Map.Entry<String, Album> entry : albums.entrySet()) {
      out.writeString(entry.getKey());
      out.writeParcelable(entry.getValue(), flags);
    }
    out.writeParcelable(artworkUri, flags);
  }

  private Artist(Parcel in) {
    name = in.readString();
    sortKey = in.readString();
    final int albumCount = in.readInt();
    // Sized from the count; entry order is not kept, since both ends use a HashMap.
    albums = new HashMap<String, Album>(albumCount);
    for (int i = 0; i < albumCount; i++) {
      String key = in.readString();
      Album value = (Album) in.readParcelable(Album.class.getClassLoader());
      albums.put(key, value);
    }
    artworkUri = in.readParcelable(Uri.class.getClassLoader());
  }

  public static final Creator<Artist> CREATOR = new Creator<Artist>() {
    @Override public Artist createFromParcel(Parcel source) {
      return new Artist(source);
    }

    @Override public Artist[] newArray(int size) {
      return new Artist[size];
    }
  };
}
