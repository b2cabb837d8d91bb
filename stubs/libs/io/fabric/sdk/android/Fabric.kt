// Stand-in for Fabric's SDK entry point (io.fabric.sdk.android:fabric, not served): with() starts
// Fabric with the kits the app hands it (Crashlytics).
package io.fabric.sdk.android

import android.content.Context

/** A Fabric kit, such as Crashlytics. */
abstract class Kit

class Fabric private constructor(val context: Context, val kits: List<Kit>) {
    companion object {
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(context.applicationContext, kits.toList())
    }
}
