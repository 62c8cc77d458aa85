/*
 * Reports only a released single tap: returning true from onSingleTapUp makes
 * GestureDetector.onTouchEvent signal the tap to RecyclerItemTouchListener.
 */
package uk.co.zenvinex.android.whatsnew.models;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    TapGestureListener() {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        Intrinsics.checkParameterIsNotNull(motionEvent, "event");
        return true;
    }
}
