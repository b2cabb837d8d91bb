package com.jalrevel.storagegenie

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.adapters.DeviceAdapter
import com.jalrevel.storagegenie.adapters.DeviceItem

import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.altbeacon.beacon.Beacon
import org.jetbrains.anko.browse

/**
 * Keypad screen for one tenant facility. It opens the gate through the keypad service or through
 * Bluetooth accessories, depending on StorageGenie.connectionType, and while resumed it reacts to
 * three app-local broadcasts.
 */
class KeypadFragment : Fragment(), DeviceAdapter.OnItemClickListener {

    private lateinit var receiver: BroadcastReceiver
    private lateinit var recyclerView: RecyclerView

    private var colorWhite: Int = 0
    private var colorGreen: Int = 0

    private lateinit var codes: List<String>

    private var tenantFacilityId: Int = -1
    private var facility: Facility? = null
    private var dialog: AlertDialog? = null

    var inRangeBeaconsCopy: List<Beacon> = mutableListOf()

    private lateinit var deviceAdapter: DeviceAdapter
    var devices: List<DeviceItem> = mutableListOf()

    companion object {

        const val PHONE_PERMISSION = Manifest.permission.CALL_PHONE

        // The id is stored under "facilityId", which onActivityCreated reads back.
        fun newInstance(tenantFacilityId: Int): KeypadFragment {
            val fragment =
                KeypadFragment()
            val args = Bundle()

            args.putInt("facilityId", tenantFacilityId)

            fragment.arguments = args
            return fragment
        }
    }

    fun Fragment.sendEmail(
        email: String, subject: String = "",
        text: String = ""
    ) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
            // recipient goes in EXTRA_EMAIL instead of the URI.
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            // Empty subject or text is left out, not sent as an empty extra.
            if (subject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_keypad, container, false)
        activity?.let {
            colorWhite = ContextCompat.getColor(it, android.R.color.white)
            colorGreen = ContextCompat.getColor(it, R.color.green)
            if (!permissionGranted(it, PHONE_PERMISSION)) {
                setPermissionRequestOpen(true)
                it.requestPermissions(arrayOf(PHONE_PERMISSION), 1)
            }
            recyclerView = view.findViewById(R.id.deviceList)
            recyclerView.layoutManager = LinearLayoutManager(context)
            devices = arrayListOf()
            deviceAdapter = DeviceAdapter(devices)
            deviceAdapter.setOnItemClickListener(this)
            recyclerView.adapter = deviceAdapter
        }


        return view
    }

    /**
     * Logs the lateinit codes, so it relies on onActivityCreated having assigned them.
     */
    override fun onItemClick(deviceItem: DeviceItem) {
        Log.d("Storage Genie", "${deviceItem.name}")
        Log.d("Storage Genie", codes.toString())
        openGateForDeviceItem(deviceItem)
    }

    /**
     * Targets the keypad of the tapped beacon, with -1 used when the item has no beacon. Unlike
     * openGate, this path does not check keypadStatus or the restricted list before sending OPEN.
     */
    private fun openGateForDeviceItem(deviceItem: DeviceItem) {
        activity?.let {
            // -1 is passed when the item carries no beacon. A null access point leads to the
            // keypad-not-found dialog at the end.
            val keypadItem = StorageGenie.seedDb.getAccessPoint(deviceItem.beacon?.getKeypadId() ?: -1)
            if (keypadItem != null) {

                GlobalScope.async(Dispatchers.Main) {

                    colorRed = it.getColorInt(R.color.red)

                    when (StorageGenie.connectionType) {
                        StorageGenie.ConnectionTypeOptions.ETHERNET -> {
                            try {
                                val result: String

                                val encodePass = keypadItem.connection?.encode()

                                if (encodePass != null) {

                                    result =
                                        KeypadService(encodePass).execute(
                                            Action.OPEN,
                                            this@KeypadFragment
                                        )

                                    if (StorageGenie.failedAttempts == 3) {
                                        Support.crashlytics?.setCustomKey("isLoggedIn", "Yes")
                                    }

                                    // Any earlier failed attempt marks the user "Yes", and zero
                                    // failed attempts marks "No". The value goes to the crash
                                    // reporter key and into the error log below.
                                    Support.isLoggedIn = if (StorageGenie.failedAttempts > 0) {
                                        Support.crashlytics?.setCustomKey("isLoggedIn", "Yes")
                                        "Yes"
                                    } else {
                                        Support.crashlytics?.setCustomKey("isLoggedIn", "No")
                                        "No"
                                    }

                                    StorageGenie.addErrorLog(
                                        "isLoggedIn",
                                        keypadItem.name ?: "",
                                        Support.isLoggedIn,
                                        facility
                                    )

                                    // Success is recognised only by an exact match with the
                                    // MSG_DOOR_OPENED string resource. Any other text returned by
                                    // the keypad service is shown to the user as the error
                                    // message.
                                    if (result == getString(R.string.MSG_DOOR_OPENED)) {
                                        StorageGenie.keypadStatus =
                                            StorageGenie.KeypadStatusOptions.CONNECTED

                                        processKeypadMessages(this@KeypadFragment)
                                    } else {
                                        dialog?.dismiss()
                                        if (context != null)
                                            showDialog(
                                                it,
                                                StorageGenie.getApplicationName(context!!),
                                                result
                                            )
                                    }
                                } else {
                                    dialog?.dismiss()

                                    val error = "Keypad Not Found"
                                    StorageGenie.addErrorLog(
                                        error,
                                        keypadItem.name ?: "",
                                        "",
                                        facility
                                    )

                                    showDialog(
                                        it,
                                        context?.let { ctx -> StorageGenie.getApplicationName(ctx) }.orEmpty(),
                                        error
                                    )
                                }
                            } catch (se: SocketTimeoutException) {
                                dialog?.dismiss()
                                Support.crashlytics?.recordException(se)

                                StorageGenie.addErrorLog(
                                    se.message.orEmpty(),
                                    keypadItem.name ?: "",
                                    "",
                                    facility
                                )

                                if (context != null) showDialog(
                                    it,
                                    StorageGenie.getApplicationName(context!!),
                                    se.message
                                )
                            } catch (e: Exception) {
                                dialog?.dismiss()
                                Support.crashlytics?.recordException(e)

                                StorageGenie.addErrorLog(
                                    e.message.orEmpty(),
                                    keypadItem.name ?: "",
                                    "",
                                    facility
                                )

                                if (context != null) showDialog(
                                    it,
                                    StorageGenie.getApplicationName(context!!),
                                    e.message
                                )
                            }
                        }
                        StorageGenie.ConnectionTypeOptions.BLUETOOTH -> {

                            if (StorageGenie.requestBluetoothEnabled == true) {
                                showEnableBluetoothDialog()
                                // Leaves the coroutine without sending OPEN. The user has to
                                // enable Bluetooth and tap again.
                                return@async
                            }

                            requestPermissions()

                            try {

                                try {
                                    val result = Accessories().execute(action = Action.OPEN)
                                    // A null or empty result means no accessory answered. It is
                                    // logged and both accessory flags are cleared.
                                    if (result.isNullOrEmpty()) {

                                        dialog?.setMessage("Accessories Not Found")
                                        val error = "Accessories Not Found"
                                        StorageGenie.addErrorLog(
                                            error,
                                            keypadItem.name ?: "",
                                            "",
                                            facility
                                        )

                                        Log.d("Storage Genie", error)

                                        setAccessoriesConnected(false)
                                        setAccessoriesFound(false)
                                    } else {
                                        if (result == getString(R.string.MSG_DOOR_OPENED)) {
                                            StorageGenie.keypadStatus =
                                                StorageGenie.KeypadStatusOptions.CONNECTED
                                            dialog?.setMessage(getString(R.string.MSG_DOOR_OPENED))

                                            processKeypadMessages(this@KeypadFragment)
                                        }
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    StorageGenie.addErrorLog(
                                        e.message.orEmpty(),
                                        keypadItem.name ?: "",
                                        "",
                                        facility
                                    )
                                }



                            } catch (e: Exception) {
                                e.printStackTrace()
                                StorageGenie.addErrorLog(
                                    e.message.orEmpty(),
                                    keypadItem.name ?: "",
                                    "",
                                    facility
                                )

                            } finally {
                                // Runs after success, failure and exceptions alike. The dialog
                                // stays up only when the keypad reached CONNECTED, and it then
                                // shows the door-opened message set above. A non-empty result
                                // other than that message is closed here without being shown.
                                if (StorageGenie.keypadStatus != StorageGenie.KeypadStatusOptions.CONNECTED) {
                                    dialog?.dismiss()
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            } else {
                dialog?.dismiss()
                if (context != null) {
                    showDialog(
                        it,
                        StorageGenie.getApplicationName(context!!),
                        getString(R.string.msg_keypad_not_found)
                    )
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity ?: return

        activity?.let { activity ->
            if (arguments != null) {
                requireActivity().findViewById<TextView>(R.id.toolbarTitle).text =
                    "Keypad Access".uppercase()
                requireActivity().findViewById<ImageButton>(R.id.btn_settings).show()
                requireActivity().findViewById<TextView>(R.id.tenantFacilityLabel).visibility = View.GONE
                requireActivity().findViewById<TextView>(R.id.btn_add_new_facility).visibility = View.GONE
                // A leftover "editFacility" fragment is removed. commitAllowingStateLoss avoids an
                // exception if the activity state has already been saved.
                if (fragmentManager?.findFragmentByTag("editFacility") != null) {
                    fragmentManager?.let {
                        val fragment = it.findFragmentByTag("editFacility")
                        if (fragment != null) {
                            it.beginTransaction().remove(fragment).commitAllowingStateLoss()
                        }
                    }
                }
                // getInt returns 0 when the key is absent. The key must match the one written in
                // newInstance.
                tenantFacilityId = arguments!!.getInt("facilityId")

                Log.d(javaClass.name, "Creating")

                facility = StorageGenie.seedDb.getFacility(tenantFacilityId)

                // This is the only assignment of the lateinit codes. onItemClick reads it, so it
                // must not run before this point.
                codes =
                    StorageGenie.tenantDb.getTenantUnitsForFacility(tenantFacilityId).map { it.accessCode }

                requireView().findViewById<TextView>(R.id.keypadFacilityNameTv).text =
                    facility?.name

                requireView().findViewById<TextView>(R.id.keypadFacilityAddressTv).text =
                    facility?.getAddress()

                // isAllowed gates both the initial button state and the hide step in the updateUI
                // branch. The button is enabled only when the result is true, the device is in
                // range, and the nearby facility matches.
                val isAllowed: Boolean =
                    StorageGenie.tenantDb.isInRestrictedList(
                        activity.getSharedPreferences().getNearbyKeypad(),
                        facility?.id
                    )

                if (!isAllowed) {
                    requireView().findViewById<Button>(R.id.btn_open).toggle(false)
                } else {
                    requireView().findViewById<Button>(R.id.btn_open)
                        .toggle(StorageGenie.inRange && getFacilityIsNearby())
                }
                // The button is hidden regardless of the enable state just computed. That state
                // still applies if a later step shows the button.
                requireView().findViewById<Button>(R.id.btn_open).visibility = View.GONE
                if (activity.getNetworkAccessible()) {
                    val updatingDialog = showProgressDialog(activity, "Updating Units...")
                    GlobalScope.async(Dispatchers.Main) {
                        getAllNetworkData()
                        // Both deletes run after getAllNetworkData, so they act on the refreshed
                        // units. The progress dialog is dismissed only after all three steps. A
                        // missing facility passes -1.
                        StorageGenie.tenantDb.deleteUnitsNotExistingForTenant(StorageGenie.tenantDb.getTenantUnitsForFacility(facility?.id ?: -1))
                        StorageGenie.tenantDb.deleteTenantReferencesWIthNullUnits(facility?.id ?: -1)
                        updatingDialog.dismiss()
                    }
                }
                // The receiver is only assigned here, inside the arguments != null block. onResume
                // registers it, so the fragment must be created with arguments, as newInstance
                // does.
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        when (intent.action) {
                            "com.jalrevel.storagegenie.updateUI" -> {
                                processKeypadMessages(this@KeypadFragment)

                                if (StorageGenie.inRange && !beacons.isNullOrEmpty() && StorageGenie.keypadStatus == StorageGenie.KeypadStatusOptions.AVAILABLE) {
                                    if (agreeToTerms == true && attempts <= 0) {
                                        // The agreement flag is cleared before openGate runs. This
                                        // branch requires it to be true, so a later updateUI
                                        // broadcast does not trigger a second automatic open until
                                        // the flag is set again.
                                        setAgreeToTerms(false)
                                        if (getFacilityIsNearby()) {
                                            if (isAllowed) {
                                                requireView().findViewById<Button>(R.id.btn_open)
                                                    .visibility = View.GONE
                                            }
                                            dialog = showPleaseWaitDialog(
                                                activity,
                                                pleaseWaitText,
                                                true
                                            )
                                            openGate()
                                        }
                                    }
                                }
                            }
                            "com.jalrevel.storagegenie.keypadResult" -> dialog?.setMessage(intent.getStringExtra("dialogMsg"))
                            "com.jalrevel.storagegenie.closeAddedUnits" -> {
                                activity.getSharedPreferences()?.getFacilityHasNearby()
                                val unitId =
                                    activity.getSharedPreferences()?.getNearbyFacility()
                                // Acts only when the saved nearby facility is the one this screen
                                // shows. Broadcasts about other facilities are ignored.
                                if (tenantFacilityId == unitId) {
                                    setFacilityHasNearby(true)
                                    requireView().findViewById<Button>(R.id.btn_open).hide()
                                    getKeypadsForFacility(facility)
                                    // With no beacons left, inRange is cleared. The updateUI
                                    // branch requires inRange, so no automatic open can start from
                                    // it.
                                    if (beacons.isEmpty()) StorageGenie.inRange = false
                                    if (activity.isReallyIdle()) scanForBeacons()
                                }
                            }
                            else -> {

                            }
                        }
                    }
                }
                // Handler() binds to the current thread's looper, which is the main thread here.
                // Every button action below runs 300 ms after the tap.
                val handler = Handler()
                requireView().findViewById<Button>(R.id.btn_open)
                    .setOnClickListener {
                        setAgreeToTerms(true)
                        setDoorOpenNumberOfAttempts(1)
                        openGate()
                    }
                requireView().findViewById<TextView>(R.id.btn_call)
                    .setOnClickListener {
                        handler.postDelayed({
                            // An empty number makes call do nothing, because it checks
                            // isNullOrEmpty.
                            call(facility?.phoneNumber ?: "")
                        }, 300)
                    }
                requireView().findViewById<TextView>(R.id.btn_history)
                    .setOnClickListener {
                        handler.postDelayed({
                            activity.supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right
                            ).replace(R.id.parentLayout, ActionLists.newInstance(tenantFacilityId))
                                .addToBackStack(KeypadFragment.javaClass.simpleName)
                                .commit()
                        }, 300)
                    }
                requireView().findViewById<TextView>(R.id.btn_email)
                    .setOnClickListener {
                        // The non-empty fallback lets the one-parameter sendEmail below proceed. A
                        // null facility email would otherwise send nothing.
                        handler.postDelayed({ sendEmail(facility?.email ?: "noemail.com") }, 300)
                    }
                requireView().findViewById<TextView>(R.id.btn_edit_facility)
                    .setOnClickListener {
                        handler.postDelayed({
                            activity.supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right
                            )
                                .replace(
                                    R.id.parentLayout,
                                    EditFacility.newInstance(tenantFacilityId)
                                )
                                .addToBackStack(KeypadFragment.javaClass.simpleName)
                                .commit()
                        }, 300)
                    }
                requireView().findViewById<TextView>(R.id.btn_payments)
                    .setOnClickListener {
                        handler.postDelayed({ loadPaymentUrl(facility?.getPaymentUrl() ?: "") }, 300)
                    }
                requireView().findViewById<TextView>(R.id.btn_facility_list).setOnClickListener {
                    handler.postDelayed({
                        activity.getSharedPreferences()?.getFacilityHasNearby()
                        setFacilityHasNearby(false)
                        activity.supportFragmentManager.beginTransaction().setCustomAnimations(
                            R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right
                        ).replace(R.id.parentLayout, LocationsFragment.newInstance())
                            .commit()
                    }, 300)
                }
                requireView().findViewById<TextView>(R.id.keypadFacilityAddressTv)
                    .setOnClickListener {
                        handler.postDelayed({
                            val mapIntent = Intent(
                                Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${facility?.name}")
                            )
                            startActivity(mapIntent)
                        }, 300)
                    }
                activity.findViewById<ImageButton>(R.id.btn_settings).setOnClickListener {
                    handler.postDelayed({ SettingsDialogFragment.newInstance().show(activity.supportFragmentManager, "settings") }, 300)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        activity ?: return

        // Shows the header views that onResume and onActivityCreated hid, and hides the settings
        // button this screen showed.
        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.show()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.show()
        activity?.findViewById<ImageButton>(R.id.btn_settings)?.hide()

    }

    override fun onResume() {
        super.onResume()

        activity ?: return

        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.hide()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.hide()

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.jalrevel.storagegenie.updateUI")
        intentFilter.addAction("com.jalrevel.storagegenie.keypadResult")
        intentFilter.addAction("com.jalrevel.storagegenie.closeAddedUnits")
        activity?.let {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. onStop
            // unregisters the receiver.
            ContextCompat.registerReceiver(it, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private fun reloadKeypadInfo() {
        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.hide()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.hide()

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.jalrevel.storagegenie.updateUI")
        intentFilter.addAction("com.jalrevel.storagegenie.keypadResult")
        intentFilter.addAction("com.jalrevel.storagegenie.closeAddedUnits")
        activity?.let {
            ContextCompat.registerReceiver(it, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onStop() {
        super.onStop()

        activity ?: return

        // unregisterReceiver throws IllegalArgumentException when the receiver is not currently
        // registered. That case is logged rather than allowed to crash onStop.
        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(javaClass.name, "Receiver Not Registered")
        }
    }

    private fun openGate() {
        activity?.let { activity ->

            if (StorageGenie.keypadStatus != StorageGenie.KeypadStatusOptions.AVAILABLE) return

            // The return value of isInRestrictedList is used as permission: false stops the open.
            // onActivityCreated reads the same call as isAllowed.
            if (!StorageGenie.tenantDb.isInRestrictedList(
                    activity.getSharedPreferences().getNearbyKeypad(),
                    facility?.id
                )
            ) {
                return
            }

            // The keypad is looked up by the id saved as the nearby keypad. isActive records
            // whether one was found.
            val keypadItem = StorageGenie.seedDb.getAccessPoint(activity.getSharedPreferences().getNearbyKeypad())

            val isActive = keypadItem != null

            GlobalScope.async(Dispatchers.Main) {

                colorRed = activity.getColorInt(R.color.red)

                when (StorageGenie.connectionType) {
                    // Kotlin's when takes the first branch whose value equals the subject, and
                    // this branch's value is computed at run time. With an access point, an
                    // ETHERNET connection type lands here and uses the keypad's connection.
                    // Without one, a BLUETOOTH connection type lands here and uses the facility's
                    // connection. So the BLUETOOTH branch below is reached only when an access
                    // point exists.
                    if (isActive) StorageGenie.ConnectionTypeOptions.ETHERNET else StorageGenie.ConnectionTypeOptions.BLUETOOTH -> {
                        try {
                            var result: String

                            Log.d("Storage Genie", "${facility?.name}")

                            // The connection comes from the access point when there is one,
                            // otherwise from the facility. A null connection falls through to
                            // "Keypad Not Found".
                            val encodePass =
                                if (isActive) keypadItem?.getConnection()?.encode() else facility?.getConnection()?.encode()

                            if (encodePass != null) {

                                result = if (isActive) {
                                    KeypadService(encodePass).execute(
                                        Action.OPEN,
                                        this@KeypadFragment
                                    )
                                } else {
                                    // Without an access point the fragment is not passed to the
                                    // keypad service, only the facility's encoded connection.
                                    KeypadService(encodePass).execute(Action.OPEN)
                                }

                                if (StorageGenie.failedAttempts == 3) {
                                    Support.crashlytics?.setCustomKey("isLoggedIn", "Yes")
                                }

                                Support.isLoggedIn = if (StorageGenie.failedAttempts > 0) {
                                    Support.crashlytics?.setCustomKey("isLoggedIn", "Yes")
                                    "Yes"
                                } else {
                                    Support.crashlytics?.setCustomKey("isLoggedIn", "No")
                                    "No"
                                }

                                // The error log is written only while the fragment still has a
                                // context.
                                context?.let {
                                    StorageGenie.addErrorLog(
                                        "isLoggedIn",
                                        if (isActive) keypadItem?.name
                                            ?: "" else facility?.name ?: "",
                                        Support.isLoggedIn,
                                        facility
                                    )
                                }

                                // Only the exact MSG_DOOR_OPENED text counts as success. Any other
                                // result string is shown in a dialog.
                                if (result == getString(R.string.MSG_DOOR_OPENED)) {
                                    StorageGenie.keypadStatus = StorageGenie.KeypadStatusOptions.CONNECTED

                                    processKeypadMessages(this@KeypadFragment)
                                } else {
                                    dialog?.dismiss()
                                    if (context != null) {
                                        showDialog(
                                            activity,
                                            StorageGenie.getApplicationName(context!!),
                                            result
                                        )
                                    }
                                }
                            } else {
                                dialog?.dismiss()
                                val error = "Keypad Not Found"
                                context?.let {
                                    StorageGenie.addErrorLog(
                                        error,
                                        if (isActive) keypadItem?.name
                                            ?: "" else facility?.name ?: "",
                                        "",
                                        facility
                                    )
                                }
                                // An empty title is used when the fragment is no longer attached.
                                showDialog(activity, context?.let { StorageGenie.getApplicationName(it) } ?: "", error)
                            }
                        } catch (se: SocketTimeoutException) {
                            dialog?.dismiss()
                            Support.crashlytics?.recordException(se)
                            context?.let {
                                StorageGenie.addErrorLog(
                                    se.message ?: "",
                                    if (isActive) keypadItem?.name
                                        ?: "" else facility?.name ?: "",
                                    "",
                                    facility
                                )
                            }

                            if (context != null) {
                                showDialog(
                                    activity,
                                    StorageGenie.getApplicationName(context!!),
                                    se.message
                                )
                            }
                        } catch (e: Exception) {
                            dialog?.dismiss()
                            Support.crashlytics?.recordException(e)
                            context?.let {
                                StorageGenie.addErrorLog(
                                    e.message ?: "",
                                    if (isActive) keypadItem?.name
                                        ?: "" else facility?.name ?: "",
                                    "",
                                    facility
                                )
                            }

                            if (context != null) {
                                showDialog(activity, StorageGenie.getApplicationName(context!!), e.message)
                            }
                        }
                    }
                    StorageGenie.ConnectionTypeOptions.BLUETOOTH -> {

                        // Nothing is sent while Bluetooth still needs enabling. The dialog offers
                        // the settings screen instead.
                        if (StorageGenie.requestBluetoothEnabled == true) {
                            showEnableBluetoothDialog()
                            return@async
                        }

                        requestPermissions()

                        try {
                            val result = Accessories().execute(Action.OPEN)

                            // A null or empty result is treated as no accessory found. The flags
                            // are reset and the dialog text is replaced.
                            if (result.isNullOrEmpty()) {
                                val error = "Accessories Not Found"
                                context?.let {
                                    StorageGenie.addErrorLog(
                                        error,
                                        keypadItem?.name ?: "",
                                        "",
                                        facility
                                    )
                                }

                                Log.d("Storage Genie", error)

                                setAccessoriesConnected(false)
                                setAccessoriesFound(false)

                                dialog?.setMessage("Accessories Not Found")
                            } else {
                                if (result == getString(R.string.MSG_DOOR_OPENED)) {
                                    StorageGenie.keypadStatus = StorageGenie.KeypadStatusOptions.CONNECTED
                                    dialog?.setMessage(getString(R.string.MSG_DOOR_OPENED))

                                    processKeypadMessages(this@KeypadFragment)
                                }
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            context?.let {
                                StorageGenie.addErrorLog(
                                    e.message ?: "",
                                    keypadItem?.name ?: "",
                                    "",
                                    facility
                                )
                            }
                        } finally {
                            // The same rule as the item-click path applies. On CONNECTED the
                            // dialog stays with the success message; every other outcome,
                            // including an exception, closes it.
                            if (StorageGenie.keypadStatus != StorageGenie.KeypadStatusOptions.CONNECTED) {
                                dialog?.dismiss()
                            }
                        }
                    }
                    StorageGenie.ConnectionTypeOptions.WIFI -> {
                        // Opening over Wi-Fi is not supported
                    }
                }
            }
        }
    }

    fun sendEmail(to: String?) {

        activity ?: return

        if (!to.isNullOrEmpty()) {

            val tenantFacility = StorageGenie.tenantDb.getTenantFacility(tenantFacilityId)

            // Drops null or empty unit numbers. It sorts descending by numeric value, where
            // non-numbers count as null and fall last, then reverses the result. So non-numeric
            // units come first, followed by numbers ascending. For example, "12", "A", "3" sorts
            // to 12, 3, A and reverses to A, 3, 12.
            val units = tenantFacility?.tenantUnits?.mapNotNull {
                if (it.number.isNullOrEmpty()) null else it.number
            }?.sortedByDescending { it.toIntOrNull() }
                ?.reversed()
                ?.toMutableList()
                ?: mutableListOf()

            // "N/A" is used so the Unit(s) line is never blank.
            if (units.size == 0) units.add("N/A")

            // For facility "Main St", units A, 3, 12 and last name Lee, the body is four blank
            // lines, a dashed rule, then " Main St", " Unit(s) A, 3, 12" and " Lee". joinToString
            // uses its default ", " separator.
            val body = "\n\n\n\n" +
                    "----------------------------- \n " +
                    "${facility?.name} \n Unit(s) " +
                    "${units.joinToString(transform = { it.toString().toUpperCase() })} \n " +
                    "${tenantFacility?.lastName}"
            // to is known non-empty here. This calls the extension sendEmail, which leaves out the
            // subject because it is empty.
            sendEmail(to, "", body)
        }
    }


    fun call(number: String?) {
        activity ?: return

        activity?.let { activity ->
            if (!number.isNullOrEmpty()) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(number)
                builder.setPositiveButton("Call") { _, _ ->
                    val intent = Intent()
                    intent.action = Intent.ACTION_DIAL
                    intent.data = Uri.parse("tel:$number")
                    if (this@KeypadFragment.activity != null) {
                        startActivity(intent)
                    }
                }

                builder.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                val alert = builder.create()
                if (!activity.isFinishing)
                    alert.show()
            }
        }
    }

    fun loadPaymentUrl(url: String?) {
        activity ?: return

        if (!url.isNullOrEmpty())
            activity?.browse(url)
    }

    fun showEnableBluetoothDialog() {
        activity ?: return

        activity?.let { activity ->
            if (context != null) {
                val alertDialogBuilder =
                    AlertDialog.Builder(activity)
                alertDialogBuilder.setTitle(StorageGenie.getApplicationName(context!!))
                alertDialogBuilder
                    .setMessage("Enable Bluetooth to Allow ${StorageGenie.getApplicationName(context!!)} to Connect to Accessories")
                    .setPositiveButton("Enable") { _, _ ->
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // Below Lollipop the adapter is enabled directly. From Lollipop on,
                            // the Bluetooth settings screen is opened with request code 2, and
                            // direct enabling is the fallback if that launch throws.
                            bluetoothAdapter.enable()
                        } else {
                            try {
                                startActivityForResult(
                                    Intent(
                                        Settings.ACTION_BLUETOOTH_SETTINGS
                                    ), 2
                                )
                            } catch (e: Exception) {
                                bluetoothAdapter.enable()
                            }
                        }
                    }.setNegativeButton("Cancel") { di, _ -> di.dismiss() }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            }
        }
    }

    fun showResultDialog(message: String) {
        activity?.let { activity ->
            if (context != null) {
                val nearbyKeypad = activity.getSharedPreferences().getNearbyKeypad()

                // For example, the message "Door opened" becomes "Door opened • Main St • Gate 1".
                // The access point name is the one whose id matches the saved nearby keypad.
                val messageToShow = message +
                        "${" \u2022 "}${facility?.name}${" \u2022 "}${facility?.getAccessPoints()?.firstOrNull { it.id == nearbyKeypad }?.name}"

                // The notifications preference decides between a system notification and an in-app
                // dialog. Only one of them is shown.
                if (getSendNotifications(activity.getSharedPreferences())) {
                    sendLocalNotification(messageToShow)
                } else {
                    showDialog(
                        activity,
                        StorageGenie.getApplicationName(context!!),
                        messageToShow
                    )
                }
            }
        }
    }

    private fun sendLocalNotification(message: String) {
        activity ?: return

        activity?.let { activity ->
            if (context != null) {
                val intent = Intent(activity, MainActivity::class.java)
                intent.putExtra("facilityId", facility?.id)
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
                // the tap carries the current facilityId. FLAG_IMMUTABLE is required for pending
                // intents from Android 12 on.
                val pendingIntent =
                    PendingIntent.getActivity(
                        activity, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                // The vibration pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates
                // 250 ms.
                val notification =
                    NotificationCompat.Builder(activity, "100")
                        .setColor(ContextCompat.getColor(activity, R.color.appColor))
                        .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
                        .setSmallIcon(R.drawable.ic_foreground)
                        .setContentTitle(StorageGenie.getApplicationName(context!!))
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(longArrayOf(0, 250, 250, 250))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)

                val notificationManager =
                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Notification channels are required from Android O on
                if (isAndroidO()) {
                    // Creating a channel that already exists does not create a duplicate, so
                    // running this before every notification is harmless.
                    NotificationHelper.channel?.also {
                        notificationManager.createNotificationChannel(it)
                    }
                }

                val notifyNotification = notification.build()
                // A fixed id replaces the previous result notification instead of stacking a new
                // one.
                notificationManager.notify(NotificationHelper.id, notifyNotification)
            }
        }
    }

    /**
     * True only when the saved nearby facility id equals this screen's facility id. It is false
     * when there is no activity or no preferences.
     */
    private fun getFacilityIsNearby(): Boolean {
        activity?.let { activity ->
            activity.getSharedPreferences()?.let {
                if (it.getNearbyFacility() == tenantFacilityId) return true
            }
        }
        return false
    }
}
