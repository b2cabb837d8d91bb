/*
 * A single-method callback that passes an Int position to the implementer's onClick.
 */
package com.jalrevel.storagegenie

interface DeleteListener {
    fun onClick(position: Int)
}
