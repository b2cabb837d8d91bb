/*
 * Follows a cold start. The splash activity is built and its looper advanced until it starts
 * MainActivity and finishes. That intent then builds MainActivity, which, with firstLoad never
 * cleared, shows the welcome page in a WebView. Get Started leads to the facility list.
 */
package com.jalrevel.storagegenie

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The launcher's splash hands over to MainActivity, whose first launch welcomes the tenant. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashLeadsToWelcomeAndGetStartedListsBundledFacilities() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper 2 s so the splash's posted handover runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // Builds MainActivity from the intent the splash started, as the launcher would.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The welcome text is loaded as HTML data, so it is read from the shadow WebView; the
        // assertion shows the HTML if it fails.
        val html = shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("Add the facility where you rent a unit."))
        val getStarted = main.findViewById<Button>(R.id.btn_get_started)
        assertEquals("Get Started", getStarted.text.toString())

        getStarted.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val list = main.findViewById<RecyclerView>(R.id.facilityRecyclerView)
        // Three rows, the facilities bundled in the seed database, since nothing was saved.
        assertEquals(3, list.adapter!!.itemCount)
    }
}
