/*
 * A DrawerLayout whose one-argument setDrawerLockMode affects only the end-gravity drawer. The
 * constructors pass null attributes or style zero.
 */
package com.fendefen.captureit.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context) {
        super(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    // Lock mode applies only to the end-side drawer
    @Override
    public void setDrawerLockMode(int lockMode) {
        // This resolves to DrawerLayout's two-argument overload, not back to itself, so there is
        // no recursion.
        setDrawerLockMode(lockMode, Gravity.END);
    }

}
