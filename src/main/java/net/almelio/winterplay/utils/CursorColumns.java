/*
 * Reads one string column from the current row of a MediaStore audio cursor, finding the column's
 * index by its name.
 */
package net.almelio.winterplay.utils;

import android.database.Cursor;
import android.provider.MediaStore;

public final class CursorColumns {

    public static String getAlbumKey(Cursor cursor) {
    	// The cursor must include this column and be positioned on a valid row.
    	return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY));
    }
    
    public static String getArtistName(Cursor cursor) {
    	return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
    }
    
    public static String getArtistKey(Cursor cursor) {
    	return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY));
    }
}
