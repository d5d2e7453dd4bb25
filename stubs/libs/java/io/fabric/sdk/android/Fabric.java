// Stand-in for the Fabric crash-report service (not served by any registry): with(...) only
// records the context and the kits it is given, in memory. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Records the kits. A later call replaces the earlier record (a new Application each run).
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        List<Kit> list = kits == null ? new ArrayList<Kit>() : new ArrayList<Kit>(Arrays.asList(kits));
        Context appContext = context == null ? null : context.getApplicationContext();
        singleton = new Fabric(appContext != null ? appContext : context, Collections.unmodifiableList(list));
        Log.i(TAG, "Fabric started with " + list.size() + " kit(s); reports stay on this device");
        return singleton;
    }
}
