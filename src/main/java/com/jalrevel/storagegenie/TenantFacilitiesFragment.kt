/*
 * Lists the tenant's facilities: tenant records come from the tenant database, each id is resolved
 * to a Facility from the seed database, and the adapter renders those Facility objects. The
 * loading coroutine is posted to the main dispatcher, so the adapter assigned later in
 * onActivityCreated already exists when it calls notifyDataSetChanged. A tap removes this fragment
 * and adds a keypad fragment for the chosen facility id.
 */
package com.jalrevel.storagegenie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.adapters.TenantFacilityRecyclerAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class TenantFacilitiesFragment : Fragment(), TenantFacilityListener {

    private lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var adapter: TenantFacilityRecyclerAdapter
    /**
     * Raw tenant records; onClick looks up the facility id in this list by the tapped adapter
     * position.
     */
    var tenantFacilities: MutableList<TenantFacility> = java.util.ArrayList()
    /**
     * The adapter holds this same list object, so it is filled in place and then
     * notifyDataSetChanged shows the new rows.
     */
    var adapterFacilities: MutableList<Facility> = java.util.ArrayList()

    companion object {
        fun newInstance(): TenantFacilitiesFragment {
            return TenantFacilitiesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tenant_facilities, container, false)

        activity?.findViewById<TextView>(R.id.toolbarTitle)
            ?.text = getString(R.string.facilities_title).toUpperCase()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (activity != null) {
            linearLayoutManager = LinearLayoutManager(requireActivity())

            val recyclerView = this.requireView().findViewById<RecyclerView>(R.id.tenantRecyclerView)
            recyclerView.layoutManager = linearLayoutManager

            GlobalScope.async(Dispatchers.Main) {
                val job = GlobalScope.async(Dispatchers.Main) {
                    tenantFacilities.addAll(StorageGenie.tenantDb.getTenantFacilities())
                    // mapNotNull drops tenant records whose id has no seed facility, so this list
                    // can end up shorter than tenantFacilities.
                    adapterFacilities.addAll(tenantFacilities.mapNotNull { StorageGenie.seedDb.getFacility(it.id) }.toMutableList())
                }

                job.await()

                toggleEmptyView(tenantFacilities.isEmpty())

                adapter.notifyDataSetChanged()
            }

            // Runs before the posted coroutine has filled the lists, so the empty view stays
            // visible until loading finishes.
            toggleEmptyView(tenantFacilities.isEmpty())

            adapter = TenantFacilityRecyclerAdapter(requireActivity(), adapterFacilities, this)

            recyclerView.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()

        // Skips the check until tenantDb is initialized; this local list only drives the empty
        // view and does not reload the adapter.
        if (StorageGenie.isTenantDBInitialized) {
            val tenantFacilities = StorageGenie.tenantDb.getTenantFacilities()
            toggleEmptyView(tenantFacilities.isEmpty())
        }
    }

    override fun onClick(position: Int) {
        val facilityId = tenantFacilities[position].id

        // The list is removed in its own transaction, and the keypad is then added to
        // drive_up_fragment_container in a second one.
        fragmentManager?.beginTransaction()
            ?.remove(this@TenantFacilitiesFragment)
            ?.commit()

        // Open keypad
        fragmentManager?.beginTransaction()
            ?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            ?.add(R.id.drive_up_fragment_container, KeypadFragment.newInstance(facilityId), MainActivity.KEYPAD_TAG)
            ?.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Looks up whatever fragment is registered under this fragment's id and removes it with
        // commitAllowingStateLoss, which commits even after state has been saved.
        val driveUpFragment = fragmentManager?.findFragmentById(id)
        if (driveUpFragment != null) {
            fragmentManager?.beginTransaction()
                ?.remove(driveUpFragment)
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * requireView throws when there is no view, so this may only be called while the fragment's
     * view exists.
     */
    fun toggleEmptyView(isEmpty: Boolean) {
        this.requireView().findViewById<TextView>(R.id.tenantFacilityEmptyView).visibility = if (isEmpty) View.VISIBLE else View.GONE
    }
}
