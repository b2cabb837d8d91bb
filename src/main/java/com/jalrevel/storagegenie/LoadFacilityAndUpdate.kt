/*
 * Waits for the facility to load and then, on the UI thread, closes the dialog and reloads the
 * fragment's facility. Unless the tenant has already set a preference, it also copies the
 * facility's automatic-open flag to the tenant record, treating null as false.
 */
package com.jalrevel.storagegenie

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.jalrevel.storagegenie.data.DataManager

suspend fun KeypadFragment.loadFacilityAndUpdate(
  dialog: AlertDialog,
  activity: FragmentActivity
) {
  DataManager.loadFacility(
    activity,
    tenantFacilityId
  ).await()
  activity.runOnUiThread {
    dialog.dismiss()
    facility = StorageGenie.seedDb.getFacility(tenantFacilityId)
    StorageGenie
      .tenantDb
      .getTenantFacility(tenantFacilityId)
      ?.takeIf { !it.preferenceUpdated }
      ?.let {
        StorageGenie.tenantDb.updateFacilityAutomaticOpen(it, facility?.automaticOpen == true)
      }
  }
}
