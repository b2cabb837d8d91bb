package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

/**
 * A unit of the seed database; Gson matches every field by its name.
 */
data class StorageUnit (
    @SerializedName("id")
    val id: Int,
    @SerializedName("unitNumber")
    val unitNumber: String,
    @SerializedName("unitFacilityId")
    val unitFacilityId: Int
)
