/*
 * Enumerates three beacon statuses: available, restricted and get closer.
 */
package com.jalrevel.storagegenie.adapters

enum class BeaconStatus {
    AVAILABLE, RESTRICTED, GET_CLOSER
}
