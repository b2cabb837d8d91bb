// Stands for the keypads' iBeacon advertisements as the beacon library reports them to the app:
// ranging cycles and region entry/exit, handed to the notifiers registered on the app's
// BeaconManager, as a phone walking into and out of a facility's range would see them.
package stubs

import android.content.Context
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

class KeypadBeacons(context: Context) {
    private val beaconManager = BeaconManager.getInstanceForApplication(context)
    private val region = Region("keypads", null, null, null)
    private var inside = false

    /** One ranging cycle that sees [beacons]; the first one after being out of range enters the region. */
    fun range(vararg beacons: Beacon) {
        if (beacons.isNotEmpty() && !inside) {
            inside = true
            beaconManager.monitoringNotifiers.toList().forEach {
                it.didEnterRegion(region)
                it.didDetermineStateForRegion(MonitorNotifier.INSIDE, region)
            }
        }
        beaconManager.rangingNotifiers.toList().forEach { it.didRangeBeaconsInRegion(beacons.toList(), region) }
    }

    /** The phone walks away: a ranging cycle that sees nothing, the region is exited, and ranging goes on seeing nothing. */
    fun leave() {
        range()
        inside = false
        beaconManager.monitoringNotifiers.toList().forEach {
            it.didExitRegion(region)
            it.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region)
        }
        range()
    }

    companion object {
        /** A keypad's beacon: the keypad service UUID, then its keypad id as major (high 16 bits) and minor (low 16 bits). */
        fun keypad(keypadId: Int, name: String, rssi: Int = -60): Beacon = Beacon.Builder()
            .setId1(KeypadDevice.SERVICE_UUID)
            .setId2((keypadId ushr 16).toString())
            .setId3((keypadId and 0xFFFF).toString())
            .setRssi(rssi)
            .setTxPower(-59)
            .setBluetoothName(name)
            .build()
    }
}
