package uk.co.zenvinex.android.whatsnew.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Sets the stored visibility once the animation ends, so the final state matches the fade.
 */
public final class VisibilityListener extends AnimatorListenerAdapter {
  final View view;
  final int visibility;

  VisibilityListener(View view, int visibility) {
    this.view = view;
    this.visibility = visibility;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    view.setVisibility(visibility);
  }
}
