package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

/**
 * The keypad device ids the tenant may use at the facility.
 */
data class RestrictedKeypadsResponse (
    @SerializedName("keypadDeviceIds")
    val keypadDeviceIds: List<Int>
)
