/*
 * Models one audio item as its content URI, title and track number, built from a MediaStore row,
 * from explicit values, or from a Parcel. Tracks are ordered by track number alone, which is how
 * Album sorts its tracks.
 */
package net.almelio.winterplay.data;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Represents an individual track on an Artist's album.
 */
public class Track implements Parcelable, Comparable {

  public final Uri uri;
  public final String title;
  private final int trackNumber;

  public Track(Uri uri, String title, int trackNumber) {
    this.uri = uri;
    this.title = title;
    this.trackNumber = trackNumber;
  }

  public Track(Cursor cursor) {
    String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
    // The row's _ID is appended as the last path segment of the external audio content URI.
    uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        Long.valueOf(id));
    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
    String trackNumberString =
        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));
    // A missing track number becomes 0, so such tracks sort first. A string that isn't a number
    // makes Integer.valueOf throw NumberFormatException.
    trackNumber = trackNumberString != null ? Integer.valueOf(trackNumberString) : 0;
  }

  /**
   * Only track numbers are compared, so two tracks with the same number compare as 0 whatever
   * their titles or URIs.
   */
  @Override public int compareTo(Object other) {
    int oNumber = ((Track) other).trackNumber;

    if (trackNumber < oNumber) return -1;
    if (trackNumber == oNumber) return 0;
    return 1;
  }

  @Override public String toString() {
    return title;
  }

  // Parcelable default implementations.

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    // The order URI, title, track number must match the reads in the protected Parcel constructor.
    out.writeParcelable(uri, flags);
    out.writeString(title);
    out.writeInt(trackNumber);
  }

  protected Track(Parcel in) {
    uri = in.readParcelable(Uri.class.getClassLoader());
    title = in.readString();
    trackNumber = in.readInt();
  }

  public static final Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
    @Override public Track createFromParcel(Parcel source) {
      return new Track(source);
    }

    @Override public Track[] newArray(int size) {
      return new Track[size];
    }
  };
}
