// Stand-in for the tour overlay library (package b.a, not served here): a tooltip, the caption
// of one tour step.
package b.a;

import android.view.animation.Animation;

public class g {
    /** Title, shown bold. */
    public String a;
    /** Description, shown under the title. */
    public String b;
    /** Gravity of the caption against its target: TOP places it above, otherwise below. */
    public int g;
    /** Animation played on the caption when it appears. */
    public Animation e;
}
