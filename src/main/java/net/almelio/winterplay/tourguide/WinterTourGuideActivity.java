/*
 * Plays a guided tour over a mock of the player's screen. After a one-second splash image, a
 * delayed task builds one tooltip per feature, chains them into a TourGuide sequence whose overlay
 * taps call nextStep, and shows the first one. Taps on the overlay or on a mock control wired to
 * this activity go through nextStep, which increments stepIndex, lets showStep rearrange the mock
 * panels and toolbar, and advances the sequence. The step constants therefore match positions in
 * the tooltip array. The activity finishes once the index passes the last tooltip, which happens
 * one step sooner without Google Maps.
 */
package net.almelio.winterplay.tourguide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.almelio.winterplay.R;
import net.almelio.winterplay.data.Album;
import net.almelio.winterplay.data.AlbumAdapter;
import net.almelio.winterplay.data.Artist;
import net.almelio.winterplay.data.ArtistAdapter;
import net.almelio.winterplay.data.Track;
import net.almelio.winterplay.ui.RangeButtonFactory;
import net.almelio.winterplay.utils.PicassoTargetRelativeLayout;

import tourguide.tourguide.ChainTourGuide;
import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;

/**
 * A mock of the application that walks a new user through its features.
 */
public class WinterTourGuideActivity extends AppCompatActivity implements View.OnClickListener {


    /** The views that should be visible whenever the app appears on screen. */
    private PicassoTargetRelativeLayout appLayout;

    /** The splash screen which appears before the tour begins. */
    private ImageView splashView;

    /** True if Google Maps is installed */
    private boolean mapsInstalled;

    /** Dummy data on the artists for this little tour */
    private List<Artist> artists;

    /** TourGuide running the tour sequence */
    private ChainTourGuide tourSequence;

    /*
     * Tour steps that change the mock screen; the steps in between leave it as it is.
     */
    private static final int PICK_ARTIST_RANGE = 0;
    /**
     * Each value is the tooltip-array position whose step needs a screen change: 2 is the artist
     * step, 4 the album step, 5 the player controls step and 11 the expand step, while 13 and 14
     * are one past the last tooltip without and with Maps.
     */
    private static final int TOOLBAR_INTRO = 1;
    private static final int ARTIST_GRID = 2;
    private static final int ALBUM_GRID = 4;
    private static final int PLAYER_INTRO = 5;
    private static final int TRACK_MENU_REPEAT = 11;
    private static final int TRACK_MENU_CAST = 13;
    private static final int TRACK_MENU_MAPS = 14;

    /**
     * Counts the taps taken so far and so equals the position of the tooltip on screen: the first
     * tooltip pairs with 0, and each nextStep adds one before calling next().
     */
    private int stepIndex = PICK_ARTIST_RANGE;

    /** Set once the tour has been abandoned, so that later taps are ignored */
    private boolean tourAborted = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.setContentView(R.layout.tour_activity);
        this.splashView = (ImageView) this.findViewById(R.id.splashscreen);
        this.appLayout = (PicassoTargetRelativeLayout) this.findViewById(R.id.application);

        // getLaunchIntentForPackage returns null when no launchable Google Maps package is
        // installed; this decides both the maps button's visibility and whether the tour gets its
        // final Maps tooltip.
        Intent mapsIntent = this.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
        this.mapsInstalled = (mapsIntent != null);
        // INVISIBLE rather than GONE keeps the button's space, so the rest of the mock layout does
        // not shift when Maps is missing.
        this.findViewById(R.id.maps_button).setVisibility(
                this.mapsInstalled ? View.VISIBLE : View.INVISIBLE);

        final Uri splashUri;
        // The splash asset follows the orientation at the time the activity is created.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashUri = Uri.parse("file:///android_asset/splash_land.png");
        } else {
            splashUri = Uri.parse("file:///android_asset/splash_port.png");
        }

        // Picasso loads the splash asynchronously; the null callback means nothing is notified of
        // success or failure.
        Picasso.with(this.getApplicationContext()).load(splashUri).into(this.splashView, null);

        // The Handler is bound to the main thread's looper, so after the one-second delay the
        // runnable runs on the UI thread and may touch views; the tour is built only then, once
        // the app layout is visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WinterTourGuideActivity.this.splashView.setVisibility(View.GONE);
                WinterTourGuideActivity.this.appLayout.setVisibility(View.VISIBLE);

                // appLayout is itself the Picasso target, so the background image is delivered to
                // the layout rather than to an ImageView.
                Picasso.with(WinterTourGuideActivity.this.getApplicationContext())
                        .load(R.drawable.backup_background)
                        .into(WinterTourGuideActivity.this.appLayout);

                /*
                 * Create all our TourGuide steps up front; they are played in sequence as the
                 * user taps through the tour.
                 */
                final ChainTourGuide tourMoF = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_first_letter_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_first_letter_body),
                        Gravity.BOTTOM | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.range_MO));

                final ChainTourGuide tourDfStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_second_letter_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_second_letter_body),
                        Gravity.BOTTOM | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.range_DF));

                // Only this step moves its tooltip, shifting it 100 pixels down through
                // createTourStep's offset.
                final ChainTourGuide tourArtistStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_artist_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_artist_body),
                        Gravity.BOTTOM,
                        100.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.range_AC));

                final ChainTourGuide tourMultipleStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_artist_multiple_albums_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_artist_multiple_albums_body),
                        Gravity.BOTTOM | Gravity.RIGHT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.range_number));

                final ChainTourGuide tourAlbumSelectionStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_album_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_album_body),
                        Gravity.BOTTOM | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.range_DF));

                final ChainTourGuide tourPlayerControlsStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_controls_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_controls_body),
                        Gravity.TOP | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.play_pause_button));

                final ChainTourGuide tourPlayerNameStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_name_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_name_body),
                        Gravity.TOP,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.track_name));

                final ChainTourGuide tourHomeStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_home_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_home_body),
                        Gravity.BOTTOM | Gravity.RIGHT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.toolbar_home_button));

                final ChainTourGuide tourDotDotDotStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_dotdotdot_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_dotdotdot_body),
                        Gravity.BOTTOM,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.toolbar_dotdotdot));

                final ChainTourGuide tourTrippleStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_triple_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_triple_body),
                        Gravity.BOTTOM | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.toolbar_albums));

                final ChainTourGuide tourBackspaceStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_backspace_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_backspace_body),
                        Gravity.BOTTOM | Gravity.LEFT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.backspace_button));

                final ChainTourGuide tourExpandStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_expand_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_expand_body),
                        Gravity.BOTTOM,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.toolbar_path));

                final ChainTourGuide tourVolumeStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_volume_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_volume_body),
                        Gravity.TOP | Gravity.RIGHT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.volume_button));

                // Built even when Maps is absent, but placed in the sequence only when
                // mapsInstalled is true.
                final ChainTourGuide tourMapsStep = createTourStep(
                        WinterTourGuideActivity.this.getString(R.string.tour_maps_title),
                        WinterTourGuideActivity.this.getString(R.string.tour_maps_body),
                        Gravity.TOP | Gravity.RIGHT,
                        0.0f,
                        WinterTourGuideActivity.this.appLayout.findViewById(R.id.maps_button));

                // Fade in and fade out animation for the overlay
                final NextStepListener nextListener = new NextStepListener(WinterTourGuideActivity.this);
                // Both overlay animations last 600 ms and keep their end state through fillAfter,
                // so the overlay does not snap back to its starting alpha.
                AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
                enterAnimation.setDuration(600);
                enterAnimation.setFillAfter(true);

                AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
                exitAnimation.setDuration(600);
                exitAnimation.setFillAfter(true);

                final Overlay overlay = new Overlay();
                overlay.mBackgroundColor = Color.parseColor("#EE2c3e50");
                overlay.mEnterAnimation = enterAnimation;
                overlay.mExitAnimation = exitAnimation;
                // Tapping the overlay is what advances the tour: the listener calls nextStep,
                // which updates the mock screen and then moves the sequence on.
                overlay.mOnClickListener = nextListener;

                Sequence.SequenceBuilder builder = new Sequence.SequenceBuilder();
                builder.mDefaultOverlay = overlay;
                builder.mDefaultPointer = null;
                // The sequence advances through the click listener of the overlay set up above.
                builder.mContinueMethod = Sequence.ContinueMethod.OVERLAY_LISTENER;

                final ChainTourGuide[] tourCaption;
                // With Maps the array holds 14 steps, ending with the Maps tooltip at position 13;
                // without it, 13 steps ending with the volume tooltip at position 12, which is why
                // showStep finishes at index 14 or 13 respectively.
                if (WinterTourGuideActivity.this.mapsInstalled) {
                    tourCaption = new ChainTourGuide[] {
                            tourMoF, tourDfStep, tourArtistStep, tourMultipleStep,
                            tourAlbumSelectionStep, tourPlayerControlsStep, tourPlayerNameStep,
                            tourHomeStep, tourDotDotDotStep, tourTrippleStep, tourBackspaceStep,
                            tourExpandStep, tourVolumeStep, tourMapsStep
                    };
                } else {
                    tourCaption = new ChainTourGuide[] {
                            tourMoF, tourDfStep, tourArtistStep, tourMultipleStep,
                            tourAlbumSelectionStep, tourPlayerControlsStep, tourPlayerNameStep,
                            tourHomeStep, tourDotDotDotStep, tourTrippleStep, tourBackspaceStep,
                            tourExpandStep, tourVolumeStep,
                    };
                }
                builder.mTourGuideArray = tourCaption;

                ChainTourGuide sequence = ChainTourGuide.init(WinterTourGuideActivity.this);
                builder.mCurrentSequence = 0;
                // These checks repeat the builder's requirements before the Sequence is built: a
                // continue method must be set and at least two tooltips supplied, which the 13 or
                // 14 here satisfy.
                if (builder.mContinueMethod == 0) {
                    throw new IllegalArgumentException("Continue Method is not set. Please provide ContinueMethod in setContinueMethod");
                }
                if (builder.mTourGuideArray == null || builder.mTourGuideArray.length <= 1) {
                    throw new IllegalArgumentException("In order to run a sequence, you must at least supply 2 TourGuide into Sequence using add()");
                }
                builder.setContinueMethod(builder.mContinueMethod);
                // The next() call that follows brings up the first tooltip, which pairs with
                // stepIndex 0.
                sequence.playInSequence(new Sequence(builder));
                sequence.next();

                // nextStep reads this field, so it has to be set before the first tap is handled.
                WinterTourGuideActivity.this.tourSequence = sequence;

                // Artists are copied into a list so that showStep and showAlbumPanel can take the
                // first one by index; they must be loaded before the artist grid step needs them.
                WinterTourGuideActivity.this.artists = new ArrayList<>(
                        TourData.getLibrary(WinterTourGuideActivity.this).getArtists());
                // Lays out the mock screen for the first tooltip, which also wires the playback
                // buttons to this activity.
                WinterTourGuideActivity.this.showStep(PICK_ARTIST_RANGE);
            }
        }, 1000);
    }

    /**
     * Builds a tour step pointing at the given view, with its tooltip moved down by offsetY.
     */
    private ChainTourGuide createTourStep(String title, String description, int gravity, float offsetY, View target) {
        // A one-millisecond translation with fillAfter moves the tooltip down by offsetY pixels
        // almost at once and keeps it there; an offsetY of 0 leaves it in place.
        Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, offsetY);
        animation.setDuration(1);
        animation.setFillAfter(true);

        ToolTip toolTip = new ToolTip();
        toolTip.mTitle = title;
        toolTip.mDescription = description;
        toolTip.mGravity = gravity;
        toolTip.mEnterAnimation = animation;
        // playLater registers the target for later display, so nothing appears until the sequence
        // reaches this step.
        return ChainTourGuide.init(this).setToolTip(toolTip).playLater(target);
    }

    /**
     * CONTROLS makes the rewind, play/pause and fast-forward buttons advance the tour when tapped.
     * TRACK_NAME shows the progress bar and the track name, sets that name to trackName, and makes
     * it advance the tour when tapped. Any other mode does nothing. trackName is read only for
     * TRACK_NAME, so callers pass null with CONTROLS.
     */
    private void configureControls(int mode, String trackName) {
        switch (mode) {
            case ControlMode.CONTROLS:
                this.findViewById(R.id.rewind_button).setOnClickListener(this);
                this.findViewById(R.id.play_pause_button).setOnClickListener(this);
                this.findViewById(R.id.fast_forward_button).setOnClickListener(this);
                break;

            case ControlMode.TRACK_NAME:
                this.appLayout.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                TextView trackView = (TextView) this.appLayout.findViewById(R.id.track_name);
                trackView.setVisibility(View.VISIBLE);
                trackView.setText(trackName);
                trackView.setOnClickListener(this);
                break;

            default:
                break;
        }
    }

    /**
     * Taps on mock controls and toolbar elements that were given this activity as their listener
     * each advance the tour by one step.
     */
    @Override
    public void onClick(View v) {
        this.nextStep();
    }

    /**
     * These public handlers take a single View in the form used by layout onClick attributes;
     * whatever was tapped, each one simply advances the tour.
     */
    public void onClickBackButton(View view) {
        this.nextStep();
    }

    public void onClickHomeButton(View view) {
        this.nextStep();
    }

    public void onClickMapsButton(View view) {
        this.nextStep();
    }

    public void onClickPanelButton(View view) {
        this.nextStep();
    }

    public void onClickVolumeButton(View view) {
        this.nextStep();
    }

     /**
     * Advance to the next tour step.
     */
    final void nextStep() {
        // Once the tour has been abandoned after running out of memory, further taps must not
        // touch the sequence or the finishing activity.
        if (WinterTourGuideActivity.this.tourAborted) {
            return;
        }

        // The index moves first so that showStep lays out the screen for the tooltip that next()
        // is about to show.
        this.stepIndex++;
        try {
            this.showStep(this.stepIndex);
            this.tourSequence.next();
        } catch (final OutOfMemoryError ooom) {
            Log.e("WinterTourGuideActivity", "tourguide ran out of memory, quitting tour", ooom);
            WinterTourGuideActivity.this.tourAborted = true;
            this.finish();
        }
    }

    /**
     * Only indices with a matching constant change the screen; the others fall to default and
     * leave the mock as the previous step set it. For example, at index 3 the artist grid from
     * index 2 stays, and for indices 6 to 10 the player panel from index 5 stays until index 11
     * brings back the album panel.
     */
    private void showStep(int stepIndex) {

        switch (stepIndex) {
            case PICK_ARTIST_RANGE:
                // Step 0 resets the whole range panel: the toolbar is emptied, the range buttons
                // are shown, the artist grid is hidden and each range label is set from resources.
                this.updateToolbar(TourStep.RANGE_SELECT);
                configureControls(ControlMode.CONTROLS, null);

                this.appLayout.findViewById(R.id.panel_range).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.panel_album).setVisibility(View.GONE);
                this.appLayout.findViewById(R.id.panel_player).setVisibility(View.GONE);

                this.appLayout.findViewById(R.id.range_buttons).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.artist_grid).setVisibility(View.GONE);

                ((Button) this.appLayout.findViewById(R.id.range_number))
                        .setText(this.getResources().getString(R.string.range_number));

                ((Button) this.appLayout.findViewById(R.id.range_AC))
                        .setText(this.getResources().getString(R.string.range_ac));

                ((Button) this.appLayout.findViewById(R.id.range_DF))
                        .setText(this.getResources().getString(R.string.range_df));

                ((Button)this.appLayout.findViewById(R.id.range_GI))
                        .setText(this.getResources().getString(R.string.range_gi));

                ((Button)this.appLayout.findViewById(R.id.range_JL))
                        .setText(this.getResources().getString(R.string.range_jl));

                ((Button)this.appLayout.findViewById(R.id.range_MO))
                        .setText(this.getResources().getString(R.string.range_mo));

                ((Button)this.appLayout.findViewById(R.id.range_PS))
                        .setText(this.getResources().getString(R.string.range_ps));

                ((Button)this.appLayout.findViewById(R.id.range_TV))
                        .setText(this.getResources().getString(R.string.range_tv));

                ((Button)this.appLayout.findViewById(R.id.range_WZ))
                        .setText(this.getResources().getString(R.string.range_wz));
                break;

            case TOOLBAR_INTRO:
                // Only the toolbar changes here: it gains the path with a single element.
                this.updateToolbar(TourStep.INTRO);
                break;

            case ARTIST_GRID:
                this.updateToolbar(TourStep.ARTIST_GRID);

                this.appLayout.findViewById(R.id.panel_range).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.panel_album).setVisibility(View.GONE);
                this.appLayout.findViewById(R.id.panel_player).setVisibility(View.GONE);

                // The artist grid takes the place of the range buttons in the same panel and gets
                // a fresh ArtistAdapter over the tour artists each time this step is shown.
                this.appLayout.findViewById(R.id.range_buttons).setVisibility(View.GONE);
                GridView artistGrid = (GridView) this.appLayout.findViewById(R.id.artist_grid);
                artistGrid.setVisibility(View.VISIBLE);

                artistGrid.setAdapter(new ArtistAdapter(this, this.artists, this));
                break;

            case ALBUM_GRID:
                this.updateToolbar(TourStep.ALBUM_GRID);
                this.showAlbumPanel();
                break;

            case PLAYER_INTRO:
                this.updateToolbar(TourStep.PLAYER);

                this.appLayout.findViewById(R.id.panel_range).setVisibility(View.GONE);
                this.appLayout.findViewById(R.id.panel_album).setVisibility(View.GONE);
                this.appLayout.findViewById(R.id.panel_player).setVisibility(View.VISIBLE);

                // The player lists the sorted tracks of the first album, in map iteration order,
                // of the first artist; the first of those tracks names the current track, matching
                // the row that TrackAdapter highlights.
                List<Album> albums = new ArrayList<>(this.artists.get(0).albums.values());
                List<Track> tracks = new ArrayList<>(albums.get(0).getSortedTracks());
                configureControls(ControlMode.TRACK_NAME, tracks.get(0).title);

                GridView trackGrid = (GridView) this.appLayout.findViewById(R.id.player_grid);
                trackGrid.setAdapter(new TrackAdapter<Track>(this, tracks));
                break;

            // Returns to the album panel and the album toolbar for the expand tooltip after the
            // player steps.
            case TRACK_MENU_REPEAT:
                updateToolbar(TourStep.ALBUM_GRID);
                this.showAlbumPanel();
                break;

            case TRACK_MENU_CAST:
                // Without Maps there are only 13 tooltips, so index 13 is past the last one and
                // ends the tour; with Maps this index shows the Maps tooltip and leaves the screen
                // as it is.
                if (!this.mapsInstalled) {
                    this.finish();
                }
                break;

            case TRACK_MENU_MAPS:
                // Index 14 is reached only with Maps installed, one past the Maps tooltip, and
                // ends the tour.
                this.finish();
                break;

            default:
                break;
        }

    }

    /**
     * Shows only the album panel and fills its grid with the first artist's albums; the album step
     * and the expand step both use it.
     */
    private void showAlbumPanel() {
        this.appLayout.findViewById(R.id.panel_range).setVisibility(View.GONE);
        this.appLayout.findViewById(R.id.panel_album).setVisibility(View.VISIBLE);
        this.appLayout.findViewById(R.id.panel_player).setVisibility(View.GONE);

        GridView albumGrid = (GridView) this.appLayout.findViewById(R.id.album_grid);
        Collection<Album> albums = this.artists.get(0).albums.values();

        albumGrid.setAdapter(new AlbumAdapter(this, albums, this));
    }

    /**
     * Adapter for the player grid that styles each row with the track font and highlights position
     * 0 as the playing track.
     */
    private final class TrackAdapter<T> extends ArrayAdapter<T> {

        private final Typeface typeface;

        TrackAdapter(Context context, List<T> dataSet) {
            // ArrayAdapter inflates track_view for each row and writes the item's toString() into
            // the grid_track_name view.
            super(context, R.layout.track_view, R.id.grid_track_name, dataSet);
            // The typeface is created once per adapter, from the asset whose path is in the
            // track_name_font string, rather than once per row.
            this.typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.track_name_font));
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tView = (TextView) v.findViewById(R.id.grid_track_name);

            // Background and colour are set on every call because rows are recycled through
            // convertView: a row reused from position 0 would otherwise keep the active look at
            // another position.
            final int backgroundResource;
            final int textColor;
            if (position == 0) {
                backgroundResource = R.drawable.grid_track_active;
                textColor = WinterTourGuideActivity.this.getResources().getColor(R.color.trackTextHighlighted);
            } else {
                backgroundResource = R.drawable.grid_track;
                textColor = WinterTourGuideActivity.this.getResources().getColor(R.color.trackTextNormal);
            }

            v.setBackgroundResource(backgroundResource);
            tView.setTextColor(textColor);
            tView.setTypeface(this.typeface);

            return v;
        }

    } // End of TrackAdapter

    /**
     * Modes accepted by configureControls.
     */
    static final class ControlMode {
        public static final int CONTROLS = 1;
        public static final int TRACK_NAME = 2;
        protected ControlMode() { /* default constructor */ }
    }

    /**
     * Toolbar layouts for updateToolbar, numbered independently of the step index constants:
     * TourStep.ALBUM_GRID and the step index ALBUM_GRID are both 4 but are separate values.
     */
    static final class TourStep {
        public static final int RANGE_SELECT = 1;
        public static final int INTRO = 2;
        public static final int ARTIST_GRID = 3;
        public static final int ALBUM_GRID = 4;
        public static final int PLAYER = 5;
        protected TourStep() { /* default constructor */ }
    }

    /**
     * Resets the toolbar, then rebuilds it for the given layout through a fall-through switch.
     * PLAYER shows the dotdotdot and albums items and stops before the path. ALBUM_GRID shows the
     * albums item plus the path with M and D, ARTIST_GRID the path with M and D, and INTRO the
     * path with M only. RANGE_SELECT and any other value hit default and leave everything hidden.
     */
    private void updateToolbar(int tourstep) {
        LinearLayout path = (LinearLayout) this.appLayout.findViewById(R.id.toolbar_path);
        RangeButtonFactory rbFactory = new RangeButtonFactory(WinterTourGuideActivity.this);

        // Hiding all three items and clearing the path first makes each call start from an empty
        // toolbar, so elements from the previous step never pile up.
        this.appLayout.findViewById(R.id.toolbar_path).setVisibility(View.GONE);
        this.appLayout.findViewById(R.id.toolbar_dotdotdot).setVisibility(View.GONE);
        this.appLayout.findViewById(R.id.toolbar_albums).setVisibility(View.GONE);

        path.removeAllViews();

        switch (tourstep) {
            case TourStep.PLAYER:
                this.appLayout.findViewById(R.id.toolbar_dotdotdot).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.toolbar_dotdotdot).setOnClickListener(this);
                // flow through
            case TourStep.ALBUM_GRID:
                this.appLayout.findViewById(R.id.toolbar_albums).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.toolbar_albums).setOnClickListener(this);
                // flow through
            case TourStep.INTRO:
                // flow through
            case TourStep.ARTIST_GRID:
                // PLAYER reaches this case through the fall-through but must skip the path, so it
                // leaves here.
                if (tourstep == TourStep.PLAYER) {
                    break;
                }

                this.appLayout.findViewById(R.id.toolbar_path).setVisibility(View.VISIBLE);
                this.appLayout.findViewById(R.id.toolbar_path).setOnClickListener(this);

                // New elements are built on every call and given this activity as their listener,
                // so tapping them advances the tour.
                View mButton = rbFactory.createElement("M", 0);
                mButton.setOnClickListener(this);

                View dButton = rbFactory.createElement("D", 0);
                dButton.setOnClickListener(this);

                path.addView(mButton);
                // The intro toolbar shows only the first element; the artist and album steps add
                // the second.
                if (tourstep != TourStep.INTRO) {
                    path.addView(dButton);
                }
                break;

            default:
                break;
        }
    }

} // End of WinterTourGuideActivity
