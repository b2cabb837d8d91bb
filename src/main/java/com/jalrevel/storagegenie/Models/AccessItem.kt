/*
 * Wraps one AccessActivity as a list row that reports TYPE_ACCESS_ITEM.
 */
package com.jalrevel.storagegenie.Models

class AccessItem (
    val accessActivity: AccessActivity
) : AccessListItem()
{
    override fun getType(): Int {
        return TYPE_ACCESS_ITEM
    }
}
