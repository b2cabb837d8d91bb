/*
 * Hosts the app's screens as fragments in one container, chooses which screen to show on each
 * resume, and asks for location and Bluetooth permissions one at a time. onCreate shows the
 * facility list and registers a callback that brings the list back when the add facility screen is
 * destroyed. onResume then runs in order: first-load welcome, onboarding through onboardUser, the
 * location permission, the location enable dialog, then checkBluetoothPermission. The companion
 * hasAsked flags and the permissionRequestOpen flag are shared state: the first limit each prompt
 * to once per visit, and the second makes the resume after a permission dialog return early.
 */
package com.jalrevel.storagegenie

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.crashlytics.android.Crashlytics
import com.jalrevel.storagegenie.utils.OpenCommandManager
import io.fabric.sdk.android.Fabric
import java.lang.ref.WeakReference
import java.util.Locale

class MainActivity : AppCompatActivity(), ComponentCallbacks2 {

    /**
     * Created in onCreate with a weak reference to this activity, so the manager does not keep the
     * activity reachable; onDestroy stops its timer through this field.
     */
    private var openCommandManager: OpenCommandManager? = null

    companion object {

        /**
         * Fragment tags used with findFragmentByTag so that a screen already present is not added
         * a second time; FACILITY_TAG marks the add facility screen that the lifecycle callback in
         * onCreate watches for.
         */
        const val WELCOME_TAG = "welcome"
        const val TENANT_FACILITIES_TAG = "tenantFacilities"
        const val HISTORY_TAG = "history"
        const val SETTINGS_TAG = "settings"
        const val ADD_FACILITY_TAG = "addfacility"
        const val FACILITY_TAG = "facility"
        const val EDIT_FACILITY_TAG = "editFacility"
        const val ADD_UNITS_TAG = "addUnits"
        const val KEYPAD_TAG = "keypad"
        /**
         * Each flag records that one prompt was shown during the current visit; onResume checks
         * some of them before prompting and onStop clears them all, so the prompts can come back
         * after the activity leaves the screen. Being in the companion, they are shared by every
         * instance of this activity.
         */
        var hasAskedPermission = false
        var hasAskedEnable = false
        var hasAskedBluetoothPermission_Connect = false
        var hasAskedBluetoothPermission_Scan = false
        var hasAskedBluetoothPermission_Advertise = false
        var hasAskedBackgroundLocationPermission = false
        var hasAskedBluetoothEnable = false
    }


    /**
     * Picks the first screen: the keypad for a facility id passed in the intent, the welcome
     * screen when there are no facilities and the user is out of range, the keypad for a nearby
     * or single registered facility, add facility when in range of an unregistered facility or
     * when there are no facilities, otherwise the list of facilities.
     */
    private fun onboardUser() {

        // Without the tenant database no rule below can be checked, so whatever screen is showing
        // stays.
        if (!StorageGenie.isTenantDBInitialized) {
            return
        }

        val tenantFacilityIds = StorageGenie.tenantDb.getTenantFacilityIds()
        // -1 is the default for a missing extra and means that no facility was asked for.
        val facilityIdFromActivity = intent?.getIntExtra("facilityId", -1)

        // Any id other than -1 opens its keypad ahead of every other rule below.
        if (facilityIdFromActivity == null || facilityIdFromActivity != -1) {
            showKeypadFragment(facilityIdFromActivity)
            return
        }

        // The list header and add button sit outside the fragment container, so they are hidden
        // here by hand before the welcome screen covers it.
        if (tenantFacilityIds.isEmpty() && !getSharedPreferences().getInRange()) {
            findViewById<TextView>(R.id.tenantFacilityLabel).hide()
            findViewById<TextView>(R.id.btn_add_new_facility).hide()
            showWelcomeFragment()
            return
        }

        // A nearby facility the tenant has already registered wins over the single-facility rule:
        // with registered ids [3, 7] and nearby facility 7, the keypad opens for 7.
        if (StorageGenie.tenantDb.getTenantFacility(getSharedPreferences().getNearbyFacility()) != null) {
            showKeypadFragment(getSharedPreferences().getNearbyFacility())
            return
        }

        // Out of range with exactly one registered facility, for example ids [5], the keypad for 5
        // opens and the list is skipped.
        if (!getSharedPreferences().getInRange() && tenantFacilityIds.size == 1) {
            showKeypadFragment(StorageGenie.tenantDb.getTenantFacilityIds().first())
            return
        }

        if (getSharedPreferences().getInRange()) {
            //user is in range of a facility they haven't added. show add facility
            findViewById<TextView>(R.id.tenantFacilityLabel).hide()
            findViewById<TextView>(R.id.btn_add_new_facility).hide()
            showAddFacilityFragment(false)
            getSharedPreferences().setShouldFilterFacilities(true)
            return
        }

        if (tenantFacilityIds.isEmpty()) {
            //user has no facility
            findViewById<TextView>(R.id.tenantFacilityLabel).hide()
            findViewById<TextView>(R.id.btn_add_new_facility).hide()
            showAddFacilityFragment(false)
            return
        }

        // Reached only when out of range, the nearby facility is not registered and at least two
        // facilities are registered, so the user must pick one from the list.
        showTenantFacilityFragment()
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        // The manager gets a WeakReference, so it holds this activity only weakly.
        openCommandManager = OpenCommandManager(WeakReference(this))
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.facilities_title).uppercase(Locale.getDefault())
        // The list is shown at once; the first full onResume may replace it through onboardUser.
        showTenantFacilityFragment()
        // The header and button are hidden before the add facility screen opens, because they lie
        // outside the container it replaces.
        findViewById<TextView>(R.id.btn_add_new_facility).setOnClickListener {
            findViewById<TextView>(R.id.tenantFacilityLabel).visibility = View.GONE
            findViewById<TextView>(R.id.btn_add_new_facility).visibility = View.GONE
            showAddFacilityFragment(false)
        }

        // Runs on every destroyed fragment, and with the recursive flag true also on child
        // fragments, so the container is made visible again in each case. When the add facility
        // screen (FACILITY_TAG) is destroyed while the activity is not finishing, the header,
        // button and title are restored and the list is shown again.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object: FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                super.onFragmentDestroyed(fm, f)
                findViewById<FrameLayout>(R.id.mainFragmentContainer).visibility = View.VISIBLE
                if (f.tag == FACILITY_TAG && !isFinishing) {
                    findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
                    findViewById<TextView>(R.id.tenantFacilityLabel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btn_add_new_facility).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.facilities_title).uppercase(Locale.getDefault())
                    showTenantFacilityFragment()
                }
            }
        }, true)
    }


    /**
     * Clearing the flags here means a user who leaves and returns is prompted again for anything
     * still missing.
     */
    override fun onStop() {
        super.onStop()
        hasAskedPermission = false
        hasAskedEnable = false
        hasAskedBluetoothPermission_Connect = false
        hasAskedBluetoothPermission_Scan = false
        hasAskedBluetoothPermission_Advertise = false
        hasAskedBackgroundLocationPermission = false
        hasAskedBluetoothEnable = false
    }

    override fun onResume() {
        super.onResume()
        // checkBluetoothPermission sets this when it asks for a permission, so the resume as its
        // dialog closes stops here. Onboarding and prompts then do not run twice.
        if(permissionRequestOpen) {
            permissionRequestOpen = false
            return
        }

        // The welcome screen is shown on the first load only; writing firstLoad false makes later
        // resumes skip this branch.
        if(getSharedPreferences().getFirstLoad()) {
            findViewById<TextView>(R.id.tenantFacilityLabel).visibility = View.GONE
            findViewById<TextView>(R.id.btn_add_new_facility).visibility = View.GONE
            showWelcomeFragment()
            getSharedPreferences().setShouldFilterFacilities(true)
            getSharedPreferences().edit().putBoolean("firstLoad", false).apply()
            return
        }

        // && binds tighter than ||, so this reads as (isFresh and no welcome screen) or
        // appIsPaused; in either case the toolbar views are restored and onboardUser picks the
        // screen.
        if (isFresh && supportFragmentManager.findFragmentByTag(WELCOME_TAG) == null || appIsPaused) {
            isFresh = false
            appIsPaused = false
            findViewById<View>(R.id.toolbarRef).show()
            findViewById<Button>(R.id.btn_cancel).hide()
            findViewById<TextView>(R.id.btn_add_new_facility).show()
            findViewById<TextView>(R.id.tenantFacilityLabel).show()
            onboardUser()
            getSharedPreferences().edit().remove("resume").apply()
        }
        // Both flags are cleared whether or not onboarding ran, so the permission checks below run
        // on this resume.
        appIsPaused = false
        permissionRequestOpen=false

        // Request code 1001; this check comes before the location enable and Bluetooth steps, and
        // its early return leaves those for a later resume.
        if(!permissionGranted(AddFacilityFragment.locationPermission[0]) && !hasAskedPermission){
            requestPermissions(AddFacilityFragment.locationPermission, 1001)
            hasAskedPermission = true
            // One request at a time: a second one while this is open would be refused. The resume
            // as its dialog closes is skipped, as for checkBluetoothPermission's requests.
            permissionRequestOpen = true
            return
        }

        // The location enable dialog is shown once per visit; there is no return here, so the
        // Bluetooth checks run in the same resume.
        if(!getLocationEnabled() && !hasAskedEnable) {
            AlertDialog.Builder(this).requestLocation()
            hasAskedEnable = true
        }

        // Reached only when the location permission is granted or was already asked for during
        // this visit.
        checkBluetoothPermission()
    }

    /**
     * Asks for at most one missing permission per call, in the order scan, connect, advertise,
     * background location, and returns right after asking. permissionRequestOpen is set first so
     * that the resume caused by the dialog returns early, and the next missing permission is asked
     * on a later full resume. When the system reports a rationale is due, a dialog explains first
     * and requests only on Ok.
     */
    fun checkBluetoothPermission(){

        permissionRequestOpen = true
        // Marks the first load as done here too, so a resume after these prompts does not show the
        // welcome screen.
        getSharedPreferences().edit().putBoolean("firstLoad", false).apply()

        if(!permissionGranted(Manifest.permission.BLUETOOTH_SCAN)){
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                showRationaleDialog("", getString(R.string.msg_bluetooth_not_enabled), Manifest.permission.BLUETOOTH_SCAN, 1003)
            }else {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN), 1003)
            }
            return
        }
        if(!permissionGranted(Manifest.permission.BLUETOOTH_CONNECT)){
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                showRationaleDialog("", getString(R.string.msg_bluetooth_not_enabled), Manifest.permission.BLUETOOTH_CONNECT, 1004)
            }else {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1004)
            }
            return
        }
        if(!permissionGranted(Manifest.permission.BLUETOOTH_ADVERTISE)){
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                showRationaleDialog("", getString(R.string.msg_bluetooth_not_enabled), Manifest.permission.BLUETOOTH_ADVERTISE, 1004)
            }else {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE), 1005)
            }
            return
        }
        // Both paths return, so permissionRequestOpen stays set whenever background location is
        // missing.
        if(!permissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                showRationaleDialog("", getString(R.string.msg_bluetooth_not_enabled), Manifest.permission.ACCESS_BACKGROUND_LOCATION, 1002)
                return
            }
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 1002)
            return
        }
        // Nothing was asked, so the next resume runs in full.
        permissionRequestOpen = false
    }

    /**
     * The permission is requested only when Ok is pressed; closing the dialog any other way asks
     * nothing, and permissionRequestOpen stays set until the next resume clears it.
     */
    private fun showRationaleDialog(title: String, message: String, permission: String, requestCode: Int){
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
            .setMessage(message)
            .setPositiveButton("Ok") { dialog, which ->
                requestPermissions(arrayOf(permission), requestCode)
            }
        alertDialog.create().show()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        return
    }


    override fun onBackPressed() {
        super.onBackPressed()
        supportFragmentManager.findFragmentByTag(TENANT_FACILITIES_TAG)
    }

    /***
     * shows the keypad for the facility id passed in the new intent, unless it is -1
     */
    override fun onNewIntent(intent: Intent?) {
        // Handles a new intent for an activity that is already running, with the same -1 rule as
        // the first check in onboardUser.
        super.onNewIntent(intent)
        Log.d(javaClass.name, "NEW INTENT")
        Log.d(javaClass.name, intent?.getIntExtra("facilityId", -1).toString())
        val facilityIdFromActivity = intent?.getIntExtra("facilityId", -1)
        if(facilityIdFromActivity == null || facilityIdFromActivity != -1)
            showKeypadFragment(facilityIdFromActivity)
    }

    /**
     * add, not replace, puts the welcome screen over whatever the container holds;
     * commitAllowingStateLoss commits even after the state is saved, where commit would throw.
     */
    private fun showWelcomeFragment() {
        if(supportFragmentManager.findFragmentByTag(WELCOME_TAG) != null) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
        transaction.add(R.id.mainFragmentContainer, WelcomeFragment.newInstance(), WELCOME_TAG)
        transaction.commitAllowingStateLoss()
    }

    /**
     * replace clears every other fragment in the container; the tag check keeps a second list from
     * being created.
     */
    fun showTenantFacilityFragment(){
        if(supportFragmentManager.findFragmentByTag(TENANT_FACILITIES_TAG) != null) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
        transaction.replace(R.id.mainFragmentContainer, TenantFacilitiesFragment.newInstance(), TENANT_FACILITIES_TAG)
        transaction.commitAllowingStateLoss()
    }


    /**
     * When isFirstFacility is false the list is removed first, and executePendingTransactions runs
     * that removal at once so it completes before the replace below. The screen goes on the back
     * stack so back returns from it, and its FACILITY_TAG is what the lifecycle callback in
     * onCreate waits for.
     */
    private fun showAddFacilityFragment(isFirstFacility: Boolean) {

        if(!isFirstFacility) {
            val removal = supportFragmentManager.beginTransaction()
            val tenantFacilitiesFragment = supportFragmentManager.findFragmentByTag(TENANT_FACILITIES_TAG)

            if (tenantFacilitiesFragment != null) {
                removal.remove(tenantFacilitiesFragment).commit()
                supportFragmentManager.executePendingTransactions()
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
        transaction.replace(R.id.mainFragmentContainer, AddFacilityFragment.newInstance(), FACILITY_TAG)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * The timer is stopped only if onCreate created the manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        openCommandManager?.stopTimer()
    }

    /**
     * Nothing happens while a keypad is already present, so a second id arriving then does not
     * change it. The list is removed and the keypad is added over the container, and a null id
     * becomes -1.
     */
    private fun showKeypadFragment(facilityId: Int?) {
        if (supportFragmentManager.findFragmentByTag(KEYPAD_TAG) == null) {
            val selectFacilityFragment = supportFragmentManager.findFragmentByTag(TENANT_FACILITIES_TAG)
            selectFacilityFragment?.run {
                supportFragmentManager.beginTransaction().remove(selectFacilityFragment).commit()
            }
            val transaction = supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,
                                     R.anim.exit_to_left)
                .add(R.id.mainFragmentContainer, KeypadFragment.newInstance(facilityId?:-1), KEYPAD_TAG)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Memory is released at RUNNING_CRITICAL, UI_HIDDEN and COMPLETE; RUNNING_LOW,
     * RUNNING_MODERATE, BACKGROUND and MODERATE only log, and other levels do nothing.
     */
    override fun onTrimMemory(level: Int) {
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                Log.d("MemoryAlert", "TRIM_MEMORY_RUNNING_MODERATE/LOW/CRITICAL")
                if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    StorageGenie.releaseMemory(this)
                }else if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
                    System.exit(0)
                }
            }
            ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                Log.d("MemoryAlert", "TRIM_MEMORY_UI_HIDDEN")
                StorageGenie.releaseMemory(this)
            }
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                Log.d("MemoryAlert", "TRIM_MEMORY_BACKGROUND/MODERATE/COMPLETE")
                if(level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    StorageGenie.releaseMemory(this)
                }
            }
        }
    }
}
