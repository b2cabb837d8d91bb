/*
 * Responds to three broadcast actions for the keypad screen and ignores any other action or a null
 * intent. A UI update rebuilds the device list from in-range beacons and, when extras are present,
 * sets the open button and may reload access codes. A keypad result records the time, closes the
 * dialogs and shows the message. A close broadcast tears down the fragment and reports the
 * facility as unavailable.
 */
package com.jalrevel.storagegenie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentActivity

import com.jalrevel.storagegenie.adapters.DeviceItem

/**
 * Listens and responds to [KeypadFragment]-relevant Intents.
 *
 * @param isRestrictedKeypad Whether the nearby keypad is in the restricted list
 * @constructor Creates a new [KeypadReceiver]
 */
internal class KeypadReceiver(
  private var isRestrictedKeypad: Boolean,
  private val activity: FragmentActivity,
  private val fragment: KeypadFragment
) : BroadcastReceiver() {
  override fun onReceive(
    context: Context?,
    intent: Intent?
  ) {
    when (intent?.action) {
      Constants.ACTION.BROADCAST_UPDATE_UI -> {
        fragment.apply {
          // A keypad whose view has gone was unregistered; Android drops such a broadcast too.
          if (view == null) return
          // The beacon list is copied so that later changes to it don't affect this pass. The copy
          // is also kept on the fragment.
          inRangeBeaconsCopy = StorageGenie.inRangeBeacons.toMutableList()

          val deviceItems = mutableListOf<DeviceItem>()
          inRangeBeaconsCopy.forEach { beacon ->
            val keypad = StorageGenie.seedDb.getAccessPoint(beacon.getKeypadId())

            // A beacon is skipped if its keypad is unknown to the seed database or belongs to
            // another facility.
            if (keypad != null && tenantFacilityId == keypad.accessPointFacilityId) {
              val signalType = deviceAdapter.categorizeSignalStrength(beacon.rssi)
              val status = deviceAdapter.signalStrengthToStatus(signalType)
              beacon.bluetoothName?.let {
                // add to list and show on update
                val item = DeviceItem(
                  beacon.bluetoothName,
                  status,
                  beacon.rssi,
                  signalType,
                  beacon
                )

                // This local hides the constructor field. A beacon with no keypad id is checked as
                // -1, and only keypads on the restricted list are shown.
                val isRestrictedKeypad = StorageGenie.tenantDb.isInRestrictedList(
                  item.beacon?.getKeypadId() ?: -1,
                  tenantFacilityId
                )

                if (isRestrictedKeypad) {
                  deviceItems.add(item)
                }
              }
            }
          }

          // filter devices having no rssi
          deviceItems
            .filter {
              // Only negative RSSI values are kept. The descending sort puts the strongest signal
              // first, so -50 comes before -80.
              it.rssi < 0
            }.sortedByDescending {
              it.rssi
            }.toMutableList().let { sortedDeviceItems ->

              // update UI
              deviceAdapter.updateDevices(
                sortedDeviceItems
              )
            }

          intent.extras?.let {
            // The field is set from the keypad saved as nearby in shared preferences, not from the
            // beacons above.
            isRestrictedKeypad =
              StorageGenie.tenantDb.isInRestrictedList(
                this@KeypadReceiver.activity.getSharedPreferences().getNearbyKeypad(),
                fragment.facility?.id
              )

            if (!isRestrictedKeypad) {
              requireView().findViewById<Button>(R.id.btn_open).toggle(false)
            } else {
              // The button is enabled only if the extras report inRange and the facility is
              // nearby. A missing inRange key reads as false.
              requireView().findViewById<Button>(R.id.btn_open).toggle(
                it.getBoolean("inRange") && fragment.facilityIsNearby
              )
            }

            // Shown only while enabled, so the tenant can press it to open the gate.
            requireView().findViewById<Button>(R.id.btn_open).apply { visibility = if (isEnabled) View.VISIBLE else View.GONE }

            // Units without an access code are left out of the list.
            if (it.getBoolean("reloadUnits")) {
              // reload the access codes of this facility's units
              fragment.codes = StorageGenie.tenantDb
                .getTenantUnitsForFacility(tenantFacilityId)
                .mapNotNull { unit ->
                  unit.accessCode
                }
            }
          }
        }
      }
      Constants.ACTION.BROADCAST_KEYPAD_RESULT -> {
        activity.getSharedPreferences().edit().putLong(
          "lastOpenClick",
          System.currentTimeMillis()
        ).apply()

        fragment.dialog?.dismiss()

        StorageGenie.closeProgressDialog()

        intent.extras?.let {
          // The result dialog appears only if the extras carry a message string.
          it.getString("message")?.let { message -> fragment.showResultDialog(message) }
        }
      }
      Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS -> {
        fragment.onDestroy()
        // If the fragment has no fragment manager, no unavailable notice is shown.
        fragment.fragmentManager?.let { fragmentManager ->
          fragmentManager.facilityNotAvailable(activity)
        }
      }
    }
  }
}
