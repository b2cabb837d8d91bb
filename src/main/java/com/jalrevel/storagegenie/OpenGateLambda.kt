/*
 * Works out which access point to open, then either starts a beacon connection that requests
 * access or tells the user no keypad was found. run() is a suspend function, so it must be called
 * from a coroutine. It settles accessPoint and accessPointFound inside a main-thread job, then
 * branches on them. Keypad and facility ids come from the nearby values in shared preferences, and
 * access points come from the seed database.
 */
package com.jalrevel.storagegenie

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.data.DataManager
import com.jalrevel.storagegenie.services.BeaconConnectionJobService
import com.jalrevel.storagegenie.services.BeaconConnectionService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Starts from the caller's lookup of the nearby keypad; run() looks again when none was found.
 */
class OpenGateLambda(
        private var accessPointFound: Boolean,
        private val activity: FragmentActivity,
        private var accessPoint: AccessPoint?,
        private val fragment: KeypadFragment) {
    suspend fun run() {
        // The lookup runs on the main thread. run() awaits it so both are set before
        // branching.
        val job = GlobalScope.async(Dispatchers.Main) {
            // When the caller found nothing, the facility for the nearby keypad is fetched and
            // awaited before the lookup below.
            if (!accessPointFound) {
                val keypad: Int = activity.getSharedPreferences().getNearbyKeypad()
                val fetchFacility = DataManager.getFacilityByKeypadId(activity, keypad)
                fetchFacility.await()
            }
            val nearbyKeypad: Int = activity.getSharedPreferences().getNearbyKeypad()
            accessPoint = StorageGenie.seedDb.getAccessPoint(nearbyKeypad)
            // The caller's accessPoint is always replaced by the lookup above. If the keypad has
            // none, the first access point of the nearby facility is used, and accessPointFound is
            // true only if such an access point exists.
            if (accessPoint == null) {
                accessPointFound = false
                val facilityId: Int = activity.getSharedPreferences().getNearbyFacility()
                val access: AccessPoint? = StorageGenie.seedDb.getAccessPointsForFacility(facilityId).firstOrNull()
                accessPoint = access
                accessPointFound = access != null
            } else accessPointFound = true
        }
        job.await()
        if (accessPointFound) {
            Log.i("Beacon", "Requesting access to " + accessPoint?.name)
            val resultFragment = ResultDialogFragment.newInstance("Requesting access to\n" + accessPoint?.name, "", false)
            val context: Context? = fragment.getContext()
            // The progress dialog shows only while the fragment's context is a MainActivity that
            // is not finishing. The beacon request below starts either way.
            if (context != null && !(context as MainActivity).isFinishing) {
                val fm = context.supportFragmentManager
                resultFragment.show(fm, "dialog")
            }
            // Android O and later get the job-service variant; both receive the fragment's codes
            // with the same false and 0 arguments.
            if (!isAndroidO()) BeaconConnectionService.start(activity, fragment.codes, false, 0)
            else BeaconConnectionJobService.start(activity, fragment.codes, false, 0)
        } else {
            // Any dialog the fragment holds is closed first, and the not-found message appears
            // only while the fragment still has a context.
            val dlg = fragment.dialog;
            if (dlg != null)
            {
                dlg!!.dismiss()
            }

            val context: Context? = fragment.context
            if (context != null) {
                showDialog(activity,
                        StorageGenie.getApplicationName(context), fragment.getString(R.string.msg_keypad_not_found))
            }
        }
    }

}
