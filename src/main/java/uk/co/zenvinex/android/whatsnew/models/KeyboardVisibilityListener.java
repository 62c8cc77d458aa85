/*
 * Reports changes in soft-keyboard visibility for an activity by watching layout passes of its
 * first content view. attach detaches any earlier view, records the screen density and registers
 * the listener, so it must run before any event can arrive. On each layout pass the hidden height,
 * in dp, is compared with a threshold, and the callback runs only when the result differs from the
 * last one reported. detach unregisters the listener and resets this state.
 */
package uk.co.zenvinex.android.whatsnew.models;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = KeyboardVisibilityListener.class.getSimpleName();
    /**
     * Measured in dp; more than 200 dp of the root view lying outside the visible frame counts as
     * the keyboard being shown.
     */
    private static int keyboardThreshold = 200;
    private View contentView;
    private float density = 1.0f;
    /**
     * Stays null until the first layout pass after attach, so that first pass always reports,
     * whether visible or not.
     */
    private Boolean lastKeyboardVisible;
    private final Function1<Boolean, Unit> onVisibilityChanged;

    public KeyboardVisibilityListener(Function1<? super Boolean, Unit> onEvent) {
        Intrinsics.checkParameterIsNotNull(onEvent, "onEvent");
        this.onVisibilityChanged = (Function1<Boolean, Unit>) onEvent;
    }

    public final void detach() {
        this.density = 1.0f;
        View view = this.contentView;
        if (view != null) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        }
        this.contentView = null;
        this.lastKeyboardVisible = null;
    }

    public final void attach(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // Clears any earlier registration, so one listener is never registered on two views at
        // once.
        detach();
        Resources resources = activity.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "activity.resources");
        this.density = resources.getDisplayMetrics().density;
        // Only the first child of the content frame is watched; if it has no child, nothing is
        // registered and onGlobalLayout does nothing.
        View firstChild = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView = firstChild;
        if (firstChild != null) {
            ViewTreeObserver viewTreeObserver = firstChild.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        View view = this.contentView;
        if (view != null) {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            View rootView = view.getRootView();
            Intrinsics.checkExpressionValueIsNotNull(rootView, "rootView.rootView");
            // Height covered by the keyboard in dp, compared against the threshold
            boolean keyboardVisible = ((float) (rootView.getHeight() - (rect.bottom - rect.top))) / this.density > ((float) keyboardThreshold);
            Boolean lastVisible = this.lastKeyboardVisible;
            if (lastVisible == null || !Intrinsics.areEqual(lastVisible, Boolean.valueOf(keyboardVisible))) {
                this.lastKeyboardVisible = keyboardVisible;
                this.onVisibilityChanged.invoke(keyboardVisible);
            }
        }
    }
}
