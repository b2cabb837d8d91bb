/*
 * Runs a started Android service that uses the AltBeacon library to scan for beacons in the layout
 * from R.string.ibeacon_format and to track whether one is nearby. onStartCommand registers the
 * parser and binds to the library. Once the library is connected, onBeaconServiceConnect sets the
 * scan timing and attaches a monitor callback and a range callback. Both callbacks write the
 * shared companion flag inRangeOfBeacon and report changes through sendInRangeBroadcast.
 */
package com.jalrevel.storagegenie.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import com.jalrevel.storagegenie.Constants
import com.jalrevel.storagegenie.R
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class BeaconMonitor : Service(), BeaconConsumer {
    private lateinit var beaconManager: BeaconManager
    /**
     * Counts consecutive ranging cycles that saw no beacon; it goes back to 0 as soon as any
     * beacon is seen.
     */
    var outOfRangeCounter: Int = 0
    companion object {
        private const val COUNT_LIMIT = 10
        /**
         * Process-wide flag written by both the monitor and range callbacks, so it holds whichever
         * of them reported last.
         */
        var inRangeOfBeacon: Boolean = false

        fun start(context: Context) {
            context.startService(Intent(context, BeaconMonitor::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BeaconMonitor::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(this.javaClass.name, "(!) (!) (!)  Started Beacon Monitor  (!) (!) (!)")
        beaconManager = BeaconManager.getInstanceForApplication(this)
        // The parser must be registered before bind, because scanning starts from the connect
        // callback that bind triggers.
        beaconManager.beaconParsers.add(
            BeaconParser().setBeaconLayout((getString(R.string.ibeacon_format)))
        )
        beaconManager.bind(this)
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY
    }

    override fun onBeaconServiceConnect() {
        // A region exit is reported after 5000 ms without any detection.
        BeaconManager.setRegionExitPeriod(5000)

        beaconManager.setForegroundScanPeriod(1100)
        // A zero pause keeps foreground scanning continuous, in cycles of 1100 ms.
        beaconManager.setForegroundBetweenScanPeriod(0)
        beaconManager.setBackgroundScanPeriod(1100)
        beaconManager.setBackgroundBetweenScanPeriod(850)

        beaconManager.updateScanPeriods()

        // Clearing first keeps a repeated connect from stacking duplicate monitor callbacks.
        beaconManager.removeAllMonitorNotifiers()
        beaconManager.addMonitorNotifier(object: MonitorNotifier {
            override fun didEnterRegion(region: Region?) {
                Log.i(this.javaClass.name,"I just entered region!")
                inRangeOfBeacon = true
                sendInRangeBroadcast(true)
            }

            override fun didExitRegion(region: Region?) {
                Log.i(this.javaClass.name,"I just exited region!")
                inRangeOfBeacon = false
                sendInRangeBroadcast(false)
            }

            override fun didDetermineStateForRegion(state: Int, region: Region?) {
                Log.i(this.javaClass.name,"I just saw an beacon for the first time!")
            }
        })
        beaconManager.addRangeNotifier { collection, _ ->
            val beaconInRange = collection.isNotEmpty()
            if (beaconInRange) {
                val firstBeacon: Beacon =
                    collection.iterator().next()
                Log.i("Beacon", "The first beacon I see is about " + firstBeacon.getDistance() + " meters away.")
                outOfRangeCounter = 0
                // The toast and broadcast fire only on the change into range, not on every cycle
                // that sees a beacon.
                if (!inRangeOfBeacon) {
                    // Toasts must be shown on the main thread, so the work is posted to the main
                    // looper.
                    Handler(this.mainLooper).post {
                        Toast.makeText(this, "Entered Region", Toast.LENGTH_SHORT).show()
                    }
                    sendInRangeBroadcast(true)
                }
                inRangeOfBeacon = true
            } else {
                outOfRangeCounter++
                if (outOfRangeCounter == COUNT_LIMIT) {
                    inRangeOfBeacon = false

                    Handler(this.mainLooper).post {
                        Toast.makeText(this, "Exited Region", Toast.LENGTH_SHORT).show()
                        sendInRangeBroadcast(false)
                    }
                }
            }
        }
        try {
            // With null identifiers, the region matches any beacon the parser accepts; the string
            // only names the region.
            beaconManager.startMonitoringBeaconsInRegion(Region("11223311", null, null, null,))
            beaconManager.startRangingBeaconsInRegion(Region("11223311", null, null, null,))
        } catch (e: RemoteException) {    }
    }

    override fun onDestroy() {
        super.onDestroy()
        beaconManager.unbind(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Receivers of this action read the state from the "inRange" boolean extra.
     */
    fun sendInRangeBroadcast(inRange: Boolean) {
        val intent = Intent(Constants.ACTION.BROADCAST_UPDATE_UI)
        intent.putExtra("inRange", inRange)
        applicationContext.sendBroadcast(intent)
    }
}
