/*
 * Animator listener that, when an animation ends, sets the stored visibility on the stored view,
 * so a fade can finish by leaving that view VISIBLE, GONE or INVISIBLE.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class FadeOutListener extends AnimatorListenerAdapter {
    final View view;
    final int visibility;

    FadeOutListener(final View view, final int visibility) {
        super();
        this.view = view;
        this.visibility = visibility;
    }

    public void onAnimationEnd(final Animator animation) {
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        this.view.setVisibility(this.visibility);
    }
}
