/*
 * Single-method callback whose implementer is told to load more.
 */
package com.jalrevel.storagegenie

interface OnLoadMoreListener {
    fun onLoadMore()
}
