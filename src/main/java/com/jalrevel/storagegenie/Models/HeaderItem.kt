package com.jalrevel.storagegenie.Models

/**
 * A date header in the access history list, e.g. "May 12, 2025".
 */
class HeaderItem (
    val date: String
) : AccessListItem()
{
    /**
     * Returns the shared header view type from the AccessListItem companion.
     */
    override fun getType(): Int {
        return TYPE_HEADER
    }
}
