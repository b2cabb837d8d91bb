/*
 * Opens the edit screen of a saved facility from the keypad screen, then checks what Done, the
 * non-tenant switch and delete leave in the tenant database and on screen. edit() saves facility
 * 1201 with one unit, opens its keypad screen and taps edit. answer() checks the latest alert's
 * title before pressing one of its buttons. A facility the server no longer knows is removed when
 * its keypad screen refreshes.
 */
package com.jalrevel.storagegenie

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.FacilitiesServer

/** The keypad screen's edit button opens the facility's edit screen. */
@RunWith(RobolectricTestRunner::class)
class EditFacilityTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server, and stop()
     * shuts it down.
     */
    private val server: FacilitiesServer = TestPhone.server()

    @After
    fun stop() {
        server.shutdown()
        StorageGenie.tenantDb.removeFacility(1201)
    }

    private fun edit(number: String = "12"): MainActivity {
        TestPhone.grantAll()
        // Removed first so the save starts with no earlier units of 1201.
        StorageGenie.tenantDb.removeFacility(1201)
        TestPhone.saveFacility(1201, number = number)
        val main = TestPhone.keypad(1201).also { TestPhone.settle() }
        main.findViewById<View>(R.id.btn_edit_facility).performClick()
        TestPhone.idle(200)
        return main
    }

    private fun answer(title: String, button: Int) {
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(ask).title)
        ask.getButton(button).performClick()
        TestPhone.idle()
    }

    @Test
    fun changedLastNameAndCodeAreSaved() {
        val main = edit()
        main.findViewById<EditText>(R.id.edit_facility_last_name_et).setText("Leigh")
        val units = main.findViewById<RecyclerView>(R.id.edit_facility_recycler_view)
        units.measure(0, 0); units.layout(0, 0, 1000, 2000)
        units.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.entry_code_et).setText("5678")
        main.findViewById<View>(R.id.edit_facility_btn_done).performClick()
        TestPhone.settle()
        val saved = StorageGenie.tenantDb.getTenantFacility(1201)!!
        assertEquals("Leigh", saved.lastName)
        assertEquals(listOf("12" to "5678"), saved.tenantUnits.map { it.number to it.accessCode })
        // Saving closes the edit screen.
        assertNull(main.supportFragmentManager.findFragmentByTag("editFacility"))
    }

    @Test
    fun changedCodeAloneClearsStoredHistory() {
        val main = edit()
        // A stored timestamp lets the test see whether Done clears the history marker.
        main.getSharedPreferences().edit().putLong("accessHistoryTimestamp", 1L).commit()
        val units = main.findViewById<RecyclerView>(R.id.edit_facility_recycler_view)
        units.measure(0, 0); units.layout(0, 0, 1000, 2000)
        units.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.entry_code_et).setText("5678")
        main.findViewById<View>(R.id.edit_facility_btn_done).performClick()
        TestPhone.settle()
        // Only the code changed, with the last name left as it was, and the history timestamp is
        // still removed.
        assertFalse(main.getSharedPreferences().contains("accessHistoryTimestamp"))
    }

    @Test
    fun doneWithNoUnitLeftToStoreClosesTheScreen() {
        val main = edit(number = "99") // no longer one of Harbor View's units, so Done stores no unit
        main.findViewById<View>(R.id.edit_facility_btn_done).performClick()
        TestPhone.settle()
        assertEquals(listOf<String?>(), StorageGenie.tenantDb.getTenantFacility(1201)!!.tenantUnits.map { it.number })
        assertNull(main.supportFragmentManager.findFragmentByTag("editFacility"))
    }

    @Test
    fun nonTenantAndDeleteAskFirst() {
        val main = edit()
        val nonTenant = main.findViewById<Switch>(R.id.edit_non_tenant_switch)
        nonTenant.performClick()
        // Declining leaves the switch off.
        answer("Non-Tenant", DialogInterface.BUTTON_NEGATIVE)
        assertFalse(nonTenant.isChecked)

        main.findViewById<View>(R.id.btn_delete_facility).performClick()
        TestPhone.idle(100)
        // Delete asks first: the facility stays stored until the dialog is answered.
        assertNotNull(StorageGenie.tenantDb.getTenantFacility(1201))
        answer("Delete Facility", DialogInterface.BUTTON_POSITIVE)
        assertNull(StorageGenie.tenantDb.getTenantFacility(1201))
        // After the delete, the list screen is back with add shown and settings hidden.
        assertNotNull(main.supportFragmentManager.findFragmentByTag("tenantFacilities"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_add_new_facility).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_settings).visibility)
    }

    @Test
    fun facilityTheServerNoLongerHasIsRemoved() {
        TestPhone.grantAll()
        // Facility 1999 is one the server does not have.
        TestPhone.saveFacility(1999)
        val main = TestPhone.keypad(1999).also { TestPhone.settle() }
        val told = ShadowDialog.getLatestDialog()
        // The keypad screen's refresh reports the removal, deletes the stored facility and returns
        // to the list.
        assertEquals("Facility Removed", told.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertNull(StorageGenie.tenantDb.getTenantFacility(1999))
        assertNotNull(main.supportFragmentManager.findFragmentByTag("tenantFacilities"))
    }
}
