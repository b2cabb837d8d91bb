/*
 * Fetches facility, unit, access point, access history and keypad restriction data from the server
 * and stores the results in StorageGenie.seedDb, StorageGenie.tenantDb, shared preferences or the
 * in-memory restrictedKeypads list. Each entry point wraps its work in Anko's bg, so it runs on a
 * background thread and returns a Deferred at once. Inside that block a call is built from
 * ApiService.create() and run synchronously with execute(). Only a successful HTTP 200 response
 * changes stored data, except that a 404 for a single facility removes it from tenantDb; other
 * codes and any IOException are only logged. loadFacilities deletes every unit and access point,
 * and only loadFacility refills them, one facility at a time.
 */
package com.jalrevel.storagegenie.data

import android.content.Context
import android.content.Intent
import android.util.Log
import com.jalrevel.storagegenie.ApiService
import com.jalrevel.storagegenie.Constants
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.StorageGenie
import com.jalrevel.storagegenie.LogPref
import com.jalrevel.storagegenie.getNetworkAccessible
import com.jalrevel.storagegenie.getSharedPreferences
import com.jalrevel.storagegenie.Models.PostEvent
import java.io.IOException
import java.net.HttpURLConnection
import org.jetbrains.anko.coroutines.experimental.bg

/**
 * Holds no instance state; every member lives in the companion object and is called as
 * DataManager.x.
 */
class DataManager {
    companion object {
        /**
         * Inside the companion object, this refers to the companion, so the tag is the companion's
         * class name rather than plain DataManager.
         */
        private val TAG = this::class.java.name
        /**
         * Shared list of restricted keypad ids that loadRestrictions appends to from a background
         * thread; nothing in this file clears it.
         */
        var restrictedKeypads: MutableList<Int> = mutableListOf<Int>()

        /**
         * Replaces the whole facility list. The stored timestamp is only logged; both request
         * variants send 0L.
         */
        fun loadFacilities(context: Context) = bg {
            val timestamp = context.getSharedPreferences().getLong(Constants.LAST_FACILITIES_TIMESTAMP, 0L).toString()
            LogPref("FACILITY_TIMESTAMP", timestamp)
            val accId = context.getString(R.string.accountId)
            // Default request without an account; it is replaced below when the accountId resource
            // is set.
            var facilitiesCall = ApiService.create().getAllFacilities(Constants.API_VERSION, 0L)
            // A non-empty accountId resource restricts the request to that account
            if (accId != "" && accId.length > 0){
                // toInt throws NumberFormatException for a non-numeric resource, and only
                // IOException is caught below, so the error escapes into the Deferred.
                val accIdInt = accId.toInt()
                facilitiesCall = ApiService.create().getAllFacilities(Constants.API_VERSION,accIdInt, 0L)
            }
            Log.d(TAG, "GET: Facilities at " + facilitiesCall.request().url())

            try {
                val response = facilitiesCall.execute()
                if (response != null) {
                    Log.d(TAG, "Response returned: Facilities at " + facilitiesCall.request().url())
                    // Needs both isSuccessful and exactly 200, so a 201 or 204 is logged as a
                    // failure.
                    if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                        // Request was successful
                        Log.d(TAG, "Fetched Facilities")
                        Log.d(TAG, response.body().toString())
                        // Update the facilites
                        context.getSharedPreferences().edit().putLong(Constants.LAST_FACILITIES_TIMESTAMP, System.currentTimeMillis() / 1000).apply()

                        // The timestamp is saved before the body is checked, so a null body or a
                        // null facilities list still advances it while the database stays
                        // untouched.
                        val result = response.body()
                        if (result != null) {
                            val facilities = result.facilities
                            if (facilities != null) {
                                // Facilities, units and access points are all wiped before
                                // inserting, so an empty facilities list leaves all three tables
                                // empty.
                                StorageGenie.seedDb.removeAllFacilities()
                                StorageGenie.seedDb.removeAllUnits()
                                StorageGenie.seedDb.removeAllAccessPoints()
                                Log.d(TAG, "Inserting " + facilities.size + " facilities")
                                StorageGenie.seedDb.insertAllFacilities(facilities)
                                Log.d(TAG, ":::::::Facilities Inserted successfully.::::::::")
                            }
                        }
                    } else {
                        // Request failed
                        Log.d(TAG, "Failed Loading Facilities:\t" + response.code())
                    }
                }
            } catch (e: IOException) {
                // Only I/O failures are handled here; other exceptions propagate to the Deferred
                // returned by bg.
                Log.d(TAG, "Failed Loading Facilities:\t" + e.getLocalizedMessage())
            }
        }

        /**
         * Refreshes one facility with its units and access points. It does nothing when facilityId
         * is negative or there is no network. On 404 the facility is removed from tenantDb and
         * BROADCAST_CLOSE_ADD_UNITS is sent.
         */
        fun loadFacility(context: Context, facilityId: Int) = bg {
            if (facilityId >= 0 && context.getNetworkAccessible()) {
                val facilityCall = ApiService.create().getFacility(Constants.API_VERSION,facilityId)

                Log.d(TAG, "GET: Loading Facility at " + facilityCall.request().url())

                try {
                    val response = facilityCall.execute()
                    if (response != null) {
                        if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                            // Request was successful
                            Log.d(TAG, "Fetched Facility " + facilityId)
                            Log.d(TAG, response.body().toString())

                            val facilityResult = response.body()
                            if (facilityResult != null) {
                                val units = facilityResult.units
                                val accessPoints = facilityResult.accessPoints
                                StorageGenie.seedDb.insertFacility(facilityResult)
                                // The server can only switch automatic opening off in the tenant
                                // copy; a true value leaves the tenant setting unchanged.
                                if (!facilityResult.automaticOpen) {
                                    val facility = StorageGenie.tenantDb.getTenantFacility(facilityResult.id)
                                    if (facility != null) {
                                        StorageGenie.tenantDb.updateFacilityAutomaticOpen(facility, false)
                                    }
                                }

                                // Remove local units that the server no longer returns
                                val unitIdsResponse = units.map { a -> a.id }.toMutableList()
                                // subtract keeps the local ids missing from the response. Example:
                                // local ids 1, 2, 3 and server ids 2, 3, 4 give the set {1}, so
                                // only unit 1 is passed to removeUnits.
                                val localUnitIds = StorageGenie.seedDb.getUnitIds(facilityId)

                                val result = localUnitIds.subtract(unitIdsResponse)
                                Log.d(TAG, "Deleting " + result.size + " units")
                                // The removal is skipped when every local id still appears in the
                                // response.
                                if (result.any()) {
                                    StorageGenie.seedDb.removeUnits(result.toMutableList())
                                }


                                // Remove local access points that the server no longer returns
                                val accessPointIdsResponse = accessPoints.map { a -> a.id }.toMutableList()
                                val localAccessPointIds = StorageGenie.seedDb.getAccessPointIdsForFacility(facilityId)

                                // Same set difference as for units, applied to access point ids of
                                // this facility.
                                val result2 = localAccessPointIds.subtract(accessPointIdsResponse)
                                Log.d(TAG, "Deleting " + result2.size + " access points")
                                if (result2.any()) {
                                    StorageGenie.seedDb.removeAccessPoints(result2.toMutableList())
                                }


                                Log.d(TAG, "Inserting " + units.size + " units")
                                // After the stale ids are removed, the facility's units are
                                // deleted and the response list is inserted in their place.
                                StorageGenie.seedDb.removeUnitsForFacility(facilityId)
                                StorageGenie.seedDb.insertAllUnitsForFacility(units, facilityId)

                                Log.d(TAG, "Inserting " + accessPoints.size + " keypads")
                                // Access points are replaced the same way as units, so a server
                                // list with no entries leaves the facility with no stored keypads.
                                StorageGenie.seedDb.removeAccessPointsForFacility(facilityId)
                                StorageGenie.seedDb.insertAllAccessPointsForFacility(accessPoints, facilityId)
                            }
                        } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND){
                        // facility no longer exists on the server
                        Log.d(TAG, "Failed Loading Facility " + facilityId + ":\t" + response.code())
                            // remove from tenantDb
                            StorageGenie.tenantDb.removeFacility(facilityId)
                            // notify listeners
                            context.sendBroadcast(Intent(Constants.ACTION.BROADCAST_CLOSE_ADD_UNITS))
                        }
                        else {
                            // Request failed
                            Log.d(TAG, "Failed Loading Facility " + facilityId + ":\t" + response.code())
                        }
                    }
                } catch (e: IOException) {
                    // A network failure leaves the previously stored facility, units and access
                    // points as they were.
                    Log.d(TAG, "Failed Loading Facility:\t" + e.getLocalizedMessage())
                }

            }
        }

        /**
         * Looks up the facility that owns a keypad and stores its id under nearbyFacility. It does
         * nothing when offline.
         */
        fun getFacilityByKeypadId(context: Context, keypadId: Int) = bg {
            if (context.getNetworkAccessible()) {
                val call = ApiService.create().getFacilityByKeypadId(Constants.API_VERSION,keypadId)

                try {
                    val response = call.execute()
                    if (response != null) {
                        if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                            // Request was successful
                            Log.d(TAG, response.body().toString())
                            // A 200 response with a null body stores -1 rather than removing the
                            // key.
                            context.getSharedPreferences().edit().putInt("nearbyFacility", response.body()?.id ?: -1).apply()
                        } else {
                            // Request failed
                            context.getSharedPreferences().edit()
                                    .remove("nearbyFacility").apply()
                            // A non-success response clears nearbyFacility, while an IOException
                            // below keeps the old value.
                            Log.e(TAG, "Failed Loading Facility by keypad id: " + response.code() + "; " + response.message())
                        }
                    }
                } catch (e: IOException) {
                    Log.d(TAG, "Failed Loading Facility by keypad id:\t" + e.getLocalizedMessage())
                }

            }
        }

        /**
         * Requests only the first page of history: page 0, start 0 and PAGE_SIZE rows. There is no
         * network check here, so offline use ends in the IOException branch.
         */
        fun getAccessHistory(context: Context, facilityId: Int) = bg {
            val row = Constants.PAGE_SIZE
            val page = 0
            val start = 0L

            // Filter access to only authorized units
            val facility = StorageGenie.tenantDb.getTenantFacility(facilityId)
            // If the facility is not in tenantDb or has no postUnitList, an empty unit list is
            // sent.
            var unitList = listOf<PostEvent.PostUnit>()
            if (facility != null){
                unitList = facility.postUnitList ?: emptyList()
            }
            val params = PostEvent(page,row,start ,unitList)
            Log.d(TAG, "Params:"+params)
            val call = ApiService.create().getAccessHistory(Constants.API_VERSION,facilityId,params)

            try {
                val response = call.execute()
                if (response != null) {
                    if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                        // Request was successful
                        Log.d(TAG, "Fetched Access History")
                        // Both values are written only on a 200. historySize becomes -1 when the
                        // body or its total is null.
                        context.getSharedPreferences().edit().putLong("accessHistoryTimestamp", System.currentTimeMillis() / 1000).apply()
                        val historySize = response.body()?.total
                        context.getSharedPreferences().edit().putInt("historySize", historySize ?: -1).apply()
                        // Results are inserted for this facility only when the body and its
                        // results list are both non-null.
                        response.body()?.results?.let {
                            Log.d("DataManager", "Inserting history of size ${it.size}")
                            StorageGenie.tenantDb.insertAccessActivities(it, facilityId)
                        }
                    } else {
                        // Request failed
                        Log.e(TAG, "Failed Loading Access History")
                    }
                }
            } catch (e: IOException) {
                Log.d(TAG, "Failed Loading Access History:\t" + e.getLocalizedMessage())
            }

        }
        /**
         * Fetches the keypad ids that are restricted for the given tenant credentials. It runs
         * only when the facility exists in tenantDb, facilityId is non-negative, accessCode and
         * lastName are non-empty and the network is reachable.
         */
        fun loadRestrictions(context: Context, facilityId: Int, accessCode:String?, lastName:String? ,unitId:Int? ) = bg {
            val facility = StorageGenie.tenantDb.getTenantFacility(facilityId)
            if (facility != null && facilityId >= 0 && !accessCode.isNullOrEmpty() && !lastName.isNullOrEmpty() && context.getNetworkAccessible()) {
                val params = HashMap<String, Any>()
                params.put("lastName", lastName)
                params.put("accessCode", accessCode)
                // unitId is sent only when it is positive, so null or 0 omits the field.
                if (unitId != null && unitId > 0){
                    params.put("unitId", unitId)
                }
                Log.d(TAG, "Body Parameters:" + params)

                val facilityCall = ApiService.create().getRestrictedKeypads(Constants.API_VERSION,facilityId, params)

                Log.d(TAG, "POST: Loading Facility Restricted Keypads at " + facilityCall.request().url())

                try {
                    val response = facilityCall.execute()
                    if (response != null) {
                        if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                            // Request was successful
                            Log.d(TAG, "Fetched Facility Restrictions " + facilityId)
                            Log.d(TAG, response.body().toString())

                            val restrictionsResult = response.body()
                            // A null body or a null keypadDeviceIds leaves restrictedKeypads
                            // unchanged.
                            val restrictions = restrictionsResult?.keypadDeviceIds
                            if (restrictions != null) {
                                if (restrictions.size > 0){
                                    Log.d("DataManager", "Inserting restricted keypad ids of size ${restrictions.size}")

                                    // Each id is converted with toInt and appended. Earlier
                                    // entries are kept, so repeated calls for the same facility
                                    // add the same ids again.
                                    for(restriction in restrictions){
                                        DataManager.restrictedKeypads.add(restriction.toInt())
                                    }
                                }
                            }
                        } else {
                            // Request failed
                            Log.d(TAG, "Failed Loading Facility " + facilityId + ":\t" + response.code())
                        }
                    }
                } catch (e: IOException) {
                    // An I/O failure leaves restrictedKeypads as it was before the call.
                    Log.d(TAG, "Failed Loading Facility:\t" + e.getLocalizedMessage())
                }

            }
        }
    }
}
