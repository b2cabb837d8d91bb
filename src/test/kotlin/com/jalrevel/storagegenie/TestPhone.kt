package com.jalrevel.storagegenie

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.Models.TenantUnit
import com.jalrevel.storagegenie.data.ExternalDbHelper
import com.jalrevel.storagegenie.data.TenantDatabaseHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.FacilitiesServer
import java.time.Duration

/**
 * Plays the phone's part in the tests: the facilities server stand-in behind the app's API
 * setting, granted permissions, saved facilities, and MainActivity as the launcher starts it.
 */
object TestPhone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the server stand-in and points the app's API base URL at it. */
    fun server(): FacilitiesServer = FacilitiesServer().also {
        it.start()
        app.getSharedPreferences().edit().putString("apiBaseUrl", it.url).commit()
    }

    /**
     * Both database helpers are singletons that outlive a test (with its rows); this gives the app
     * new ones in this test's data directory, as a first start does. Call it before and after.
     */
    fun freshDatabases() {
        StorageGenie.seedDb.close(); StorageGenie.tenantDb.close()
        listOf(ExternalDbHelper::class.java to "sInstance", TenantDatabaseHelper::class.java to "instance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        StorageGenie.seedDb = ExternalDbHelper.getInstance(app, getDataBaseName())
        StorageGenie.tenantDb = TenantDatabaseHelper.getInstance(app)
    }

    /** Location and Bluetooth allowed and on, so no prompt stands in the way. */
    fun grantAll() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.CALL_PHONE
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    /** Saves a tenant facility with one unit (seed unit id, number, code), as the add-units screen does. */
    fun saveFacility(facilityId: Int = 1201, lastName: String = "Lee", unitId: Int = 3001,
                     number: String = "12", code: String = "1234", automaticOpen: Boolean = false) {
        StorageGenie.tenantDb.insertFacility(TenantFacility(facilityId, lastName, "", "", automaticOpen, false, false))
        StorageGenie.tenantDb.insertUnit(TenantUnit(null, unitId, number, code, "", facilityId))
    }

    /** MainActivity past its first launch (no welcome screen), resumed, its looper idle. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        app.getSharedPreferences().edit().putBoolean("firstLoad", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** MainActivity showing the keypad screen of [facilityId], as a tap on a result notification opens it. */
    fun keypad(facilityId: Int): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("facilityId", facilityId)
        app.getSharedPreferences().edit().putBoolean("firstLoad", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().newIntent(intent).get().also { idle() }
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Lets the app's background work (bg, OkHttp) finish, then runs what it posted back. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) { Thread.sleep(50); idle() }
    }
}
