/*
 * Stand-in for Fabric, the crash-reporting service's SDK, which no registry serves and which is
 * not rebuilt here: with() starts nothing and no report leaves the app.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        Log.d("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), no reports are sent");
        return new Fabric();
    }
}
