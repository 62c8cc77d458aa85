package uk.co.zenvinex.android.whatsnew.models;

import a.g_2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onItemSelected when a single tap lands on a child view of the list.
 */
public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final a.e.a.b_2<Integer, g_2> onItemSelected;

    public RecyclerItemTouchListener(Context context, a.e.a.b_2<? super Integer, g_2> onItemSelected) {
        a.e.b.c_2.b(context, "context");
        a.e.b.c_2.b(onItemSelected, "onItemSelected");
        this.onItemSelected = (a.e.a.b_2<Integer, g_2>) onItemSelected;
        this.gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        a.e.b.c_2.b(recyclerView, "recyclerView");
        a.e.b.c_2.b(motionEvent, "motionEvent");
        // Touches over empty space are ignored, and the gesture detector never sees them.
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // Returning true after a tap intercepts the event, so the child views do not receive it.
        if (child == null || !this.gestureDetector.onTouchEvent(motionEvent)) {
            return false;
        }
        this.onItemSelected.a(Integer.valueOf(recyclerView.f(child)));
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        a.e.b.c_2.b(recyclerView, "recyclerView");
        a.e.b.c_2.b(motionEvent, "motionEvent");
    }
}
