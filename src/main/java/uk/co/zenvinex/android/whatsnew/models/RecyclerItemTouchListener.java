/*
 * Turns single taps on RecyclerView rows into a callback that receives the adapter position of the
 * tapped row. Each intercepted event over a row is fed to a GestureDetector whose listener reports
 * only a completed single tap. When that happens, the callback runs and the event is consumed.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final Function1<Integer, Unit> onItemSelected;

    public RecyclerItemTouchListener(Context context, Function1<? super Integer, Unit> onItemSelected) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(onItemSelected, "onItemSelected");
        this.onItemSelected = (Function1<Integer, Unit>) onItemSelected;
        this.gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
        Intrinsics.checkParameterIsNotNull(motionEvent, "motionEvent");
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // Events over empty space are not passed to the detector and are not intercepted.
        if (child == null || !this.gestureDetector.onTouchEvent(motionEvent)) {
            return false;
        }
        // The position may be RecyclerView.NO_POSITION (-1) if the row is no longer bound to the
        // adapter, and the callback receives it unchanged.
        this.onItemSelected.invoke(Integer.valueOf(recyclerView.getChildAdapterPosition(child)));
        // Returning true claims the gesture, so its later events go to onTouchEvent, which ignores
        // them.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
        Intrinsics.checkParameterIsNotNull(motionEvent, "motionEvent");
    }
}
