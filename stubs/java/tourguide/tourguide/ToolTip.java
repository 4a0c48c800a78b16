// Stand-in for the TourGuide overlay library (not served here): a tooltip, the caption of one
// tour step.
package tourguide.tourguide;

import android.view.animation.Animation;

public class ToolTip {
    /** Title, shown bold. */
    public String mTitle;
    /** Description, shown under the title. */
    public String mDescription;
    /** Gravity of the caption against its target: TOP places it above, otherwise below. */
    public int mGravity;
    /** Animation played on the caption when it appears. */
    public Animation mEnterAnimation;
}
