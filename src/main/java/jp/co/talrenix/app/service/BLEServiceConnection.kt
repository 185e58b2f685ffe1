package jp.co.talrenix.app.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import jp.co.talrenix.app.bluetooth.BLEManager
import jp.co.talrenix.app.bluetooth.IBLEManagerCallback
import jp.co.talrenix.app.util.MyLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Wraps a ServiceConnection: it keeps the bound BLEService for itself, then forwards each connect
 * or disconnect event to the given callback. While unbound, every request below does nothing.
 */
class BLEServiceConnection(callback: ServiceConnection): ServiceConnection {
    // ログ用クラス名
    private val javaClassName = BLEServiceConnection::class.java.simpleName

    // BLE通信サービスクラス
    private var bleService: BLEService? = null

    // 要求送信用のコルーチンスコープ (one at a time, so requests reach the service in the order made)
    private val myCoroutineScope = CoroutineScope(Job() + Dispatchers.IO.limitedParallelism(1))

    //サービス接続のコールバック
    private val mCallbackServiceConnection: ServiceConnection = callback

    /**
     * Every request waits this long (10 ms) in its own IO coroutine before it reaches the service.
     */
    companion object {
        /** Bluetooth接続リクエスト送信待ち時間 */
        private const val WAIT_TIME = 10L
    }

    /***
     * Bluetoothが使用可能か確認
     *
     * @return true：使用可能、false:使用できない
     */
    fun isBluetoothLowEnergySupported(): Boolean {
        if (bleService === null) {
            MyLog.i(javaClassName, "isBluetoothLowEnergySupported() return:false")
        }
        return bleService?.isBluetoothLowEnergySupported() ?: false
    }

    /***
     * Bluetoothは有効か確認
     *
     * @return true：有効、false:無効
     */
    fun isEnabled() = bleService?.isEnabled() ?: false

    /***
     * 接続済みデバイスの取得
     *
     * @return 接続済みデバイス：接続済み、null:未接続
     */
    fun getDevice(): BluetoothDevice? = bleService?.getDevice()

    /***
     * サービス接続
     *
     * @param name コンポーネント名を含むオブジェクト
     * @param service サービスからのIBinding
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder)
    {
        MyLog.v(javaClassName, "onServiceConnected() name:$name")

        // ServiceConnection().onBind()で返された、Service().onBind()の返値。
        bleService = (service as BLEService.LocalBinder).getService()

        // bleServiceの初期化
        if (bleService?.initialize() == false) {
            // 初期化に失敗した
            MyLog.e(javaClassName, "Unable to initialize Bluetooth")
        }

        // コールバック
        mCallbackServiceConnection.onServiceConnected(name, service)
    }

    /***
     * サービス接続解除
     *
     * @param name コンポーネント名を含むオブジェクト
     */
    override fun onServiceDisconnected(name: ComponentName) {
        MyLog.v(javaClassName, "onServiceDisconnected() name:$name")
        // Cleared before the callback runs, so requests made from inside the callback are ignored.
        bleService = null

        // コールバック
        mCallbackServiceConnection.onServiceDisconnected(name)
    }

    /***
     * 返値用のコールバック登録
     *
     * @param callback コールバック内容
     */
    fun setCallback(callback: IBLEManagerCallback?)
    {
        // Not queued. A callback set before the service is connected is lost.
        bleService?.setCallback(callback)
    }

    /***
     * BluetoothLowEnergyデバイススキャン
     *
     * @param time スキャン時間(ミリ秒)に制限するための時間を指定。
     */
    fun scanBluetoothLowEnergyDevice(time: Long)
    {
        // コルーチン起動
        myCoroutineScope.launch{
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            // bleService is read after the delay, so a request made while bound is dropped if the
            // service disconnects during the wait.
            bleService?.scanBluetoothLowEnergyDevice(time)
        }
    }

    /***
     * BluetoothLowEnergyデバイススキャン停止
     */
    fun stopScanBluetoothLowEnergyDevice()
    {
        // コルーチン起動
        myCoroutineScope.launch{
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.stopScanBluetoothLowEnergyDevice()
        }
    }

    /***
     * BluetoothLowEnergyデバイス接続
     *
     * @param address デバイスアドレス
     */
    fun connect(address: String?)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.connect(address)
        }
    }

    /***
     * BluetoothLowEnergyデバイス切断
     */
    fun disconnect()
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.disconnect()
        }
    }

    /***
     * GATTクライアントを閉じる
     */
    fun close()
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.close()
        }
    }

    /***
     * GATTサービスの取得
     */
    fun discoverServices()
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.discoverServices()
        }
    }

    /***
     * 特性設定
     */
    fun setCharacteristicNotification()
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.setCharacteristicNotification()
        }
    }

    /***
     * MTU要求
     *
     * @param mtu 要求しているMTU値
     */
    fun requestMtu(mtu: Int)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.requestMtu(mtu)
        }
    }

    /***
     * 読み込み要求
     *
     * @param serviceUuid サービスUUID
     * @param uuid 特性UUID
     */
    fun readCharacteristic(serviceUuid: UUID, uuid: UUID)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.readCharacteristic(serviceUuid, uuid)
        }
    }

    /***
     * 読み込み要求
     *
     * @param characteristic Gatt特性
     */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.readCharacteristic(characteristic)
        }
    }

    /**==============================================================================================
     * 書き込み関連
     ============================================================================================**/

    /***
     * Wi-Fi情報スキャン
     */
    fun startAPScan() {
        // Sends the fixed scan command as text to the Wi-Fi command characteristic.
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.writeCharacteristic(BLEManager.WIFI_SVC_WFCMD, "{\"dialog_cmd\":\"scan\"}")
        }
    }

    /***
     * 書き込み要求
     *
     * @param json 送信したいデータ
     */
    fun sendAPinfo(json: String) {
        // Unlike the other requests, this runs right away on the caller's thread. Invalid JSON is
        // caught and printed, and then nothing is sent.
        try {
            val apInfo: JSONObject = JSONObject(json)
            // put replaces keys of the same name from the input, so these fixed values always win.
            apInfo.put("dialog_cmd", "select_ap")
            apInfo.put("dhcp", 1)
            apInfo.put("dns_address", "8.8.8.8")
            apInfo.put("dpm_mode", 1)
            apInfo.put("svr_addr", "203.0.113.10")
            // The port goes out as a JSON string, while dhcp and dpm_mode go out as numbers.
            apInfo.put("svr_port", "10195")
            MyLog.i(javaClassName, ">> sendAPinfo -> $apInfo")
            // These bytes are used only for the size log. Kotlin encodes them as UTF-8, so {"a":1}
            // counts 7.
            val bytes: ByteArray = apInfo.toString().toByteArray()
            MyLog.i(javaClassName, ">> sendAPinfo size = ${bytes.count()}")
            if (BLEManager.WIFI_SVC_WFCMD != null) {
                bleService?.writeCharacteristic(BLEManager.WIFI_SVC_WFCMD, apInfo.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /***
     * 書き込み要求
     *
     * @param serviceUuid サービスUUID
     * @param uuid 特性UUID
     * @param data 送信したいデータ
     */
    fun writeCharacteristic(serviceUuid: UUID, uuid: UUID, data: ByteArray)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.writeCharacteristic(serviceUuid, uuid, data)
        }
    }

    /***
     * 書き込み要求
     *
     * @param serviceUuid サービスUUID
     * @param uuid 特性UUID
     * @param data 送信したいデータ
     */
    fun writeCharacteristic(serviceUuid: UUID, uuid: UUID, data: String)
    {
        // コルーチン起動
        myCoroutineScope.launch {
            // 10ミリ秒待つ
            delay(WAIT_TIME)

            bleService?.writeCharacteristic(serviceUuid, uuid, data)
        }
    }
}
