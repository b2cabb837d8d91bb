/*
 * Opens a facility's settings from its keypad screen and checks what is stored afterwards.
 * settings() saves the facility, opens its keypad, lets the sync settle and taps the settings
 * button. Done writes automaticOpen and preferenceUpdated to the facility row and the notification
 * choice to shared preferences; back writes none of these. The server starts when the test object
 * is built, and stop() shuts it down and removes both facilities.
 */
package com.jalrevel.storagegenie

import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FacilitiesServer

/** The keypad screen's settings button opens the settings; only Done saves them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Started at construction, so each test gets its own server without a setUp.
     */
    private val server: FacilitiesServer = TestPhone.server()

    @After
    fun stop() {
        server.shutdown()
        StorageGenie.tenantDb.removeFacility(1201)
        StorageGenie.tenantDb.removeFacility(1202)
    }

    /** The settings of a facility synced from the server, over its keypad screen. */
    private fun settings(facilityId: Int, unitId: Int, number: String): MainActivity {
        TestPhone.grantAll()
        StorageGenie.tenantDb.removeFacility(facilityId)
        TestPhone.saveFacility(facilityId, "Lee", unitId, number)
        // settle lets the facility's sync with the server finish before the settings open.
        val main = TestPhone.keypad(facilityId).also { TestPhone.settle() }
        main.findViewById<View>(R.id.btn_settings).performClick()
        TestPhone.idle(300)
        return main
    }

    @Test
    fun doneSavesBothSwitches() {
        val main = settings(1201, 3001, "12")
        val automatic = main.findViewById<Switch>(R.id.automaticOpenSwitch)
        // saveFacility stores automaticOpen false, so the switch being on and enabled reflects the
        // synced facility.
        assertTrue(automatic.isEnabled && automatic.isChecked)
        assertEquals("Version 2.1.0 (build 194798)", main.findViewById<TextView>(R.id.versionInformation).text.toString())
        automatic.performClick()
        main.findViewById<Switch>(R.id.notificationSwitch).performClick()
        main.findViewById<View>(R.id.settings_btn_done).performClick()
        TestPhone.idle()
        val saved = StorageGenie.tenantDb.getTenantFacility(1201)!!
        assertFalse(saved.automaticOpen)
        // preferenceUpdated is set only by Done, as the back test shows it stays false.
        assertTrue(saved.preferenceUpdated)
        assertTrue(main.getSharedPreferences().getSendNotifications())
        // Done also closes the settings screen.
        assertNull(main.supportFragmentManager.findFragmentByTag("settings"))
    }

    @Test
    fun automaticOpenLockedWhereNotAllowedAndLeavingSavesNothing() {
        val main = settings(1202, 3103, "3")
        assertFalse(main.findViewById<Switch>(R.id.automaticOpenSwitch).isEnabled)
        main.findViewById<Switch>(R.id.notificationSwitch).performClick()
        // Back closes the settings too, but the notification toggle isn't stored.
        main.onBackPressed()
        TestPhone.idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("settings"))
        assertFalse(main.getSharedPreferences().getSendNotifications())
        assertFalse(StorageGenie.tenantDb.getTenantFacility(1202)!!.preferenceUpdated)
    }
}
