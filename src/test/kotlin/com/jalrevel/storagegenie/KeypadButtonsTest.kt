/*
 * Checks that the keypad screen's contact buttons start the right intents. keypad() starts a
 * server, saves a facility with one or more units and opens its keypad screen. tap() clicks a view
 * and returns the next activity Robolectric recorded as started. stop() shuts the server down and
 * removes both facilities the tests use.
 */
package com.jalrevel.storagegenie

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalrevel.storagegenie.Models.TenantUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.FacilitiesServer

/** The keypad screen's call, email, payments and address buttons hand over to the phone's apps. */
@RunWith(RobolectricTestRunner::class)
class KeypadButtonsTest {
    /**
     * Assigned in keypad(), so every test must call keypad() before stop() runs, or lateinit
     * throws.
     */
    private lateinit var server: FacilitiesServer

    @After
    fun stop() {
        server.shutdown()
        listOf(1201, 1305).forEach { StorageGenie.tenantDb.removeFacility(it) }
    }

    private fun keypad(facilityId: Int, vararg units: Pair<Int, String>): MainActivity {
        server = TestPhone.server()
        // Clears rows a previous run left, so the facility holds only the units given here.
        StorageGenie.tenantDb.removeFacility(facilityId)
        TestPhone.grantAll()
        TestPhone.saveFacility(facilityId, "Lee", units[0].first, units[0].second)
        // The first pair goes through saveFacility. The rest are added as extra units with code
        // "1234" under the same facility.
        units.drop(1).forEach { StorageGenie.tenantDb.insertUnit(TenantUnit(null, it.first, it.second, "1234", "", facilityId)) }
        return TestPhone.keypad(facilityId).also { TestPhone.settle() }
    }

    private fun tap(main: MainActivity, id: Int): Intent {
        main.findViewById<android.view.View>(id).performClick()
        TestPhone.idle(200)
        // Robolectric records started activities rather than starting them, so this reads the
        // intent the tap produced.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun callEmailPayAndMap() {
        val main = keypad(1201, 3002 to "14", 3001 to "12")
        // The call button asks first: a dialog titled with the phone number, whose positive button
        // then starts the dialer.
        main.findViewById<android.view.View>(R.id.btn_call).performClick()
        TestPhone.idle(200)
        val call = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("(714) 555-0142", call.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestPhone.idle()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:(714) 555-0142", dial.dataString)

        val email = tap(main, R.id.btn_email)
        assertEquals("mailto:", email.dataString)
        assertEquals("harborview@harborline.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // Units are passed as 14 then 12 but listed "12, 14", so the email sorts them.
        assertEquals("\n\n\n\n----------------------------- \n Harbor View Self Storage \n Unit(s) 12, 14 \n Lee",
            email.getStringExtra(Intent.EXTRA_TEXT))

        val pay = tap(main, R.id.btn_payments)
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("https://pay.harborline.example.com/facilities/1201", pay.dataString)

        val maps = ComponentName("com.example.maps", "com.example.maps.MapActivity")
        // Registers an activity that handles VIEW geo: intents, so the address tap has an app to
        // resolve to.
        shadowOf(main.packageManager).addActivityIfNotPresent(maps)
        shadowOf(main.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        val geo = tap(main, R.id.keypadFacilityAddressTv)
        // The coordinates appear twice, as the location and again as the query.
        assertEquals("geo:33.6602,-117.9197?q=33.6602,-117.9197", geo.dataString)
    }

    @Test
    fun emailListsLetteredUnitsBeforeNumberedOnes() {
        // "B7" is added after "101" yet comes first in the email.
        val main = keypad(1305, 3204 to "101", 3203 to "B7")
        assertTrue(tap(main, R.id.btn_email).getStringExtra(Intent.EXTRA_TEXT)!!.contains(" Unit(s) B7, 101 \n"))
    }
}
