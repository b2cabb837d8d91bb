package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves facilities null when the answer has no "facilities" key.
 */
data class FacilityResponse (
    @SerializedName("facilities")
    val facilities: MutableList<Facility>?
)
