// Stand-in for the tour overlay library (package b.a, not served here): a guide that points a
// caption at a target view. A guide given a sequence shows the sequence's captions over the
// activity one at a time, each on the sequence's overlay, which takes every tap.
package b.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a_2 {
    private final Activity activity;
    private g toolTip;
    private View target;
    private f sequence;
    private int position;
    private View shown;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 a(Activity activity) {
        return new a_2(activity);
    }

    /** Sets the caption of this guide. */
    public a_2 a(g toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /** Sets the view the caption points at. */
    public a_2 a(View target) {
        this.target = target;
        return this;
    }

    /** Plays a sequence: each call of a() then shows its next guide. */
    public a_2 a(f sequence) {
        this.sequence = sequence;
        this.position = sequence.start - 1;
        return this;
    }

    /** Moves on: takes the current caption away and shows the next, if there is one. */
    public void a() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (shown != null) {
            if (sequence.overlay.f != null) {
                shown.startAnimation(sequence.overlay.f);
            }
            content.removeView(shown);
            shown = null;
        }
        position++;
        if (position < sequence.steps.length) {
            shown = new Overlay(sequence.steps[position], sequence.overlay);
            content.addView(shown, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (sequence.overlay.e != null) {
                shown.startAnimation(sequence.overlay.e);
            }
        }
    }

    /** The overlay of one step: its colour everywhere but over the target, and the caption. */
    private final class Overlay extends FrameLayout {
        private final a_2 step;
        private final Paint paint = new Paint();
        private final LinearLayout caption;

        Overlay(a_2 step, c overlay) {
            super(activity);
            this.step = step;
            paint.setColor(overlay.a);
            setWillNotDraw(false);
            setClickable(true);
            setOnClickListener(overlay.g);

            caption = new LinearLayout(activity);
            caption.setOrientation(LinearLayout.VERTICAL);
            caption.setPadding(32, 16, 32, 16);
            caption.setGravity(step.toolTip.g & Gravity.HORIZONTAL_GRAVITY_MASK);
            TextView title = new TextView(activity);
            title.setText(step.toolTip.a);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            TextView description = new TextView(activity);
            description.setText(step.toolTip.b);
            description.setTextColor(0xFFFFFFFF);
            description.setTextSize(16);
            caption.addView(title);
            caption.addView(description);
            addView(caption, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (step.toolTip.e != null) {
                caption.startAnimation(step.toolTip.e);
            }
        }

        /** The target's bounds in this overlay, or an empty rectangle when it has none. */
        private Rect hole() {
            Rect rect = new Rect();
            View view = step.target;
            if (view != null && view.isShown() && view.getWidth() > 0) {
                int[] mine = new int[2];
                int[] its = new int[2];
                getLocationInWindow(mine);
                view.getLocationInWindow(its);
                rect.set(its[0] - mine[0], its[1] - mine[1],
                        its[0] - mine[0] + view.getWidth(), its[1] - mine[1] + view.getHeight());
            }
            return rect;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            Rect hole = hole();
            int height = caption.getHeight();
            boolean above = (step.toolTip.g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
            int y = hole.isEmpty() ? (bottom - top - height) / 2 : above ? hole.top - height : hole.bottom;
            caption.setTranslationY(Math.max(0, Math.min(y, bottom - top - height)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect hole = hole();
            int width = getWidth();
            int height = getHeight();
            if (hole.isEmpty()) {
                canvas.drawRect(0, 0, width, height, paint);
            } else {
                canvas.drawRect(0, 0, width, hole.top, paint);
                canvas.drawRect(0, hole.bottom, width, height, paint);
                canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
                canvas.drawRect(hole.right, hole.top, width, hole.bottom, paint);
            }
        }
    }
}
