/*
 * Builds the foreground notification for a given artist, album, track index and player state, and
 * posts it through the held Service. NotificationTask loads the album art in its background step.
 * Its main-thread step then builds the notification and passes it to startForeground under a fixed
 * id. On Marshmallow and later it fills a custom RemoteViews layout with the title, the artwork
 * and four buttons; earlier versions use a standard notification with a title, a large icon and
 * three actions. Each button sends PlayerService an intent with its own action, and a tap on the
 * notification reopens MainActivity with the artist and album. An out-of-range track index or an
 * unknown state posts nothing.
 */
package net.almelio.winterplay.notification;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import net.almelio.winterplay.MainActivity;
import net.almelio.winterplay.R;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.service.PlayerService;
import net.almelio.winterplay.utils.AlbumArtUris;
import net.almelio.winterplay.utils.BundleExtras;

/**
 * Helper class to display the foreground notification while playing music.
 */
public final class NotificationHelper {
    /**
     * Supplies resources and the package name, is the target of every PendingIntent, and is the
     * component put into the foreground; NotificationTask reaches it through the enclosing
     * instance.
     */
    final Service service;
    public NotificationHelper(Service service) {
        this.service = service;
    }

    /**
     * A single-use AsyncTask, so each notification update needs a new instance. doInBackground
     * fetches the bitmap, and onPostExecute builds everything else from the fields captured at
     * construction.
     */
    public final class NotificationTask extends AsyncTask {
        private final Artist artist;
        final Album album;
        final int trackIndex;
        /**
         * Any value outside 0 to 3 makes onPostExecute skip startForeground.
         */
        private int playerState;
        private Uri artUri;

        public NotificationTask(Artist artist, Album album, int trackIndex,
                                int playerState) {
            this.artist = artist;
            this.album = album;

            this.trackIndex = trackIndex;
            this.playerState = playerState;

            // The art URI is derived once, from the album id; loadArtwork only reads it.
            artUri = AlbumArtUris.getAlbumArtUri(album.albumId);
        }

        // loading bitmap from uri is time consuming operation
        // so run in background
        private Bitmap loadArtwork() {
            Bitmap artworkBitmap = null;
            try {
                // The edge length in pixels comes from an integer resource, and the image is
                // resized to that size by that size whatever its source shape.
                int size = service.getResources()
                    .getInteger(R.integer.notif_icon_size);
                // load the image synchronously on this thread; null falls through to the
                // launcher icon in onPostExecute
                artworkBitmap = Picasso.with(service).load(artUri).resize(size, size).get();
            }catch(IOException e){
                // no artwork; the launcher icon is shown instead
            }

            return artworkBitmap;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Runs off the main thread; its result, a Bitmap or null, is handed to onPostExecute.
            return loadArtwork();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected final void onPostExecute(Object result) {
            Bitmap artworkBitmap = (Bitmap) result;
            android.support.v4.app.NotificationCompat.Builder nb = null;
            String trackName = null;
            // These extras travel in the content intent to MainActivity; the keys are exactly the
            // strings given here.
            Bundle extras = new Bundle();
            extras.putParcelable("artist_objected", artist);
            extras.putParcelable("album_object", album);
            extras.putBoolean("notification", true);
            List<Track> tracks = album.getSortedTracks();
            // Valid indices run from 0 to size minus 1. With 12 tracks, an index of 12 or -1 logs
            // an error and returns before startForeground, so any notification already shown stays
            // as it was.
            if (trackIndex >= tracks.size() || trackIndex < 0) {
                // In case we fall outside the normal operating window
                Log.e("WinterNotifications",
                        "invalid selection index: received " + trackIndex
                                + " but only " + tracks.size() + " tracks");
                return;
            } else {
                // trackName is read only by the pre-Marshmallow branch, as its content title.
                trackName = tracks.get(trackIndex).title;
            }
            // we shall use different version of APIs to build foreground
            // notification for different API levels
            //
            // if we are running on Marshmallow+, we should
            // use Material notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                /* Do Material style buttons here */
                Intent contentIntent = new Intent(service, MainActivity.class);
                BundleExtras.putBundleExtra(contentIntent, extras);
                // If MainActivity is already in the task, the activities above it are cleared and
                // the existing instance receives this intent instead of a new one being created.
                contentIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for this
                // content intent and replaces its extras on each update, so a tap opens the album
                // being shown now.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                                                  service,
                                                  0,
                                                  contentIntent,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews materialButtons = new RemoteViews(
                                                 service.getPackageName(),
                                                 R.layout.material_notification);
                // A tap on the view with id notification opens MainActivity; each button gets its
                // own handler further down.
                materialButtons.setOnClickPendingIntent(R.id.notification,
                        pendingIntent);
                List<Track> t = album.getSortedTracks();
                if (trackIndex >= t.size() || trackIndex < 0) {
                    // In case we fall outside the normal operating window
                    Log.e("WinterNotifications", "invalid selection index: received "
                          + trackIndex + " but only " + t.size() + " tracks");
                    return;
                } else {
                    // The title shown in the layout comes from the same sorted track list and the
                    // same index as the check above.
                    materialButtons.setTextViewText(R.id.song_text,
                    t.get(trackIndex).title);
                    // All four buttons are made visible on every update, whatever the layout
                    // declares.
                    materialButtons.setViewVisibility(R.id.rewind_notif_button,    View.VISIBLE);
                    materialButtons.setViewVisibility(R.id.play_notif_button,      View.VISIBLE);
                    materialButtons.setViewVisibility(R.id.next_notif_button,      View.VISIBLE);
                    materialButtons.setViewVisibility(R.id.close_notif_button,     View.VISIBLE);

                    // player state 1 is playing
                    if(1 == playerState) {
                        materialButtons.setImageViewResource(R.id.play_notif_button,   R.drawable.pause_normal_64);
                    }else{
                        materialButtons.setImageViewResource(R.id.play_notif_button,   R.drawable.play_normal_64);
                    }

                    materialButtons.setImageViewResource(R.id.rewind_notif_button, R.drawable.rewind_normal_64);
                    // On the last track, for example index 11 of 12, the disabled fast-forward
                    // image is shown. Only the image changes; the next-button handler below is
                    // attached in every case.
                    if (trackIndex == t.size() - 1) {
                        materialButtons.setImageViewResource(R.id.next_notif_button,   R.drawable.fastforward_disabled_64);
                    }else {
                        materialButtons.setImageViewResource(R.id.next_notif_button,   R.drawable.fastforward_normal_64);
                    }
                    // remove existing logo
                    // replace it with the artwork
                    if(artworkBitmap != null) {
                        // The bitmap is stored inside the RemoteViews and travels with the
                        // notification.
                        materialButtons.setImageViewBitmap(R.id.logo, artworkBitmap);
                    }else{
                        materialButtons.setImageViewResource(R.id.logo,
                                                             R.mipmap.ic_launcher);
                    }

                    // play button action depends on the player state:
                    // 1 playing, 2 paused, 0 and 3 stopped or ended
                    PendingIntent pendingPlayIntent = null;
                    // All three play-button intents use request code 101 and differ only in their
                    // action. FLAG_CANCEL_CURRENT cancels an existing PendingIntent with the same
                    // code and an equal intent before creating the new one.
                    switch(playerState) {
                        case 1:
                            pendingPlayIntent = PendingIntent.getService(service, 101,
                                                                         new Intent(service,
                                                                         PlayerService.class).setAction("net.almelio.winterplay.NOTIF_PAUSE_ACTION"),
                                                                         PendingIntent.FLAG_CANCEL_CURRENT);
                            break;
                        case 2:
                            pendingPlayIntent = PendingIntent.getService(service, 101,
                                                                         new Intent(service,
                                                                         PlayerService.class).setAction("net.almelio.winterplay.NOTIF_RESUME_ACTION"),
                                                                         PendingIntent.FLAG_CANCEL_CURRENT);
                            break;
                        case 0:
                        case 3:
                            pendingPlayIntent = PendingIntent.getService(service, 101,
                                                                         new Intent(service,
                                                                         PlayerService.class).setAction("net.almelio.winterplay.NOTIF_PLAY_ACTION"),
                                                                         PendingIntent.FLAG_CANCEL_CURRENT);
                            break;
                        default:
                            Log.w("WinterNotifications", "unexpected player state, exit");
                            // Returning here, before the builder exists, means startForeground is
                            // not called for this update.
                            return;
                    }

                    // initialize our handlers
                    materialButtons.setOnClickPendingIntent(R.id.rewind_notif_button,
                        PendingIntent.getService(service, 100,
                                                 new Intent(service,
                                                 PlayerService.class).setAction("net.almelio.winterplay.NOTIF_REWIND_ACTION"),
                                                 PendingIntent.FLAG_CANCEL_CURRENT));

                    // Rewind uses request code 100, next 102 and close 103, so together with 101
                    // for play every button has its own code.
                    materialButtons.setOnClickPendingIntent(R.id.next_notif_button,
                        PendingIntent.getService(service, 102,
                                                 new Intent(service,
                                                 PlayerService.class).setAction("net.almelio.winterplay.NOTIF_FAST_FORWARD_ACTION"),
                                                 PendingIntent.FLAG_CANCEL_CURRENT));

                    // pendingPlayIntent is not null here, because the default case has already
                    // returned.
                    materialButtons.setOnClickPendingIntent(R.id.play_notif_button, pendingPlayIntent);

                    materialButtons.setOnClickPendingIntent(R.id.close_notif_button,
                        PendingIntent.getService(service, 103,
                                                 new Intent(service,
                                                 PlayerService.class).setAction("net.almelio.winterplay.NOTIF_CLOSE"),
                                                 PendingIntent.FLAG_CANCEL_CURRENT));
                }

                // setContent makes the custom layout replace the standard content view, and
                // setShowWhen(false) hides the timestamp. The small icon still appears in the
                // status bar.
                nb = new android.support.v4.app.NotificationCompat.Builder(service);
                nb.setShowWhen(false)
                    .setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);
                nb.setContent(materialButtons);
            } else {
                // A standard notification with a title, a large icon, a content intent and action
                // buttons; this branch has no rewind action.
                nb = new android.support.v4.app.NotificationCompat.Builder(service).setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp)
                        .setContentTitle(trackName);
                // artworkBitmap is null when loading failed.
                nb.setLargeIcon(artworkBitmap);
                Intent contentIntent = new Intent(service, MainActivity.class);
                BundleExtras.putBundleExtra(contentIntent, extras);
                contentIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                nb.setContentIntent(PendingIntent.getActivity(
                           service,
                           0,
                           contentIntent,
                           PendingIntent.FLAG_UPDATE_CURRENT));
                // action buttons depend on the player state:
                // 1 playing, 2 paused, 0 and 3 stopped or ended
                Intent intent = new Intent(service, PlayerService.class);
                Resources resources;
                // Each known state adds three actions in this order: the play action, then next,
                // then close. Only the first action's icon, label and intent action depend on the
                // state; next and close are the same in every case.
                switch (playerState) {
                case 1:
                    // This intent is used by one case only, and its action must be set before
                    // PendingIntent.getService wraps it under request code 101.
                    intent.setAction("net.almelio.winterplay.NOTIF_PAUSE_ACTION");
                    resources = service.getResources();
                    nb.addAction(R.drawable.pause_normal_32,
                             resources.getString(R.string.notif_pause),
                             PendingIntent.getService(service, 101, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.fastforward_normal_32,
                             resources.getString(R.string.notif_next),
                             PendingIntent.getService(service, 102, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_FAST_FORWARD_ACTION"), PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.close_normal_32,
                             resources.getString(R.string.notif_close),
                             PendingIntent.getService(service, 103, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_CLOSE"), PendingIntent.FLAG_CANCEL_CURRENT));
                    break;
                case 2:
                    intent.setAction("net.almelio.winterplay.NOTIF_RESUME_ACTION");
                    resources = service.getResources();
                    nb.addAction(R.drawable.play_normal_32,
                             resources.getString(R.string.notif_play),
                             PendingIntent.getService(service, 101, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.fastforward_normal_32,
                             resources.getString(R.string.notif_next),
                             PendingIntent.getService(service, 102, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_FAST_FORWARD_ACTION"), PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.close_normal_32,
                             resources.getString(R.string.notif_close),
                             PendingIntent.getService(service, 103, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_CLOSE"), PendingIntent.FLAG_CANCEL_CURRENT));
                    break;
                case 0:
                case 3:
                    intent.setAction("net.almelio.winterplay.NOTIF_PLAY_ACTION");
                    resources = service.getResources();
                    nb.addAction(R.drawable.play_normal_32,
                             resources.getString(R.string.notif_play),
                             PendingIntent.getService(service, 101, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.fastforward_normal_32,
                             resources.getString(R.string.notif_next),
                             PendingIntent.getService(service, 102, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_FAST_FORWARD_ACTION"), PendingIntent.FLAG_CANCEL_CURRENT));
                    nb.addAction(R.drawable.close_normal_32,
                             resources.getString(R.string.notif_close),
                             PendingIntent.getService(service, 103, new Intent(service, PlayerService.class).setAction("net.almelio.winterplay.NOTIF_CLOSE"), PendingIntent.FLAG_CANCEL_CURRENT));
                    break;
                default:
                    Log.w("WinterNotifications", "unexpected player state, exit");
                    // Clearing nb skips startForeground below, which has the same effect as the
                    // early return in the Marshmallow branch.
                    nb = null;
                    break;
                }
            }

            // At this point nb is null only for an unknown state in the pre-Marshmallow branch,
            // since every invalid-index path has already returned.
            if(nb != null) {
                // Calling startForeground with the same id 7337 on each update replaces the
                // notification posted earlier under that id and keeps the service in the
                // foreground.
                service.startForeground(7337, nb.build());
            }
        }
    }
}
