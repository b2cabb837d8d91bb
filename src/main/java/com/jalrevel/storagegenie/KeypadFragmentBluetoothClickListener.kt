package com.jalrevel.storagegenie

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.FragmentActivity

class KeypadFragmentBluetoothClickListener(
        private val activity: FragmentActivity,
        private val keypadFragment: KeypadFragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {

        // Skipped when the fragment is detached. The outcome arrives in the fragment's
        // onActivityResult with request code REQUEST_ENABLE_BT.
        if (keypadFragment.activity != null) {
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            keypadFragment.startActivityForResult(enableIntent, Constants.REQUEST_ENABLE_BT)
        }
    }
}
