package com.jalrevel.storagegenie

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** On resume MainActivity asks for location, then for one Bluetooth permission at a time. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @After
    fun tearDown() = TestPhone.freshDatabases()

    @Test
    fun asksLocationThenOneBluetoothPermissionPerResume() {
        TestPhone.freshDatabases()
        TestPhone.saveFacility(1201) // two facilities: the list, whose screen asks for nothing itself
        TestPhone.saveFacility(1202, "Patel", 3103, "3", "2468")
        MainActivity.hasAskedPermission = false
        val phone = TestPhone.start()
        for ((permission, code) in listOf(ACCESS_FINE_LOCATION to 1001, BLUETOOTH_SCAN to 1003, BLUETOOTH_CONNECT to 1004,
                                          BLUETOOTH_ADVERTISE to 1005, ACCESS_BACKGROUND_LOCATION to 1002)) {
            val asked = shadowOf(phone.get()).lastRequestedPermission
            assertEquals(permission, asked.requestedPermissions.first())
            assertEquals(code, asked.requestCode)
            shadowOf(TestPhone.app).grantPermissions(permission)
            // The resume as the prompt closes is skipped (permissionRequestOpen); the next one asks.
            phone.pause().resume().pause().resume()
        }
    }
}
