package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

/**
 * The access-history request body: page and row choose the page (row events per page), start
 * keeps only events created after that time in epoch seconds, and units lists the tenant's units
 * with the credentials that prove them.
 */
data class PostEvent (
    @SerializedName("page")
    val page: Int,
    @SerializedName("row")
    val row: Int,
    @SerializedName("start")
    val start: Long,
    @SerializedName("units")
    val units: List<PostUnit>
) {
    /**
     * unitId is the seed unit id; the server answers only for units whose lastName and
     * accessCode match its tenant.
     */
    data class PostUnit (
        @SerializedName("lastName")
        val lastName: String,
        @SerializedName("unitId")
        val unitId: Int,
        @SerializedName("accessCode")
        val accessCode: String
    )
}
