/*
 * Runs a started Android service that scans for Bluetooth LE keypads advertising SERVICE_UUID,
 * picks one, connects over GATT and sends it the given access codes one at a time until the keypad
 * answers with a result. onStartCommand resets the per-session lists, reads its inputs from the
 * intent and starts scanning plus two countdowns: after 3 seconds connectToClosestPeripheral
 * chooses a device, and after 20 seconds the session is ended regardless. The GATT callbacks then
 * chain reads and writes: read the characteristic at index 1, write its value XORed with the
 * current code to index 0, wait 500 ms, read index 2, then either finish or read index 1 again for
 * the next code. parseAndSendResult broadcasts the outcome, while shouldDisconnect tells the
 * disconnect callback whether to stop the service or reconnect; StorageGenie's keypad status is
 * set to BUSY on start and back to AVAILABLE on every exit path.
 */
package com.jalrevel.storagegenie.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.core.app.ActivityCompat

import com.jalrevel.storagegenie.Constants
import com.jalrevel.storagegenie.StorageGenie
import com.jalrevel.storagegenie.getNearbyFacility
import com.jalrevel.storagegenie.getResultMessage
import com.jalrevel.storagegenie.getSharedPreferences

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.min

import org.altbeacon.beacon.BeaconManager

class BeaconConnectionService: Service() {

    /**
     * Both are set in onStartCommand; stopScanning and onDestroy check isInitialized because the
     * service can be destroyed before they are assigned.
     */
    lateinit var mBluetoothAdapter: BluetoothAdapter
    lateinit var mBluetoothScanner: BluetoothLeScanner

    /**
     * Kept only so onDestroy can disconnect and close the link that is open at that moment.
     */
    private var gattClient: BluetoothGatt? = null
    /**
     * Codes are tried in list order; codeIndex is the position of the code being sent, and
     * keypadId 0 means any keypad may be chosen.
     */
    private var accessCodes: List<String>? = null
    private var codeIndex: Int = 0
    private var keypadId: Int = 0

    private var beaconManager: BeaconManager? = null

    private lateinit var timer: CountDownTimer
    private lateinit var scanTimer: CountDownTimer

    /**
     * Set when a device is chosen and reused for every reconnect; the 20 second timeout reports a
     * result only when it is non-empty.
     */
    var deviceAddress: String = ""

    /**
     * When true, the next STATE_DISCONNECTED ends the service; when false, the callback reconnects
     * to deviceAddress.
     */
    var shouldDisconnect: Boolean = false

    /**
     * These three lists are appended together in onScanResult and read by index in
     * connectToClosestPeripheral.
     */
    private var peripherals: MutableList<BluetoothDevice> = ArrayList()
    private var rssi: MutableList<Int> = ArrayList()
    private var minorAsKeypadId: MutableList<Int> = ArrayList()

    /**
     * Decides whether parseAndSendResult broadcasts the background action.
     */
    private var automaticConnection: Boolean = false

    /**
     * Receives scan results on the scanner's callback and records each matching device once, with
     * the RSSI and minor value from its first accepted advertisement.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val scanRecord: ScanRecord? = result.scanRecord
            if (scanRecord == null || scanRecord.serviceUuids?.contains(ParcelUuid.fromString(SERVICE_UUID)) != true){
                Log.e( this.javaClass.name,  "Keypad Not Found")
               return
            }
           // A device already in the list is skipped, so its first RSSI is the one compared later;
           // non-negative RSSI readings are ignored.
           if (peripherals.filter { it.address == device.address }.isEmpty() && result.rssi < 0){
               print("Peripheral Found: $device ${result.rssi}")
               val bytes = result.scanRecord?.bytes
               // The major and minor fields are read from bytes 25 to 28, so anything shorter is
               // rejected before indexing.
               if (bytes != null && bytes.size < 29) {
                   Log.e(this.javaClass.name, "Keypad advertisement too short")
                   return
               }
               bytes?.let {
                   // Major and minor are big-endian unsigned 16-bit values in the advertisement
                   val major = (it[25].toInt() and 0xff) * 256 + (it[26].toInt() and 0xff)
                   // Masking with 0xff turns a signed byte such as -1 into 255; for example bytes
                   // 27 = 0x01 and 28 = 0x2C give a minor of 1 * 256 + 44 = 300.
                   val minor = (it[27].toInt() and 0xff) * 256 + (it[28].toInt() and 0xff)
                   Log.d("BeaconInfo", "Major: $major Minor: $minor")
                   // The minor is what connectToClosestPeripheral matches against keypadId.
                   minorAsKeypadId.add(minor)
               }
               peripherals.add(result.device)
               rssi.add(result.rssi)
           }
        }
    }

    /**
     * Binding is not supported; the service is only used as a started service through start and
     * stop.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.i(this.javaClass.name,"(!) (!) (!)  Started Beacon Connection  (!) (!) (!)")

        // Fresh lists so devices seen in an earlier session cannot be chosen.
        peripherals = ArrayList()
        rssi = ArrayList()
        minorAsKeypadId = ArrayList()

        // Missing extras leave automatic false, accessCodes null (so no code is ever written) and
        // keypadId 0 (any keypad).
        this.automaticConnection = intent?.getBooleanExtra(BeaconConnectionService.EXT_AUTOMATIC, false) ?: false
        this.accessCodes = intent?.getStringArrayExtra(BeaconConnectionService.EXT_CODES)?.toList()
        this.codeIndex = 0
        this.keypadId = intent?.extras?.getInt(BeaconConnectionService.EXT_DEVICE_ITEM_ID) ?: 0

        mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The scanner is null while Bluetooth is off, so the service gives up without starting
        // timers; stopping it sets the keypad status back to AVAILABLE.
        if (mBluetoothAdapter.bluetoothLeScanner == null) {
            stopSelf()
            return Service.START_NOT_STICKY
        }

        mBluetoothScanner = mBluetoothAdapter.bluetoothLeScanner
        // A session still running gives way to this one: its timers stop.
        if (this::scanTimer.isInitialized) scanTimer.cancel()
        if (this::timer.isInitialized) timer.cancel()
        // The 3 second window collects advertisements; onTick does nothing and only onFinish
        // matters.
        scanTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                connectToClosestPeripheral()
            }
        }.start()
        // Overall 20 second limit: it reports result 6 after a 1 second delay if a device was
        // chosen, then marks shouldDisconnect so the disconnect triggered in onDestroy does not
        // reconnect.
        timer = object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                StorageGenie.closeProgressDialog()
                if (deviceAddress.isNotEmpty()) {
                    val resultTimer = Timer()
                    resultTimer.schedule(object : TimerTask() {
                        override fun run() {
                            Intent(Constants.ACTION.BROADCAST_KEYPAD_RESULT).apply {
                                putExtra("code", 6)
                                putExtra("message", getResultMessage(6))
                                applicationContext.sendBroadcast(this)
                            }
                            // Its one task has run, so the timer's thread ends.
                            resultTimer.cancel()
                        }
                    }, 1000)
                }
                loadRestrictions()
                shouldDisconnect = true
                StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
                stopSelf()
            }
        }.start()
        // Scanning starts only after both timers, so scanTimer is always running when results
        // arrive.
        startScanning()
        return Service.START_NOT_STICKY
    }

    /**
     * With empty or mismatched lists nothing happens and the session waits for the 20 second
     * timer. Without a keypadId the strongest signal wins: rssi [-70, -55, -80] sorts to -55
     * first, whose index 1 selects peripherals[1].
     */
    fun connectToClosestPeripheral() {
        if (peripherals.size > 0 && rssi.size > 0 && peripherals.size == rssi.size) {
            val device: BluetoothDevice
            
            // If a specific keypadId was provided and it exists in the minorAsKeypadId list,
            // connect to that specific keypad
            if (keypadId != 0) {
                // A keypadId that no advertisement carried ends the attempt here, again leaving
                // the 20 second timer to close the session.
                val keypadIndex = minorAsKeypadId.indexOf(keypadId)
                if (keypadIndex != -1 && keypadIndex < peripherals.size) {
                    device = peripherals[keypadIndex]
                    Log.d(this.javaClass.name, "LOG:: Connecting to specific peripheral $device for keypadId $keypadId")
                } else {
                    Log.d(this.javaClass.name, "LOG:: KeypadId $keypadId not found in minorAsKeypadId list")
                    return
                }
            } else {
                // No specific keypadId provided, connect to nearest peripheral
                val nearestRSSI = rssi.sortedDescending().first()
                device = peripherals[rssi.indexOf(nearestRSSI)]
                Log.d(this.javaClass.name, "LOG:: Requesting access to nearest peripheral $device with RSSI $nearestRSSI")
            }
            
            // The address is taken before stopScanning, which replaces all three lists.
            deviceAddress = device.address
            stopScanning()

            // autoConnect false asks for a direct connection instead of waiting for the device to
            // reappear.
            mBluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(applicationContext, false, mGatt)
        }
    }

    private val mGatt: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // Service discovery is requested first; the characteristic exchange starts in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(this.javaClass.name, "Connected to GATT client. Attempting to start service discovery")
                gatt?.discoverServices()
                gattClient = gatt

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(this.javaClass.name, "Disconnected from GATT client")
                if (shouldDisconnect) {
                    shouldDisconnect = false
                    StorageGenie.closeProgressDialog()
                    StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
                    stopSelf()
                } else {
                    // An unrequested drop reconnects with this same callback, and codeIndex is not
                    // reset, so the exchange continues from the current code.
                    StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.BUSY)
                    // The dropped link's client is released before a new one is opened.
                    gatt?.close()
                    mBluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(applicationContext, false, this)
                }
            }
        }

        // On a failed discovery nothing further happens until the 20 second timer ends the
        // session; on success the characteristic at index 1 of the service's list is read.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return
            }

            val service = gatt?.getService(UUID.fromString(SERVICE_UUID))
            val characteristic = service?.characteristics?.get(1)
            gatt?.readCharacteristic(characteristic)

            gatt?.services?.let { services ->
                for (serv in services) {
                    Log.d(this.javaClass.name + " Beacon Service", serv.uuid.toString())
                }
            }
        }

        // Handles both reads in the exchange: a TEMPORAL_UUID value is answered with a code write,
        // and any other value is treated as the keypad's reply to the code just sent.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.i(this.javaClass.name, "(*) READ CHARACTERISTIC (*)")
            val service = gatt?.getService(UUID.fromString(SERVICE_UUID))

            // Answer the temporal value with the current access code
            if (characteristic?.uuid == UUID.fromString(TEMPORAL_UUID) && codeIndex < (accessCodes?.size ?: 0)) {
                val code: String = accessCodes?.get(codeIndex)!!
                // Round-tripping through Int drops leading zeros, so "0042" is sent as "42"; a
                // code that is not a decimal integer throws NumberFormatException.
                val codeString = code.toInt().toString()
                // With a read value [0x10, 0x20, 0x30] and code "42" (bytes 0x34, 0x32) the
                // written value is the two bytes [0x24, 0x12].
                val writeValue = xor(characteristic?.value, codeString.toByteArray())
                val charToWrite = service?.characteristics?.get(0)
                charToWrite?.value = writeValue
                gatt!!.writeCharacteristic(charToWrite)
                return
            } else {
                characteristic?.value?.joinToString(",")?.let { device -> Log.d(this.javaClass.name, device) }
            }
            val message = characteristic?.value
            // codeIndex advances only on a reply, so each code is written once per reply received.
            codeIndex++
            if (message?.get(0)?.toInt() == 3 || codeIndex >= (accessCodes?.size ?: 0)) {
                message?.let { parseAndSendResult(it) }
                // Set before disconnecting so the disconnect callback stops the service instead of
                // reconnecting.
                shouldDisconnect = true
                StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
                gatt?.disconnect()
            } else {
                val charToRead = service?.characteristics?.get(1)
                // Without BLUETOOTH_CONNECT the chain stops here and only the 20 second timer ends
                // the session.
                if (ActivityCompat.checkSelfPermission(this@BeaconConnectionService, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                gatt?.readCharacteristic(charToRead)
            }
        }

        // The write status is not checked; after a 500 ms pause on the main thread the
        // characteristic at index 2 is read, and its value arrives in onCharacteristicRead as the
        // reply.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.i(this.javaClass.name, "(*) WROTE CHARACTERISTIC (*)")

            val service = gatt?.getService(UUID.fromString(SERVICE_UUID))
            Handler(Looper.getMainLooper()).postDelayed({
                gatt?.let { gatt ->
                    val charToRead = service?.characteristics?.get(2)
                    gatt.readCharacteristic(charToRead)
                }
            }, 500)
        }
    }

    /**
     * Every exit path ends here, so it releases the GATT link, stops scanning and cancels both
     * countdowns.
     */
    override fun onDestroy() {
        super.onDestroy()
        StorageGenie.closeProgressDialog()
        Log.d(this.javaClass.name, "Destroyed Beacon Connection Service ")
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
        gattClient?.disconnect()
        gattClient?.close()
        // The countdowns end with the service, so nothing connects or reports after it.
        if (this::scanTimer.isInitialized) scanTimer.cancel()
        if (this::timer.isInitialized) timer.cancel()
        stopScanning()
    }

    /**
     * XORs byte by byte up to the shorter length; a null read value gives an empty array. Masking
     * a to 0..255 does not change the low eight bits kept by toByte.
     */
    private fun xor(a: ByteArray?, b: ByteArray): ByteArray {
        if(a == null) return ByteArray(0)
        val length = min(a.size, b.size)
        val out = ByteArray(length)
        for (index in 0 until length) {
            out[index] = ((a[index].toInt() and 0xff) xor b[index].toInt()).toByte()
        }
        return out
    }

    companion object {

        /**
         * BEACON_ID is the same string as SERVICE_UUID.
         */
        const val SERVICE_UUID = "0A834234-E4A6-4FBD-A596-383E852D706F"
        const val BEACON_ID = SERVICE_UUID

        const val RESULT_UUID = "0A8378E8-E4A6-4FBD-A596-383E852D706F"
        const val TEMPORAL_UUID = "0A830A77-E4A6-4FBD-A596-383E852D706F"
        const val ACCESS_UUID = "0A831496-E4A6-4FBD-A596-383E852D706F"
        const val REQUEST_ENABLE_BT = 1
        const val PERMISSION_REQUEST_COARSE_LOCATION = 1

        const val EXT_CODES = "codes"
        const val EXT_AUTOMATIC = "automatic"
        const val EXT_DEVICE_ITEM_ID = "deviceItemId"

        /**
         * Marks the keypad BUSY immediately, before the service has started; with the default
         * empty code list a device may be connected but no code is written.
         */
        fun start(context: Context, codes: List<String> = listOf(), automaticConnection: Boolean, deviceItemId: Int) {
            val intent = Intent(context, BeaconConnectionService::class.java)
            intent.putExtra(EXT_CODES, codes.toTypedArray())
            intent.putExtra(EXT_AUTOMATIC, automaticConnection)
            intent.putExtra(EXT_DEVICE_ITEM_ID, deviceItemId)
            context.startService(intent)
            StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.BUSY)
        }

        /**
         * Resets the dialog and status here as well, since onDestroy does not run if the service
         * was never started.
         */
        fun stop(context: Context) {
            val intent = Intent(context, BeaconConnectionService::class.java)
            StorageGenie.closeProgressDialog()
            StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
            context.stopService(intent)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        AsyncTask.execute {
            mBluetoothScanner.startScan(leScanCallback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScanning() {
        StorageGenie.closeProgressDialog()
        if (this::mBluetoothAdapter.isInitialized) {
            if (mBluetoothAdapter.state == BluetoothAdapter.STATE_ON && this::mBluetoothScanner.isInitialized) {
                peripherals = ArrayList()
                rssi = ArrayList()
                minorAsKeypadId = ArrayList()
                AsyncTask.execute {
                    mBluetoothScanner.stopScan(leScanCallback)
                }
            }
        }
    }

    /**
     * Byte 0 is the result code and each remaining byte becomes one character, so [3, 79, 75]
     * gives code 3 and message "OK".
     */
    private fun parseAndSendResult(result: ByteArray) {
        StorageGenie.closeProgressDialog()
        val code = result[0].toInt()
        val message = result.asList().subList(1, result.size).joinToString("") { it.toInt().toChar().toString() }
        Log.d(this.javaClass.name, message)
        // The broadcast is sent 1 second later from a Timer thread, which then ends.
        val resultTimer = Timer()
        resultTimer.schedule(object : TimerTask() {
            override fun run() {
                // The background action is used only for automatic sessions while StorageGenie
                // counts no open activities.
                val keypadAction = if(automaticConnection && StorageGenie.numActivities < 1) {
                    Constants.ACTION.BROADCAST_KEYPAD_RESULT_BG
                }
                else {
                    Constants.ACTION.BROADCAST_KEYPAD_RESULT
                }
                Intent(keypadAction).apply {
                    putExtra("code", code)
                    putExtra("message", getResultMessage(code))
                    applicationContext.sendBroadcast(this)
                }
                resultTimer.cancel()
            }
        }, 1000)
        // Only codes 4 and 6 trigger a restrictions reload.
        if (code == 4 || code == 6) {
            loadRestrictions()
        }
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
        // Cancelling both countdowns keeps the 20 second timeout from sending a second result for
        // the same session.
        scanTimer.cancel()
        timer.cancel()
    }

    /**
     * Reads the nearby facility from shared preferences and loads its restrictions; a missing
     * value becomes -1, and only positive ids are loaded.
     */
    fun loadRestrictions() {
        StorageGenie.closeProgressDialog()
        val facilityId = applicationContext?.getSharedPreferences()?.getNearbyFacility() ?: -1
        if (facilityId > 0) {
            StorageGenie.loadRestrictions(StorageGenie.context, facilityId)
        }
    }

}
