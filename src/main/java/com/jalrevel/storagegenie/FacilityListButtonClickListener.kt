/*
 * Handles a tap on the facility-list button. It calls fade() on the button, then 105 ms later, on
 * the shared handler, takes the keypad fragment out of the container and puts the tenant facility
 * list in its place.
 */
package com.jalrevel.storagegenie

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class FacilityListButtonClickListener(
        private val handler: Handler,
        private val activity: FragmentActivity,
        private val fragment: KeypadFragment)
    : View.OnClickListener
{
    override fun onClick(v: View?) {
        val btnFacilityList = fragment.view!!.findViewById<TextView>(R.id.btn_facility_list)
        btnFacilityList.fade()
        handler.postDelayed({
            // Checked after the delay, so a fragment detached during the wait makes the tap do
            // nothing.
            if (fragment.fragmentManager != null)
            {
                // Both allow state loss: the tap's delay may end after the activity saved its state.
                fragment.fragmentManager
                    ?.beginTransaction()
                    ?.remove(fragment)
                    ?.commitAllowingStateLoss()
                // No back-stack entry is added here, so Back does not bring the removed keypad
                // screen back.
                fragment.fragmentManager
                    ?.beginTransaction()
                    ?.add(R.id.container, TenantFacilitiesFragment.newInstance(), MainActivity.TENANT_FACILITIES_TAG)
                    ?.commitAllowingStateLoss()
            }
        }, 105L)
    }

}
