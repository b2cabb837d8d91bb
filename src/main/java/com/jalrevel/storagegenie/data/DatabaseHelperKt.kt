@file:JvmName("DatabaseHelperKt")

package com.jalrevel.storagegenie.data

import android.content.Context

/**
 * Shorthand for the shared helper from any Context.
 */
val Context.database: DatabaseHelper
    get() = DatabaseHelper.getInstance(applicationContext)
