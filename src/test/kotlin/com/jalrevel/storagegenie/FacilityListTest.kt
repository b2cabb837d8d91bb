/*
 * Saves two facilities and launches the app on the saved-facilities list. It reads the first row's
 * title, taps that row, and expects the keypad screen's fragment to be added.
 */
package com.jalrevel.storagegenie

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved facilities are listed, and a tap opens the keypad screen. */
@RunWith(RobolectricTestRunner::class)
class FacilityListTest {
    @Test
    fun listsSavedFacilitiesAndOpensKeypad() {
        TestPhone.freshDatabases()
        TestPhone.grantAll()
        TestPhone.saveFacility(1201)
        TestPhone.saveFacility(1202, "Patel", 3103, "3", "2468")
        val main = TestPhone.launch()
        val list = main.findViewById<RecyclerView>(R.id.tenantRecyclerView)
        // Layout binds the row holders; without it, the first holder would be null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Harbor View Self Storage", first.findViewById<TextView>(R.id.tenantFacilityTitleTv).text.toString())
        first.performClick()
        // Idling lets the fragment change run before its tag is looked up.
        TestPhone.idle(500)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(MainActivity.KEYPAD_TAG))
    }
}
