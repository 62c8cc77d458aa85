package uk.co.zenvinex.android.whatsnew.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class DialogExtensionsKt {

    /**
     * Add an EditText to the dialog
     *
     * @param dialogBuilder AlertDialog.Builder to add the EditText to.
     * @param editText the EditText field to be added
     * @param padding an initial padding for the dialog
     *
     */
    public static final AlertDialog.Builder addEditTextToDialog(AlertDialog.Builder dialogBuilder, EditText editText, float padding) {
        Intrinsics.checkParameterIsNotNull(dialogBuilder, "dialogBuilder");
        Intrinsics.checkParameterIsNotNull(editText, "editText");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is half the side margins. Both are given in dp and converted to pixels
        // here.
        layoutParams.topMargin = (int) DialogExtensionsKt.dpToPx(padding / 2, dialogBuilder.getContext());
        layoutParams.leftMargin = (int) DialogExtensionsKt.dpToPx(padding, dialogBuilder.getContext());
        layoutParams.rightMargin = (int) DialogExtensionsKt.dpToPx(padding, dialogBuilder.getContext());
        FrameLayout editTextContainer = new FrameLayout(dialogBuilder.getContext());
        editTextContainer.setLayoutParams((ViewGroup.LayoutParams) layoutParams);
        editTextContainer.addView((View) editText);
        // Margins in FrameLayout.LayoutParams only take effect inside a FrameLayout parent, so the
        // margined container gets its own FrameLayout before being handed to setView.
        FrameLayout superContainer = new FrameLayout(dialogBuilder.getContext());
        superContainer.addView((View) editTextContainer);
        AlertDialog.Builder builder = dialogBuilder.setView(superContainer);
        Intrinsics.checkExpressionValueIsNotNull(builder, "setView(superContainer)");
        return builder;
    }

    /**
     * Convert dp to px
     *
     * @param dp the value in dp
     * @param context the view context
     *
     */
    private static final float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        float size = (float) resources.getDisplayMetrics().densityDpi;
        // 160 dpi is the baseline density. For example, densityDpi 480 gives a scale of 3, so 16
        // dp becomes 48 px.
        float scale = size / 160;
        return dp * scale;
    }
}
