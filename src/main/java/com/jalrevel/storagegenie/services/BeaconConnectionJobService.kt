/*
 * Unlocks a storage keypad over Bluetooth LE as a scheduled job. start() packs the access codes, a
 * background flag and an optional keypad id into the job extras, and onStartJob scans for devices
 * advertising BEACON_ID. After three seconds it connects to the requested or strongest keypad.
 * Over GATT it reads a challenge, XORs it with the current access code, writes the answer and
 * reads a result, trying each code in order until one is reported. The outcome goes out as a
 * broadcast, notification or dialog, and a twenty-second timer ends the job if nothing finishes
 * first.
 */
package com.jalrevel.storagegenie.services

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PersistableBundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jalrevel.storagegenie.Constants
import com.jalrevel.storagegenie.MainActivity
import com.jalrevel.storagegenie.NotificationHelper
import com.jalrevel.storagegenie.R
import com.jalrevel.storagegenie.ResultDialogFragment
import com.jalrevel.storagegenie.StorageGenie
import com.jalrevel.storagegenie.getNearbyFacility
import com.jalrevel.storagegenie.getResultMessage
import com.jalrevel.storagegenie.getSendNotifications
import com.jalrevel.storagegenie.getSharedPreferences
import com.jalrevel.storagegenie.isAndroidO
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.altbeacon.beacon.BeaconManager

/**
 * onStartJob returns true, so the work runs on scan, timer and GATT callbacks and ends only
 * through jobFinished, stopSelf or cancelling job id 0.
 */
class BeaconConnectionJobService : JobService() {
    companion object {
        /**
         * Extra keys shared by start(), which writes them, and onStartJob, which reads them back;
         * the two sides must use the same strings.
         */
        const val EXT_CODES = "codes"
        const val EXT_AUTOMATIC = "automatic"
        /**
         * Used through BEACON_ID both as the advertised service UUID filtered in leScanCallback
         * and as the GATT service looked up after connecting.
         */
        const val SERVICE_UUID = "0A834234-E4A6-4FBD-A596-383E852D706F" //service uuid
        /**
         * Compared in onCharacteristicRead to tell the challenge read apart from the result read.
         */
        const val TEMPORAL_UUID = "0A830A77-E4A6-4FBD-A596-383E852D706F"
        const val RESULT_UUID = "0A8378E8-E4A6-4FBD-A596-383E852D706F"
        const val ACCESS_UUID = "0A831496-E4A6-4FBD-A596-383E852D706F"
        const val BEACON_ID = SERVICE_UUID
        const val REQUEST_ENABLE_BT = 1
        const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        const val EXT_DEVICE_ITEM_ID = "deviceItemId"

        /**
         * The job id is fixed at 0, so scheduling again replaces any pending job with that id, and
         * stop() and the timeout cancel it by the same id. The override deadline lets the job run
         * within about a second with no other constraints. The keypad is marked BUSY only when the
         * scheduler accepts the job.
         */
        fun start(context: Context, codes: List<String> = emptyList(), automaticConnection: Boolean, deviceItemId : Int) {
            val serviceComponent = ComponentName(context, BeaconConnectionJobService::class.java)
            val extras = PersistableBundle()
            extras.putStringArray(EXT_CODES, codes.toTypedArray())
            extras.putBoolean(EXT_AUTOMATIC, automaticConnection)
            extras.putInt(EXT_DEVICE_ITEM_ID, deviceItemId)
            val builder = JobInfo.Builder(0, serviceComponent)
            builder.setExtras(extras)
            builder.setOverrideDeadline(1000)
            val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val resultCode = jobScheduler.schedule(builder.build())
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.d(this.javaClass.name, "Job scheduled successfully!")
                StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.BUSY)
            }
        }

        /**
         * Resets the progress dialog and keypad status right away rather than waiting for the
         * job's own callbacks to do it.
         */
        fun stop(context: Context) {
            val intent = Intent(context, BeaconConnectionJobService::class.java) // Build the intent for the service
            StorageGenie.closeProgressDialog()
            StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
            context.stopService(intent) // Stop the service
            // A scheduled or running job is cancelled through the scheduler; onStopJob then ends it.
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(0)
        }
    }
    /**
     * Assigned only when the adapter is on in onStartJob; stopScanning checks isInitialized
     * because onDestroy or onStopJob can run before that.
     */
    lateinit var mBluetoothScanner: BluetoothLeScanner
    private lateinit var beaconManager: BeaconManager
    lateinit var mBluetoothAdapter: BluetoothAdapter
    private var pendingIntent : PendingIntent? = null
    /**
     * Set once service discovery starts, and used by parseAndSendResult, onStopJob and onDestroy
     * to disconnect, which in turn drives the disconnect branch of mGatt.
     */
    private var gattClient: BluetoothGatt? = null

    /**
     * Stays empty until connectToClosestPeripheral picks a device. The timeout only broadcasts a
     * result when it is non-empty, and an unplanned disconnect reconnects to this address.
     */
    var deviceAddress = ""
    /**
     * Filled by leScanCallback on each first sighting of an address, together with rssi, so that
     * the same index in peripherals and rssi refers to one device.
     */
    private var peripherals = mutableListOf<BluetoothDevice>()
    private var rssi = mutableListOf<Int>()
    /**
     * The codes to try, in order; accessCodeIndex points at the one used for the next challenge
     * and is advanced after each result read.
     */
    private var accessCodes: List<String>? = null
    private var accessCodeIndex = 0
    /**
     * Holds the minor value taken from the scan record bytes, matched against keypadId when a
     * specific keypad was asked for.
     */
    private var minorAsKeypadId = mutableListOf<Int>()
    private lateinit var timer: CountDownTimer
    private lateinit var scanTimer: CountDownTimer
    /**
     * Decides what a GATT disconnect means. When true the job is finished; when false the same
     * device is reconnected. It is set true only by parseAndSendResult and the timeout.
     */
    var shouldDisconnect = false
    /**
     * Kept so the GATT callback can pass the same parameters to jobFinished.
     */
    private var params : JobParameters? = null
    /**
     * Chooses between the background and foreground result broadcast actions.
     */
    var automaticConnection = false
    /**
     * Zero means no specific keypad was requested and the strongest signal wins.
     */
    private var keypadId: Int = 0


    /**
     * Only advertisements listing BEACON_ID are recorded, and only the first result per address.
     * Later results for the same device are ignored, so its stored RSSI is the one seen first.
     */
    private val leScanCallback: ScanCallback = object: ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device: BluetoothDevice = result.device
            if (result.scanRecord?.serviceUuids?.contains(
                    ParcelUuid.fromString(BEACON_ID)
                ) == true
            ) {
                // Rejects addresses already collected so each device appears once in the parallel
                // lists.
                if (peripherals.filter { it.address == device.address }.isEmpty()) {
                    if (result.rssi < 0) {
                        print("Peripheral Found: $device ${result.rssi}")
                        Log.d("Peripheral Found: ", "$device ${result.rssi}")
                        result.scanRecord?.bytes?.let {
                            // Reads bytes 25 and 26 of the raw record as a big-endian 16-bit
                            // value; for example 0x01 and 0x2C give 1 * 256 + 44 = 300. Major is
                            // only logged.
                            val major: Int =
                                (it[25].toInt() and 0xff) * 0x100 + (it[26].toInt() and 0xff)
                            val minor: Int =
                                (it[27].toInt() and 0xff) * 0x100 + (it[28].toInt() and 0xff)
                            Log.d("BeaconInfo Inside: ", "Major: $major Minor: $minor")
                            // Minor, read the same way from bytes 27 and 28, is the value compared
                            // with keypadId.
                            minorAsKeypadId.add(minor)
                        }

                        peripherals.add(result.device)
                        rssi.add(result.rssi)
                    }
                }
            }
            else {
                Log.e(this.javaClass.name, "Keypad Not Found")
            }

            // Runs for every result, matching or not, and only logs the values.
            result.scanRecord?.bytes?.let {
                val major: Int =
                    (it[25].toInt() and 0xff) * 0x100 + (it[26].toInt() and 0xff)
                val minor: Int =
                    (it[27].toInt() and 0xff) * 0x100 + (it[28].toInt() and 0xff)
                Log.d("BeaconInfo", "Major: $major Minor: $minor")
            }
        }
    }
    private val receiver: BroadcastReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing callback-type extra yields -1, which skips the handling below.
            val callbackType = intent?.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
            if (callbackType != -1) {
                Log.d(this.javaClass.name, "Passive BG Scan Callback Type: $callbackType")
                var data: ScanResult? = intent?.getParcelableArrayListExtra<ScanResult?>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)?.get(0)
                Log.d(this.javaClass.name, data.toString())
                Timer().schedule(object: TimerTask() {
                    override fun run() {
                        Intent(Constants.ACTION.BROADCAST_UPDATE_UI)
                            .putExtra("inRange",true)
                            .let {
                                context?.sendBroadcast(intent)
                            }
                    }
                }, 1000)
            }
        }
    }
    /**
     * Every run starts from empty device lists and the first access code, so nothing carries over
     * from a previous run of this job.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i(this.javaClass.name, "(!) (!) (!)  Started Beacon Connection  (!) (!) (!)")
        peripherals = mutableListOf()
        rssi = mutableListOf()
        minorAsKeypadId = mutableListOf()
        this.params = params
        automaticConnection = params?.extras?.getBoolean(EXT_AUTOMATIC,false) ?: false
        accessCodes = params?.extras?.getStringArray(EXT_CODES)?.toList()
        accessCodeIndex = 0
        // A missing extra yields 0, the same as no specific keypad.
        keypadId = params?.extras?.getInt(EXT_DEVICE_ITEM_ID) ?: 0
        mBluetoothAdapter = (this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        if (mBluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
            mBluetoothScanner = mBluetoothAdapter.bluetoothLeScanner
        }

        // The scan collects devices for three seconds, then one is chosen; only onFinish does
        // work.
        scanTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                connectToClosestPeripheral()
            }
        }.start()
        // Overall limit of twenty seconds. If a device had been chosen, result code 6 is broadcast
        // after one second. In every case restrictions are reloaded, shouldDisconnect is set so a
        // later disconnect finishes the job, and job 0 is cancelled.
        timer = object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                StorageGenie.closeProgressDialog()
                if (deviceAddress.isNotEmpty()) {
                    val resultTimer = Timer()
                    resultTimer.schedule(object : TimerTask() {
                        override fun run() {
                            if (automaticConnection) {
                                Intent(Constants.ACTION.BROADCAST_KEYPAD_RESULT_BG)
                            } else {
                                Intent(Constants.ACTION.BROADCAST_KEYPAD_RESULT)
                            }
                                .putExtra("code", 6)
                                .putExtra("message", getResultMessage(6))
                                .let {
                                    applicationContext.sendBroadcast(it)
                                }
                            // Its one task has run, so the timer's thread ends.
                            resultTimer.cancel()
                        }
                    }, 1000)
                 }
                loadRestrictions()
                shouldDisconnect = true
                stopSelf()
                StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
                val jobScheduler: JobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(0)
            }
        }.start()

        // With the adapter off no scan starts; the timers still run, the choice at three seconds
        // finds nothing, and the twenty-second timer ends the job.
        if (mBluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
            startScanning()
        }

        // True tells JobScheduler the work continues after this method returns.
        return true
    }
    /**
     * Does nothing unless a scan produced matching peripherals and rssi lists. In that case the
     * job waits for the twenty-second timer, as it also does when the requested keypadId is not
     * among the minors.
     */
    fun connectToClosestPeripheral() {
        if(peripherals.isNotEmpty() &&
            rssi.isNotEmpty() &&
            peripherals.size == rssi.size){

            if (keypadId != 0) {
                // Connect to specific peripheral based on keypadId
                val targetIndex = minorAsKeypadId.indexOf(keypadId)
                if (targetIndex != -1 && targetIndex < peripherals.size) {
                    val targetDevice = peripherals[targetIndex]
                    Log.d("${javaClass.name}", "LOG:: Connecting to specific peripheral $targetDevice for keypadId $keypadId")
                    // The address is copied before stopScanning, because stopScanning replaces the
                    // device lists with empty ones.
                    deviceAddress = targetDevice.address
                    stopScanning()
                    mBluetoothAdapter
                        .getRemoteDevice(deviceAddress)
                        .connectGatt(applicationContext, false, mGatt)
                } else {
                    Log.d("${javaClass.name}", "LOG:: KeypadId $keypadId not found in minorAsKeypadId list")
                }
            } else {
                // Connect to nearest peripheral
                val max = rssi.sorted().reversed().first()
                val indexOfClosest = rssi.indexOf(max)
                val closestDevice = peripherals[indexOfClosest]
                Log.d("${javaClass.name}", "LOG:: Requesting access to nearest peripheral $closestDevice with RSSI $max")
                deviceAddress = closestDevice.address
                stopScanning()
                mBluetoothAdapter
                    .getRemoteDevice(deviceAddress)
                    .connectGatt(applicationContext, false, mGatt)
            }
        }
    }
    /**
     * Returning true asks JobScheduler to reschedule the job after it is stopped.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(this.javaClass.name, "Stopped Beacon Connection Service ")
        timer.cancel()
        scanTimer.cancel()
        gattClient?.disconnect()
        StorageGenie.closeProgressDialog()
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
        stopScanning()
        return true
    }
    private val mGatt: BluetoothGattCallback = object : BluetoothGattCallback() {

        // On connect, service discovery starts only when BLUETOOTH_CONNECT is granted, and
        // gattClient is recorded only then.
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(this.javaClass.name, "Connected to GATT client. Attempting to start service discovery")

                if(ActivityCompat.checkSelfPermission(this@BeaconConnectionJobService, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                    (StorageGenie.myContext as MainActivity).checkBluetoothPermission()
                    return
                }
                gatt?.discoverServices()
                this@BeaconConnectionJobService.gattClient = gatt

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(this.javaClass.name,"Disconnected from GATT client")
                // Either way this link is over, so its client is released.
                gatt?.close()
                // The flag is reset before finishing so it does not affect a later connection;
                // jobFinished with false asks for no reschedule.
                if(shouldDisconnect) {
                    shouldDisconnect = false
                    StorageGenie.closeProgressDialog()
                    StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
                    jobFinished(this@BeaconConnectionJobService.params, false)
                }
                else{
                    // Here the disconnect was not requested, so the keypad is kept BUSY and the
                    // same address is connected again.
                    StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.BUSY)
                    mBluetoothAdapter.getRemoteDevice(this@BeaconConnectionJobService.deviceAddress).let {
                        val myContext = StorageGenie.myContext
                        if (myContext == null || ActivityCompat.checkSelfPermission(
                                myContext,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // With no activity (the app in the background) nobody can be asked.
                            (StorageGenie.myContext as? MainActivity)?.checkBluetoothPermission()
                            return
                        }
                        // Inside let, this is the enclosing callback object, so the new connection
                        // is handled by the same callbacks and restarts discovery.
                        it.connectGatt(
                            this@BeaconConnectionJobService.applicationContext,
                            false,
                            this
                        )
                    }
                }
            }
        }

        // New services discovered
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // A failed discovery stops the exchange here; the twenty-second timer then ends the
            // job.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return
            }
            // The challenge characteristic is taken by position, the second one in the service's
            // list, not by UUID. onCharacteristicRead treats it as the challenge only when its
            // UUID equals TEMPORAL_UUID.
            val accessControl: BluetoothGattCharacteristic? = gatt?.getService(UUID.fromString(BEACON_ID))?.characteristics
                ?.get(1)
            if(ActivityCompat.checkSelfPermission(this@BeaconConnectionJobService, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                (StorageGenie.myContext as MainActivity).checkBluetoothPermission()
                return
            }
            gatt?.readCharacteristic(accessControl)
            gatt?.services?.forEach { service ->
                Log.d(this.javaClass.name + " Beacon Service", service.uuid.toString())
            }
        }

        // The write status is not checked. After 500 ms on the main thread the third
        // characteristic, taken by position, is read as the result.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.i(this.javaClass.name,"(*) WROTE CHARACTERISTIC (*)")
            val service = gatt?.getService(UUID.fromString(BEACON_ID))

            Handler(Looper.getMainLooper()).postDelayed({
                gatt?.let {
                    val resultAccess : BluetoothGattCharacteristic? =
                        if(service != null)
                            service.characteristics?.get(2)
                        else
                            null

                    gatt.readCharacteristic(resultAccess)
                }
            }, 500)


        }

        // One callback serves both reads: the challenge, which leads to a write, and the result,
        // which leads to another attempt or the final report.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {

            Log.i(this.javaClass.name,"(*) READ CHARACTERISTIC (*)")
            val service = gatt?.getService(UUID.fromString(BEACON_ID))
            if(characteristic?.uuid == UUID.fromString(TEMPORAL_UUID)) {
                // Converting to Int and back drops leading zeros and signs; "0042" becomes "42",
                // whose ASCII bytes are 0x34 0x32.
                val code = accessCodes?.get(accessCodeIndex)!!.toInt().toString()
                val data = xor(
                    characteristic?.value,
                    code.toByteArray()
                )
                val characteristicToWrite : BluetoothGattCharacteristic? =
                    if(service != null)
                        // The answer is written to the first characteristic by position, and its
                        // write callback triggers the result read.
                        service.characteristics?.get(0)
                    else
                        null
                characteristicToWrite?.setValue(data)
                gatt!!.writeCharacteristic(characteristicToWrite)
            }
            else {
                characteristic?.value?.let {
                    Log.d(this.javaClass.name, it.joinToString(","))
                }
                val result = characteristic?.value

                // The index moves past the code just tried before deciding whether another code is
                // left.
                accessCodeIndex++
                if(result == null) {
                    // With no value and codes left, the challenge is read again so the next code
                    // gets a fresh challenge.
                    if(accessCodeIndex < (accessCodes?.size ?: 0)){
                        val characteristicToread : BluetoothGattCharacteristic? =
                            if(service != null)
                                service.characteristics?.get(1)
                            else
                                null

                        gatt?.readCharacteristic(characteristicToread)
                    }
                    else parseAndSendResult(result)
                }
                else if(result[0].toInt() == 3){
                    parseAndSendResult(result)
                }
                else if(accessCodeIndex < (accessCodes?.size ?: 0)) {
                    val characteristicToread : BluetoothGattCharacteristic? =
                        if(service != null)
                            service.characteristics?.get(1)
                        else
                            null
                    gatt?.readCharacteristic(characteristicToread)
                }
                else {
                    parseAndSendResult(result)
                }
            }
        }

    }

    /**
     * Releases the same resources as onStopJob, apart from the timers, for when the service is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        StorageGenie.closeProgressDialog()
        Log.d(this.javaClass.name, "Destroyed Beacon Connection Service ")
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
        gattClient?.disconnect()
        stopScanning()
    }
    /**
     * A null challenge gives an empty array. Otherwise the output is as long as the shorter input;
     * for a = [0x10, 0x20, 0x30] and b = [0x34, 0x32] the result is [0x24, 0x12]. Both bytes are
     * widened as unsigned values before the XOR, and toByte keeps the low eight bits.
     */
    private fun xor(a: ByteArray?, b: ByteArray): ByteArray {
        if (a == null) return ByteArray(0)

        val length = a.count().coerceAtMost(b.count())
        val buffer = ByteArray(length)
        for (i in 0 until length) {
            buffer[i] = ((a[i].toUByte()).toInt() xor (b[i].toUByte()).toInt()).toByte()
        }
        return buffer
    }
    /**
     * The scan has no filter; leScanCallback checks the service UUID itself. The caller must have
     * set mBluetoothScanner, which happens only with the adapter on.
     */
    private fun startScanning() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
            (StorageGenie.myContext as MainActivity).checkBluetoothPermission()
            return
        }
        mBluetoothScanner.startScan(leScanCallback)
    }

    /**
     * Clearing the lists here means connectToClosestPeripheral finds nothing if called after
     * scanning has stopped. The isInitialized checks let onStopJob and onDestroy call it even when
     * onStartJob never set these fields.
     */
    private fun stopScanning() {
        StorageGenie.closeProgressDialog()

            if(::mBluetoothAdapter.isInitialized && mBluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
                if(::mBluetoothScanner.isInitialized) {
                    peripherals = mutableListOf()
                    rssi = mutableListOf()
                    minorAsKeypadId = mutableListOf()
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                        (StorageGenie.myContext as MainActivity).checkBluetoothPermission()
                        return
                    }
                    mBluetoothScanner.stopScan(leScanCallback)
                }
            }
    }
    /**
     * The first byte is the result code, and each later byte becomes one character; [0x03, 0x4F,
     * 0x4B] gives code 3 and the logged text "OK". The text is only logged, while the broadcast
     * and notification use getResultMessage(code). With a null result nothing is reported, but the
     * cleanup below still runs.
     */
    private fun parseAndSendResult(result: ByteArray?) {
        StorageGenie.closeProgressDialog()
        result?.let{
            val resultCode = it.first()
            var resultMessage = ""
            it.toList().subList(1, it.size).forEach {
                resultMessage += it.toInt().toChar()
            }
            Log.d(this.javaClass.name, resultMessage)
            val resultTimer = Timer()
            resultTimer.schedule(object : TimerTask() {
                override fun run() {
                    if(automaticConnection) {
                        Intent(Constants.ACTION.BROADCAST_KEYPAD_RESULT_BG)
                    } else {
                        Intent(Constants.ACTION.BROADCAST_KEYPAD_RESULT)
                    }
                        .putExtra("code", resultCode.toInt())
                        .putExtra("message", getResultMessage(resultCode.toInt()))
                        .let {
                                // When isAndroidO() is false the result is broadcast; otherwise it
                                // is shown through sendNotification.
                                if (!isAndroidO())
                                    applicationContext.sendBroadcast(it)
                                else
                                    sendNotification(getResultMessage(resultCode.toInt()))
                        }
                    resultTimer.cancel()
                }
            }, 1000)

            // Only codes 4 and 6 reload the facility restrictions.
            if(resultCode.toInt() == 0x04 || resultCode.toInt() == 0x06){
                loadRestrictions()
            }
        }
        timer.cancel()
        scanTimer.cancel()
        // Set before disconnecting, so the disconnect callback finishes the job instead of
        // reconnecting.
        shouldDisconnect = true
        StorageGenie.closeProgressDialog()
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            (StorageGenie.myContext as MainActivity).checkBluetoothPermission()
            return
        }
        // The disconnect then arrives in mGatt's STATE_DISCONNECTED branch, which closes the
        // client and calls jobFinished.
        gattClient?.disconnect()
    }

    /**
     * Missing preferences give -1, and only positive facility ids trigger a load.
     */
    fun loadRestrictions() {
        StorageGenie.closeProgressDialog()
        val prefs = applicationContext?.let { it.getSharedPreferences() }
        val facility = if(prefs != null) prefs.getNearbyFacility() else -1

        if(facility > 0){ //if there is a nearby facility... get it
            StorageGenie.loadRestrictions(StorageGenie.context, facility)
        }
    }

    /**
     * The text is the message, the nearby facility's name and the name of its access point whose
     * id equals the stored nearbyKeypad, joined with bullets. A missing nearbyKeypad preference
     * reads as -1.
     */
    private fun sendNotification(message: String) {
        StorageGenie.closeProgressDialog()
        StorageGenie.setKeypadStatus(StorageGenie.KeypadStatusOptions.AVAILABLE)
        val db = StorageGenie.seedDb
        val prefs = applicationContext?.let { it.getSharedPreferences() }
        val nearbyFacility = if(prefs != null) prefs.getNearbyFacility() else -1
        val facility = db.getFacility(nearbyFacility)

        val nearbyKeypad = applicationContext?.let { it.getSharedPreferences()?.getInt("nearbyKeypad", -1) }

        // With notifications enabled a notification is posted; otherwise a dialog is shown, but
        // only while an activity exists.
        if (applicationContext != null && applicationContext.getSharedPreferences().getSendNotifications()) {
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("facilityId", facility?.id)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
            // tap opens MainActivity carrying this facilityId.
            val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

            val builder = NotificationCompat.Builder(applicationContext, NotificationHelper.CHANNEL_ID)
                .setColor(ContextCompat.getColor(applicationContext, R.color.appColor))
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
                .setSmallIcon(R.drawable.ic_foreground)
                .setContentTitle(StorageGenie.getApplicationName(applicationContext))
                .setContentText(message + " \u2022 " + facility?.name + " \u2022 " + facility?.accessPoints?.firstOrNull{it.id == nearbyKeypad}?.name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(longArrayOf(0L, 250L, 250L, 250L))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message + " \u2022 " + facility?.name + " \u2022 " + facility?.accessPoints?.firstOrNull{it.id == nearbyKeypad}?.name))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if(isAndroidO()){
                NotificationHelper.channel?.let {
                    notificationManager.createNotificationChannel(
                        it
                    )
                }
            }
            // The fixed NotificationHelper.id makes each result replace the previous notification
            // instead of adding another.
            notificationManager.notify(NotificationHelper.id, builder.build())
        }
        else if(StorageGenie.context!=null && StorageGenie.numActivities > 0) {
            val dialog : ResultDialogFragment = ResultDialogFragment.newInstance(StorageGenie.getApplicationName(this.applicationContext), message + " \u2022 " + facility?.name + " \u2022 " + facility?.accessPoints?.firstOrNull{it.id == nearbyKeypad}?.name, true)
            // The elvis returns leave the method when the context or its fragment manager is null,
            // and a finishing activity gets no dialog.
            if(!(StorageGenie.context?.isFinishing ?: return)) {
                dialog.show(StorageGenie.context?.supportFragmentManager ?: return, "dialog")
            }
        }
    }
}
