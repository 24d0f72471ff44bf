// Stand-in for Fabric's io.fabric.sdk.android.Fabric: starting the kits only logs their names.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "Started kit " + kit.getClass().getName());
        }
    }
}
