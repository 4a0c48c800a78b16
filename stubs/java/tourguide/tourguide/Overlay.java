// Stand-in for the TourGuide overlay library (not served here): the overlay drawn over the
// activity behind each caption.
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

public class Overlay {
    /** Colour of the overlay, ARGB. */
    public int mBackgroundColor;
    /** Animation played when a step's overlay appears. */
    public Animation mEnterAnimation;
    /** Animation played when a step's overlay goes away. */
    public Animation mExitAnimation;
    /** Receives every tap on the overlay. */
    public View.OnClickListener mOnClickListener;
}
