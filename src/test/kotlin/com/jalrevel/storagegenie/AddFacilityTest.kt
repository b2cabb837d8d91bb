/*
 * Drives the add-facility screen from the saved-facilities list. It reads the rendered rows of the
 * bundled facilities, types queries into the search box to check that the rows narrow and then
 * come back, and finally cancels back to the list. Each query is followed by a settle, so the
 * filtered rows are on screen before they are read.
 */
package com.jalrevel.storagegenie

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list's "add new facility" lists the bundled facilities, the search box narrows them, cancel goes back. */
@RunWith(RobolectricTestRunner::class)
class AddFacilityTest {
    @After
    fun tearDown() = TestPhone.freshDatabases()

    @Test
    fun listsBundledFacilitiesSearchesThemAndCancelReturnsToList() {
        TestPhone.grantAll()
        // Two facilities are saved, yet the screen below still lists three rows, so saved
        // facilities are not taken out of the bundled list.
        TestPhone.freshDatabases()
        TestPhone.saveFacility(1201)
        TestPhone.saveFacility(1202, "Patel", 3103, "3", "2468")
        val main = TestPhone.launch()
        main.findViewById<TextView>(R.id.btn_add_new_facility).performClick()
        TestPhone.idle(500)
        val list = main.findViewById<RecyclerView>(R.id.facilityRecyclerView)
        fun rows(): List<String> {
            // Measuring and laying out at 1000 by 2000 makes the RecyclerView bind a holder for
            // every row; a row left without one would make the !! throw.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            return (0 until list.adapter!!.itemCount).map { i ->
                val row = list.findViewHolderForAdapterPosition(i)!!.itemView
                listOf(R.id.facilityNameTv, R.id.facilityCompanyTv, R.id.facilityAddressTv)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text.toString() }
            }
        }
        assertEquals(3, rows().size)
        assertEquals("Harbor View Self Storage | HARBORLINE STORAGE | 2150 Harbor Blvd\nCosta Mesa, CA 92627", rows()[0])

        val search = main.findViewById<EditText>(R.id.facilitySearch)
        search.setText("ray rd")
        TestPhone.settle()
        assertEquals(listOf("Desert Sky Mini Storage"), rows().map { it.substringBefore(" |") })
        // An upper-case query still finds Harbor View, so the search ignores case.
        search.setText("VIEW")
        TestPhone.settle()
        assertEquals(listOf("Harbor View Self Storage"), rows().map { it.substringBefore(" |") })
        // Clearing the query brings back all three rows.
        search.setText("")
        TestPhone.settle()
        assertEquals(3, rows().size)

        main.findViewById<Button>(R.id.btn_cancel).performClick()
        TestPhone.idle(500)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(MainActivity.TENANT_FACILITIES_TAG))
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.btn_add_new_facility).visibility)
    }
}
