/*
 * Applies a fixed visibility to a view when its animation ends, so a faded view finishes in the
 * intended state even if something changed its visibility during the fade.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class VisibilityEndListener extends AnimatorListenerAdapter {
    final View view;
    final int visibility;

    VisibilityEndListener(View view, int visibility) {
        super();
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.view.setVisibility(this.visibility);
    }
}
