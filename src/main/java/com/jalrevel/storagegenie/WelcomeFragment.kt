/*
 * Shows a welcome screen: an HTML welcome text is rendered in a WebView styled from the app's
 * assets, and a get-started button swaps this screen for AddFacilityFragment. When created, it
 * asks for the first location permission if that is not yet granted, marking the request in shared
 * preferences until the result arrives. On first load it may also import seed data in the
 * background, keeping a progress dialog open while each facility loads in turn.
 */
package com.jalrevel.storagegenie

import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.data.DataManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class WelcomeFragment : Fragment() {

    private val css = "<head>" +
            "<style type=\"text/css\">" +
            "body{" +
            "color: #808080; " +
            "line-height: 1.7em;" +
            "}" +
            "</style></head>"
    /**
     * Starts as a doctype; each onActivityCreated call appends the welcome text to it rather than
     * replacing it.
     */
    private var str = "<!DOCTYPE html>"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stops setup if the fragment has no activity or context.
        val mActivity = activity ?: return
        val context = this.context ?: return

        // Appending the Spanned adds its plain text, since string concatenation uses its toString.
        str += fromHtml(getString(R.string.welcome_text))

        val ws = requireView().findViewById<WebView>(R.id.webview).settings
        ws.javaScriptEnabled = true
        var url = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" + str

        requireView().findViewById<WebView>(R.id.webview)
            .loadDataWithBaseURL("file:///android_asset/", url, "text/html", "UTF-8", null)

        if (!mActivity.permissionGranted(AddFacilityFragment.locationPermission[0])) {
            // Clear and put are separate synchronous commits in this order, so the doNotPause flag
            // survives the clear.
            mActivity.getSharedPreferences().edit().clear().commit()
            mActivity.getSharedPreferences().edit().putBoolean("doNotPause", true).commit()
            permissionRequestOpen = true
            requestPermissions(AddFacilityFragment.locationPermission, 0)
        }

        requireView().findViewById<Button>(R.id.btn_get_started).setOnClickListener {
            val get_started: Button = requireView().findViewById(R.id.btn_get_started)
            get_started.fade()

            // Runs 107 ms after the tap, so the button's fade() has started before this fragment
            // is removed.
            Handler().postDelayed({
                if (fragmentManager != null) {
                    val ft = fragmentManager?.beginTransaction()?.remove(this)
                    // The list under it goes too, so it is built anew when add facility closes.
                    fragmentManager?.findFragmentByTag(MainActivity.TENANT_FACILITIES_TAG)?.let { ft?.remove(it) }
                    if (ft != null) {
                        ft.commit()
                    }

                    // Uses a second transaction so the replace runs after the removals are
                    // committed; commitAllowingStateLoss avoids an exception if state was saved
                    // during the delay.
                    val newFt = fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(
                            R.anim.abc_slide_in_bottom,
                            R.anim.abc_slide_out_bottom
                        )
                    newFt?.replace(
                        R.id.placeholder_content, AddFacilityFragment.newInstance(), MainActivity.FACILITY_TAG
                    )?.addToBackStack(null)?.commitAllowingStateLoss()
                }

            }, 107)
        }

        // toUpperCase uses the device's default locale.
        mActivity.findViewById<TextView>(R.id.toolbarTitle).text = "WELCOME TO " + StorageGenie.getApplicationName(context).toUpperCase()

        if (this.context?.getSharedPreferences()?.getFirstLoad() == true) {
            importData()
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<WebView>(R.id.webview).onResume()
    }

    /**
     * Removes doNotPause whatever the grant results or request code.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        activity?.getSharedPreferences()?.edit()?.remove("doNotPause")?.apply()
    }

    /**
     * Returns null when the fragment has no activity; otherwise parses in legacy mode with no
     * image getter and UlTagHandler for unsupported tags.
     */
    fun fromHtml(source: String): Spanned? {
        val mActivity = activity
        return if (mActivity != null) HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY, null,
            UlTagHandler(mActivity)
        ) else null
    }

    private fun importData() {
        val mActivity = activity
        // Import runs only when the literal matches one of these names, an activity exists and the
        // network check passes.
        if (("production".contains("storageGenieImport", false)
                    || "production".contains("publicStorageImport", false)
                    || "production".contains("iStorageImport", false)
                    || "production".contains("lifeStorageGenieImport", false)
                    || "production".contains("usStorageCentersImport", false))
            && mActivity != null
            && mActivity.getNetworkAccessible()
        ) {
            var facilities = mutableListOf<Facility>()

            val loadingDialog = showProgressDialog(mActivity, "Importing Seed Data…")

            // The loading dialog stays open until the countdown below reaches zero; any exception
            // from an await skips the remaining loads and goes to the final log.
            GlobalScope.async(Dispatchers.Main) {
                val loadDeferred = DataManager.loadFacilities(mActivity)
                try {
                    loadDeferred.await()

                    GlobalScope.async(Dispatchers.Main) {
                        GlobalScope.async(Dispatchers.Main) {
                            // Checks the fragment's activity, so if the fragment is detached the
                            // list stays empty.
                            if (activity != null) {
                                facilities = mutableListOf()
                                // Keeps only seed facilities whose ids are not already tenant
                                // facilities.
                                facilities.addAll(StorageGenie.seedDb.getFacilityList()
                                    .filterNot { StorageGenie.tenantDb.getTenantFacilityIds().contains(it.id) })
                            }
                        }.await()

                        var facilityCount = facilities.size

                        // Each load is awaited before the next starts, so facilities load one at a
                        // time.
                        for (facility in facilities) {
                            GlobalScope.async(Dispatchers.Main) {
                                // An id of zero or below is counted down twice. With ids 4 and 9
                                // the count goes 2, 1, 0 and the dialog closes after 9.
                                if (facility.id <= 0) {
                                    facilityCount -= 1
                                }
                                DataManager.loadFacility(mActivity, facility.id).await()
                                facilityCount -= 1
                                Log.d("IMPORT", "Facility load successful: " + facilityCount)
                                if (facilityCount == 0) { //last one to finish
                                    print("Data Import Finished")
                                    mActivity.runOnUiThread {
                                        loadingDialog.dismiss()
                                    }
                                }
                                Log.d(javaClass.name, "\$\$ Facility Sync complete \$\$")
                            }.await()
                        }
                    }
                } catch (e: Exception) {
                    // import failures are ignored
                }

                Log.d(javaClass.name, "\$\$ Facilities Sync complete \$\$")
            }
        }
    }

    companion object {
        fun newInstance() = WelcomeFragment()
    }
}
