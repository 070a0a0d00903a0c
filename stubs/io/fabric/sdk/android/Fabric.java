// Stand-in for Fabric, which starts the crash reporter: records the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Object[] kits;

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
    }
}
