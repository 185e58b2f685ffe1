/*
 * A bound service that owns a single BLEManager and hands itself to clients through LocalBinder,
 * so callers then invoke its methods directly. A client binds first, then calls initialize(),
 * which creates the manager on first use and reports whether Bluetooth is on and LE is supported.
 * Every other method only forwards to the manager; while the manager is null they log a warning
 * and do nothing, and the ones that return a value return false or null. When the system delivers
 * onUnbind, the manager's connection is closed, but the instance is kept for a later bind.
 */
package jp.co.talrenix.app.service

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.Toast

import java.util.UUID

import jp.co.talrenix.app.R
import jp.co.talrenix.app.bluetooth.BLEManager
import jp.co.talrenix.app.bluetooth.IBLEManagerCallback
import jp.co.talrenix.app.util.MyLog

class BLEService : Service() {

    /**
     * A single binder instance is returned to every client, so all of them reach the same service
     * object.
     */
    private val binder: IBinder = LocalBinder()
    private var bleManager: BLEManager? = null

    inner class LocalBinder : Binder() {
        fun getService(): BLEService {
            return this@BLEService
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // 接続、リソースを閉じる
        close()
        // The default return value is false, so the system will not call onRebind when a client
        // binds again.
        return super.onUnbind(intent)
    }

    fun setCallback(
        callback: IBLEManagerCallback?
    ) {
        // A callback set before initialize() is lost, because there is no manager yet to receive
        // it.
        bleManager?.setCallback(
            callback = callback
        )
    }

    /**
     * Returns true only when Bluetooth is enabled and LE is supported, and shows a short toast
     * otherwise. Repeated calls reuse the existing manager instead of creating a new one.
     */
    fun initialize(): Boolean {
        if (bleManager == null) {
            bleManager = BLEManager(
                context = applicationContext
            )
        }
        if (bleManager != null) {
            if (!bleManager!!.isEnabled() ||
                !bleManager!!.isBluetoothLowEnergySupported()
            ) {
                MyLog.e(
                    javaClassName,
                    "Unable to initialize BluetoothManager."
                )
                Toast.makeText(applicationContext,
                    R.string.bluetooth_not_support,
                    Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }
        return false
    }

    /**
     * BLE device 接続
     *
     * @param address
     */
    fun connect(
        address: String?
    ): Boolean {
        // The elvis operator only logs here; a missing manager yields false, and a null address is
        // passed on to BLEManager unchanged.
        bleManager ?: MyLog.w(
            javaClassName,
            "connect() BluetoothAdapter not initialized or unspecified address."
        )
        return bleManager?.connect(address) ?: false
    }

    /**
     * BLE device disconnect
     *
     */
    fun disconnect() {
        bleManager ?: MyLog.w(
            javaClassName,
            "disconnect() BluetoothAdapter not initialized"
        )
        bleManager?.disconnect()
    }

    /**
     * BLE device 接続を閉じる
     *
     */
    fun close() {
        bleManager ?: MyLog.w(
            javaClassName,
            "close()"
        )
        // Also reached from onUnbind, so closing happens even if the client never called close()
        // itself.
        bleManager?.close()
    }

    /**
     * BLE device サービス検出
     *
     */
    fun discoverServices() {
        bleManager ?: MyLog.w(
            javaClassName,
            "discoverServices()"
        )
        bleManager?.discoverServices()
    }

    /**
     * BLE device 通知設定
     *
     */
    fun setCharacteristicNotification() {
        bleManager ?: MyLog.w(
            javaClassName,
            "setCharacteristicNotification()"
        )
        bleManager?.setCharacteristicNotification()
    }

    /**
     * MTU 要求
     *
     */
    fun requestMtu(
        mtu: Int
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "requestMtu()"
        )
        bleManager?.requestMtu(mtu)
    }

    /**
     * BTLEサポートの確認
     *
     */
    fun isBluetoothLowEnergySupported(): Boolean {
        bleManager ?: MyLog.w(
            javaClassName,
            "isBluetoothLowEnergySupported()"
        )
        // The manager is queried twice, once for this log line and again for the return value.
        MyLog.i(
            javaClassName,
            "isBluetoothLowEnergySupported() isBluetoothLowEnergySupported:" +
                    bleManager?.isBluetoothLowEnergySupported()
        )
        return bleManager?.isBluetoothLowEnergySupported() ?: false
    }

    /**
     * BTLE enable
     *
     */
    fun isEnabled(): Boolean {
        bleManager ?: MyLog.w(
            javaClassName,
            "isEnabled()"
        )
        return bleManager?.isEnabled() ?: false
    }

    /**
     * BLE　接続デバイス
     *
     */
    fun getDevice(): BluetoothDevice? {
        // Unlike the other forwarders, this one logs nothing when the manager is null; it just
        // returns null.
        return bleManager?.getDevice()
    }

    /**
     * BLE デバイスをスキャン
     *
     * @param duration
     */
    @SuppressLint(
        "MissingPermission"
    )
    /**
     * The annotation only silences the lint check for the scan permission, and this method
     * performs no permission check itself.
     */
    fun scanBluetoothLowEnergyDevice(
        duration: Long
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "scanBluetoothLowEnergyDevice()"
        )
        // duration is passed through unchanged, and its unit and the stop timing are decided by
        // BLEManager.
        bleManager?.scanBluetoothLowEnergyDevice(duration)
    }

    fun stopScanBluetoothLowEnergyDevice() {
        bleManager ?: MyLog.w(
            javaClassName,
            "stopScanBluetoothLowEnergyDevice()"
        )
        bleManager?.stopScanBluetoothLowEnergyDevice()
    }

    /**
     * BLEデバイスからキャタリスティックで読み込む
     *
     * @param serviceUuid
     * @param characteristicUuid
     */
    fun readCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "readCharacteristic()"
        )
        bleManager?.readCharacteristic(
            serviceUuid,
            characteristicUuid
        )
    }

    /**
     * This overload takes a characteristic already resolved by the caller instead of looking one
     * up by UUIDs. A null value is forwarded as is.
     */
    fun readCharacteristic(
        characteristic: BluetoothGattCharacteristic?
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "readCharacteristic()"
        )
        bleManager?.readCharacteristic(characteristic)
    }

    /**
     * BLEデバイスにキャタリスティックを設定
     *
     * @param serviceUuid
     * @param characteristicUuid
     * @param bytes
     */
    fun writeCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        bytes: ByteArray
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "writeCharacteristic()"
        )
        bleManager?.writeCharacteristic(
            serviceUuid,
            characteristicUuid,
            bytes
        )
    }

    /**
     * Converting the text into bytes for the write is left to BLEManager.
     */
    fun writeCharacteristic(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        text: String
    ) {
        bleManager ?: MyLog.w(
            javaClassName,
            "writeCharacteristic()"
        )
        bleManager?.writeCharacteristic(
            serviceUuid,
            characteristicUuid,
            text
        )
    }


    /**
     * BLEデバイスにキャタリスティックを設定
     *
     * @param bluetoothGattCharacteristic
     * @param text
     */
    fun writeCharacteristic(
        bluetoothGattCharacteristic: BluetoothGattCharacteristic?,
        text: String
    ) {
        // The characteristic may be null, and the manager decides what happens in that case.
        bleManager ?: MyLog.w(
            javaClassName,
            "writeCharacteristic()"
        )
        bleManager?.writeCharacteristic(
            bluetoothGattCharacteristic,
            text
        )
    }

    companion object {
        /**
         * This is the log tag shared by every warning and info message in this service.
         */
        private val javaClassName: String =
            BLEService::class.java.simpleName
    }

}
