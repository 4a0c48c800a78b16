/*
 * Drives the bottom playback bar: its buttons send action intents to PlayerService, and a local
 * broadcast receiver applies the service's update and progress broadcasts back onto the same
 * views. The receiver writes playState and trackLoaded, and the play/pause listener and
 * setControlsVisibility read them, so the buttons act on the last reported state. The constructor
 * registers the receiver, and release must be called later to unregister it.
 */
package net.almelio.winterplay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.almelio.winterplay.R;
import net.almelio.winterplay.analytics.AnalyticsApplication;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.service.PlayerService;

/**
 * Encapsulates the playback controls that appear on the bottom of the screen.
 */
public final class Footer {
  final AnalyticsApplication analytics;
  /**
   * Play state reported by the player service: 1 is playing, 2 is paused.
   */
  int playState = 3;
  /**
   * Becomes true once an update broadcast carries an album; setControlsVisibility then lets the
   * track name follow the requested visibility instead of keeping it invisible.
   */
  boolean trackLoaded = false;

  final TextView trackName;
  final ProgressBar progressBar;
  private final ImageButton rewindButton;
  final ImageButton playPauseButton;
  final ImageButton fastForwardButton;
  /**
   * Held as a field so release can unregister the same instance that the constructor registered.
   */
  private final BroadcastReceiver receiver = new FooterReceiver();

  public Footer(final AnalyticsApplication analytics, final Context context, View rootView,
                View.OnClickListener onTrackNameClickListener) {
    this.analytics = analytics;
    trackName = (TextView) rootView.findViewById(R.id.track_name);
    rewindButton = (ImageButton) rootView.findViewById(R.id.rewind_button);
    playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
    fastForwardButton = (ImageButton) rootView.findViewById(R.id.fast_forward_button);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

    // controls stay disabled until a track is loaded
    setControlsEnabled(false);

    // the track name click is handled by the caller
    trackName.setOnClickListener(onTrackNameClickListener);

    // Loads the track name's font from the asset path named in a string resource.
    Typeface tf = Typeface.createFromAsset(context.getAssets(),
        context.getResources().getString(R.string.track_name_font));
    trackName.setTypeface(tf);

    rewindButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.addTrackedName("Rewind");
        Intent intent = new Intent(context, PlayerService.class)
            .setAction("net.almelio.winterplay.REWIND_ACTION");
        context.startService(intent);
      }
    });

    playPauseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.addTrackedName("Play/Pause");
        // Chooses the action from the last reported state: playing sends PAUSE, paused sends
        // RESUME, and any other value, including the initial 3 before any update arrives, sends
        // PLAY.
        if (playState == 1) {
          Intent intent = new Intent(context, PlayerService.class)
              .setAction("net.almelio.winterplay.PAUSE");
          context.startService(intent);
        } else if (playState == 2) {
          Intent intent = new Intent(context, PlayerService.class)
              .setAction("net.almelio.winterplay.RESUME");
          context.startService(intent);
        } else {
          Intent intent = new Intent(context, PlayerService.class)
              .setAction("net.almelio.winterplay.PLAY");
          context.startService(intent);
        }
      }
    });

    fastForwardButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.addTrackedName("Fastforward");
        Intent intent = new Intent(context, PlayerService.class)
            .setAction("net.almelio.winterplay.FAST_FORWARD_ACTION");
        context.startService(intent);
      }
    });

    // register for broadcasts from the player service
    IntentFilter filter = new IntentFilter();
    filter.addAction("net.almelio.winterplay.BROADCAST_UPDATE");
    filter.addAction("net.almelio.winterplay.BROADCAST_PROGRESS");
    filter.addAction("net.almelio.winterplay.BROADCAST_ALBUM_LOADED");
    // Registered with the app-local broadcast manager, so only broadcasts sent through
    // LocalBroadcastManager in this process reach the receiver.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  /**
   * Unregisters the receiver, which holds the footer's views, when the screen is destroyed.
   */
  public void release() {
    LocalBroadcastManager.getInstance(trackName.getContext()).unregisterReceiver(receiver);
  }

  private final class FooterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // handle update broadcasts which contain basic information about the current state and
      // the album being played
      if ("net.almelio.winterplay.BROADCAST_UPDATE".equals(action)) {
        Bundle bundle = intent.getBundleExtra(
            "net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
        // An update without the bundle is ignored, leaving state and views as they were.
        if (bundle == null) {
          return;
        }

        // A missing state key reads as 0, which shows the play icon and makes the next press send
        // PLAY.
        playState = bundle.getInt("net.almelio.winterplay.BROADCAST_UPDATE_STATE");
        if (playState == 1) {
          playPauseButton.setImageResource(R.drawable.footer_pause);
        } else {
          playPauseButton.setImageResource(R.drawable.footer_play);
        }

        Album album = bundle.getParcelable("album_object");

        if (album != null) {
          int currTrack = bundle.getInt("number");
          trackLoaded = true;
          trackName.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.VISIBLE);
          // Enabling all three controls here comes before the fast-forward check below, which may
          // turn that one button off again.
          setControlsEnabled(true);

          // only show the track if its number fits the loaded album
          if (currTrack >= 0 && currTrack < album.getSortedTracks().size()) {
            Track track = album.getSortedTracks().get(currTrack);
            String format = context.getResources().getString(R.string.footer_track_format);
            // Shows a one-based number, so track index 0 of an album appears as track 1 in the
            // format string.
            trackName.setText(String.format(format, currTrack + 1, track.title));
            // With a ten-track album, indices 0 to 8 leave fast forward enabled and index 9, the
            // last track, disables it.
            fastForwardButton.setEnabled(currTrack < album.getSortedTracks().size() - 1);
          }
        } else {
          // Without an album the name and progress bar are hidden and the buttons disabled;
          // trackLoaded keeps its earlier value.
          trackName.setVisibility(View.INVISIBLE);
          progressBar.setVisibility(View.INVISIBLE);
          setControlsEnabled(false);
        }

        // update the progress bar
      } else if ("net.almelio.winterplay.BROADCAST_PROGRESS".equals(action)
          && progressBar != null) {
        Bundle bundle = intent.getBundleExtra(
          "net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY");
        // Position defaults to 0 and duration to 100, so a bundle lacking both yields 0 percent.
        int progress = bundle.getInt("position", 0);
        int duration = bundle.getInt("duration", 100);

        if (duration > 0) {
          // Scales the position to a percentage of the duration with integer division, for example
          // position 30000 and duration 120000 give 25.
          progressBar.setProgress((progress * 100) / duration);
        } else {
          // A zero or negative duration would divide by zero or give a negative percentage, so the
          // bar is reset instead.
          Log.w(".Footer", "progress update received with invalid duration");
          progressBar.setProgress(0);
        }
      }
    }
  }

  /**
   * Shows or hides all controls together, except that the track name stays invisible until a track
   * has been loaded.
   */
  public void setControlsVisibility(int visibility) {
    rewindButton.setVisibility(visibility);
    playPauseButton.setVisibility(visibility);
    fastForwardButton.setVisibility(visibility);
    progressBar.setVisibility(visibility);
    trackName.setVisibility(trackLoaded ? visibility : View.INVISIBLE);
  }

  /**
   * Only changes enabled state, not visibility; update broadcasts call this to turn the buttons on
   * or off with the album.
   */
  public void setControlsEnabled(boolean enabled) {
    rewindButton.setEnabled(enabled);
    playPauseButton.setEnabled(enabled);
    fastForwardButton.setEnabled(enabled);
  }
}
