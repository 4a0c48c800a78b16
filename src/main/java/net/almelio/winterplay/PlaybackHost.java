package net.almelio.winterplay;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistIndex;

/**
 * Interface to be implemented by a component that will control a UI frame
 * with playback elements.
 */
public interface PlaybackHost {

  /**
   * Returns the analytics application being used.
   */
  public AnalyticsApplication getAnalytics();

  /**
   * Points the toolbar at the given prefix, unless it is null, and at the given mode.
   */
  public void updateToolbar(String prefix, int mode);

  /**
   * Returns the preferences for the application.
   */
  public SharedPreferences getPreferences();

  /**
   * Returns the library being used.
   */
  public ArtistIndex getLibrary();

  /**
   * Requests an album be played.
   *
   * @param entryPoint where the album was chosen
   * @param artist artist that the album belongs to
   */
  public void playAlbum(String entryPoint, final Artist artist, final Album album);

  /**
   * Requests an artist be shown.
   */
  public void showArtist(Artist artist);

  /**
   * Goes back the given number of pages.
   */
  public void setPage(int pageCount);

  /**
   * Starts a service with the given intent.
   */
  public ComponentName startService(Intent intent);

  /**
   * Opens the range for the given prefix.
   */
  public void openPrefix(String prefix);
}
