/*
 * Receives the GATT events of a connection, logs most of them, and passes each one, unchanged, to
 * a single IBLEManagerCallback. The status and state values are not checked here, so the receiver
 * must test for success itself. Until setCallback is called, or after it is called with null,
 * events are only logged and then dropped.
 */
package jp.co.talrenix.app.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import jp.co.talrenix.app.util.MyLog

class BLEGattCallback: BluetoothGattCallback() {

    /**
     * Holds only one listener. Each setCallback replaces the last one, and events that arrive
     * before the first call reach no one.
     */
    private var bleManagerCallback : IBLEManagerCallback? = null

    fun setCallback(callback: IBLEManagerCallback?){
        bleManagerCallback = callback
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {

        MyLog.v(ClassName, "onConnectionStateChange() status:" + status + " newState:" + newState)

        bleManagerCallback?.onConnectionStateChange(gatt, status, newState)

    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {

        MyLog.v(ClassName, "onServicesDiscovered() status:" + status)

        bleManagerCallback?.onServicesDiscovered(gatt, status)

    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        MyLog.v(ClassName, "onMtuChanged() mtu=${mtu} status=${status}")

        bleManagerCallback?.onMtuChanged(gatt, mtu, status)

    }

    /**
     * The status is forwarded as is, and the characteristic value is only valid when the receiver
     * sees a success status.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        MyLog.i(ClassName, "onCharacteristicRead() status:" + status)

        bleManagerCallback?.onCharacteristicRead(gatt, characteristic, status)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        MyLog.i(ClassName, "onCharacteristicWrite() status:" + status)

        bleManagerCallback?.onCharacteristicWrite(gatt, characteristic, status)
    }

    /**
     * Unlike the other events, this one is not logged. Only the characteristic object is
     * forwarded, so the receiver takes the new value from it.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {

        bleManagerCallback?.onCharacteristicChanged(gatt, characteristic)
    }

    companion object
    {
        private val ClassName = BLEGattCallback::class.java.simpleName
    }
}
