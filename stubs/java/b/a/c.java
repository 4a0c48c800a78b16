// Stand-in for the tour overlay library (package b.a, not served here): the overlay drawn over
// the activity behind each caption.
package b.a;

import android.view.View;
import android.view.animation.Animation;

public class c {
    /** Colour of the overlay, ARGB. */
    public int a;
    /** Animation played when a step's overlay appears. */
    public Animation e;
    /** Animation played when a step's overlay goes away. */
    public Animation f;
    /** Receives every tap on the overlay. */
    public View.OnClickListener g;
}
