package uk.co.zenvinex.android.whatsnew.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import kotlin.jvm.internal.Intrinsics;

/**
 * A grid that is as tall as all of its rows, so it never scrolls by itself and can sit inside a
 * ScrollView.
 */
public final class ExpandableGridView extends GridView {

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * Measures with an AT_MOST height far larger than any screen, so GridView adds up every row
     * instead of fitting the height it was given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
