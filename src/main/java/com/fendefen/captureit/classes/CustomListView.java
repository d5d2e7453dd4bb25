package com.fendefen.captureit.classes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import com.fendefen.captureit.helpers.MyApplication;

/**
 * Caps its height at the shared half-screen-side value and scrolls its rows internally past it.
 */
public class CustomListView extends ListView {
    // Set the point at which child list will take scroll list and scroll internally

    MyApplication myApplication = MyApplication.getContext();
    public final float maxHeight = myApplication.getHalfScreenSideDp(); // dp, converted to pixels on measure

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded in favour of AT_MOST the cap. For example, 300 dp
        // at density 1.5 is 450 px.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), (int) maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dpToPx(Resources res, int dp) {
        // The int cast drops fractional pixels, so 10 dp at density 1.33 gives 13.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, res.getDisplayMetrics());
    }
}
