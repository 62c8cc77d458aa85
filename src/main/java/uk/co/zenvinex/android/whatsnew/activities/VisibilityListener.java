package uk.co.zenvinex.android.whatsnew.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Listener that sets the view's visibility to a certain value after finishing the animation */
public final class VisibilityListener extends AnimatorListenerAdapter {

    final View view;
    final int visibility;

    VisibilityListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs after the fade, so a faded-out view ends up INVISIBLE and not just transparent.
        view.setVisibility(visibility);
    }
}
