package com.jalrevel.storagegenie

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrevel.storagegenie.Models.TenantUnit
import com.jalrevel.storagegenie.services.BeaconConnectionJobService
import com.jalrevel.storagegenie.services.BeaconMonitor
import org.altbeacon.beacon.Beacon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import stubs.FacilitiesServer
import stubs.KeypadBeacons
import stubs.KeypadDevice

/** The keypad screen of a saved facility, opening a gate by a tap, and automatic open. */
@RunWith(RobolectricTestRunner::class)
class GateTest {
    private lateinit var server: FacilitiesServer
    /**
     * Kept so a test can pause, stop and destroy the activity as a closing app would.
     */
    private lateinit var phone: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * The front-gate beacon, keypad 1001, at its default signal.
     */
    private val front = KeypadBeacons.keypad(1001, "Front Gate")
    /**
     * Pending jobs of the connection service only; as a getter, each read asks the scheduler
     * again.
     */
    private val jobs get() = TestPhone.app.getSystemService(JobScheduler::class.java).allPendingJobs
        .filter { it.service.className == BeaconConnectionJobService::class.java.name }

    @Before
    fun setUp() {
        TestPhone.freshDatabases()
        TestPhone.forgetBeacons()
        server = TestPhone.server()
        TestPhone.grantAll()
        // Started so that ranging results reach StorageGenie and the preferences as they do in the
        // app.
        Robolectric.buildService(BeaconMonitor::class.java).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        if (::main.isInitialized) main.finish() // its 8-second poll stops acting
        TestPhone.forgetBeacons()
        TestPhone.freshDatabases()
        server.shutdown()
    }

    /** The keypad screen of facility 1201 once its refresh is done. */
    private fun openKeypadScreen() {
        // The facilityId extra opens the app on that facility's keypad screen.
        phone = TestPhone.start(Intent(TestPhone.app, MainActivity::class.java).putExtra("facilityId", 1201))
        main = phone.get()
        val updating = ShadowDialog.getLatestDialog()
        assertEquals("Updating Units...", updating.findViewById<TextView>(R.id.progressDialogTitle).text.toString())
        // The refresh is done once its progress dialog is gone.
        TestPhone.settleUntil { !updating.isShowing }
    }

    /** The tenant (automatic open off), where [beacons] are in range, opens the keypad screen of 1201. */
    private fun atGate(vararg beacons: Beacon) {
        // Marks the preference as set, so the keypad screen's refresh keeps automatic open as
        // saved instead of turning it on.
        StorageGenie.tenantDb.getTenantFacility(1201)!!.let { StorageGenie.tenantDb.updateFacilityPreference(it, true) }
        val keypads = KeypadBeacons(TestPhone.app).apply { range(*beacons) }
        openKeypadScreen()
        keypads.range(*beacons) // the next ranging cycle
        // Waits until the list shows a keypad and ranging has named 1201 as the nearby facility.
        TestPhone.settleUntil { devices().adapter!!.itemCount > 0 && TestPhone.app.getSharedPreferences().getNearbyFacility() == 1201 }
    }

    private fun devices(): RecyclerView = main.findViewById<RecyclerView>(R.id.deviceList).apply {
        measure(0, 0); layout(0, 0, 1000, 2000)
    }

    /** The message of the result dialog on screen, once it is there. */
    private fun result(): String {
        // A dialog that is not showing, or that has no message yet, counts as none.
        val message = { ShadowDialog.getLatestDialog().takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text }
        TestPhone.settleUntil { !message().isNullOrEmpty() }
        return message().toString()
    }

    /** The keypad as the phone's Bluetooth knows it, with the GATT clients the app opened to it. */
    private fun device(keypad: KeypadDevice): ShadowBluetoothDevice =
        shadowOf(TestPhone.app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(keypad.address))

    /** The exchange the app scheduled, run as the system would, against [keypad]. */
    private fun exchangeWith(keypad: KeypadDevice) {
        keypad.advertise(TestPhone.app)
        TestPhone.runJob(BeaconConnectionJobService::class.java)
        TestPhone.idle(5000) // a 3 s scan, then the GATT exchange; the result comes 1 s later from a timer thread
    }

    /** Taps the first listed keypad; the app schedules the exchange 1 s later. */
    private fun tapAndExchange(keypad: KeypadDevice) {
        devices().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestPhone.idle(1000)
        exchangeWith(keypad)
    }

    @Test
    fun keypadScreenShowsFacilityAndRefreshFollowsFacilityAutomaticOpen() {
        TestPhone.saveFacility(1201, automaticOpen = false)
        openKeypadScreen()
        assertEquals("Harbor View Self Storage", main.findViewById<TextView>(R.id.keypadFacilityNameTv).text.toString())
        assertEquals("2150 Harbor Blvd\nCosta Mesa, CA 92627", main.findViewById<TextView>(R.id.keypadFacilityAddressTv).text.toString())
        // Saved with automatic open off and no preference set, the facility had automatic open
        // turned on by the refresh.
        assertTrue(StorageGenie.tenantDb.getTenantFacility(1201)!!.automaticOpen)

        // The tenant turned it off: the refresh leaves it off.
        StorageGenie.tenantDb.getTenantFacility(1201)!!.let {
            StorageGenie.tenantDb.updateFacilityAutomaticOpen(it, false)
            StorageGenie.tenantDb.updateFacilityPreference(it, true)
        }
        // A new screen runs the refresh again.
        main.finish()
        openKeypadScreen()
        assertFalse(StorageGenie.tenantDb.getTenantFacility(1201)!!.automaticOpen)
    }

    @Test
    fun tapOnAllowedNearbyKeypadOpensGate() {
        TestPhone.saveFacility(1201, "Garcia", 3003, "101", "4321")
        // With restrictions stored, only keypad 1001 is allowed at 1201.
        StorageGenie.tenantDb.insertRestrictedKeypads(listOf(1001), 1201) // Garcia may use the front gate only
        atGate(front, KeypadBeacons.keypad(1002, "Back Gate", -70))
        // The back gate is in range but restricted, so only the front gate is listed.
        assertEquals(1, devices().adapter!!.itemCount)
        val item = devices().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Front Gate", item.findViewById<TextView>(R.id.deviceName).text.toString())
        assertEquals("Available", item.findViewById<TextView>(R.id.deviceStatus).text.toString())

        item.performClick()
        TestPhone.idle()
        val requesting = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progressDialogTitle)
        assertEquals("Requesting access to\nFront Gate", requesting.text.toString())
        // The 1 s until the exchange is scheduled.
        TestPhone.idle(1000)
        // This keypad accepts codes 1234 and 4321, so Garcia's 4321 opens it.
        val keypad = KeypadDevice(1001, setOf("1234", "4321"))
        exchangeWith(keypad)
        assertEquals("Access Granted \u2022 Harbor View Self Storage \u2022 Front Gate", result())
        assertTrue(device(keypad).bluetoothGatts.all { shadowOf(it).isClosed }) // the finished link's client is released
    }

    @Test
    fun openButtonShowsInRangeAndAKeypadTheSeedDbLacksOpensByItsFacility() {
        // Saved with TestPhone's defaults, which the results show as facility 1201.
        TestPhone.saveFacility()
        atGate(front)
        val open = main.findViewById<Button>(R.id.btn_open)
        assertEquals(View.VISIBLE, open.visibility)
        assertTrue(open.isEnabled)

        // The back gate came after the bundled data: the server knows it, the seed DB does not.
        StorageGenie.seedDb.writableDatabase.delete("AccessPoints", "accessPointId = ?", arrayOf("1002"))
        // Back Gate at -50 is now the strongest signal, so it becomes the nearby keypad.
        KeypadBeacons(TestPhone.app).range(front, KeypadBeacons.keypad(1002, "Back Gate", -50))
        TestPhone.settleUntil { TestPhone.app.getSharedPreferences().getNearbyKeypad() == 1002 && open.isEnabled }
        open.performClick()
        TestPhone.settle()
        val requesting = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progressDialogTitle)
        // The request still goes out, titled with Front Gate, the keypad of 1201 that the seed DB
        // has.
        assertEquals("Requesting access to\nFront Gate", requesting.text.toString())
    }

    @Test
    fun droppedLinkReconnectsOnANewClientAndWithTheAppClosedWaitsForTheTimeout() {
        TestPhone.saveFacility()
        atGate(front)
        // A keypad that never answers, so the link stays open for the drop below.
        val keypad = KeypadDevice(1001, setOf("1234"), answers = false)
        tapAndExchange(keypad)
        // Reports the link as disconnected through the app's own GATT callback.
        val drop = { gatt: BluetoothGatt -> shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED) }
        drop(device(keypad).bluetoothGatts.single())
        // The reconnect opened a second client, and the first one was closed.
        assertEquals(2, device(keypad).bluetoothGatts.size)
        assertTrue(shadowOf(device(keypad).bluetoothGatts[0]).isClosed)

        phone.pause().stop().destroy() // the tenant closed the app
        drop(device(keypad).bluetoothGatts[1])
        // Waits past the 20 s timeout, with no screen left to show the result.
        TestPhone.idle(20000)
        TestPhone.settle(40) // the timeout's result goes out 1 s later from a timer thread
        // After the timeout, the keypad status is back to AVAILABLE.
        assertEquals(StorageGenie.KeypadStatusOptions.AVAILABLE, StorageGenie.keypadStatus)
    }

    @Test
    fun gateTappedJustBeforeClosingTheAppStillOpensAndSaysSoByNotification() {
        TestPhone.saveFacility()
        // Notifications are turned on so the result has a way to reach a closed app.
        TestPhone.app.getSharedPreferences().edit().putBoolean("sendNotifications", true).commit()
        atGate(front)
        devices().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestPhone.idle(1000)
        // The app is closed after the tap has scheduled the exchange but before the job runs.
        phone.pause().stop().destroy()
        exchangeWith(KeypadDevice(1001, setOf("1234")))
        val notifications = shadowOf(TestPhone.app.getSystemService(NotificationManager::class.java))
        TestPhone.settleUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals("Access Granted • Harbor View Self Storage • Front Gate",
            shadowOf(notifications.allNotifications.single()).contentText.toString())
    }

    @Test
    fun wrongCodeIsInvalidAndComesAsNotificationWhenNotificationsAreOn() {
        // The saved code 9999 is not one the keypad knows.
        TestPhone.saveFacility(code = "9999")
        TestPhone.app.getSharedPreferences().edit().putBoolean("sendNotifications", true).commit()
        atGate(front)
        tapAndExchange(KeypadDevice(1001, setOf("1234")))
        val notifications = shadowOf(TestPhone.app.getSystemService(NotificationManager::class.java))
        TestPhone.settleUntil { notifications.allNotifications.isNotEmpty() }
        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        assertEquals("Invalid Code • Harbor View Self Storage • Front Gate", text)
    }

    @Test
    fun refusedCodeMovesOnToTenantsNextCode() {
        TestPhone.saveFacility(code = "9999")
        // A second unit, 14, with code 1234, which the keypad accepts after refusing 9999.
        StorageGenie.tenantDb.insertUnit(TenantUnit(null, 3002, "14", "1234", "", 1201))
        atGate(front)
        tapAndExchange(KeypadDevice(1001, setOf("1234")))
        assertEquals("Access Granted \u2022 Harbor View Self Storage \u2022 Front Gate", result())
    }

    @Test
    fun deniedCodeReloadsRestrictions() {
        TestPhone.saveFacility(1201, "Garcia", 3003, "101", "4321")
        // With no restrictions stored, the back gate is allowed and listed.
        atGate(KeypadBeacons.keypad(1002, "Back Gate"))
        // Garcia's 4321 is known to the keypad but not allowed, so access is denied.
        tapAndExchange(KeypadDevice(1002, allowed = setOf("1234"), known = setOf("1234", "4321")))
        assertEquals("Access Denied \u2022 Harbor View Self Storage \u2022 Back Gate", result())
        // The denial reloads the restrictions, after which 1002 is no longer allowed while 1001
        // still is.
        TestPhone.settleUntil { !StorageGenie.tenantDb.isInRestrictedList(1002, 1201) }
        assertFalse(StorageGenie.tenantDb.isInRestrictedList(1002, 1201))
        assertTrue(StorageGenie.tenantDb.isInRestrictedList(1001, 1201))
    }

    @Test
    fun silentKeypadTimesOutAfter20Seconds() {
        TestPhone.saveFacility()
        atGate(front)
        tapAndExchange(KeypadDevice(1001, setOf("1234"), answers = false))
        // The 1 s after the tap, 5 s in exchangeWith and these 15 s make 21 s, past the 20 s
        // timeout.
        TestPhone.idle(15000)
        assertEquals("Connection Timed Out • Harbor View Self Storage • Front Gate", result())
    }

    /** The phone is at the front gate when the app starts; the poll runs when MainActivity is created, then every 8 s. */
    private fun startAtGate() {
        KeypadBeacons(TestPhone.app).range(front)
        // Waits for ranging to settle on 1201 before the activity starts its poll.
        TestPhone.settleUntil { TestPhone.app.getSharedPreferences().getNearbyFacility() == 1201 }
        main = TestPhone.keypad(1201)
    }

    @Test
    fun automaticOpenRequestsAccessAtNearbyKeypadWithoutTap() {
        TestPhone.saveFacility(automaticOpen = true)
        startAtGate()
        TestPhone.settleUntil { jobs.isNotEmpty() }
        // The job carries the nearby keypad's id, 1001.
        assertEquals(1001, jobs.single().extras.getInt(BeaconConnectionJobService.EXT_DEVICE_ITEM_ID))
        StorageGenie.inRangeBeacons = listOf() // the poll runs in real time: a slow run's next one would ask again
        exchangeWith(KeypadDevice(1001, setOf("1234")))
        assertEquals("Access Granted \u2022 Harbor View Self Storage \u2022 Front Gate", result())
    }

    @Test
    fun automaticOpenOffRequestsNothing() {
        TestPhone.saveFacility(automaticOpen = false)
        // With the preference set, the refresh keeps automatic open off.
        StorageGenie.tenantDb.getTenantFacility(1201)!!.let { StorageGenie.tenantDb.updateFacilityPreference(it, true) }
        startAtGate()
        TestPhone.settle()
        // Without a tap, nothing is scheduled.
        assertTrue(jobs.isEmpty())
    }
}
