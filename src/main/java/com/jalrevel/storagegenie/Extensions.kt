/*
 * Gathers small Android helpers used across the app: view inflation, visibility and short fade
 * animations; message, progress and enable-location or enable-Bluetooth dialogs; facility map
 * pins; an SQLite upsert; network, permission and OS-version checks; keypad id extraction from a
 * beacon; timestamp formatting; and typed SharedPreferences accessors. Most functions stand alone.
 * showDialog is reused by the no-network and facility-removed helpers, and it shows only while
 * StorageGenie.context is non-null and not finishing. Every preference getter logs the value it
 * reads through LogPref before returning it. The three top-level flags are process-wide mutable
 * state that nothing here reads or writes.
 */
package com.jalrevel.storagegenie

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalrevel.storagegenie.Models.Facility

import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.altbeacon.beacon.Beacon

internal var appIsPaused = false
internal var isFresh = false
internal var permissionRequestOpen = false

/**
 * Passing this as the parent lets the layout's root params resolve against the group, while the
 * default attachToRoot = false leaves adding the view to the caller.
 */
internal fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Maps an SQL NULL column to an empty string so callers always get a non-null String.
 */
internal fun Cursor.getNullString(index: Int): String {
    return if (this.isNull(index)) "" else getString(index)
}

/**
 * With a non-blank address2 the street lines are split: "12 Main St", "Unit 4", "austin", "TX",
 * "78701" gives "12 Main St\nUnit 4\nAustin, TX 78701". Otherwise address2 is appended straight
 * after address1. capitalize only upper-cases the first letter of the city.
 */
internal fun Facility.getAddress(): String {
    return if (address2.isNotBlank()) "%s%s\n%s, %s %s".format(
            address1 + "\n", address2,
            city.capitalize(), state,
            zip
    ) else "%s%s\n%s, %s %s".format(
            address1, address2,
            city.capitalize(), state,
            zip
    )
}

/**
 * Clearing the map first removes every earlier marker and overlay, so each call redraws only the
 * given facilities. The returned list follows the input order, and every pin shares one color.
 */
internal fun GoogleMap.addMapPins(facilities: List<Facility>, color: String): List<Marker> {
    val markers = arrayListOf<Marker>()
    clear()
    for (facility in facilities) {
        val marker = this.addMarker(MarkerOptions()
                .position(LatLng(facility.latitude, facility.longitude))
                .title(facility.name)
                .icon(getMarkerIcon(color))
                .snippet(facility.getAddress()))
        markers.add(marker)
    }

    return markers
}

/**
 * Only the hue survives, because defaultMarker tints the standard pin by hue alone: "#FF0000"
 * gives hue 0 and "#0000FF" gives 240. Saturation and brightness are dropped. Color.parseColor
 * throws IllegalArgumentException for a string it cannot parse.
 */
internal fun getMarkerIcon(color: String): BitmapDescriptor {
    val hsv = floatArrayOf(0f, 0f, 0f)
    Color.colorToHSV(Color.parseColor(color), hsv)
    return BitmapDescriptorFactory.defaultMarker(hsv[0])
}

/**
 * Jumps the camera without animation to a fixed centre at zoom level 3.
 */
internal fun GoogleMap.showUnitedStates() = moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(37.0902, -95.7129), 3F))

fun showDialog(context: Context, title: String, msg: String?) {
    val alertDialog = AlertDialog.Builder(context).apply {
        setTitle(title)
        setMessage(msg)
        setPositiveButton("Ok") { dialog, _ ->
            dialog.dismiss()
        }
    }.create()
    // The visibility check uses StorageGenie.context, not the context the dialog was built with. A
    // failure from show(), such as a window that is already gone, is printed rather than thrown.
    try {
        if (StorageGenie.context != null && !StorageGenie.context!!.isFinishing)
            alertDialog.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The dialog is shown only when context is a MainActivity that is not finishing; for any other
 * context it is returned unshown. Because it is not cancelable, the caller must keep the returned
 * dialog and dismiss it.
 */
fun showProgressDialog(context: Context, title: String, message: String = ""): AlertDialog {
    val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null).apply {
        findViewById<TextView>(R.id.progressDialogTitle).text = title
        findViewById<TextView>(R.id.progressDialogBody).text = message
    }

    val dialog = AlertDialog.Builder(context).apply {
        setView(view)
    }.create().apply {
        setCancelable(false)
    }

    if (context is MainActivity) {
        try {
            if (!context.isFinishing)
                context.runOnUiThread {
                    dialog.show()
                    // The width is set after show() because window layout changes made before the
                    // dialog is shown are overridden. 725 is in pixels.
                    dialog.window?.setLayout(725, WindowManager.LayoutParams.WRAP_CONTENT)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return dialog
}

/**
 * Dims the view to 25% alpha and then restores it, each step lasting BTN_ANIM_DURATION, so one tap
 * takes twice that. after(anim) ensures the restore starts only when the dim has finished.
 */
fun View.fade() {
    val anim = ObjectAnimator.ofFloat(this, "alpha", 1f, .25f).setDuration(Constants.BTN_ANIM_DURATION)
    val resetAnim = ObjectAnimator.ofFloat(this, "alpha", .25f, 1f).setDuration(Constants.BTN_ANIM_DURATION)
    val animSet = AnimatorSet()
    animSet.play(resetAnim).after(anim)
    animSet.start()
}

/**
 * Same pattern at 20% alpha with 65 ms per step, so 130 ms in all.
 */
fun View.fadeFast() {
    val anim = ObjectAnimator.ofFloat(this, "alpha", 1f, .2f).setDuration(65)
    val resetAnim = ObjectAnimator.ofFloat(this, "alpha", .2f, 1f).setDuration(65)
    val animSet = AnimatorSet()
    animSet.play(resetAnim).after(anim)
    animSet.start()
}

/**
 * ArgbEvaluator is needed because ofInt would otherwise interpolate the packed color integers
 * numerically and pass through unrelated colors. The text goes to newColor, then back to
 * originalColor.
 */
fun Button.fadeText(originalColor: Int, newColor: Int) {
    val anim = ObjectAnimator.ofInt(this, "textColor", originalColor, newColor).setDuration(Constants.TEXT_ANIM_DURATION)
            .apply {
                setEvaluator(ArgbEvaluator())
            }
    val resetAnim = ObjectAnimator.ofInt(this, "textColor", newColor, originalColor).setDuration(Constants.TEXT_ANIM_DURATION)
            .apply {
                setEvaluator(ArgbEvaluator())
            }
    val animSet = AnimatorSet()
    animSet.play(anim).before(resetAnim)
    animSet.start()
}

internal fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Tries an update first and inserts only when no row matched. whereClause takes no arguments, so
 * any values it tests must be written into the clause itself. With CONFLICT_REPLACE, an insert
 * that collides on a unique key replaces the existing row.
 */
internal fun SQLiteDatabase.insertOrUpdate(
    table: String,
    values: ContentValues,
    whereClause: String
) {
    if (this.update(table, values, whereClause, null) == 0)
        insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
}

/**
 * For a receiver whose static type is Button, the more specific Button.toggle below is chosen at
 * compile time instead of this one.
 */
fun TextView.toggle(enabled: Boolean) {
    if (enabled) {
        isEnabled = true
        alpha = 1f
        setTextColor(ContextCompat.getColor(context, R.color.appColor))
    } else {
        isEnabled = false
        alpha = .25f
        setTextColor(ContextCompat.getColor(context, R.color.darkGray))
    }
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Enabled shows "OPEN" at 60sp; disabled shows a four-line message at 36sp so it fits the same
 * button. toUpperCase uses the default locale.
 */
internal fun Button.toggle(enabled: Boolean) {
    if (enabled) {
        background = ContextCompat.getDrawable(context, R.drawable.open_button)
        text = "Open".toUpperCase()
        setTextSize(COMPLEX_UNIT_SP, 60F)
        isEnabled = true
    } else {
        background = ContextCompat.getDrawable(context, R.drawable.open_button_disabled)
        text = "No\nAccessible\nKeypad\nNearby".toUpperCase()
        setTextSize(COMPLEX_UNIT_SP, 36F)
        isEnabled = false
    }
}

/**
 * For example, 3.14159.format(2) builds "%.2f" and returns "3.14". The default locale sets the
 * decimal separator, which may be a comma.
 */
internal fun Double.format(digits: Int): String = "%.${digits}f".format(this)

fun Context.getLocationEnabled() = LocationManagerCompat.isLocationEnabled((getSystemService(Context.LOCATION_SERVICE) as LocationManager))

fun Context.getBluetoothEnabled() = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.isEnabled

/**
 * Builds and shows the dialog at once, so the function returns Unit, not the builder. Cancel only
 * dismisses the dialog.
 */
fun AlertDialog.Builder.requestLocation() = apply {
    setTitle(context.getString(R.string.title_location_request))
    setMessage(context.getString(R.string.msg_location_request))
    setPositiveButton("Enable") { _, _ ->
        context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    setNegativeButton("Cancel") { _, _ ->
    }
}.create().show()

/**
 * Launching through the fragment delivers the result to its onActivityResult. Request code 1 marks
 * a return from location settings, and 2 in requestBluetooth marks a return from Bluetooth
 * settings.
 */
fun Fragment.requestLocation(context: Context) = androidx.appcompat.app.AlertDialog.Builder(context).apply {
    setTitle(context.getString(R.string.title_location_request))
    setMessage(context.getString(R.string.msg_location_request))
    setPositiveButton("Enable") { _, _ ->
        startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
    }

    setNegativeButton("Cancel") { _, _ ->
    }
}.create().show()

fun Fragment.requestBluetooth(context: Context) = androidx.appcompat.app.AlertDialog.Builder(context).apply {
    setTitle(context.getString(R.string.title_bluetooth_not_enabled))
    setMessage(context.getString(R.string.msg_bluetooth_not_enabled))
    setPositiveButton("Enable") { _, _ ->
        startActivityForResult(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 2)
    }

    setNegativeButton("Cancel") { _, _ ->
    }
}.create().show()

fun AlertDialog.Builder.requestBluetooth() = apply {
    setTitle(context.getString(R.string.title_bluetooth_not_enabled))
    setMessage(context.getString(R.string.msg_bluetooth_not_enabled))
    setPositiveButton("Enable") { _, _ ->
        context.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    setNegativeButton("Cancel") { _, _ ->
    }
}.create().show()

internal fun Context.getNetworkAccessible(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as (ConnectivityManager)
    // Returns true only when an active network exists and reports itself connected.
    return connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected
}

internal fun Context.showNoNetworkDialogIfNeeded(isUnit: Boolean) {
    if (!getNetworkAccessible()) {
        // isUnit only chooses the word inserted into msg_no_network.
        val message = if (isUnit) getString(R.string.msg_no_network, "Unit")
        else getString(R.string.msg_no_network, "Facility")
        showDialog(this, getString(R.string.title_no_network), message)
    }
}

internal fun Context.permissionGranted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Concatenates the bytes of id2 and then id3 and reads the first four as a big-endian int, which
 * is ByteBuffer's default order. If each id is two bytes, 00 01 and 00 02 give 0x00010002 = 65538.
 * Bytes past the fourth are ignored. The result is -1 when either id is missing.
 */
internal fun Beacon.getKeypadId() = if (id2 != null && id3 != null) {
        val keypadIdBytes = id2
            .toByteArray()
            .toMutableList()
            .also {
                it.addAll(id3.toByteArray().asList())
            }
        val byteBuffer = ByteBuffer.wrap(keypadIdBytes.toByteArray())
        byteBuffer.int
    } else -1

fun FragmentManager.facilityNotAvailable(context: Context) {
    showDialog(context, "Facility Removed", "This Facility is no longer available.")
    // commitAllowingStateLoss lets the swap back to the facilities list go through even after the
    // activity has saved its state; that state is then lost.
    beginTransaction().replace(R.id.containerLayout, TenantFacilitiesFragment.newInstance(), MainActivity.TENANT_FACILITIES_TAG).commitAllowingStateLoss()
}

internal fun isAndroidO(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * The input is seconds since the epoch, multiplied by 1000 for milliseconds. In the device's time
 * zone, with UTC, 0 gives "January 01, 1970 ; 12:00 AM".
 */
internal fun Long.toDate(): String = SimpleDateFormat("MMMM dd, yyyy ; hh:mm a", Locale.US)
    .format(Date(this * 1000)).toString()

/**
 * Takes the text after ";" and drops its leading space, so the example above yields "12:00 AM".
 */
internal fun Long.toTime(): String = this.toDate().split(";")[1].substring(1)

internal fun LogPref(type: String, value: String) {
    // Truncating the key to 18 characters keeps the tag, with its "SP::" prefix, at 22 characters,
    // under the 23-character limit that older Android versions enforce.
    Log.d("SP::${type.take(18)}", value)
}

fun Context.getSharedPreferences(): SharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)

/**
 * Each getter reads its key twice, once to log and once to return. firstLoad stays true until
 * something stores false.
 */
fun SharedPreferences.getFirstLoad(): Boolean {
    LogPref("firstLoad", this.getBoolean("firstLoad", true).toString())
    return this.getBoolean("firstLoad", true)
}

fun SharedPreferences.getLastOpen(): Long {
    LogPref("lastOpenClick", this.getLong("lastOpenClick", 0).toString())
    return this.getLong("lastOpenClick", 0)
}

fun SharedPreferences.getSendNotifications(): Boolean {
    LogPref("SEND_NOTIF_PREF", this.getBoolean(SettingsFragment.SEND_NOTIF_PREF, false).toString())
    return this.getBoolean(SettingsFragment.SEND_NOTIF_PREF, false)
}

/**
 * nearbyFacility, nearbyKeypad and historySize return -1 until a value is stored.
 */
fun SharedPreferences.getNearbyFacility(): Int {
    LogPref("nearbyFacility", this.getInt("nearbyFacility", -1).toString())
    return this.getInt("nearbyFacility", -1)
}

fun SharedPreferences.getNearbyKeypad(): Int {
    LogPref("nearbyKeypad", this.getInt("nearbyKeypad", -1).toString())
    return this.getInt("nearbyKeypad", -1)
}

fun SharedPreferences.getHistorySize(): Int {
    LogPref("historySize", this.getInt("historySize", -1).toString())
    return this.getInt("historySize", -1)
}

fun SharedPreferences.getAccessHistoryTimestamp(): Long {
    LogPref("accessHistoryTimestamp", this.getLong("accessHistoryTimestamp", 0).toString())
    return this.getLong("accessHistoryTimestamp", 0)
}

fun SharedPreferences.getInRange(): Boolean {
    LogPref("inRange", this.getBoolean("inRange", false).toString())
    return this.getBoolean("inRange", false)
}

/**
 * apply() updates the in-memory map at once, so the next get sees the new value, and it writes to
 * disk asynchronously.
 */
fun SharedPreferences.setInRange(isInRange: Boolean) = this.edit().putBoolean("inRange", isInRange).apply()

fun SharedPreferences.getShouldFilterFacilities(): Boolean {
    LogPref("filterFacilities", this.getBoolean("filterFacilities", false).toString())
    return this.getBoolean("filterFacilities", false)
}

fun SharedPreferences.setShouldFilterFacilities(shouldFilter: Boolean) = this.edit().putBoolean("filterFacilities", shouldFilter).apply()

fun SharedPreferences.getBluetoothPermissionAsked(): Boolean {
    LogPref("bluetoothPermissionAsked", this.getBoolean("bluetoothPermissionAsked", false).toString())
    return this.getBoolean("bluetoothPermissionAsked", false)
}

fun SharedPreferences.setBluetoothPermissionAsked(bluetoothPermissionAsked: Boolean) = this.edit().putBoolean("bluetoothPermissionAsked", bluetoothPermissionAsked).apply()

fun getDataBaseName(): String = "genieDb.db"

/**
 * Codes 0 to 6 map to status text; any other code yields an empty string.
 */
fun getResultMessage(resultCode: Int): String = when(resultCode) {
    0 -> "No response code available"
    1 -> "Pending"
    2 -> "Invalid Code"
    3 -> "Access Granted"
    4 -> "Access Denied"
    5 -> "Keypad Busy"
    6 -> "Connection Timed Out"
    else -> ""
}
