package com.jalrevel.storagegenie

import android.app.Dialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.toptoche.searchablespinnerlibrary.SearchableSpinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.FacilitiesServer

/** A facility picked in add facility gets the tenant's last name, units and codes, checked and saved. */
@RunWith(RobolectricTestRunner::class)
class AddUnitsTest {
    private lateinit var server: FacilitiesServer
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestPhone.grantAll()
        TestPhone.freshDatabases()
        // Started before launch so the screens' requests get answers; tearDown shuts it down.
        server = TestPhone.server()
        main = TestPhone.launch()
        main.findViewById<Button>(R.id.btn_get_started).performClick()
        TestPhone.idle(500)
        val facilities = main.findViewById<RecyclerView>(R.id.facilityRecyclerView)
        // Laying out binds the rows, so position 0 has a holder to click.
        facilities.measure(0, 0); facilities.layout(0, 0, 1000, 2000)
        facilities.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // Harbor View, 1201
        TestPhone.settle()
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestPhone.freshDatabases()
    }

    private fun rows() = main.findViewById<RecyclerView>(R.id.edit_facility_recycler_view).also {
        it.measure(0, 0); it.layout(0, 0, 1000, 2000)
    }

    /**
     * Only a dialog still showing counts: a dismissed dialog stays the latest one, and without the
     * isShowing check its old message would be read again.
     */
    private fun done(): String? {
        main.findViewById<Button>(R.id.edit_facility_btn_done).performClick()
        TestPhone.settle()
        return (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun lastNameUnitAndCodeAreCheckedThenSaved() {
        // An empty form is refused for the missing last name first.
        assertEquals(main.getString(R.string.msg_enter_last_name), done())
        ShadowDialog.getLatestDialog().dismiss()
        main.findViewById<EditText>(R.id.edit_facility_last_name_et).setText("Lee")
        val row = rows().findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<EditText>(R.id.entry_code_et).setText("1234")
        // With a name and a code but no unit picked, the refusal moves on to the unit.
        assertEquals(main.getString(R.string.msg_enter_valid_facility), done())
        ShadowDialog.getLatestDialog().dismiss()

        row.findViewById<TextView>(R.id.unit_spinner_holder).performClick()
        ShadowDialog.getLatestDialog().dismiss() // the spinner's list, answered below as a pick does
        val spinner = row.findViewById<SearchableSpinner>(R.id.unit_number_spinner)
        spinner.setSelection((spinner.adapter as ArrayAdapter<String>).getPosition("12"))
        // Laying out and idling let the spinner's selection reach the screen before Done reads the
        // row.
        rows()
        TestPhone.idle()
        assertNull(done())
        val saved = StorageGenie.tenantDb.getTenantFacility(1201)!!
        assertEquals("Lee", saved.lastName)
        assertEquals(listOf(Triple(3001, "12", "1234")), saved.tenantUnits.map { Triple(it.associatedUnitId, it.number, it.accessCode) })
        // A successful Done also closes the add-units screen.
        assertNull(main.supportFragmentManager.findFragmentByTag(MainActivity.ADD_UNITS_TAG))

        main.findViewById<Button>(R.id.btn_cancel).performClick() // leaves add facility for the list
        TestPhone.settle()
        val list = main.findViewById<RecyclerView>(R.id.tenantRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("Harbor View Self Storage", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tenantFacilityTitleTv).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.tenantFacilityEmptyView).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_add_new_facility).visibility)
    }

    @Test
    fun nonTenantTakesOneEntryCode() {
        main.findViewById<EditText>(R.id.edit_facility_last_name_et).setText("Lee")
        // Turning non-tenant on asks first, and the positive button accepts.
        main.findViewById<Switch>(R.id.edit_non_tenant_switch).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        TestPhone.idle()
        // As a non-tenant, a missing code gets its own refusal message.
        assertEquals(main.getString(R.string.msg_enter_valid_facility_non_tenant), done())
        ShadowDialog.getLatestDialog().dismiss()
        rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.entry_code_et).setText("9999")
        assertNull(done())
        val saved = StorageGenie.tenantDb.getTenantFacility(1201)!!
        assertEquals(true, saved.nonTenant)
        // The non-tenant's single entry has unit id 0, since no unit was picked.
        assertEquals(listOf(Pair(0, "9999")), saved.tenantUnits.map { Pair(it.associatedUnitId, it.accessCode) })
    }

    @Test
    fun secondTapOnARowBeingRemovedIsIgnored() {
        // Adds a second unit row, at position 1.
        main.findViewById<TextView>(R.id.edit_facility_btn_add_unit).performClick()
        TestPhone.idle()
        val remove = rows().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btn_remove_unit)
        remove.performClick()
        remove.performClick() // the row is still on screen, animating out
        TestPhone.idle()
        // Two taps removed only one row, so one of the two rows is left.
        assertEquals(1, rows().adapter!!.itemCount)
    }
}
