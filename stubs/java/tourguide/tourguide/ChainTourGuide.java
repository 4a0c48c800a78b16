// Stand-in for the TourGuide overlay library (not served here): a guide that points a
// caption at a target view. A guide given a sequence shows the sequence's captions over the
// activity one at a time, each on the sequence's overlay, which takes every tap.
package tourguide.tourguide;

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

public class ChainTourGuide {
    private final Activity activity;
    private ToolTip toolTip;
    private View target;
    private Sequence sequence;
    private int position;
    private View shown;

    private ChainTourGuide(Activity activity) {
        this.activity = activity;
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    /** Sets the caption of this guide. */
    public ChainTourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /** Sets the view the caption points at. */
    public ChainTourGuide playLater(View target) {
        this.target = target;
        return this;
    }

    /** Plays a sequence: each call of next() then shows its next guide. */
    public ChainTourGuide playInSequence(Sequence sequence) {
        this.sequence = sequence;
        this.position = sequence.start - 1;
        return this;
    }

    /** Moves on: takes the current caption away and shows the next, if there is one. */
    public void next() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (shown != null) {
            if (sequence.overlay.mExitAnimation != null) {
                shown.startAnimation(sequence.overlay.mExitAnimation);
            }
            content.removeView(shown);
            shown = null;
        }
        position++;
        if (position < sequence.steps.length) {
            shown = new StepView(sequence.steps[position], sequence.overlay);
            content.addView(shown, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (sequence.overlay.mEnterAnimation != null) {
                shown.startAnimation(sequence.overlay.mEnterAnimation);
            }
        }
    }

    /** The overlay of one step: its colour everywhere but over the target, and the caption. */
    private final class StepView extends FrameLayout {
        private final ChainTourGuide step;
        private final Paint paint = new Paint();
        private final LinearLayout caption;

        StepView(ChainTourGuide step, Overlay overlay) {
            super(activity);
            this.step = step;
            paint.setColor(overlay.mBackgroundColor);
            setWillNotDraw(false);
            setClickable(true);
            setOnClickListener(overlay.mOnClickListener);

            caption = new LinearLayout(activity);
            caption.setOrientation(LinearLayout.VERTICAL);
            caption.setPadding(32, 16, 32, 16);
            caption.setGravity(step.toolTip.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            TextView title = new TextView(activity);
            title.setText(step.toolTip.mTitle);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            TextView description = new TextView(activity);
            description.setText(step.toolTip.mDescription);
            description.setTextColor(0xFFFFFFFF);
            description.setTextSize(16);
            caption.addView(title);
            caption.addView(description);
            addView(caption, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (step.toolTip.mEnterAnimation != null) {
                caption.startAnimation(step.toolTip.mEnterAnimation);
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
            boolean above = (step.toolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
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
