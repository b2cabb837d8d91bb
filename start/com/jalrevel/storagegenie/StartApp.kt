// The start program (README: mvn -B -q test -Dtest=StartApp). There is no phone here, so this
// plays its part under Robolectric: the app's Application, the facilities server stand-in behind the
// app's API setting, keypad 1001 (Front Gate of Harbor View Self Storage) in range and advertising,
// and SplashActivity as the launcher starts it. It waits out the splash and writes what the first
// screen shows: its texts on standard output and a picture in target/start/first_screen.png.
package com.jalrevel.storagegenie

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalrevel.storagegenie.services.BeaconMonitor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.FacilitiesServer
import stubs.KeypadBeacons
import stubs.KeypadDevice
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val keypadId = 1001

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = FacilitiesServer().also { it.start() }
        app.getSharedPreferences().edit().putString("apiBaseUrl", server.url).commit()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The beacon monitor that StorageGenie asked to start (Robolectric starts no service itself).
        Robolectric.buildService(BeaconMonitor::class.java).create().startCommand(0, 1)

        // The keypad takes the codes that the server's data lets its tenants use at it.
        val data = File("stubs/data/facilities.json").reader().use { JsonParser.parseReader(it).asJsonObject }
        val tenants = data.getAsJsonArray("tenants").map { it.asJsonObject }.filter { it["facilityId"].asInt == 1201 }
        fun JsonObject.mayUse() = !has("keypads") || getAsJsonArray("keypads").any { it.asInt == keypadId }
        KeypadDevice(keypadId, tenants.filter { it.mayUse() }.map { it["accessCode"].asString }.toSet(),
            tenants.map { it["accessCode"].asString }.toSet()).advertise(app)
        KeypadBeacons(app).range(KeypadBeacons.keypad(keypadId, "Front Gate"))

        val looper = shadowOf(Looper.getMainLooper())
        // The app asks the server which facility the nearby keypad belongs to.
        repeat(100) { if (app.getSharedPreferences().getNearbyFacility() != 1201) { Thread.sleep(50); looper.idle() } }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        looper.idleFor(Duration.ofMillis(2000))
        val intent: Intent = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(20) { Thread.sleep(50); looper.idle() }

        println("=== ${StorageGenie.getApplicationName(main)}: first screen ===")
        printTexts(main.window.decorView)
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/first_screen.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== picture: ${png.absolutePath} ===")
        server.shutdown()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.data?.let {
                println(Html.fromHtml(it.substringAfter("<!DOCTYPE html>"), Html.FROM_HTML_MODE_LEGACY).toString().trim())
            }
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
