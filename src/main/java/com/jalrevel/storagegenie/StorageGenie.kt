package com.jalrevel.storagegenie

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.jalrevel.storagegenie.data.DataManager
import com.jalrevel.storagegenie.data.ExternalDbHelper
import com.jalrevel.storagegenie.data.TenantDatabaseHelper
import com.jalrevel.storagegenie.services.BeaconMonitor

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager

/**
 * The Application. It opens both databases and the preferences, follows the activities, receives
 * background keypad results, and keeps what the beacon ranging last saw.
 */
class StorageGenie : Application() {

    enum class KeypadStatusOptions { AVAILABLE, BUSY, CONNECTED }

    companion object {
        lateinit var instance: StorageGenie
        lateinit var seedDb: ExternalDbHelper
        lateinit var tenantDb: TenantDatabaseHelper
        lateinit var sharedPreferences: SharedPreferences

        val isTenantDBInitialized: Boolean
            get() = ::tenantDb.isInitialized

        /**
         * The last resumed activity. It is kept until that activity is destroyed, so work that
         * finishes in the background still finds it.
         */
        var context: AppCompatActivity? = null
        val myContext: Context?
            get() = context

        /**
         * Started and not yet stopped activities; 0 means nothing of the app is on screen.
         */
        var numActivities = 0

        var keypadStatus = KeypadStatusOptions.AVAILABLE
            private set

        /**
         * Beacons of the last ranging cycle, replaced as a whole on each cycle.
         */
        var inRangeBeacons: List<Beacon> = listOf()
        var inRange = false

        fun setKeypadStatus(status: KeypadStatusOptions) {
            keypadStatus = status
        }

        fun getApplicationName(context: Context?): String =
            (context ?: instance).let { it.applicationInfo.loadLabel(it.packageManager).toString() }

        /**
         * Dismisses the "Requesting access" progress dialog (tag "dialog"); a result dialog under
         * the same tag stays.
         */
        fun closeProgressDialog() {
            Handler(Looper.getMainLooper()).post {
                context?.supportFragmentManager?.fragments
                    ?.filterIsInstance<ResultDialogFragment>()
                    ?.filter { it.tag == "dialog" && it.arguments?.getBoolean("isResult") == false }
                    ?.forEach { it.dismissAllowingStateLoss() }
            }
        }

        /**
         * Reloads the keypads that the tenant's units may use at this facility, as the edit screen
         * does, without any dialog. Nothing is stored unless every unit was asked.
         */
        fun loadRestrictions(context: Context?, facilityId: Int) {
            val appContext = context ?: instance
            val facility = tenantDb.getTenantFacility(facilityId) ?: return
            if (facility.tenantUnits.isEmpty() || !appContext.getNetworkAccessible()) return
            GlobalScope.launch {
                DataManager.restrictedKeypads = mutableListOf()
                facility.tenantUnits.forEach {
                    DataManager.loadRestrictions(
                        appContext, facilityId, it.accessCode, facility.lastName, it.associatedUnitId
                    ).await()
                }
                tenantDb.removeRestrictedKeypads(facilityId)
                tenantDb.insertRestrictedKeypads(DataManager.restrictedKeypads, facilityId)
            }
        }

        /**
         * Lets SQLite give back the cache memory it does not need.
         */
        fun releaseMemory(context: Context) {
            Log.d(context.javaClass.simpleName, "Released ${SQLiteDatabase.releaseMemory()} bytes")
        }
    }

    fun getAppContext(): Context = applicationContext

    override fun onCreate() {
        super.onCreate()
        instance = this
        sharedPreferences = getSharedPreferences()
        seedDb = ExternalDbHelper.getInstance(this, getDataBaseName())
        tenantDb = TenantDatabaseHelper.getInstance(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // A new activity, and one coming back after a pause, onboard the user on resume; the
            // pause of the first launch's permission dialog (doNotPause) does not count.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                isFresh = true
            }
            override fun onActivityStarted(activity: Activity) {
                numActivities++
            }
            override fun onActivityResumed(activity: Activity) {
                context = activity as? AppCompatActivity
            }
            override fun onActivityPaused(activity: Activity) {
                if (!sharedPreferences.getBoolean("doNotPause", false)) appIsPaused = true
            }
            override fun onActivityStopped(activity: Activity) {
                numActivities--
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (context == activity) context = null
            }
        })

        registerReceiver(ResultReceiver(), IntentFilter(Constants.ACTION.BROADCAST_KEYPAD_RESULT_BG))

        // BeaconMonitor clears the monitor notifiers when it connects, so the ranging state is
        // kept through a range notifier. Added first, it runs before BeaconMonitor's own one.
        BeaconManager.getInstanceForApplication(this).addRangeNotifier { beacons, _ -> keepRangingState(beacons) }
        try {
            BeaconMonitor.start(this)
        } catch (e: IllegalStateException) {
            // Android O and later refuse to start a service while the app is in the background.
            Log.e(javaClass.name, "Beacon Monitor not started", e)
        }
    }

    /**
     * In range while beacons are seen, and afterwards until BeaconMonitor declares the exit. Each
     * cycle is announced (updateUI), so an open keypad screen lists the keypads and their signal
     * even when the phone was in range before the screen opened. The strongest beacon is the
     * nearby keypad; a new one asks the server for its facility.
     */
    private fun keepRangingState(beacons: Collection<Beacon>) {
        inRangeBeacons = beacons.toList()
        inRange = beacons.isNotEmpty() || BeaconMonitor.inRangeOfBeacon
        sharedPreferences.setInRange(inRange)
        sendBroadcast(Intent(Constants.ACTION.BROADCAST_UPDATE_UI).putExtra("inRange", inRange))
        val keypadId = beacons.maxByOrNull { it.rssi }?.getKeypadId() ?: return
        if (keypadId != sharedPreferences.getNearbyKeypad()) {
            sharedPreferences.edit().putInt("nearbyKeypad", keypadId).apply()
            DataManager.getFacilityByKeypadId(this, keypadId)
        }
    }
}
