// Stand-in for the tour overlay library (package b.a, not served here): a sequence of guides
// that share one overlay and are shown one after the other.
package b.a;

public class f {
    final b.a.a_2[] steps;
    final c overlay;
    final int start;

    public f(b_2 builder, byte unused) {
        this.steps = builder.a;
        this.overlay = builder.b_4;
        this.start = builder.f_3;
    }

    /** How a sequence moves on. */
    public static final class a_2 {
        /** A tap on the overlay goes to the overlay's listener, which moves the sequence on. */
        public static final int b = 2;
    }

    /** Builder of a sequence. */
    public static final class b_2 {
        /** The guides, in order. */
        public b.a.a_2[] a;
        /** The overlay shown behind every guide. */
        public c b_4;
        /** The default guide's tooltip; unused here. */
        public Object d;
        /** How the sequence moves on, one of a_2's values. */
        public int e;
        /** Position of the first guide shown. */
        public int f_3;

        public void a(int continueMethod) {
            this.e = continueMethod;
        }
    }
}
