/*
 * Runs the keypad screen's history against the facilities server that TestPhone.server points the
 * app at, and compares each row's text. Each test saves a facility, launches MainActivity on it
 * and opens the history through history(). The rows alternate between day headers and the events
 * under them. setUp pins the default time zone to UTC and resets the databases, and tearDown
 * undoes both, so the expected dates don't depend on the machine or on earlier tests.
 */
package com.jalrevel.storagegenie

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

/** The keypad screen's history button shows the tenant's access events by day. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Lazy, so the server is started by touching it at the end of setUp, before any launch reads
     * apiBaseUrl.
     */
    private val server by lazy { TestPhone.server() }
    /**
     * Read when the test object is built, before setUp changes it, so tearDown can restore the
     * host's zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Day headers such as "May 12, 2025" are computed in the default zone, and UTC keeps each
        // event under the same day on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        TestPhone.freshDatabases()
        TestPhone.grantAll()
        server
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestPhone.freshDatabases()
        TimeZone.setDefault(zone)
    }

    /** Opens the history of the one saved facility, whose keypad screen MainActivity shows first; the rows' texts. */
    private fun history(): List<String> {
        val main = TestPhone.launch()
        TestPhone.settle()
        // The taps and pauses are ordered so the delayed navigation runs first, then settle lets
        // the network request finish, then idle runs what it posted to the list.
        main.findViewById<TextView>(R.id.btn_history).performClick()
        TestPhone.idle(500)
        TestPhone.settle()
        TestPhone.idle(1000)
        // Measuring and laying out gives the list view holders, without which
        // findViewHolderForAdapterPosition returns null and the !! throws.
        val list = main.findViewById<RecyclerView>(R.id.accessHistoryRecyclerView).layOut()
        // Header rows have the date view and event rows don't, so the elvis operator takes the
        // date if there is one and the status otherwise.
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            (row.findViewById<TextView>(R.id.header_item_date_tv) ?: row.findViewById(R.id.access_status_tv)).text.toString().trim()
        }
    }

    @Test
    fun eventsShowNewestFirstUnderTheirDays() {
        TestPhone.saveFacility(1201)
        // Same facility 1201 again, with a second unit, 3002, numbered "14".
        TestPhone.saveFacility(1201, unitId = 3002, number = "14")
        // Newest day first, each header followed by its events; May 12 holds three.
        assertEquals(listOf(
            "May 14, 2025", "Access Denied: Payment Issue",
            "May 13, 2025", "Access Granted",
            "May 12, 2025", "Access Denied: After Hours", "Access Granted", "Access Granted"
        ), history())
    }

    @Test
    fun aWrongCodeShowsNoEvents() {
        // Any code other than saveFacility's default "1234"; the expected list is empty, with no
        // headers either.
        TestPhone.saveFacility(1201, code = "9999")
        assertEquals(listOf<String>(), history())
    }

    @Test
    fun offlineShowsTheNoNetworkDialog() {
        TestPhone.saveFacility(1201)
        // No active network makes the app offline, so opening the history shows the dialog instead
        // of rows.
        shadowOf(TestPhone.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        history()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You are offline. Facility details could not be updated.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    private fun RecyclerView.layOut() = apply { measure(0, 0); layout(0, 0, 1000, 3000) }
}
