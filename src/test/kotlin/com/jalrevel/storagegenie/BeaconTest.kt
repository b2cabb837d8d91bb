package com.jalrevel.storagegenie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.jalrevel.storagegenie.adapters.BeaconStatus
import com.jalrevel.storagegenie.adapters.DeviceAdapter
import com.jalrevel.storagegenie.adapters.SignalStrength.HIGH
import com.jalrevel.storagegenie.adapters.SignalStrength.LOW
import com.jalrevel.storagegenie.adapters.SignalStrength.MEDIUM
import com.jalrevel.storagegenie.services.BeaconMonitor
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.KeypadBeacons
import stubs.KeypadDevice

/** Beacon monitoring and what the app keeps of it; the keypad id and signal rules. */
@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    /**
     * Beacon state lives on StorageGenie and in preferences, so it is cleared before and after
     * each test to keep the tests apart.
     */
    @Before
    fun setUp() = TestPhone.forgetBeacons()

    @After
    fun tearDown() = TestPhone.forgetBeacons()

    @Test
    fun rangingKeepsNearbyKeypadAndFacilityUntilLeavingRange() {
        val server = TestPhone.server()
        TestPhone.grantAll()
        Robolectric.buildService(BeaconMonitor::class.java).create().startCommand(0, 1)
        val updates = mutableListOf<Boolean>()
        // Records the inRange flag of every UI update broadcast, so both the arrivals and the
        // final leave can be checked.
        TestPhone.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updates.add(intent.getBooleanExtra("inRange", false))
            }
        }, IntentFilter("com.jalrevel.storagegenie.updateUI"))
        val prefs = TestPhone.app.getSharedPreferences()
        val beacons = KeypadBeacons(TestPhone.app)

        // Front Gate at -55 is stronger than Main Gate at -80, so keypad 1001 becomes the nearby
        // keypad and its facility, 1201, the nearby facility.
        beacons.range(KeypadBeacons.keypad(1003, "Main Gate", -80), KeypadBeacons.keypad(1001, "Front Gate", -55))
        TestPhone.settleUntil { prefs.getNearbyFacility() == 1201 }
        assertTrue(updates.isNotEmpty() && updates.all { it })
        assertEquals(2, StorageGenie.inRangeBeacons.size)
        assertTrue(StorageGenie.inRange && prefs.getInRange())
        assertEquals(1001, prefs.getNearbyKeypad())
        assertEquals(1201, prefs.getNearbyFacility())

        beacons.leave()
        TestPhone.idle()
        // Leaving range sends a last update with inRange false.
        assertFalse(updates.last())
        assertTrue(StorageGenie.inRangeBeacons.isEmpty())
        assertFalse(StorageGenie.inRange || prefs.getInRange())
        server.shutdown()
    }

    @Test
    fun keypadIdIsMajorThenMinor() {
        val uuid = KeypadDevice.SERVICE_UUID
        // Major 1 and minor 2 give 1 * 65536 + 2 = 65538.
        assertEquals(65538, Beacon.Builder().setId1(uuid).setId2("1").setId3("2").build().getKeypadId())
        // Without a major and a minor, the id is -1.
        assertEquals(-1, Beacon.Builder().setIdentifiers(listOf(Identifier.parse(uuid), null, null)).build().getKeypadId())
    }

    @Test
    fun signalBucketsAreAllAvailable() {
        val adapter = DeviceAdapter(mutableListOf())
        // Values down to -75 are HIGH, -76 to -85 are MEDIUM, and anything below that is LOW; the
        // positive 5 also falls to LOW.
        val buckets = listOf(0, -75, -76, -85, -86, 5).map { adapter.categorizeSignalStrength(it) }
        assertEquals(listOf(HIGH, HIGH, MEDIUM, MEDIUM, LOW, LOW), buckets)
        assertTrue(buckets.all { adapter.signalStrengthToStatus(it) == BeaconStatus.AVAILABLE })
    }

    @Test
    fun resultMessagesOfCodesNoGateTestMeets() {
        // Code 7 has no message and gives an empty string.
        assertEquals(listOf("No response code available", "Pending", "Keypad Busy", ""), listOf(0, 1, 5, 7).map(::getResultMessage))
    }
}
