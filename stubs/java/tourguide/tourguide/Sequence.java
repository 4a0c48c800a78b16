// Stand-in for the TourGuide overlay library (not served here): a sequence of guides that share
// one overlay and are shown one after the other.
package tourguide.tourguide;

public class Sequence {
    final ChainTourGuide[] steps;
    final Overlay overlay;
    final int start;

    public Sequence(SequenceBuilder builder) {
        this.steps = builder.mTourGuideArray;
        this.overlay = builder.mDefaultOverlay;
        this.start = builder.mCurrentSequence;
    }

    /** How a sequence moves on. */
    public static final class ContinueMethod {
        /** A tap on the overlay goes to the overlay's listener, which moves the sequence on. */
        public static final int OVERLAY_LISTENER = 2;
    }

    /** Builder of a sequence. */
    public static final class SequenceBuilder {
        /** The guides, in order. */
        public ChainTourGuide[] mTourGuideArray;
        /** The overlay shown behind every guide. */
        public Overlay mDefaultOverlay;
        /** The default guide's pointer; unused here. */
        public Object mDefaultPointer;
        /** How the sequence moves on, one of ContinueMethod's values. */
        public int mContinueMethod;
        /** Position of the first guide shown. */
        public int mCurrentSequence;

        public void setContinueMethod(int continueMethod) {
            this.mContinueMethod = continueMethod;
        }
    }
}
