package com.jalrevel.storagegenie

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Looper
import android.os.PersistableBundle
import org.robolectric.RuntimeEnvironment
import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.Models.TenantUnit
import com.jalrevel.storagegenie.data.ExternalDbHelper
import com.jalrevel.storagegenie.data.TenantDatabaseHelper
import com.jalrevel.storagegenie.services.BeaconMonitor
import org.altbeacon.beacon.BeaconManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
        StorageGenie.seedDb = unlocked { ExternalDbHelper.getInstance(app, getDataBaseName()) }
        StorageGenie.tenantDb = unlocked { TenantDatabaseHelper.getInstance(app) }
    }

    /** Opens a database once the background work a test left (a refresh, a save) lets go of the file. */
    private fun <T> unlocked(open: () -> T): T {
        repeat(20) { try { return open() } catch (e: SQLiteDatabaseLockedException) { settle(4) } }
        return open()
    }

    /** Location and Bluetooth (LE) allowed and on, so no prompt stands in the way. */
    fun grantAll() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.CALL_PHONE
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /** Saves a tenant facility with one unit (seed unit id, number, code), as the add-units screen does. */
    fun saveFacility(facilityId: Int = 1201, lastName: String = "Lee", unitId: Int = 3001,
                     number: String = "12", code: String = "1234", automaticOpen: Boolean = false) {
        StorageGenie.tenantDb.insertFacility(TenantFacility(facilityId, lastName, "", "", automaticOpen, false, false))
        StorageGenie.tenantDb.insertUnit(TenantUnit(null, unitId, number, code, "", facilityId))
    }

    /** MainActivity past its first launch (no welcome screen), resumed, its looper idle. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity = start(intent).get()

    /** As launch, but its controller, to pause, resume or hand it a new intent. */
    fun start(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        app.getSharedPreferences().edit().putBoolean("firstLoad", false).commit()
        permissionRequestOpen = false // as in a new process
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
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

    /** Settles until [done] holds, for at most 30 s (the first requests of a run are slow). */
    fun settleUntil(done: () -> Boolean) {
        repeat(600) { if (done()) return; Thread.sleep(50); idle() }
    }

    /** Runs the pending job of [service] as the system would: the service created and started with the job's extras. */
    fun runJob(service: Class<out JobService>) {
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.first { it.service.className == service.name }
        val make = JobParameters::class.java.constructors.first { PersistableBundle::class.java in it.parameterTypes }
        val params = make.newInstance(*make.parameterTypes.map {
            when (it) { Int::class.java -> job.id; PersistableBundle::class.java -> job.extras; Boolean::class.java -> false; else -> null }
        }.toTypedArray()) as JobParameters
        Robolectric.buildService(service).create().get().onStartJob(params)
    }

    /**
     * Forgets the beacon state that outlives a test: the range notifiers of earlier tests' apps (all
     * but the last added, which is this app's until the test builds BeaconMonitor), the monitor
     * notifiers, the in-range state and the keypad status. Call it before and after.
     */
    fun forgetBeacons() {
        BeaconManager.getInstanceForApplication(app).run {
            rangingNotifiers.toList().dropLast(1).forEach { removeRangeNotifier(it) }
            removeAllMonitorNotifiers()
        }
        BeaconMonitor.inRangeOfBeacon = false
        StorageGenie.inRangeBeacons = listOf()
        StorageGenie.inRange = false
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
    }
}
