/*
 * Holds one album's title, keys, artwork URI and tracks, built from MediaStore cursor rows and
 * passed between components as a Parcelable. The cursor constructor reads only the album-level
 * columns and starts with no tracks. addTrack is then called once per row: it appends a Track and,
 * if artworkUri is still null, derives it from that row's album id. getSortedTracks returns a
 * sorted copy, so the stored list keeps insertion order.
 */
package net.almelio.winterplay.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.almelio.winterplay.utils.AlbumArtUris;
import net.almelio.winterplay.utils.CursorColumns;

/**
 * Represents data about a single album.
 */
public class Album implements Parcelable {

  public final String title;
  public final String albumKey;
  public final String albumId;
  /**
   * Not final because addTrack fills it in later; an album built from a cursor has a null
   * artworkUri until its first addTrack call.
   */
  public Uri artworkUri;

  private final List<Track> tracks;

  public Album(Cursor cursor) {
    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
    albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
    albumKey = CursorColumns.getAlbumKey(cursor);
    // Starts empty because tracks come from addTrack, one call per cursor row, not from this
    // constructor.
    tracks = new ArrayList<Track>();
  }

  public Album(String title, String albumKey, String albumId, Uri artworkUri, List<Track> tracks) {
    this.title = title;
    this.albumKey = albumKey;
    this.albumId = albumId;
    this.artworkUri = artworkUri;
    // The list is stored by reference, so later addTrack calls append to the same list object the
    // caller passed in.
    this.tracks = tracks;
  }

  public static void addTrack(Album album, Cursor cursor) {
    // Only the first row that finds artworkUri null sets it; later rows for the same album keep
    // that value.
    if (album.artworkUri == null) {
      String albumId =
          cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
      album.artworkUri = AlbumArtUris.getAlbumArtUri(albumId);
    }
    album.tracks.add(new Track(cursor));
  }

  public final List<Track> getSortedTracks() {
    // Sorts a copy by track number through Track.compareTo. Collections.sort is stable, so tracks
    // with equal numbers, such as two rows with no track number (both read as 0), keep their
    // insertion order.
    ArrayList<Track> sortedTracks = new ArrayList<Track>(tracks);
    Collections.sort(sortedTracks, new Comparator<Track>() {

      @Override
      public final int compare(Track one, Track other) {
        return one.compareTo(other);
      }
    });
    return sortedTracks;
  }

  /**
   * The read order must match writeToParcel exactly: title, albumKey, albumId, tracks, artworkUri.
   */
  Album(Parcel source) {
    title = source.readString();
    albumKey = source.readString();
    albumId = source.readString();
    tracks = source.createTypedArrayList(Track.CREATOR);
    artworkUri = source.readParcelable(Uri.class.getClassLoader());
  }

  // Parcelable default implementations.

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(albumKey);
    dest.writeString(albumId);
    // Written as a typed list so the parcel constructor can rebuild it with
    // createTypedArrayList(Track.CREATOR).
    dest.writeTypedList(tracks);
    dest.writeParcelable(artworkUri, flags);
  }

  public static final Creator<Album> CREATOR = new Creator<Album>() {
    @Override public Album createFromParcel(Parcel source) {
      return new Album(source);
    }

    @Override public Album[] newArray(int size) {
      return new Album[size];
    }
  };
}
