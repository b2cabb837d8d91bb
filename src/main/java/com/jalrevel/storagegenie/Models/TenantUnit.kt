/*
 * Mutable unit record; every field has a default, so it can be built with no arguments.
 */
package com.jalrevel.storagegenie.Models

data class TenantUnit (
    var id : Int? = null,
    var associatedUnitId: Int  = -1,
    var number: String? = "",
    var accessCode: String? = "",
    var createdDate: String? = "",
    var unitFacilityId: Int? = -1
)
