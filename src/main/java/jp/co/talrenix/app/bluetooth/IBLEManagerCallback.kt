/*
 * Declares the callbacks through which BLE scan results and GATT connection, service discovery,
 * MTU and characteristic events reach a single receiver. Only the characteristic read and write
 * callbacks take a non-null gatt. The others accept null, so an implementation has to cope with
 * events that have no connection behind them.
 */
package jp.co.talrenix.app.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult

/**
 * Receiver of the GATT and scan events that BLEGattCallback and BLEScanCallback forward. BLEManager
 * also calls it itself, with a null gatt where it has no connection.
 */
interface IBLEManagerCallback {
    fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)

    fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int)

    fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int)

    fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)

    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)

    fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic)

    fun onScanResult(result: ScanResult)

    fun onScanCompleted(results: Set<ScanResult>)
}
