/*
 * Handles a tap on the keypad screen's edit-facility button. It calls fade() on the button, then
 * 105 ms later, through the shared handler, adds an edit screen for the keypad fragment's current
 * facility over the container with a back-stack entry.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class EditFacilityButtonClickListener (
        private val handler: Handler,
        private val activity: FragmentActivity,
        private val fragment: KeypadFragment)
    : View.OnClickListener
{
    /**
     * Shows edit facility screen
     */
    override fun onClick(v: View?) {
        val btnEditFacility = fragment.view!!.findViewById<TextView>(R.id.btn_edit_facility)
        btnEditFacility.fade()
        handler.postDelayed({
            // The check runs when the delay ends, so a facility cleared or a fragment detached in
            // the meantime ends the tap quietly.
            if (fragment.facility == null || fragment.fragmentManager == null) return@postDelayed
            fragment.fragmentManager
                    ?.beginTransaction()
                    ?.add(R.id.container, EditFacilityFragment.newInstance(fragment.facility!!.id), MainActivity.EDIT_FACILITY_TAG)
                    ?.addToBackStack("")
                    ?.commitAllowingStateLoss()
        }, 105L)
    }

}
