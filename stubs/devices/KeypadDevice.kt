// Stands for a facility's gate keypad as a Bluetooth LE peripheral: it advertises the keypad
// service UUID and its keypad id (iBeacon major/minor, advertisement bytes 25-28), takes the GATT
// connection, serves a fresh random temporal value in characteristic 1, reads the access code
// written to characteristic 0 as temporal XOR code, and answers the result code in characteristic 2
// (3 granted, 2 invalid code, 4 denied). Runs on Robolectric's Bluetooth shadows.
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf

/**
 * [check] turns the code the keypad decoded (the app sends it as digits without leading zeros) into
 * the result byte. A keypad with [answers] false is seen in scans but never takes the connection.
 */
class KeypadDevice(
    private val keypadId: Int,
    private val rssi: Int = -60,
    private val answers: Boolean = true,
    private val check: (code: String) -> Int
) {
    /** Codes in [allowed] open this keypad, other codes in [known] are denied, the rest are invalid. */
    constructor(keypadId: Int, allowed: Set<String>, known: Set<String> = allowed, rssi: Int = -60, answers: Boolean = true) :
        this(keypadId, rssi, answers, { code ->
            when (code) {
                in allowed.map { it.toInt().toString() } -> GRANTED
                in known.map { it.toInt().toString() } -> DENIED
                else -> INVALID
            }
        })

    val address: String = ByteBuffer.allocate(4).putInt(keypadId).array()
        .joinToString(":", prefix = "4B:50:") { "%02X".format(it) }

    /** Puts the advertisement in the air: scans started later find it, running scans get it now. */
    fun advertise(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { takeConnection(it) }
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, iBeacon (proximity UUID, major, minor, tx power), then the scan response listing the service. */
    private fun advertisement(): ByteArray {
        val service = UUID.fromString(SERVICE_UUID)
        return ByteBuffer.allocate(48)
            .put(byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15))
            .putLong(service.mostSignificantBits).putLong(service.leastSignificantBits)
            .putShort((keypadId ushr 16).toShort()).putShort(keypadId.toShort()).put(-59)
            .put(byteArrayOf(0x11, 7))
            .put(ByteBuffer.allocate(16).putLong(service.mostSignificantBits).putLong(service.leastSignificantBits).array().reversedArray())
            .array()
    }

    private fun takeConnection(gatt: BluetoothGatt) {
        val peer = shadowOf(gatt)
        val service = BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val access = BluetoothGattCharacteristic(UUID.fromString(ACCESS_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val temporal = BluetoothGattCharacteristic(UUID.fromString(TEMPORAL_UUID),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        val result = BluetoothGattCharacteristic(UUID.fromString(RESULT_UUID),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        listOf(access, temporal, result).forEach { service.addCharacteristic(it) }
        temporal.value = Random.nextBytes(16)
        peer.addDiscoverableService(service)
        val app = peer.gattCallback
        // The keypad stands between the link and the app: it takes each write before the app hears of it.
        peer.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                app.onCharacteristicRead(gatt, characteristic, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (characteristic.uuid == access.uuid) {
                    val written = characteristic.value
                    val code = String(ByteArray(written.size) { (written[it].toInt() xor temporal.value[it].toInt()).toByte() })
                    result.value = byteArrayOf(check(code).toByte())
                    temporal.value = Random.nextBytes(16)
                }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        if (answers) Handler(Looper.getMainLooper()).post { peer.notifyConnection(address) }
    }

    companion object {
        const val SERVICE_UUID = "0A834234-E4A6-4FBD-A596-383E852D706F"
        const val ACCESS_UUID = "0A831496-E4A6-4FBD-A596-383E852D706F"
        const val TEMPORAL_UUID = "0A830A77-E4A6-4FBD-A596-383E852D706F"
        const val RESULT_UUID = "0A8378E8-E4A6-4FBD-A596-383E852D706F"
        const val INVALID = 2
        const val GRANTED = 3
        const val DENIED = 4
    }
}
