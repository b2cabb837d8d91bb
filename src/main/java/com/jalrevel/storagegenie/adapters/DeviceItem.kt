/*
 * Holds one device row's name, status, signal readings and optional beacon.
 */
package com.jalrevel.storagegenie.adapters

import org.altbeacon.beacon.Beacon

data class DeviceItem(val name: String, val status: BeaconStatus, val rssi: Int, val signalStrength: SignalStrength, var beacon: Beacon?)
