// Stand-in for the Fabric SDK: crash reporting is off here, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
