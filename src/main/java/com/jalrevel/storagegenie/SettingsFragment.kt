/*
 * Edits per-facility settings. The facility id from the arguments loads the facility from seedDb
 * and the tenant's record from tenantDb. Those records, plus shared preferences, set up the
 * switches. Pressing Done writes the switches back and pops the back stack. The activity toolbar
 * is hidden in onStart and shown again in onDestroy.
 */
package com.jalrevel.storagegenie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.Models.TenantFacility

/**
 * A simple [Fragment] subclass.
 * Use the [SettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SettingsFragment : Fragment() {
    /**
     * Facility definition; its automaticOpen says whether the feature is offered at all.
     */
    private var facility: Facility? = null
    /**
     * The tenant's own settings for the same id, updated on Done.
     */
    var tenantFacility : TenantFacility? = null
    private var tenantFacilityId: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let { mActivity ->
            arguments?.let {
                // getInt returns 0 when the key is absent; newInstance always sets it.
                tenantFacilityId = it.getInt("facilityId")
                facility = StorageGenie.seedDb.getFacility(tenantFacilityId)

                tenantFacility = StorageGenie.tenantDb.getTenantFacility(tenantFacilityId)

                // The automatic-open switch can be used only if the facility supports it. Its
                // checked state shows the tenant's saved choice, so a saved true can appear
                // checked but disabled.
                requireView().findViewById<Switch>(R.id.automaticOpenSwitch).isClickable = facility?.automaticOpen == true
                requireView().findViewById<Switch>(R.id.automaticOpenSwitch).isEnabled = facility?.automaticOpen == true
                requireView().findViewById<Switch>(R.id.automaticOpenSwitch).isChecked = tenantFacility?.automaticOpen == true

                requireView().findViewById<TextView>(R.id.versionInformation).text = getString(R.string.settings_version_info, "2.1.0", 194798)

                // The notification switch starts from the stored preference in the activity's
                // shared preferences.
                requireView().findViewById<Switch>(R.id.notificationSwitch).isChecked = mActivity.getSharedPreferences().getSendNotifications()

                // Everything is read from the live switches at click time, not from the values
                // loaded earlier.
                requireView().findViewById<Button>(R.id.settings_btn_done).setOnClickListener {
                    // Without a tenant record, both database writes are skipped, but the
                    // notification preference is still saved.
                    tenantFacility?.let {
                        StorageGenie.tenantDb.updateFacilityAutomaticOpen(
                                it,
                                requireView().findViewById<Switch>(R.id.automaticOpenSwitch).isChecked
                        )
                    }

                    tenantFacility?.let {
                        // updateFacilityPreference is called with true on every Done press.
                        StorageGenie.tenantDb.updateFacilityPreference(it, true)
                    }

                    // apply() saves asynchronously under SEND_NOTIF_PREF.
                    mActivity.getSharedPreferences().edit().putBoolean(SEND_NOTIF_PREF, requireView().findViewById<Switch>(R.id.notificationSwitch).isChecked).apply()

                    // Popping the back stack leaves this screen. The toolbar comes back only when
                    // onDestroy runs.
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        (activity?.findViewById<View>(R.id.toolbarRef) as View).hide()
    }

    override fun onDestroy() {
        super.onDestroy()

        (activity?.findViewById<View>(R.id.toolbarRef) as View).show()
    }

    companion object {
        /**
         * Shared-preferences key for the notification switch.
         */
        const val SEND_NOTIF_PREF = "sendNotifications"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param tenantFacilityId Facility ID passed in to check options for.
         * @return A new instance of fragment SettingsFragment.
         */
        fun newInstance(tenantFacilityId: Int) =
                SettingsFragment().apply {
                    // The argument key is "facilityId", which onActivityCreated reads back.
                    arguments = Bundle().apply {
                        putInt("facilityId", tenantFacilityId)
                    }
                }
    }
}
