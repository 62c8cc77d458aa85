package uk.co.zenvinex.android.whatsnew.models;

import a.g_2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Reports keyboard shown or hidden by comparing the root view height with the visible frame. The
 * callback fires only when the state changes. The first layout after attach always fires.
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public static final Companion Companion = new Companion((a.e.b.a_2) null);
    private static final String TAG = KeyboardVisibilityListener.class.getSimpleName();
    /**
     * In dp. More than 200 dp hidden from view counts as a keyboard.
     */
    private static int keyboardThreshold = 200;
    private View contentView;
    private float density = 1.0f;
    private Boolean lastKeyboardVisible;
    private final a.e.a.b_2<Boolean, g_2> onVisibilityChanged;

    public static final class Companion {
        private Companion() {
        }

        public Companion(a.e.b.a_2 marker) {
            this();
        }
    }

    public KeyboardVisibilityListener(a.e.a.b_2<? super Boolean, g_2> onEvent) {
        a.e.b.c_2.b(onEvent, "onEvent");
        this.onVisibilityChanged = (a.e.a.b_2<Boolean, g_2>) onEvent;
    }

    /**
     * Also works when nothing is attached. Clearing the last state makes the next attach report
     * the current state again.
     */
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

    /**
     * Detaches first, so one listener never observes two views. Watches the first child of the
     * content frame. If there is none, nothing is registered.
     */
    public final void attach(Activity activity) {
        a.e.b.c_2.b(activity, "activity");
        detach();
        Resources resources = activity.getResources();
        a.e.b.c_2.a((Object) resources, "activity.resources");
        this.density = resources.getDisplayMetrics().density;
        View childAt = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.contentView = childAt;
        if (childAt != null) {
            ViewTreeObserver viewTreeObserver = childAt.getViewTreeObserver();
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
            a.e.b.c_2.a((Object) rootView, "rootView.rootView");
            // Height covered by the keyboard in dp, compared against the threshold
            boolean keyboardVisible = ((float) (rootView.getHeight() - (rect.bottom - rect.top))) / this.density > ((float) keyboardThreshold);
            Boolean lastVisible = this.lastKeyboardVisible;
            // A null last state means no report since attach, so the callback fires whatever the
            // value.
            if (lastVisible == null || !a.e.b.c_2.a((Object) lastVisible, (Object) Boolean.valueOf(keyboardVisible))) {
                this.lastKeyboardVisible = keyboardVisible;
                this.onVisibilityChanged.a(keyboardVisible);
            }
        }
    }
}
