/*
 * Forwards each click on the view it is attached to into the activity's nextStep, so every tap
 * advances the tour by one step.
 */
package net.almelio.winterplay.tourguide;

import android.view.View;

final class NextStepListener implements View.OnClickListener {

    final WinterTourGuideActivity activity;

    NextStepListener(WinterTourGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.nextStep();
    }

}
