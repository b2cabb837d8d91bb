package com.jalrevel.storagegenie

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrevel.storagegenie.Models.AccessPoint
import com.jalrevel.storagegenie.Models.StorageUnit
import com.jalrevel.storagegenie.data.DataManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** DataManager against the facilities server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val app = TestPhone.app
    /**
     * Lazy, so the server is started in setUp, which reads it, and only once per test instance.
     */
    private val server by lazy { TestPhone.server() }
    /**
     * These getters read StorageGenie's current helpers on each use rather than keeping the ones
     * present at construction.
     */
    private val seedDb get() = StorageGenie.seedDb
    private val tenantDb get() = StorageGenie.tenantDb

    @Before
    fun setUp() {
        TestPhone.freshDatabases()
        server
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestPhone.freshDatabases()
    }

    @Test
    fun loadFacilityReplacesUnitsAndKeypadsAndDropsStaleOnes() {
        // Unit 3999 and keypad 1999 are stale rows the server lacks, and unit 3001 is stored under
        // an old number, 12B.
        seedDb.insertUnitsForFacility(mutableListOf(StorageUnit(3001, "12B", 1201), StorageUnit(3999, "999", 1201)), 1201)
        seedDb.insertAccessPointsForFacility(mutableListOf(AccessPoint(1001, "Old Gate", 1201), AccessPoint(1999, "Gone", 1201)), 1201)
        runBlocking { DataManager.loadFacility(app, 1201).await() }
        // After the load, unit 3001 is numbered 12 and the stale rows are gone.
        assertEquals(listOf("101", "102", "12", "14", "205"), seedDb.getUnitNums(1201))
        // Sorted by id because the query's order is not relied on.
        assertEquals(listOf("Front Gate", "Back Gate"), seedDb.getAccessPointsForFacility(1201).sortedBy { it.id }.map { it.name })
    }

    @Test
    fun facilityTheServerNoLongerHasIsRemovedAndScreensAreTold() {
        TestPhone.saveFacility(1400)
        // Facility 1400 is unknown to the server, so loading it removes the tenant's copy and
        // broadcasts closeAddedUnits.
        runBlocking { DataManager.loadFacility(app, 1400).await() }
        assertNull(tenantDb.getTenantFacility(1400))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.jalrevel.storagegenie.closeAddedUnits" })
    }

    @Test
    fun facilityByKeypadIdIsKeptAndDroppedWhenUnknown() {
        runBlocking { DataManager.getFacilityByKeypadId(app, 1003).await() }
        // Keypad 1003 belongs to facility 1202, which is stored as the nearby facility; an unknown
        // keypad removes the key instead.
        assertEquals(1202, app.getSharedPreferences().getInt("nearbyFacility", 0))
        runBlocking { DataManager.getFacilityByKeypadId(app, 1099).await() }
        assertFalse(app.getSharedPreferences().contains("nearbyFacility"))
    }

    @Test
    fun accessHistoryOfTheTenantsUnitsIsStored() {
        TestPhone.saveFacility(1201)
        runBlocking { DataManager.getAccessHistory(app, 1201).await() }
        // History comes back with the newest id first, and its count goes to historySize.
        assertEquals(listOf(9010, 9002, 9001), tenantDb.getAccessHistoryForFacility(1201).map { it.id })
        assertEquals(3, app.getSharedPreferences().getInt("historySize", 0))
    }

    /** Add units' Done, reached as a tenant does it, keeps only the keypads the server allows the unit. */
    @Test
    fun savedUnitsAllowOnlyTheKeypadsTheServerReturns() {
        TestPhone.grantAll()
        val main = TestPhone.launch()
        main.findViewById<TextView>(R.id.btn_add_new_facility).performClick()
        TestPhone.idle(200)
        main.findViewById<RecyclerView>(R.id.facilityRecyclerView).layOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestPhone.idle(200)
        val row = main.findViewById<RecyclerView>(R.id.edit_facility_recycler_view).layOut().findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<TextView>(R.id.unit_spinner_holder).performClick()
        // Picks the first unit in the spinner's list, 101.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        row.findViewById<EditText>(R.id.entry_code_et).setText("4321")
        main.findViewById<EditText>(R.id.edit_facility_last_name_et).setText("Garcia")
        TestPhone.idle()
        main.findViewById<Button>(R.id.edit_facility_btn_done).performClick()
        TestPhone.settle()
        assertEquals("101", tenantDb.getTenantUnitsForFacility(1201).single().number)
        assertTrue(tenantDb.isInRestrictedList(1001, 1201))
        assertFalse(tenantDb.isInRestrictedList(1002, 1201))
        // A facility without restrictions allows every keypad.
        assertTrue(tenantDb.isInRestrictedList(1003, 1202))
    }

    private fun RecyclerView.layOut() = apply { measure(0, 0); layout(0, 0, 1000, 2000) }
}
