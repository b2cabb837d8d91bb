/*
 * Shows a dialog naming the access point, then one second later, on the main thread, hands the
 * fragment's codes and the beacon keypad id to a connection service. It uses a plain service or a
 * job service depending on isAndroidO. The returned Boolean only reports whether the delayed task
 * was queued.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.adapters.DeviceItem
import com.jalrevel.storagegenie.services.BeaconConnectionJobService
import com.jalrevel.storagegenie.services.BeaconConnectionService

class KeypadFragmentOpenGateAction(
        private val accessPoint: AccessPoint,
        private val activity: FragmentActivity,
        private val keypadFragment: KeypadFragment,
        private val deviceItem: DeviceItem
) {
    fun openGate(): Boolean {
        Log.i("Beacon", "Requesting access to ${accessPoint.name}")
        val resultDialog = ResultDialogFragment.newInstance(
                "Requesting access to\n${accessPoint.name}", "", false)
        // No dialog appears without a context or while finishing; the cast requires a MainActivity
        // host.
        keypadFragment.context?.let {
            val activity = it as MainActivity
            if (!activity.isFinishing) {
                resultDialog.show(activity.supportFragmentManager, "dialog")
            }
        }
        val handler = Handler(Looper.getMainLooper())
        return handler.postDelayed({
            if (!isAndroidO()) {
                // The keypad id falls back to 0 when no beacon exists.
                BeaconConnectionService.start(
                        activity, keypadFragment.codes, false, deviceItem.beacon?.getKeypadId() ?: 0)

            } else {
                BeaconConnectionJobService.start(activity, keypadFragment.codes, false, deviceItem.beacon?.getKeypadId() ?: 0)
            }
        }, 1000)
    }
}
