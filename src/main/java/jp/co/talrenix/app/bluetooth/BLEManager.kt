/*
 * Wraps Android Bluetooth LE central work: scanning, opening one GATT client, reading and writing
 * characteristics, and turning on notifications for one service. A scan must run first, because
 * connect() only goes ahead for an address found in the latest scan results. All read, write and
 * notification calls share the single gatt client and do nothing when it is null. Once the client
 * is connected and discoverServices() has finished, setCharacteristicNotification() stores the
 * characteristics it finds in companion fields that every instance shares. The listener given to
 * setCallback receives events from this class, the scan callback and the GATT callback.
 */
package jp.co.talrenix.app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import java.util.UUID
import jp.co.talrenix.app.util.MyLog

/**
 * BLEマネージャー
 * @property context コンテキスト
 */
class BLEManager(private val context: Context) {
    /**
     * コンパニオンオブジェクト
     */
    companion object {
        /**
         * デバッグ用クラス名
         */
        private val ClassName = BLEManager::class.java.simpleName

        /**
         * These five fields belong to the companion, so all instances share them. Only
         * setCharacteristicNotification() sets them, from the service matching WIFI_SVC_UUID. They
         * stay null until then, and close() does not reset them.
         */
        var WIFI_SVC: BluetoothGattCharacteristic? = null
        var WIFI_SVC_WFCMD: BluetoothGattCharacteristic? = null
        var WIFI_SVC_WFACT_RES: BluetoothGattCharacteristic? = null
        var WIFI_SVC_PROV_DATA: BluetoothGattCharacteristic? = null
        var WIFI_SVC_APSCAN_RES: BluetoothGattCharacteristic? = null
    }

    /**
     * Bluetoothアダプタ
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        manager.adapter
    }
    /**
     * Bluetoothスキャナ
     */
    private val bluetoothScanner: BluetoothLeScanner by lazy {
        // Fetched on the first scan or stop. Call it only while isEnabled() is true, because the
        // adapter gives no scanner when Bluetooth is off and this property's type is non-null.
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Lets connect() report its failures to the listener directly, without a GATT event.
     */
    private var managerCallback: IBLEManagerCallback? = null
    /**
     * Address of the last connectGatt call. connect() compares against it to decide whether the
     * existing client can be reused.
     */
    private var deviceAddress: String? = null
    /**
     * The one GATT client. It is created in connect(), kept by disconnect() and released and set
     * to null by close().
     */
    private var gatt: BluetoothGatt? = null
    private val gattCallback = BLEGattCallback()
    private val scanCallback = BLEScanCallback()
    /**
     * Guards against overlapping scans. It is set by scanBluetoothLowEnergyDevice() and cleared
     * only by stopScanBluetoothLowEnergyDevice().
     */
    private var scanning: Boolean = false
    /**
     * Bound to the main looper, so the scan timeout runs on the main thread.
     */
    private val backgroundHandler = Handler(Looper.getMainLooper())


    // region property
    /**
     * デバイスアドレス取得
     * @return デバイスアドレス
     */
    fun getDevice(): BluetoothDevice? {
        if (gatt == null) {
            MyLog.w(ClassName, "BluetoothAdapter not initialized")
        }
        // Returns null when there is no client, after the warning above.
        return gatt?.device
    }

    /**
     * コールバック設定
     * @param callback コールバック
     */
    fun setCallback(callback: IBLEManagerCallback?) {
        this.managerCallback = callback
        // The same listener goes to both callbacks, so scan results, GATT events and this class's
        // own reports all reach one receiver.
        this.gattCallback.setCallback(callback)
        this.scanCallback.setCallback(callback)
    }
    // endregion

    // region public
    /**
     * Bluetooth LE機能チェック
     * @return true:サポート false:未サポート
     */
    fun isBluetoothLowEnergySupported(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * Bluetooth接続チェック
     * @return true:接続 false:未接続
     */
    fun isEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * 接続処理
     * @param address デバイスを示すMACアドレス
     * @return 接続確立を開始すたらtrueを返す
     */
    fun connect(address: String?): Boolean {
        // Works in four steps. An empty address is rejected, then an address missing from the scan
        // is rejected, then an existing client for the same address is reused, and otherwise a new
        // client is opened. Each rejection tells the listener with a null gatt and returns false.
        MyLog.v(ClassName, "connect() address:${address}")

        // Address
        if (address.isNullOrEmpty()) {
            MyLog.w(ClassName, "BluetoothAdapter not initialized or unspecified address.")
            managerCallback?.onConnectionStateChange(null, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTED)
            return false
        }
        // Scan result
        val isFoundAddress = scanCallback.getScanResults().map {
            it.device.address
        }.contains(address)
        if (!isFoundAddress) {
            MyLog.w(ClassName, "not found address.")
            managerCallback?.onConnectionStateChange(null, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTED)
            return false
        }

        // Previously connected device. Try to reconnect.
        if (!TextUtils.isEmpty(deviceAddress) && address == deviceAddress && gatt != null) {
            MyLog.d(ClassName, "Trying to use an existing mBluetoothGatt for connection.")
            // Only the attempt starts here; the gatt callback reports the connection once it is made.
            managerCallback?.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING)
            // Returns what BluetoothGatt.connect() reports for starting the attempt.
            return gatt?.connect() ?: false
        }

        // Get the BluetoothDevice
        val device = bluetoothAdapter.getRemoteDevice(address)
        MyLog.v(ClassName, "connect() device:${device}")

        // Connect to GATT server. A client left open for another address is closed first.
        gatt?.close()
        // autoConnect false asks for a direct connection. TRANSPORT_LE forces LE on dual-mode
        // peers.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // Recorded only after the new client exists, so a later connect() to this address can take
        // the reuse path.
        deviceAddress = address
        MyLog.w(ClassName, "Trying new connection.")
        return true
    }

    /**
     * 切断処理
     */
    fun disconnect() {
        if (gatt == null) {
            MyLog.w(ClassName, "BluetoothAdapter not initialized")
        }
        // Keeps the client so connect() can reuse it. Only close() frees it.
        gatt?.disconnect()
    }

    /**
     * 終了処理
     */
    fun close() {
        if (gatt == null) {
            MyLog.w(ClassName, "BluetoothAdapter not initialized")
        }
        gatt?.close()
        gatt = null
    }

    /**
     * スキャン開始
     * @param time スキャン時間
     */
    fun scanBluetoothLowEnergyDevice(time: Long) {
        // time is in milliseconds, because it goes straight to postDelayed.
        MyLog.v(ClassName, "scanBluetoothLowEnergyDevice() time:${time}")

        // A call made while a scan is running is ignored, including its time, so the running scan
        // keeps its original timeout.
        if (scanning) {
            return
        }
        scanning = true

        // Old results are dropped, so connect() only accepts devices from this scan.
        scanCallback.clear()

        MyLog.v(ClassName, "scanBluetoothLowEnergyDevice() call startScan() ")
        bluetoothScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback)
        // The scan ends after the given time; an earlier timer is dropped so it can't cut a new scan short.
        backgroundHandler.removeCallbacksAndMessages(null)
        backgroundHandler.postDelayed({ stopScanBluetoothLowEnergyDevice() }, time)
    }

    /**
     * スキャン停止
     */
    fun stopScanBluetoothLowEnergyDevice() {
        if (scanning) {
            // Cleared before stopScan, so the timeout firing after a manual stop does nothing.
            scanning = false
            bluetoothScanner.stopScan(scanCallback)
        }
    }

    /**
     * Characteristic読込み
     *
     * @param serviceUuid サービス情報UUID
     * @param uuid キャラクタリスティック情報UUID
     */
    fun readCharacteristic(serviceUuid: UUID, uuid: UUID) {
        if (gatt == null) {
            return
        }
        MyLog.v(ClassName, "readCharacteristic() serviceUuid:${serviceUuid}, uuid:${uuid}")
        gatt?.let {
            // Returns quietly when the service or characteristic is absent. Services only exist
            // after discoverServices() has completed.
            val service = it.getService(serviceUuid) ?: return
            val characteristic = service.getCharacteristic(uuid) ?: return
            gatt?.readCharacteristic(characteristic)
        }
    }

    /**
     * Characteristic読込み
     *
     * @param characteristic キャラクタリスティック情報
     */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?) {
        if (gatt == null) {
            return
        }
        gatt?.readCharacteristic(characteristic)
    }

    /**
     * Characteristic書込み
     * @param serviceUuid サービス情報UUID
     * @param uuid キャラクタリスティック情報UUID
     * @param data 書込みデータ
     */
    fun writeCharacteristic(serviceUuid: UUID, uuid: UUID, data: ByteArray) {
        // Empty data is never written. The same rule holds for both string overloads.
        if ((gatt == null) || data.isEmpty()) {
            return
        }
        MyLog.v(ClassName, "writeCharacteristic() serviceUuid:${serviceUuid}, uuid:${uuid}, data.size:${data.size}")
        gatt?.let {
            val service = it.getService(serviceUuid) ?: return
            val characteristic = service.getCharacteristic(uuid) ?: return
            characteristic.setValue(data)
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * Characteristic書込み
     *
     * @param serviceUuid サービス情報UUID
     * @param uuid キャラクタリスティック情報UUID
     * @param data 書込みデータ
     */
    fun writeCharacteristic(serviceUuid: UUID, uuid: UUID, data: String) {
        if ((gatt == null) || data.isEmpty()) {
            return
        }
        MyLog.v(ClassName, "writeCharacteristic() serviceUuid:${serviceUuid}, uuid:${uuid}, data.length:${data.length}")
        gatt?.let {
            val service = it.getService(serviceUuid) ?: return
            val characteristic = service.getCharacteristic(uuid) ?: return
            // Uses the platform's String overload of setValue to turn the text into bytes. The
            // overload below uses Kotlin's toByteArray, which encodes UTF-8.
            characteristic.setValue(data)
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * Characteristic書込み
     * @param characteristic キャラクタリスティック情報
     * @param data 書込みデータ
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?, data: String) {
        if ((gatt == null) || data.isEmpty()) {
            return
        }
        MyLog.v(ClassName, "writeCharacteristic() data.length:${data.length}")
        if (characteristic != null) {
            characteristic.setValue(data.toByteArray())
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * The result arrives in the GATT callback. setCharacteristicNotification() needs it to have
     * completed first.
     */
    fun discoverServices() {
        gatt?.discoverServices()
    }

    /**
     * Characteristic通知設定
     */
    fun setCharacteristicNotification() {
        val gattServices: List<BluetoothGattService>? = getSupportedGattServices()
        if (gattServices == null) {
            // A null list means there is no client, and it is reported as a failed discovery.
            managerCallback?.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
            return
        }

        for (gattService in gattServices) {
            // Only the service matching WIFI_SVC_UUID is handled. Every characteristic in it gets
            // notifications, not just the five it caches.
            when (gattService.uuid) {
                BLEConsts.WIFI_SVC_UUID -> {
                    for (gattCharacteristic in gattService.characteristics) {
                        MyLog.v(ClassName, "setCharacteristicNotification() Service:${gattService.uuid}, Characteristic:${gattCharacteristic.uuid}")
                        when (gattCharacteristic.uuid) {
                            BLEConsts.WIFI_SVC_UUID -> {
                                WIFI_SVC = gattCharacteristic
                            }
                            BLEConsts.WIFI_SVC_WFCMD_UUID -> {
                                WIFI_SVC_WFCMD = gattCharacteristic
                            }
                            BLEConsts.WIFI_SVC_WFACT_RES_UUID -> {
                                WIFI_SVC_WFACT_RES = gattCharacteristic
                            }
                            BLEConsts.WIFI_SVC_APSCAN_RES_UUID -> {
                                WIFI_SVC_APSCAN_RES = gattCharacteristic
                            }
                            BLEConsts.WIFI_SVC_PROV_DATA_UUID -> {
                                WIFI_SVC_PROV_DATA = gattCharacteristic
                            }
                        }
                        setCharacteristicNotification(gattCharacteristic, true)
                    }
                }
            }
        }
    }

    /**
     * Characteristic通知設定
     * @param characteristic キャラクタリスティック情報
     * @param enabled true：通知許可、false：通知禁止
     */
    private fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        MyLog.v(ClassName, "setCharacteristicNotification() characteristic:${characteristic}")
        MyLog.v(ClassName, "setCharacteristicNotification() enabled:${enabled}")
        if (gatt == null) {
            MyLog.w(ClassName, "BluetoothAdapter not initialized")
        }
        // Turns on local delivery of notifications. The descriptor write below is what asks the
        // peripheral to send them.
        gatt?.setCharacteristicNotification(characteristic, enabled)
        val descriptor: BluetoothGattDescriptor? = characteristic.getDescriptor(BLEConsts.CLIENT_CHARACTERISTIC_CONFIG_UUID)
        // Without the client configuration descriptor, only the local setting above takes effect.
        descriptor?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt?.writeDescriptor(descriptor)
        }
    }

    /**
     * MTU設定
     *
     * @param mtu 通信帯域
     */
    fun requestMtu(mtu: Int) {
        MyLog.v(ClassName, "requestMtu()")
        // The negotiated MTU comes back through the GATT callback, not as a return value.
        gatt?.requestMtu(mtu)
    }
    // endregion

    // region private
    /**
     * GATTサービス一覧取得
     * @return GATTサービス一覧
     */
    private fun getSupportedGattServices(): List<BluetoothGattService>? {
        return gatt?.services
    }

    /**
     * スキャンフィルター設定
     * @return スキャンフィルター設定
     */
    private fun buildScanFilters(): List<ScanFilter> {
        val scanFilters = ArrayList<ScanFilter>()

        val builder = ScanFilter.Builder()
        // A null service UUID leaves the filter empty, so it matches any advertising device.
        builder.setServiceUuid(null)
        scanFilters.add(builder.build())
        return scanFilters
    }

    /**
     * スキャン設定構築
     * @return スキャン設定構築
     */
    private fun buildScanSettings() : ScanSettings {
        val builder = ScanSettings.Builder()
        // Low-power mode reports devices more slowly but uses less energy.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        return builder.build()
    }
    // endregion
}
