package uk.co.zenvinex.android.whatsnew.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Reapplies the visibility given at construction when the animation ends, including after a
 * cancel.
 */
public final class VisibilityListener extends AnimatorListenerAdapter {

	VisibilityListener(View view, int visibility) {
		super();
		this.view = view;
		this.visibility = visibility;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		view.setVisibility(visibility);
	}

	final View view;
	final int visibility;
}
