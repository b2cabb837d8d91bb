/*
 * Checks which screen MainActivity shows first, going by the intent extra, the saved facilities
 * and the range preferences. Each test saves facilities, sets "inRange" and "nearbyFacility" in
 * shared preferences, launches, and reads the facilityId argument of the keypad fragment. setUp
 * grants permissions, resets the databases and starts a server, and tearDown stops it and resets
 * the databases again.
 */
package com.jalrevel.storagegenie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FacilitiesServer

/** On resume MainActivity picks the first screen from the intent, the saved facilities and the range. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private lateinit var server: FacilitiesServer

    @Before
    fun setUp() {
        TestPhone.grantAll()
        TestPhone.freshDatabases()
        server = TestPhone.server()
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestPhone.freshDatabases()
    }

    /**
     * Null when no keypad fragment is shown, otherwise the facility it was opened for.
     */
    private fun keypadFacility(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(MainActivity.KEYPAD_TAG)?.arguments?.getInt("facilityId")

    @Test
    fun noFacilityWelcomesOneFacilityOrANearbySavedOneOpensItsKeypad() {
        val main = TestPhone.launch()
        // With nothing saved, the welcome fragment is shown.
        assertNotNull(main.supportFragmentManager.findFragmentByTag(MainActivity.WELCOME_TAG))

        TestPhone.saveFacility(1201)
        assertEquals(1201, keypadFacility(TestPhone.launch()))

        TestPhone.saveFacility(1202, "Patel", 3103, "3", "2468")
        // In range of saved facility 1202, that keypad opens rather than the keypad of 1201, which
        // was saved first.
        TestPhone.app.getSharedPreferences().edit().putBoolean("inRange", true).putInt("nearbyFacility", 1202).commit()
        assertEquals(1202, keypadFacility(TestPhone.launch()))
    }

    @Test
    fun notificationOpensItsKeypadAndUnsavedNearbyFacilityOpensAddFacilityNarrowedToIt() {
        TestPhone.saveFacility(1201)
        // The nearby facility 1305 isn't saved, so the facility list shows just one row, that
        // facility's.
        TestPhone.app.getSharedPreferences().edit().putBoolean("inRange", true).putInt("nearbyFacility", 1305).commit()
        val phone = TestPhone.start()
        val main = phone.get()
        val list = main.findViewById<RecyclerView>(R.id.facilityRecyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Desert Sky Mini Storage", row.findViewById<TextView>(R.id.facilityNameTv).text.toString())

        // Only 1201 is saved here, yet the extra's 1202 is the keypad shown.
        phone.newIntent(Intent(main, MainActivity::class.java).putExtra("facilityId", 1202)) // a notification's tap
        TestPhone.idle()
        assertEquals(1202, keypadFacility(main))
        assertEquals(1201, keypadFacility(TestPhone.launch(Intent(main, MainActivity::class.java).putExtra("facilityId", 1201))))
    }

    @Test
    fun leavingJustAfterTappingFacilityListThenComingBackOnboardsAgain() {
        TestPhone.saveFacility(1201)
        val phone = TestPhone.start()
        val main = phone.get()
        assertEquals(1201, keypadFacility(main))
        TestPhone.settle()
        main.findViewById<View>(R.id.btn_facility_list).performClick()
        // The activity is stopped before the delayed tap runs, and afterwards no keypad fragment
        // is left.
        phone.pause().stop() // within the tap's 105 ms delay
        TestPhone.idle(200)
        assertNull(keypadFacility(main))
        // Resuming onboards again and picks the single saved facility's keypad.
        phone.restart().resume()
        TestPhone.idle()
        assertEquals(1201, keypadFacility(main)) // one facility, out of range: its keypad again
    }
}
