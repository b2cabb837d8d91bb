/*
 * One paged response of access events, where total, skip and take describe the page and results
 * carries the parsed AccessActivity items.
 */
package com.jalrevel.storagegenie.Models

import com.google.gson.annotations.SerializedName

data class EventResponse (
    @SerializedName("total")
    val total: Int,
    @SerializedName("skip")
    val skip: Int,
    @SerializedName("take")
    val take: Int,
    @SerializedName("eventsAfter")
    val eventsAfter: Long,
    @SerializedName("results")
    val results: List<AccessActivity>
)
