package com.fendefen.captureit.classes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ExpandableListView;

import com.fendefen.captureit.helpers.MyApplication;

/**
 * Height is capped at the shared half-screen-side value. Below it the list wraps its content; beyond
 * it the list scrolls internally.
 */
public class CustomExpandableListView extends ExpandableListView {
    // Set the point at which child list will take scroll list and scroll internally

    MyApplication myApplication = MyApplication.getContext();
    /**
     * Truncated to whole dp before conversion, so 300.9 becomes 300.
     */
    public final float maxHeight = myApplication.getHalfScreenSideDp(); // dp, converted to pixels on measure

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST replaces the parent's spec, so the cap holds even when the parent passes
        // UNSPECIFIED. At density 2.0, 300 dp gives 600 px.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), (int) maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, res.getDisplayMetrics());
    }
}
