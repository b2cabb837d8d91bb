/*
 * Base for list rows, where getType tells headers apart from access items.
 */
package com.jalrevel.storagegenie.Models

abstract class AccessListItem {
    abstract fun getType(): Int

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ACCESS_ITEM = 1
    }
}
