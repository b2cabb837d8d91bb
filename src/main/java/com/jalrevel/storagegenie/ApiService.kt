/*
 * Declares the Retrofit HTTP interface for facility, keypad and access-event endpoints and builds
 * its implementation. Every call carries an api-version header, and the overloads choose between
 * account-scoped and global paths, with or without an updatedAfter query. Callers get an instance
 * from create(), then execute or enqueue the returned Call, whose JSON body Gson maps to the
 * Models types.
 */
package com.jalrevel.storagegenie

import com.jalrevel.storagegenie.Models.EventResponse
import com.jalrevel.storagegenie.Models.Facility
import com.jalrevel.storagegenie.Models.FacilityResponse
import com.jalrevel.storagegenie.Models.PostEvent
import com.jalrevel.storagegenie.Models.RestrictedKeypadsResponse

import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime from these annotations; the four
 * getAllFacilities overloads differ only in whether accountId fills the path and whether
 * updatedAfter is added as a query parameter.
 */
interface ApiService {

    /**
     * This method gets all facilities with updatedAfter param
     */
    @GET("genie/facilities")
    fun getAllFacilities(
        @Header("api-version") apiVersion: String,
        @Query("updatedAfter") updatedAfter: Long
    ): Call<FacilityResponse>

    /**
     * This method gets all facilities
     */
    @GET("genie/facilities")
    fun getAllFacilities(
        @Header("api-version") apiVersion: String
    ): Call<FacilityResponse>

    /**
     * This method gets all facilities with updatedAfter and accountId params
     */
    @GET("genie/accounts/{accountId}/facilities")
    fun getAllFacilities(
        @Header("api-version") apiVersion: String,
        @Path("accountId") accountId: Int,
        @Query("updatedAfter") updatedAfter: Long
    ): Call<FacilityResponse>

    /**
     * This method gets all facilities with accountId
     */
    @GET("genie/accounts/{accountId}/facilities")
    fun getAllFacilities(
        @Header("api-version") apiVersion: String,
        @Path("accountId") accountId: Int
    ): Call<FacilityResponse>

    /**
     * This method gets facility with id
     */
    @GET("genie/facilities/{facilityId}")
    fun getFacility(
        @Header("api-version") apiVersion: String,
        @Path("facilityId") facilityId: Int
    ): Call<Facility>

    /**
     * This method gets facility with keypadId
     */
    @GET("genie/facilities/keypads/{keypadDeviceId}")
    fun getFacilityByKeypadId(
        @Header("api-version") apiVersion: String,
        @Path("keypadDeviceId") keypadDeviceId: Int
    ): Call<Facility>

    /**
     * This method gets access-history with facility ID
     */
    @POST("/genie/facilities/{facilityId}/events")
    fun getAccessHistory(
        @Header("api-version") apiVersion: String,
        @Path("facilityId") facilityId: Int,
        @Body model: PostEvent
    ): Call<EventResponse>

    /**
     * This method gets restricted Keypads
     */
    @POST("/genie/facilities/{facilityId}/keypads")
    fun getRestrictedKeypads(
        @Header("api-version") apiVersion: String,
        @Path("facilityId") facilityId: Int,
        @Body model: HashMap<String, Any>
    ): Call<RestrictedKeypadsResponse>

    /**
     * The POST paths begin with a slash, so Retrofit resolves them against the host root of the
     * base URL and drops any path segment it carries, while the GET paths are appended after that
     * segment.
     */
    companion object Factory {
        fun create(): ApiService {
            // Connect, read and write each get a 100 second limit, so a stalled request fails with
            // a timeout only after that long.
            val client = OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS).build()
            // The base URL is read from shared preferences on every create() call, falling back to
            // the default when the key is absent, so instances built earlier keep their old URL;
            // Retrofit rejects a base URL that does not end in a slash.
            val api = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(StorageGenie.sharedPreferences.getString("apiBaseUrl", "https://api.example/")!!)
                .client(client)
                .build()
                .create(ApiService::class.java)
            return api
        }
    }
}
