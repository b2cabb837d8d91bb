package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills companyName from the "accountName" key and accessPoints from "keypads". The seed
 * databases build it positionally; ExternalDbHelper.getFacilityList leaves both lists empty.
 */
data class Facility (
    val id: Int,
    val name: String,
    @SerializedName("accountName")
    val companyName: String,
    val address1: String,
    val address2: String,
    val city: String,
    val state: String,
    val zip: String,
    val email: String,
    val phone: String,
    val latitude: Double,
    val longitude: Double,
    val paymentUrl: String,
    val automaticOpen: Boolean,
    @SerializedName("keypads")
    val accessPoints: MutableList<AccessPoint> = mutableListOf(),
    val units: MutableList<StorageUnit> = mutableListOf()
)
