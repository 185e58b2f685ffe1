/*
 * Fakes a BLE peripheral by sitting between Robolectric's GATT shadow and the app: the constructor
 * saves the app's callback, then installs itself, so each shadow event passes through an override
 * here, is recorded or altered, and is forwarded. Tests queue read answers, set writeStatus, push
 * notifications with notify, and check reads, mtu and mtuRequests.
 */
package jp.co.talrenix.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID
import jp.co.talrenix.app.bluetooth.BLEConsts
import org.robolectric.Shadows.shadowOf

/**
 * The BLE device, on Robolectric's GATT shadow: it offers the Wi-Fi service, answers reads of a
 * characteristic from a queue of values, writes with writeStatus, and notifies. Every answer goes
 * to the gatt callback that the app handed to connectGatt.
 */
class WifiDevice(val gatt: BluetoothGatt) : BluetoothGattCallback() {
    /**
     * Must be read before setGattCallback(this) below replaces it; otherwise app would be this
     * object and every forward would recurse.
     */
    private val app: BluetoothGattCallback = shadowOf(gatt).gattCallback
    val service = BluetoothGattService(BLEConsts.WIFI_SVC_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Per-characteristic queue of read answers; once a queue is empty, reads return the last value
     * set.
     */
    val answers = mutableMapOf<UUID, ArrayDeque<ByteArray>>()
    val reads = mutableListOf<UUID>()
    /**
     * Reported for every write, whatever status the shadow passes.
     */
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    var mtu = 0
    var mtuRequests = 0

    init {
        for (uuid in listOf(BLEConsts.WIFI_SVC_WFCMD_UUID, BLEConsts.WIFI_SVC_WFACT_RES_UUID,
                BLEConsts.WIFI_SVC_APSCAN_RES_UUID, BLEConsts.WIFI_SVC_PROV_DATA_UUID)) {
            val characteristic = BluetoothGattCharacteristic(uuid, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_READ or PERMISSION_WRITE)
            // Client configuration descriptor, so the app can enable notifications on each
            // characteristic.
            characteristic.addDescriptor(BluetoothGattDescriptor(BLEConsts.CLIENT_CHARACTERISTIC_CONFIG_UUID, PERMISSION_WRITE))
            characteristic.value = byteArrayOf(0)
            service.addCharacteristic(characteristic)
        }
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).setGattCallback(this)
    }

    /**
     * getCharacteristic gives null for a UUID outside the four, which this non-null return turns
     * into a NullPointerException.
     */
    fun characteristic(uuid: UUID): BluetoothGattCharacteristic = service.getCharacteristic(uuid)

    fun notify(uuid: UUID, value: ByteArray) {
        characteristic(uuid).value = value
        app.onCharacteristicChanged(gatt, characteristic(uuid), value)
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        reads.add(characteristic.uuid)
        // Example: with [a, b] queued, three reads yield a, b, then b again.
        answers[characteristic.uuid]?.removeFirstOrNull()?.let { characteristic.value = it }
        app.onCharacteristicRead(gatt, characteristic, characteristic.value, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        app.onCharacteristicWrite(gatt, characteristic, writeStatus)

    /**
     * mtuRequests counts every change, so a test can tell a repeated request from a single one.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        this.mtu = mtu
        mtuRequests++
        app.onMtuChanged(gatt, mtu, status)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        app.onConnectionStateChange(gatt, status, newState)

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
}
