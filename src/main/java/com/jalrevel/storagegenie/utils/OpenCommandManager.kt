/*
 * Polls the shared in-range beacon list every 8 seconds on a background thread and starts a beacon
 * connection for beacons whose keypad maps to an access point, when the nearby tenant facility has
 * automatic open set. The timer starts in the constructor and runs until stopTimer. Each tick
 * first logs database lookups per beacon, then performRepeatingTask filters and sorts again and
 * hands the list to processBeacons. Dialogs go to the main thread through a Handler, and the
 * activity is held only weakly.
 */
package com.jalrevel.storagegenie.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jalrevel.storagegenie.MainActivity
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.ResultDialogFragment
import com.jalrevel.storagegenie.StorageGenie
import com.jalrevel.storagegenie.getKeypadId
import com.jalrevel.storagegenie.getNearbyFacility
import com.jalrevel.storagegenie.getSharedPreferences
import com.jalrevel.storagegenie.isAndroidO
import com.jalrevel.storagegenie.services.BeaconConnectionJobService
import com.jalrevel.storagegenie.services.BeaconConnectionService
import org.altbeacon.beacon.Beacon
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class OpenCommandManager(private val activityReference: WeakReference<MainActivity>) {
    /**
     * Created in startRepeatingTimer; stopTimer shuts it down and nothing here creates a new one,
     * so a stopped manager stays stopped.
     */
    private var scheduledExecutorService: ScheduledExecutorService? = null
    /**
     * Ticks run on the executor thread, so dialogs are posted through this handler to the main
     * looper, where fragment transactions must run.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    init {
        startRepeatingTimer()
    }

    private fun startRepeatingTimer() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        scheduledExecutorService?.scheduleAtFixedRate({
            val activity = activityReference.get()
            // A tick that finds the activity collected or finishing skips all work, including
            // performRepeatingTask.
            if (activity == null || activity.isFinishing) return@scheduleAtFixedRate
            // In-range beacons with a usable signal, strongest first
            val sortedBeacons =
                StorageGenie.inRangeBeacons.filter { it.rssi >= MINIMUM_RSSI_SIGNAL_STRENGTH && it.rssi != 0 }
                    .sortedByDescending { it.rssi }
            // Exceptions are caught inside the task because one escaping a scheduleAtFixedRate
            // task cancels every later run.
            try {
                if (sortedBeacons.isNotEmpty()) {
                    // log the access point and facility found for each beacon
                    for (beacon in sortedBeacons) {
                        Log.i("OpenCommandManager", "Beacon keypad id ${beacon.getKeypadId()}")
                        Log.i(
                            "OpenCommandManager",
                            "StorageGenie Shared Preferences nearby facility ${activity.getSharedPreferences().getNearbyFacility()}"
                        )
                        // Keypad ids with no access point in seedDb give null and are skipped.
                        val accessPoint = StorageGenie.seedDb.getAccessPoint(beacon.getKeypadId())
                        Log.i("OpenCommandManager", "Access Point ${accessPoint?.name}")
                        if (accessPoint != null) {
                            val result = StorageGenie.seedDb.getFacility(accessPoint.accessPointFacilityId)
                            try {
                                Log.i(
                                    "OpenCommandManager",
                                    "tenantFacility automatic open: ${result?.automaticOpen}"
                                )
                            } catch (e: Exception) {
                                Log.e("OpenCommandManager", "StorageGenie.seedDb", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OpenCommandManager", "Error in OpenCommand Manager beacon loop", e)
            }
            // Runs after the logging pass even if that pass threw, since its exception was caught
            // above.
            performRepeatingTask()
            Log.i("OpenCommandManager", "Timer fired! ${System.currentTimeMillis()}")
        }, 0, 8, TimeUnit.SECONDS)

    }

    fun stopTimer() {
        scheduledExecutorService?.shutdownNow()
    }

    fun check() {
        Log.i("OpenCommandManager", "check fired, beacons updated. Number of in range beacons " + StorageGenie.inRangeBeacons.size)
    }

    private fun performRepeatingTask() {
        try {
            // With beacons at -60, -105, 0 and -95 this keeps [-60, -95]: -105 is below
            // MINIMUM_RSSI_SIGNAL_STRENGTH and 0 fails the second test.
            val sortedBeacons =
                StorageGenie.inRangeBeacons.filter { it.rssi >= MINIMUM_RSSI_SIGNAL_STRENGTH && it.rssi != 0 }
                    .sortedByDescending { it.rssi }

            Log.i("OpenCommandManager", "Available Beacons: $sortedBeacons")

            if (sortedBeacons.isNotEmpty()) {
                processBeacons(sortedBeacons)
            }
        } catch (e: Exception) {
            Log.e("OpenCommandManager", "Error in performRepeatingTask", e)
        }
    }

    /**
     * A beacon qualifies when its keypad has an access point, the nearby tenant facility has
     * automaticOpen, and isInRestrictedList is true for the keypad and facility id. Several
     * beacons can qualify in one pass, strongest first, and a beacon qualifies again on the next
     * tick if nothing changes.
     */
    private fun processBeacons(sortedBeacons: List<Beacon>) {
        for (beacon in sortedBeacons) {
            val accessPoint = StorageGenie.seedDb.getAccessPoint(beacon.getKeypadId())
            val tenantFacility =
                StorageGenie.tenantDb.getTenantFacility(StorageGenie.sharedPreferences.getNearbyFacility())

            if (accessPoint != null) {
                if (tenantFacility != null) {
                    if (tenantFacility.automaticOpen) {
                        if (StorageGenie.tenantDb.isInRestrictedList(
                                beacon.getKeypadId(),
                                tenantFacility.id
                            )
                        ) {
                            // show a message saying access requested
                            mainThreadHandler.post { showAccessRequestDialog(accessPoint) }
                            // then carry on attempting connection
                            initiateBeaconConnection(accessPoint, tenantFacility, beacon.getKeypadId())
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads StorageGenie.myContext rather than the weak reference, so nothing is shown unless that
     * context is a MainActivity that is not finishing.
     */
    private fun showAccessRequestDialog(accessPoint: AccessPoint) {
        val myContext = StorageGenie.myContext
        if (myContext is MainActivity) {
            val activity = myContext
            if (activity.isFinishing) return
            val resultFragment = ResultDialogFragment.newInstance(
                "Requesting access to\n" + accessPoint.name, "", false
            )
            // Get the FragmentManager and show the ResultDialogFragment
            val fragmentManager = activity.supportFragmentManager
            resultFragment.show(fragmentManager, "dialog")
        }
    }

    private fun initiateBeaconConnection(
        accessPoint: AccessPoint, tenantFacility: TenantFacility,
        keypadId: Int
    ) {
        Log.i("Beacon", "Requesting access to ${accessPoint.name}")
        val context = StorageGenie.instance.getAppContext()

        // access codes of all the tenant's units at this facility
        val allLocks: List<String> = tenantFacility.tenantUnits.mapNotNull { it.accessCode }

        // When isAndroidO() is false the plain service is started, otherwise the job service, both
        // with the same codes, flag and keypad id. mapNotNull drops units with a null accessCode,
        // so a facility with none passes an empty list.
        if (isAndroidO().not()) BeaconConnectionService.start(
            context, allLocks, true, keypadId
        )
        else BeaconConnectionJobService.start(
            context, allLocks, true, keypadId
        )
    }

    companion object {
        /**
         * Readings below -100 are ignored; RSSI values are negative, so -100 is the weakest
         * accepted.
         */
        const val MINIMUM_RSSI_SIGNAL_STRENGTH = -100
    }
}
