/*
 * Holds one access event parsed by Gson, which maps the JSON keys eventId and created onto id and
 * createdDate.
 */
package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

data class AccessActivity (
    @SerializedName("eventId")
    val id: Int,
    val unitId: Int,
    val firstName: String,
    val lastName: String,
    val deviceName: String,
    val unitNumber: String,
    val eventType: String,
    @SerializedName("created")
    val createdDate: Long,
    val facilityId: Int
) {
    /**
     * Joined with a single space and recomputed on every read.
     */
    val fullName: String get() {
        return "$firstName $lastName"
    }
}
