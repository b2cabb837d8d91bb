/*
 * Callback through which a list reports the position of the row that was tapped.
 */
package com.jalrevel.storagegenie

interface TenantFacilityListener {
    fun onClick(position: Int)
}
