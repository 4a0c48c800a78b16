package net.almelio.winterplay.utils;

import android.net.Uri;

public final class AlbumArtUris {

    /**
     * @param albumId - takes the id of the album whose album art will be used
     * 
     * @return an uri that able to access album art stored on the android system
     */
    public static Uri getAlbumArtUri(String albumId) {
        // albumId is appended as is, so "42" gives ".../albumart/42".
        return Uri.parse("content://media/external/audio/albumart/" + albumId);
    }
    
}
