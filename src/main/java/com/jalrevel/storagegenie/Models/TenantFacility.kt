/*
 * Holds one tenant's record at a facility and turns each of its units into a post entry carrying
 * the tenant's last name.
 */
package com.jalrevel.storagegenie.Models

data class TenantFacility (
    val id: Int,
    val lastName: String,
    val nickname: String,
    val createdDate: String,
    val automaticOpen: Boolean,
    val preferenceUpdated: Boolean,
    val nonTenant: Boolean,
    val tenantUnits: MutableList<TenantUnit> = mutableListOf()
){
    val postUnitList: List<PostEvent.PostUnit>
        get() {
           return tenantUnits.map {
                // A null access code is sent as an empty string.
                PostEvent.PostUnit(lastName, it.associatedUnitId, it.accessCode?:"")
            }
        }
}
