/*
 * Handles open-button taps by animating the button, then opening the gate if Bluetooth is on and
 * asking the user to enable it otherwise.
 */
package com.jalrevel.storagegenie

import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentActivity

class OpenClickListener(val activity: FragmentActivity, val fragment: KeypadFragment) :
  View.OnClickListener {
  override fun onClick(v: View?) {
    fragment.requireView().findViewById<Button>(R.id.btn_open).apply {
      fadeText(fragment.colorWhite, fragment.colorGreen)
    }

    val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE)
    val bluetoothAdapter = (bluetoothManager as BluetoothManager).adapter

    // A null adapter, as on a device without Bluetooth, leads to the enable-Bluetooth prompt.
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
      val time = System.currentTimeMillis()
      // ignore clicks within 5.5 seconds of the last open
      if (time - activity.getSharedPreferences().getLastOpen() >= 5500)
        fragment.openGate()
    } else {
      fragment.showEnableBluetoothDialog()
    }
  }
}
