package com.fendefen.captureit;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric. Robolectric's own shadow keeps tabs in a list
 * of its own and finds the TabWidget only through the activity, so a TabHost set up in a
 * fragment's onCreateView, as the forms list does, has no TabWidget there.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The tab specs likewise keep their own indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
