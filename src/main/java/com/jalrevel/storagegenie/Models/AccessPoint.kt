/*
 * A named access point from JSON, whose facility id is a mutable var.
 */
package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

data class AccessPoint (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    var accessPointFacilityId: Int
)
