/*
 * A ListView that caps its measured height at a value taken from the application, given in dp.
 * Below the cap it takes the height of its content, and above it the rows scroll inside the list.
 */
package com.fendefen.captureit.classes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import com.fendefen.captureit.helpers.MyApplication;

public class CustomListViewMobile extends ListView {
    // Set the point at which child list will take scroll list and scroll internally

    MyApplication myApplication = MyApplication.getContext();
    /**
     * Read once in a field initializer, so MyApplication.getContext() must already return the app
     * before any of these views is built.
     */
    public final float maxHeight = myApplication.getHalfScreenSideDp(); // dp, converted to pixels on measure

    public CustomListViewMobile(Context context) {
        super(context);
    }

    public CustomListViewMobile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent asks for is replaced by an AT_MOST cap. For example, a cap of
        // 300 dp at density 2.0 gives at most 600 px. A fractional cap such as 320.7 is cut to 320
        // before conversion.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), (int) maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * applyDimension returns a float, and the cast drops the fraction, for example 412.5 becomes
     * 412.
     */
    private int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, res.getDisplayMetrics());
    }
}
