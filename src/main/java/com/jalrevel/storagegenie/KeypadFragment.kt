/*
 * Drives the keypad screen for one tenant facility. newInstance stores the facility id in the
 * arguments, onCreateView builds the device list, and onActivityCreated reads the id back to load
 * the facility, the tenant's access codes and the toolbar state, then wires each button to a
 * listener object that receives this fragment. The broadcast receiver built in onActivityCreated
 * is registered in onResume for three actions and unregistered in onStop, so onActivityCreated has
 * to run before onResume. Gates open either from a tapped device row through
 * KeypadFragmentOpenGateAction or from openGate through OpenGateLambda. Results come back through
 * showResultDialog, which picks a notification or a dialog from a stored preference.
 */
package com.jalrevel.storagegenie

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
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

class KeypadFragment : Fragment(), DeviceAdapter.OnItemClickListener {

    /**
     * Assigned only inside the arguments branch of onActivityCreated; onResume registers it, so
     * that branch has to run before the fragment resumes or the lateinit access throws.
     */
    private lateinit var receiver: BroadcastReceiver
    private lateinit var recyclerView: RecyclerView

    /**
     * Both colours are read from the activity in onCreateView and stay 0 when no activity is
     * attached at that point.
     */
    var colorWhite: Int = 0
    var colorGreen: Int = 0

    /**
     * Access codes of the tenant's units at this facility, with units that have no code dropped;
     * onItemClick logs it, so a tap before onActivityCreated would hit an uninitialised lateinit.
     */
    lateinit var codes: List<String>

    /**
     * Stays -1 until onActivityCreated reads the "facilityId" argument; facilityIsNearby and
     * sendEmail both depend on it.
     */
    var tenantFacilityId: Int = -1
    var facility: Facility? = null
    var dialog: AlertDialog? = null

    var inRangeBeaconsCopy: List<Beacon> = mutableListOf()

    /**
     * Looks up the system service on every access and calls requireContext, so it throws once the
     * fragment is detached; only the Enable button handler reads it.
     */
    private val bluetoothAdapter get() = (requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    lateinit var deviceAdapter: DeviceAdapter
    var devices: MutableList<DeviceItem> = mutableListOf()

    companion object {

        const val PHONE_PERMISSION = Manifest.permission.CALL_PHONE

        // The "facilityId" key written here must match the key read back in onActivityCreated.
        fun newInstance(tenantFacilityId: Int): KeypadFragment {
            val fragment =
                KeypadFragment()
            val args = Bundle()

            args.putInt("facilityId", tenantFacilityId)

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * As a member extension on Fragment, the three-argument call in sendEmail(to) resolves here,
     * while a one-argument call resolves to the member below. ACTION_SENDTO with mailto: data
     * limits the chooser to email apps, and empty subject or text are left out of the extras
     * rather than sent blank.
     */
    fun Fragment.sendEmail(
        email: String, subject: String = "",
        text: String = ""
    ) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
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
        // All setup here, including recyclerView and deviceAdapter, is skipped when no activity is
        // attached, leaving those lateinit fields unset.
        activity?.let {
            colorWhite = ContextCompat.getColor(it, android.R.color.white)
            colorGreen = ContextCompat.getColor(it, R.color.green)
            // Without CALL_PHONE, the flag is set and the permission is requested with request
            // code 1.
            if (!it.permissionGranted(PHONE_PERMISSION)) {
                permissionRequestOpen = true
                it.requestPermissions(arrayOf(PHONE_PERMISSION), 1)
            }
            recyclerView = view.findViewById(R.id.deviceList)
            recyclerView.layoutManager = LinearLayoutManager(context)
            // A fresh list is created and handed to the adapter, so this fragment and
            // DeviceAdapter hold the same list object; registering the fragment as listener routes
            // row taps to onItemClick.
            devices = arrayListOf()
            deviceAdapter = DeviceAdapter(devices)
            deviceAdapter.setOnItemClickListener(this)
            recyclerView.adapter = deviceAdapter
        }


        return view
    }

    override fun onItemClick(deviceItem: DeviceItem) {
        Log.d("Storage Genie", "${deviceItem.name}")
        Log.d("Storage Genie", codes.toString())
        openGateForDeviceItem(deviceItem)
    }

    private fun openGateForDeviceItem(deviceItem: DeviceItem) {
        activity?.let {
            // A row whose beacon is null, or whose keypad id is null, falls back to -1 for the
            // lookup. When no access point is found, any open dialog is dismissed and a not-found
            // message is shown instead of opening the gate.
            val keypadItem = StorageGenie.seedDb.getAccessPoint(deviceItem.beacon?.getKeypadId() ?: -1)
            if (keypadItem != null) {
                KeypadFragmentOpenGateAction(keypadItem, it, this, deviceItem).openGate()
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
                // Removes a leftover edit-facility fragment by tag; commitAllowingStateLoss lets
                // the removal go through even if the activity state was already saved.
                if (fragmentManager?.findFragmentByTag(MainActivity.EDIT_FACILITY_TAG) != null) {
                    fragmentManager?.let {
                        val fragment = it.findFragmentByTag(MainActivity.EDIT_FACILITY_TAG)
                        if (fragment != null) {
                            it.beginTransaction().remove(fragment).commitAllowingStateLoss()
                        }
                    }
                }
                // The null check on arguments above makes this non-null assertion hold.
                tenantFacilityId = arguments!!.getInt("facilityId")

                Log.d(javaClass.name, "Creating")

                facility = StorageGenie.seedDb.getFacility(tenantFacilityId)

                // mapNotNull drops units whose access code is null, so codes can be shorter than
                // the unit list or empty.
                codes =
                    StorageGenie.tenantDb.getTenantUnitsForFacility(tenantFacilityId).mapNotNull { it.accessCode }

                requireView().findViewById<TextView>(R.id.keypadFacilityNameTv).text =
                    facility?.name

                requireView().findViewById<TextView>(R.id.keypadFacilityAddressTv).text =
                    facility?.getAddress()

                // isAllowed gates both the initial button state and its showing in the updateUI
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
                        .toggle(StorageGenie.inRange && facilityIsNearby)
                }
                // Whatever enabled state was set above, the open button is then hidden.
                requireView().findViewById<Button>(R.id.btn_open).visibility = View.GONE
                // Only with network access: a progress dialog is shown and loadFacilityAndUpdate
                // runs on the main dispatcher; the Deferred returned by async is not kept.
                if (activity.getNetworkAccessible()) {
                    val updatingDialog = showProgressDialog(activity, "Updating Units...")
                    GlobalScope.async(Dispatchers.Main) {
                        loadFacilityAndUpdate(updatingDialog, activity)
                    }
                }
                // The receiver is given the isAllowed value computed above, taken at this moment.
                receiver = KeypadReceiver(isAllowed, activity, this@KeypadFragment)
                // Handler() binds to the current thread's looper, which is the main thread here.
                val handler = Handler()
                // Every listener below receives the same activity and fragment, and all but the
                // open button also share the main-thread handler.
                requireView().findViewById<Button>(R.id.btn_open).setOnClickListener(OpenClickListener(activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_call).setOnClickListener(CallClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_history).setOnClickListener(HistoryButtonClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_email).setOnClickListener(EmailButtonClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_edit_facility).setOnClickListener(EditFacilityButtonClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_payments).setOnClickListener(PaymentsButtonClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.btn_facility_list).setOnClickListener(FacilityListButtonClickListener(handler, activity, this@KeypadFragment))
                requireView().findViewById<TextView>(R.id.keypadFacilityAddressTv).setOnClickListener(MapClickListener(handler, activity, this@KeypadFragment))
                activity.findViewById<ImageButton>(R.id.btn_settings).setOnClickListener(SettingsClickListener(handler, activity, this@KeypadFragment))
            }
        }
    }

    /**
     * Undoes the toolbar changes made while this screen was shown: the facility label and add
     * button come back and the settings button is hidden.
     */
    override fun onDestroy() {
        super.onDestroy()

        activity ?: return

        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.show()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.show()
        activity?.findViewById<ImageButton>(R.id.btn_settings)?.hide()

    }

    /**
     * The label and add button are hidden again on every resume. The receiver is registered for UI
     * update, keypad result and close-add-units actions, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps from reaching it.
     */
    override fun onResume() {
        super.onResume()

        activity ?: return

        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.hide()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.hide()

        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.ACTION.BROADCAST_UPDATE_UI)
        intentFilter.addAction(Constants.ACTION.BROADCAST_KEYPAD_RESULT)
        intentFilter.addAction(Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS)
        activity?.let {
            ContextCompat.registerReceiver(it, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private fun reloadKeypadInfo() {
        activity?.findViewById<TextView>(R.id.tenantFacilityLabel)?.hide()
        activity?.findViewById<TextView>(R.id.btn_add_new_facility)?.hide()

        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.ACTION.BROADCAST_UPDATE_UI)
        intentFilter.addAction(Constants.ACTION.BROADCAST_KEYPAD_RESULT)
        intentFilter.addAction(Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS)
        activity?.let {
            ContextCompat.registerReceiver(it, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Pairs with the registration in onResume. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, which is caught and logged.
     */
    override fun onStop() {
        super.onStop()

        activity ?: return

        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(javaClass.name, "Receiver Not Registered")
        }
    }

    /**
     * Returns silently unless the keypad status is AVAILABLE and isInRestrictedList is true for
     * the stored nearby keypad and this facility. The access point is looked up from the same
     * nearby keypad id, and isActive is false when none is found; the possibly null item is still
     * passed on to OpenGateLambda, which runs on the main dispatcher.
     */
    fun openGate() {
        activity?.let { activity ->

            if (StorageGenie.keypadStatus != StorageGenie.KeypadStatusOptions.AVAILABLE) return

            if (!StorageGenie.tenantDb.isInRestrictedList(
                    activity.getSharedPreferences().getNearbyKeypad(),
                    facility?.id
                )
            ) {
                return
            }

            val keypadItem = StorageGenie.seedDb.getAccessPoint(activity.getSharedPreferences().getNearbyKeypad())

            val isActive = keypadItem != null

            GlobalScope.async(Dispatchers.Main) {
                OpenGateLambda(isActive, activity, keypadItem, this@KeypadFragment).run()
            }
        }
    }

    /**
     * A null or empty address does nothing.
     */
    fun sendEmail(to: String?) {

        activity ?: return

        if (!to.isNullOrEmpty()) {

            val tenantFacility = StorageGenie.tenantDb.getTenantFacility(tenantFacilityId)

            // Units with no number are dropped. Sorting descending by numeric value and then
            // reversing gives ascending order with non-numeric numbers first, because null keys
            // sort lowest: "10", "2", "B" becomes "B", "2", "10".
            val units = tenantFacility?.tenantUnits?.mapNotNull {
                if (it.number.isNullOrEmpty()) null else it.number
            }?.sortedByDescending { it.toIntOrNull() }
                ?.reversed()
                ?.toMutableList()
                ?: mutableListOf()

            // An empty list becomes "N/A" so the Unit(s) line is never blank.
            if (units.size == 0) units.add("N/A")

            // The body opens with blank lines for the user to type above a separator, followed by
            // the facility name, the comma-joined upper-cased units and the tenant's last name.
            val body = "\n\n\n\n" +
                    "----------------------------- \n " +
                    "${facility?.name} \n Unit(s) " +
                    "${units.joinToString(transform = { it.toString().toUpperCase() })} \n " +
                    "${tenantFacility?.lastName}"
            sendEmail(to, "", body)
        }
    }


    /**
     * A null or empty number does nothing. Otherwise a dialog titled with the number is shown;
     * Call uses ACTION_DIAL, which opens the dialer with the number filled in, not an outgoing
     * call.
     */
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
                    // The activity can be gone by the time the button is tapped, so it is checked
                    // again before starting the intent.
                    if (this@KeypadFragment.activity != null) {
                        startActivity(intent)
                    }
                }

                builder.setNegativeButton("Cancel") { di, _ -> di.dismiss() }
                val alert = builder.create()
                // Showing a dialog on a finishing activity can fail, so the alert is only shown
                // while the activity is not finishing.
                if (!activity.isFinishing)
                    alert.show()
            }
        }
    }

    /**
     * Opens the url through Anko's browse; a null or empty url is ignored.
     */
    fun loadPaymentUrl(url: String?) {
        activity ?: return

        if (!url.isNullOrEmpty())
            activity?.browse(url)
    }

    /**
     * Asks the user before turning Bluetooth on. Below Lollipop the adapter is enabled directly.
     * Otherwise the Bluetooth settings screen is started with request code 2, and any exception
     * from that falls back to enabling the adapter directly.
     */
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

    /**
     * Appends " • facility name • access point name" to the message, where the access point is the
     * facility's entry whose id equals the stored nearby keypad. For example, "Gate Opened" at
     * facility "North" with point "Front" becomes "Gate Opened • North • Front". The
     * send-notifications preference decides between a local notification and a dialog.
     */
    fun showResultDialog(message: String) {
        activity?.let { activity ->
            if (context != null) {
                val nearbyKeypad = activity.getSharedPreferences().getNearbyKeypad()

                val messageToShow = message +
                        "${" \u2022 "}${facility?.name}${" \u2022 "}${facility?.accessPoints?.firstOrNull { it.id == nearbyKeypad }?.name}"

                if (activity.getSharedPreferences().getSendNotifications()) {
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

    /**
     * Builds a high-priority notification that reopens MainActivity with the facility id.
     */
    private fun sendLocalNotification(message: String) {
        activity ?: return

        activity?.let { activity ->
            if (context != null) {
                val intent = Intent(activity, MainActivity::class.java)
                intent.putExtra("facilityId", facility?.id)
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for
                // this intent, so the newest facility id is delivered, and FLAG_IMMUTABLE is
                // required for apps targeting Android 12 and later.
                val pendingIntent =
                    PendingIntent.getActivity(
                        activity, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                // The vibration pattern is no delay, 250 ms on, 250 ms off, 250 ms on, and
                // BigTextStyle lets long messages expand past one line.
                val notification =
                    NotificationCompat.Builder(activity, NotificationHelper.CHANNEL_ID)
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
                    // When NotificationHelper.channel is null, no channel is created here.
                    NotificationHelper.channel?.also {
                        notificationManager.createNotificationChannel(it)
                    }
                }

                val notifyNotification = notification.build()
                // Posting with a NotificationHelper.id that matches an earlier notification
                // replaces that notification rather than adding another.
                notificationManager.notify(NotificationHelper.id, notifyNotification)
            }
        }
    }

    /**
     * True only when an activity is attached and the stored nearby facility id equals
     * tenantFacilityId. It is false when the fragment is detached or while tenantFacilityId is
     * still -1, unless the stored value is also -1.
     */
    val facilityIsNearby: Boolean get() {
        activity?.let { activity ->
            activity.getSharedPreferences()?.let {
                if (it.getNearbyFacility() == tenantFacilityId) return true
            }
        }
        return false
    }
}
