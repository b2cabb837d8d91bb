// Stand-in for the Crashlytics crash reporter kit (com.crashlytics.sdk.android:crashlytics, not
// served): reports nothing; the app only hands it to Fabric.with().
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
