/*
 * Edits one stored facility: its surname, its non-tenant flag and its list of units, each unit
 * holding a number and an access code. onCreateView reads the facility id and builds a close
 * receiver. onActivityCreated loads the facility and the known unit numbers, builds the
 * EditUnitsRecyclerAdapter and wires the buttons. Done checks the rows, rewrites the stored units
 * and the facility, then loadRestrictions fetches restricted keypads for each unit before
 * closeSelf pops the screen. unitList and unitNumbers are handed to the adapter each time
 * setAdapter runs, so they must be loaded before it is called.
 */
package com.jalrevel.storagegenie

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.Models.TenantFacility
import com.jalrevel.storagegenie.Models.TenantUnit
import com.jalrevel.storagegenie.adapters.EditUnitsRecyclerAdapter
import com.jalrevel.storagegenie.data.DataManager

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Also serves as the DeleteListener for the unit rows, which report a row position through
 * onClick.
 */
class EditFacilityFragment : Fragment(), DeleteListener {
    /**
     * Filled in by the load coroutine in onActivityCreated; stays null when no facility is stored
     * under facilityId.
     */
    var tenantFacility: TenantFacility? = null
    var facilityId = -1
    /**
     * Starts with one blank TenantUnit so that a new facility shows one empty row; the load
     * replaces it with the stored units when there are any.
     */
    var unitList = mutableListOf(TenantUnit())
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: EditUnitsRecyclerAdapter
    private lateinit var receiver: BroadcastReceiver
    private var initialUnits: List<TenantUnit>? = null
    /**
     * Assigned only inside the load coroutine, so setAdapter and reloadUnitsAndKeypads must not
     * run before that load finishes.
     */
    lateinit var unitNumbers: MutableList<String>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_edit_facility, container, false)
        // The setup below runs only when both an activity and arguments are present; without
        // arguments the receiver is never built.
        activity?.also { mActivity ->
            arguments?.also {
                // Hides the host's toolbar, facility label and add button while editing; closeSelf
                // and onDestroy make the toolbar visible again.
                val header = mActivity.findViewById<View>(R.id.toolbarRef)
                header.visibility = View.GONE

                val facilityLabel = mActivity.findViewById<TextView>(R.id.tenantFacilityLabel)
                facilityLabel.visibility = View.GONE

                val btnAddNewFacility = mActivity.findViewById<TextView>(R.id.btn_add_new_facility)
                btnAddNewFacility.visibility = View.GONE
                // Reads the FACILITY_ID key that newInstance writes. It
                // stays -1 when the fragment has no arguments.
                facilityId = it.getInt(FACILITY_ID)
                // On BROADCAST_CLOSE_ADD_UNITS it pops this screen and calls facilityNotAvailable
                // on the fragment manager; it only hears broadcasts between onStart and onStop.
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        when(intent?.action) {
                            Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS -> {
                                closeSelf()
                                fragmentManager?.let { it.facilityNotAvailable(mActivity) }
                            }
                        }
                    }
                }
            }
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The network check runs once, after NETWORK_ALERT_DELAY, on the main thread's Handler.
        Handler().postDelayed({ activity?.let { it.showNoNetworkDialogIfNeeded(true) } }, Constants.NETWORK_ALERT_DELAY)
        linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).layoutManager = linearLayoutManager
        // Both coroutines use the Main dispatcher, so the database reads run on the main thread;
        // awaiting the inner one ensures tenantFacility and unitNumbers are set before setAdapter
        // uses them.
        GlobalScope.async(Dispatchers.Main) {
            val asyncLoad = GlobalScope.async(Dispatchers.Main) {
                // DB operations
                tenantFacility = StorageGenie.tenantDb.getTenantFacility(facilityId)
                unitNumbers = StorageGenie.seedDb.getUnitNums(facilityId)
            }
            asyncLoad.await()

            // A facility not saved yet keeps the one empty row that unitList was created with.
            tenantFacility?.let {
                it.tenantUnits?.let { list ->
                    unitList = list
                }
            }
            setAdapter()
            // The surname is filled in only after the load, so the field stays empty for a
            // facility that has no stored record.
            requireView().findViewById<EditText>(R.id.edit_facility_last_name_et).setText(tenantFacility?.lastName)
        }


        requireView().findViewById<Button>(R.id.edit_facility_btn_cancel).setOnClickListener {
            closeSelf()
        }

        requireView().findViewById<Button>(R.id.edit_facility_btn_done).setOnClickListener {
            // Read before anything is written, so facility holds the stored surname and units that
            // the checks below compare against.
            val facility = StorageGenie.tenantDb.getTenantFacility(facilityId)

            val lastName = requireView().findViewById<EditText>(R.id.edit_facility_last_name_et)
            if (lastName.text.isNotEmpty()) {

                val dbLastName = lastName.text.toString()

                val dbUnits = StorageGenie.tenantDb.getTenantUnitsForFacility(facilityId)
                // Ids of the units stored now, compared with the ids of the rows on screen to find
                // the rows the user removed.
                val dbIds = dbUnits.map { it.id }

                val newIds = adapter.adapterUnits.map { it.id }

                deleteUnitsIfNeeded(dbIds, newIds)

                val unitAccessCodes = adapter.adapterUnits.map { it.accessCode }
                val unitNumbers = adapter.adapterUnits.map { it.number }

                // Non-tenant mode needs an access code on every row; tenant mode also needs a unit
                // number on every row, and a blank or null value in either list stops the save
                // with a dialog.
                requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked.also {
                    if (it) {
                        if (unitAccessCodes.contains("") || unitAccessCodes.contains(null)) {
                            activity?.also { activity ->
                                showDialog(
                                    context = activity,
                                    title = getString(R.string.title_invalid_facility),
                                    msg = getString(R.string.msg_enter_valid_facility_non_tenant)
                                )
                            }
                            return@setOnClickListener
                        }
                    } else {
                        if (unitAccessCodes.contains("") || unitAccessCodes.contains(null) || unitNumbers.contains("") || unitNumbers.contains(null)) {
                            activity?.also { activity ->
                                showDialog(
                                    context = activity,
                                    title = getString(R.string.title_invalid_facility),
                                    msg = getString(R.string.msg_enter_valid_facility)
                                )
                            }
                            return@setOnClickListener
                        }
                    }
                }


                //units have already been saved, remove all of them
                facility?.tenantUnits?.let {
                    // Every unit stored under the facility is removed here, and the loop below
                    // inserts the rows again from the adapter.
                    val ids = it.map { it.id }.toMutableList()
                    if (ids.isNotEmpty()) {
                        StorageGenie.tenantDb.removeUnits(ids.toList())
                    }
                }


                // unitAccessCodes and unitNumbers were mapped from adapterUnits, so index i refers
                // to the same row in all three lists.
                for (i in 0 until adapter.adapterUnits.size) {
                    val code = unitAccessCodes[i]
                    val num = unitNumbers[i]

                    adapter.adapterUnits[i].also {
                        // Access history is cleared when a row matches no stored unit on id, code
                        // and number, or when the surname changed. For example, stored unit id 4
                        // with code "1234" and a row with id 4 and code "1235" finds no match, so
                        // the history and the timestamp key are removed.
                        if (dbUnits.none { u -> u.id == it.id && u.accessCode == code && u.number == num } || facility?.lastName != dbLastName) {
                            activity?.also {
                                it.getSharedPreferences().edit().remove("accessHistoryTimestamp").apply()
                                StorageGenie.tenantDb.removeAccessHistory()
                            }
                        }
                    }


                    // Looks up the unit number among the facility's known units; a null number is
                    // looked up as an empty string.
                    val unit = StorageGenie.seedDb.getUnit(facilityId, num ?: "")
                    //Only save units with a known unit number, unless non-tenant
                    if (unit != null || requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked) {


                        //link to the matching unit, if any
                        unit?.also {
                            // A found unit links the row through associatedUnitId, and 0 marks a
                            // row with no known unit.
                            adapter.adapterUnits[i].associatedUnitId = it.id
                        } ?: adapter.adapterUnits[i].also {
                            it.associatedUnitId = 0 //non tenant option
                        }

                        adapter.adapterUnits[i].also {
                            it.number = num
                            it.accessCode = code
                            it.createdDate = Date().toString()
                            it.unitFacilityId = facilityId
                        }

                        // Add the unit entered by the user to the database
                        StorageGenie.tenantDb.insertUnit(adapter.adapterUnits[i])
                    }

                }

                // The facility is written with the entered surname, an empty third field and the
                // current date; automaticOpen and preferenceUpdated carry over from the stored
                // record, defaulting to false when none exists.
                StorageGenie.tenantDb.insertFacility(
                    TenantFacility(
                        facilityId,
                        dbLastName,
                        "",
                        Date().toString(),
                        facility?.automaticOpen ?: false,
                        facility?.preferenceUpdated ?: false,
                        requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked
                    )
                )

                // Saving does not close the screen itself; loadRestrictions calls closeSelf when
                // its work ends or when offline.
                loadRestrictions()
            } else {
                activity?.also { activity ->
                    showDialog(
                        context = activity,
                        title = getString(R.string.title_missing_last_name),
                        msg = getString(R.string.msg_enter_last_name)
                    )
                }
            }
        }

        requireView().findViewById<TextView>(R.id.edit_facility_btn_add_unit).setOnClickListener {
            addUnit()
        }

        requireView().findViewById<TextView>(R.id.btn_delete_facility).setOnClickListener {
            val button = requireView().findViewById<TextView>(R.id.btn_delete_facility)
            button.fade()
            // The button fades first, and the confirmation dialog opens 47 ms later.
            Handler().postDelayed({ deleteFacility() }, 47)
        }

        requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).setOnClickListener {
            tenantSwitchTapped()
        }

        // Reads the stored flag in a synchronous call on the main thread. Setting isChecked from
        // code does not fire the click listener above, so tenantSwitchTapped is not triggered
        // here.
        StorageGenie.tenantDb.getTenantFacility(facilityId).also {
            requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked = it?.nonTenant ?: false
        }

        // Non-tenant facilities keep a single row, so the add button is shown only in tenant mode.
        if (requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked) {
            requireView().findViewById<TextView>(R.id.edit_facility_btn_add_unit).visibility = View.GONE

        } else {
            requireView().findViewById<TextView>(R.id.edit_facility_btn_add_unit).visibility = View.VISIBLE
        }

    }

    /**
     * Hides the remove button of the row at position; findViewHolderForAdapterPosition gives null
     * when that row has no laid-out view, and then nothing changes.
     */
    override fun onClick(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view)
            .findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageButton>(R.id.btn_remove_unit)?.visibility = View.INVISIBLE
    }

    // LIFECYCLE HELPERS
    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so the two calls stay paired across each
        // start and stop.
        activity?.registerReceiver(receiver, IntentFilter(Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS))
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the same header state as closeSelf, so leaving by any route shows the toolbar
        // again.
        activity?.findViewById<TextView>(R.id.toolbarTitle)?.setText("Keypad access".uppercase())
        activity?.findViewById<View>(R.id.toolbarRef)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.visibility = View.GONE
        view?.let { it.hideKeyboard() }
    }

    /**
     * Refills the existing unitNumbers list instead of assigning a new one, then tells the adapter
     * that all rows changed.
     */
    fun reloadUnitsAndKeypads(facilityId: Int) {
        unitNumbers.clear()
        unitNumbers.addAll(StorageGenie.seedDb.getUnitNums(facilityId))
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds a new adapter from the switch's current state, unitList and unitNumbers. It then sets
     * the offscreen view cache to the row count at that moment.
     */
    fun setAdapter() {
        activity?.also {
            adapter = EditUnitsRecyclerAdapter(it, requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked, unitList, unitNumbers, this)
            requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).adapter = adapter

            requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).setItemViewCacheSize(adapter.itemCount)
        }
    }


    private fun addUnit() {
        // Clears the recycled views and grows the cache before the blank unit is appended;
        // notifyItemInserted then reports the new last position.
        requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).recycledViewPool.clear()
        requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).setItemViewCacheSize(adapter.itemCount)
        unitList.add(TenantUnit())
        //If there were no units added, the "X" btn is hidden at position 0, reveal it
        if (unitList.size == 2) {
            requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageButton>(R.id.btn_remove_unit)?.visibility = View.VISIBLE
        }
        adapter.notifyItemInserted(adapter.itemCount - 1)

    }

    /**
     * The click has already flipped the switch. Turning non-tenant on asks first: OK applies the
     * change and Cancel flips the switch back. Turning it off applies the change at once. The
     * dialog shows only when the activity is not finishing, and the positive button is coloured
     * after show because getButton needs the shown dialog.
     */
    private fun tenantSwitchTapped() {
        if (requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked) {
            AlertDialog.Builder(activity).apply {
                setTitle("Non-Tenant")
                setMessage("This will remove any saved units and entry codes.")
                setPositiveButton("OK") { dialog, which ->
                    GlobalScope.async(Dispatchers.Main) {
                        GlobalScope.async(Dispatchers.Main) {
                            tenantSwitchToggled()
                        }
                    }
                }
                setNegativeButton("Cancel") { dialog, which ->
                    GlobalScope.async(Dispatchers.Main) {
                        GlobalScope.async(Dispatchers.Main) {
                            requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked = !requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked

                        }
                    }
                }
            }.create().apply {
                //All good unless the activity is being destroyed
                activity?.let {
                    if (!it.isFinishing) {
                        show()
                        getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                            ContextCompat.getColor(it, R.color.red)
                        )
                    }
                }

            }
        } else {
            tenantSwitchToggled()
        }
    }

    /**
     * Non-tenant mode keeps only the first unit object, with its code, number and link cleared, so
     * its id survives into the next Done. Tenant mode rebuilds the adapter on the current list.
     * Both paths swap the label text and the add button's visibility.
     */
    fun tenantSwitchToggled() {
        if (requireView().findViewById<Switch>(R.id.edit_non_tenant_switch).isChecked) {
            requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).recycledViewPool.clear()
            requireView().findViewById<RecyclerView>(R.id.edit_facility_recycler_view).setItemViewCacheSize(adapter.itemCount)
            // The first unit is taken before the list is cleared and then added back, leaving
            // exactly one row.
            unitList.first().also {
                it.accessCode = null
                it.number = null
                it.associatedUnitId = 0
                unitList.clear()
                unitList.add(it)
            }
            setAdapter()

            requireView().findViewById<TextView>(R.id.edit_enter_storage_units_label).text = "ENTER ENTRY CODE"
            requireView().findViewById<TextView>(R.id.edit_facility_btn_add_unit).visibility = View.GONE
        } else {
            setAdapter()
            requireView().findViewById<TextView>(R.id.edit_enter_storage_units_label).text = "ENTER ALL STORAGE UNITS"
            requireView().findViewById<TextView>(R.id.edit_facility_btn_add_unit).visibility = View.VISIBLE
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes the stored units whose ids are no longer among the current rows. For example,
     * initial [3, 5, 8] and current [3, 8, null] give the set {5}, so only unit 5 is removed; new
     * rows with null ids remove nothing.
     */
    private fun deleteUnitsIfNeeded(initialIds: List<Int?>, currentIds: List<Int?>) {
        Log.d("Initial units", initialIds.toString())
        Log.d("Current units", currentIds.toString())
        val remove = initialIds.subtract(currentIds)
        if (remove.isNotEmpty()) {
            Log.d("Removing units", remove.toString())
            StorageGenie.tenantDb.apply {
                removeUnits(remove.toList())
            }
        }
    }

    /**
     * Shows a progress dialog. When online, it awaits DataManager.loadFacility, then refills the
     * unit numbers on the UI thread and dismisses the dialog; when offline, it only dismisses the
     * dialog.
     */
    private fun fetchFacility(facilityId: Int) {
        activity?.also { context ->
            val progress = showProgressDialog(context, "Loading Units")
            if (context.getNetworkAccessible()) {
                GlobalScope.async(Dispatchers.Main) {
                    val asyncLoad = DataManager.loadFacility(context, facilityId)
                    asyncLoad.await()
                    context.runOnUiThread {
                        reloadUnitsAndKeypads(facilityId)
                        progress.dismiss()
                    }
                    Log.d(javaClass.name, "\$\$ Facility Sync complete \$\$")
                }
            } else {
                progress.dismiss()
            }
        }
    }

    /**
     * Returns at once without an activity. Delete removes the facility in the database and waits
     * for that to finish, then pops this screen and puts the facilities list in the host
     * container. commitAllowingStateLoss lets the commit go ahead even after the activity state is
     * saved. Cancel does nothing.
     */
    fun deleteFacility() {
        activity ?: return
        AlertDialog.Builder(activity).apply {
            setTitle("Delete Facility")
            setMessage("Are you sure you want to delete this facility?")
            setPositiveButton("Delete") { dialog, which ->
                GlobalScope.async(Dispatchers.Main) {
                    GlobalScope.async(Dispatchers.Main) {
                        StorageGenie.tenantDb.removeFacility(facilityId)
                    }.await()
                    closeSelf()
                    fragmentManager?.beginTransaction()
                        ?.replace(
                            R.id.entry_activity_host,
                            TenantFacilitiesFragment.newInstance(), MainActivity.TENANT_FACILITIES_TAG
                        )
                        // The deleted facility's keypad goes too; its onDestroy shows the list
                        // header and hides the settings button.
                        ?.also { ft -> fragmentManager?.findFragmentByTag(MainActivity.KEYPAD_TAG)?.let { ft.remove(it) } }
                        ?.commitAllowingStateLoss()
                }
            }
            setNegativeButton("Cancel") { dialog, which ->

            }
        }.create().apply {
            //All good unless the activity is being destroyed
            activity?.let {
                if (!it.isFinishing) {
                    show()
                    getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(it, R.color.red)
                    )
                }
            }

        }
    }

    fun closeSelf() {
        // Pops the back stack, restores the header and hides the keyboard, then broadcasts
        // BROADCAST_UPDATE_UI with reloadUnits set to true so listeners can refresh.
        fragmentManager?.popBackStack()
        activity?.findViewById<TextView>(R.id.toolbarTitle)?.setText("Keypad access".uppercase())
        activity?.findViewById<View>(R.id.toolbarRef)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.visibility = View.GONE
        view?.let { it.hideKeyboard() }
        val intent = Intent(Constants.ACTION.BROADCAST_UPDATE_UI)
        intent.putExtra("reloadUnits", true)
        activity?.sendBroadcast(intent)
    }

    /**
     * Reads the facility again after Done has written it. It then loads restrictions for each
     * stored unit and replaces the facility's stored restricted keypads with the collected list
     * before closing. When offline it closes at once, without loading.
     */
    private fun loadRestrictions() {
        activity?.also { context ->
            val progress = showProgressDialog(context, "Loading Access Profile...")
            if (context.getNetworkAccessible()) {
                val tenantFacility = StorageGenie.tenantDb.getTenantFacility(facilityId)
                val units = tenantFacility?.tenantUnits
                tenantFacility?.also { facility ->
                    if (units != null && context.getNetworkAccessible()) {
                        // The list is reset before the loads begin, and each loadRestrictions call
                        // collects into it.
                        DataManager.restrictedKeypads = mutableListOf()
                        var count = 0

                        // launch with no dispatcher runs on Dispatchers.Default, which is why the
                        // UI work below goes through runOnUiThread.
                        GlobalScope.launch {
                            // With no unit stored there is nothing to load: the screen closes.
                            if (units.isEmpty()) context.runOnUiThread { closeSelf(); progress.dismiss() }
                            units.forEach {
                                val asyncLoad = DataManager.loadRestrictions(
                                    context,
                                    facilityId,
                                    it.accessCode,
                                    facility.lastName,
                                    it.associatedUnitId
                                )
                                asyncLoad.await()
                                // The loads are awaited one after another, so count reaches
                                // units.size only after the last load; with 3 units the database
                                // write happens when count becomes 3.
                                count++
                                if (count >= units.size) {
                                    context.runOnUiThread {
                                        // Old keypads for the facility are removed before the new
                                        // list is inserted, so the stored set matches this load
                                        // only.
                                        StorageGenie.tenantDb.removeRestrictedKeypads(facilityId)
                                        StorageGenie.tenantDb.insertRestrictedKeypads(
                                            DataManager.restrictedKeypads, facilityId
                                        )
                                        Log.d(javaClass.name, "\$\$ Facility restrictions load complete \$\$")
                                        closeSelf()
                                        progress.dismiss()
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                context.runOnUiThread {
                    closeSelf()
                    progress.dismiss()
                }
            }
        }
    }

    companion object {
        const val FACILITY_ID = "facilityId"
        /**
         * Stores the id in the arguments under FACILITY_ID, which onCreateView reads back.
         */
        fun newInstance(facilityId: Int) =
            EditFacilityFragment().apply {
                arguments = Bundle().apply {
                    putInt(FACILITY_ID, facilityId)
                }
            }
    }



}
