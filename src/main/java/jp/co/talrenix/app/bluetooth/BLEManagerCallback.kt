/*
 * Receives Android GATT and scan callbacks for a device that is set up over Bluetooth LE, and
 * reports their outcomes to MainActivity, which also supplies the service connection used for the
 * next request. Connecting runs as a chain: a connected state starts service discovery, success
 * there enables notifications and requests a 244-byte MTU, and a successful MTU change completes
 * the connection. After that, notifications and reads share one dispatch, onUpdate, which picks a
 * branch by characteristic UUID. Response codes trigger follow-up reads, AP scan results are
 * gathered in apScanBuffer over several reads, and provisioning data is parsed as JSON. Callbacks
 * that reach MainActivity cast the context to it, and those that issue a request assert its
 * service connection with !!, so a context of another type or a missing connection throws.
 */
package jp.co.talrenix.app.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Arrays
import jp.co.talrenix.app.MainActivity
import jp.co.talrenix.app.bluetooth.BLEConsts.WIFI_ACTION_RESULT
import jp.co.talrenix.app.util.MyLog
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class BLEManagerCallback(private val context: Context) : IBLEManagerCallback {

    /**
     * Collects the AP scan result chunks' bytes across successive reads until the remaining length
     * reaches zero, so that a character split between two chunks is decoded whole. It is reset when
     * a notification arrives and after the result is delivered.
     */
    private val apScanBuffer: ByteArrayOutputStream = ByteArrayOutputStream()

    companion object {
        // Tag passed to every MyLog call in this class.
        private val ClassName: String = BLEManagerCallback::class.java.simpleName

        // Used both as the MTU requested after service discovery and as the largest AP scan packet
        // whose data is kept.
        private const val MAX_MTU_SIZE = 244
    }

    // callback
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        MyLog.i(ClassName, "onConnectionStateChange() status:$status newState:$newState")
        // Only the connected and disconnected states act; any other newState is only logged.
        if (BluetoothProfile.STATE_CONNECTED == newState) {
            MyLog.i(ClassName, "Connected to GATT server.")

            // Attempts to discover services after successful connection.
            (context as MainActivity).getBleServiceConnection()!!.discoverServices()

        } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
            // Any disconnect, including one on a link that had already completed, closes the
            // service connection's link and is reported as connection failure code 001.
            MyLog.i(ClassName, "Disconnected from GATT server.")
            (context as MainActivity).getBleServiceConnection()!!.disconnect()
            (context as MainActivity).onConnectionFailed("Bluetoothの接続に失敗しました。(code=001)")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        MyLog.i(ClassName, "onServicesDiscovered() status:$status")
        // Notifications are enabled before the MTU request, and the connection counts as complete
        // only later, in onMtuChanged. On failure the error is reported first and the connection
        // is closed afterwards.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            (context as MainActivity).getBleServiceConnection()!!.setCharacteristicNotification()
            (context as MainActivity).getBleServiceConnection()!!.requestMtu(MAX_MTU_SIZE)

        } else {
            (context as MainActivity).onDiscoverServiceFailed("Bluetooth Serviceの探索に失敗しました。(code=001)")
            (context as MainActivity).getBleServiceConnection()!!.close()
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        MyLog.i(ClassName, "onMtuChanged() mtu=$mtu status=$status")
        // The negotiated mtu is only logged; any non-success status is reported as connection
        // failure code 002.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            (context as MainActivity).onConnectionCompleted()
        } else {
            (context as MainActivity).onConnectionFailed("Bluetoothの接続に失敗しました。(code=002)")
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // The logged value is the characteristic decoded as a string from offset 0, whatever its
        // real format.
        MyLog.i(ClassName, "onCharacteristicRead() status=$status uid=${characteristic.uuid} val=${characteristic.getStringValue(0)}")
        // A failed read is reported as Wi-Fi failure code 003 and skips onUpdate. A failed AP scan
        // chunk read therefore ends that transfer without a result, and apScanBuffer keeps its
        // bytes until the next notification resets it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            MyLog.e(ClassName, "Read characteristic failure on $gatt $characteristic")
            (context as MainActivity).onWifiSettingsFailed("Wifiの設定に失敗しました。(code=003)")
            return
        }
        onUpdate(gatt, characteristic)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // Values longer than 32 bytes are logged by length only; shorter ones are logged byte by
        // byte.
        if (characteristic.value.size > 32) {
            MyLog.i(ClassName, "onCharacteristicWrite() status=$status uid=${characteristic.uuid} val.length=${characteristic.value.size}")
        } else {
            MyLog.i(ClassName, "onCharacteristicWrite() status=$status uid=${characteristic.uuid} val=${Arrays.toString(characteristic.value)}")
        }

        // The success JSON, with keys result (true), uuid (the device's MAC address) and name, is
        // sent only while MainActivity's getWifiSetting() is true. Writes made while it is false
        // produce no success report.
        if ((context as MainActivity).getWifiSetting() && status == BluetoothGatt.GATT_SUCCESS) {
            MyLog.i(ClassName, "Write characteristic success on $gatt $characteristic")

            val obj = JSONObject()
            obj.put("result", true)
            obj.put("uuid", gatt.device.address)  // device's mac address
            obj.put("name", gatt.device.name)  // device's name
            (context as MainActivity).onWifiSettingResult(obj.toString())
        }

        // Failure is reported as code 001 whether or not getWifiSetting() is true.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            MyLog.e(ClassName, "Write characteristic failure on $gatt $characteristic")
            (context as MainActivity).onWifiSettingsFailed("Wifiの設定に失敗しました。(code=001)")
            return
        }

    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        // A notification begins a new AP scan transfer, so earlier chunks are dropped here.
        // Follow-up chunks arrive through onCharacteristicRead, which appends to apScanBuffer
        // without clearing it.
        apScanBuffer.reset()
        // Notifications take the same dispatch path as successful reads.
        onUpdate(gatt, characteristic)
    }

    private fun onUpdate(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        val uid = characteristic.uuid
        MyLog.i(ClassName, "onCharacteristicChanged() uuid:$uid")

        // Values from this UUID are only logged; no action follows.
        if (BLEConsts.WIFI_SVC_WFCMD_UUID == characteristic.uuid) {
            MyLog.i(ClassName, ">> broadcastUpdate :: WIFI_SVC_WFCMD_UUID ==")
        }
        else if (BLEConsts.WIFI_SVC_WFACT_RES_UUID == characteristic.uuid) {
            MyLog.i(ClassName, ">> broadcastUpdate :: WIFI_SVC_WFACT_RES_UUID")
            // 2-byte little-endian response code, ex : [05 FE] -> 0xFE05
            val byteResponse: ByteArray? = characteristic.value
            // A null or empty response is reported as Wi-Fi failure code 002.
            if (byteResponse != null && !(byteResponse.isEmpty())) {
                val intResponse = getIntResponse(byteResponse)
                MyLog.i(ClassName, ">> intResponse = $intResponse")
                // For example, bytes [0x64, 0x00] give 100, which maps to COMBO_WIFI_CMD_CALLBACK
                // and starts a read of WIFI_SVC_PROV_DATA. Bytes [0x01, 0x00] give 1, which maps
                // to SCAN_AP_SUCCESS and starts reading the first AP scan chunk. The results of
                // both reads come back through onCharacteristicRead into this method. Any other
                // result, including null for an unmapped code, does nothing.
                val actionResult = getWiFiActionResult(intResponse)
                if (actionResult == WIFI_ACTION_RESULT.COMBO_WIFI_CMD_CALLBACK) {
                    (context as MainActivity).getBleServiceConnection()!!.readCharacteristic(BLEManager.WIFI_SVC_PROV_DATA)
                }
                else if (actionResult == WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SCAN_AP_SUCCESS) {
                    (context as MainActivity).getBleServiceConnection()!!.readCharacteristic(BLEManager.WIFI_SVC_APSCAN_RES)
                }
                else if (actionResult == WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SCAN_AP_FAIL) {
                    // A failed AP scan is only logged and is not reported to MainActivity.
                    MyLog.i(ClassName, ">> scan fail")
                }
            }
            else {
                (context as MainActivity).onWifiSettingsFailed("Wifiの設定に失敗しました。(code=002)")
            }
        }
        else if (BLEConsts.WIFI_SVC_APSCAN_RES_UUID == characteristic.uuid) {
            MyLog.i(ClassName, ">> WIFI_SVC_APSCAN_RES_UUID")
            val wbuf: ByteArray = characteristic.value
            val total_len: Int = getTotal(wbuf)
            val remaining_len: Int = getRemain(wbuf)
            // Both lengths are little-endian, read by getTotal and getRemain.
            MyLog.i(ClassName, ">> total_len = $total_len")
            MyLog.i(ClassName, ">> remaining_len = $remaining_len")

            // progress of the scan result transfer
            val progress: Int = (100.0 - (remaining_len.toDouble() / total_len.toDouble()) * 100.0).toInt()
            // Progress is only logged. For a total of 1000 and a remaining length of 250, it is
            // 100 - 25 = 75.
            MyLog.i(ClassName, ">> progress = $progress")

            // bytes 0-1 : remaining length
            // bytes 2-3 : total length
            // bytes 4 ~ : data (packet of 244 bytes or less)
            // Everything after the 4-byte header is kept. A packet longer than MAX_MTU_SIZE
            // appends nothing but still drives the remaining-length logic below.
            if (wbuf.size <= MAX_MTU_SIZE) {
                // A full 244-byte packet appends 240 data bytes.
                apScanBuffer.write(wbuf, 4, wbuf.size - 4)
            }

            // While bytes remain, the same characteristic is read again. Its result returns
            // through onCharacteristicRead to this branch and appends without a reset, so the loop
            // runs until a packet reports a remaining length of 0.
            if (remaining_len > 0) {
                // If the characteristic is null, no further read is issued and nothing is
                // delivered for this transfer.
                if (BLEManager.WIFI_SVC_APSCAN_RES != null) {
                    (context as MainActivity).getBleServiceConnection()!!.readCharacteristic(BLEManager.WIFI_SVC_APSCAN_RES)
                }
            }
            else {
                // All collected bytes are decoded once as UTF-8; an empty buffer yields an empty
                // string, which is still delivered.
                val result = apScanBuffer.toString(Charsets.UTF_8.name())
                MyLog.i(ClassName, "[WIFI_SVC_APSCAN_RES] received : $result")

                (context as MainActivity).onApScanResult(result)
                apScanBuffer.reset()
            }
        }
        else if (BLEConsts.WIFI_SVC_PROV_DATA_UUID == characteristic.uuid) {
            MyLog.i(ClassName, ">> WIFI_SVC_PROV_DATA_UUID")
            val wbuf: ByteArray = characteristic.value
            // The whole value of one read is decoded as a single JSON object; unlike AP scan
            // results, it is not buffered across reads.
            val data: String = String(wbuf, 0, wbuf.size, Charsets.UTF_8)
            MyLog.i(ClassName, "[BLE] received : $data")

            try {
                val jobject = JSONObject(data)
                // A JSON object without a result key is ignored.
                if (jobject.has("result")) {
                    val result = jobject.getInt("result")
                    // The integer is matched against each constant's value property. An unmatched
                    // value does nothing, and no branch here reports to MainActivity; outcomes are
                    // only logged.
                    when (result) {
                        WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SELECTED_AP_SUCCESS.value -> MyLog.i(ClassName, ">> COMBO_WIFI_CMD_SELECTED_AP_SUCCESS")
                        WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SELECTED_AP_FAIL.value -> MyLog.i(ClassName, ">> COMBO_WIFI_CMD_SELECTED_AP_FAIL")
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_WRONG_PW.value -> MyLog.i(ClassName, ">> COMBO_WIFI_PROV_WRONG_PW")
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_AP_FAIL.value -> {
                            MyLog.i(ClassName, ">> COMBO_WIFI_PROV_AP_FAIL")

                            var ssid = ""
                            var password = ""
                            var security = ""
                            if (jobject.has("ssid")) {
                                ssid = jobject.getString("ssid")
                            }
                            if (jobject.has("passwd")) {
                                password = jobject.getString("passwd")
                            }
                            if (jobject.has("security")) {
                                // Security codes 0 to 3 map to names, for example 3 gives WPA2;
                                // any other code, such as 7, leaves security empty.
                                security = when (jobject.getInt("security")) {
                                    0 -> "none"
                                    1 -> "WEP"
                                    2 -> "WPA"
                                    3 -> "WPA2"
                                    else -> ""
                                }
                            }

                            // the password itself is never logged
                            MyLog.i(ClassName, "ssid : $ssid, password : ${if (password.isEmpty()) "" else "****"}, security : $security")
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_FAIL_SERVER_FAIL.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_DNS_FAIL_SERVER_FAIL")

                            var svr_url = ""
                            var ping_ip = ""
                            if (jobject.has("svr_url")) {
                                svr_url = jobject.getString("svr_url")
                            }
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_FAIL_SERVER_OK.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_DNS_FAIL_SERVER_OK")

                            var svr_url = ""
                            var ping_ip = ""
                            if (jobject.has("svr_url")) {
                                svr_url = jobject.getString("svr_url")
                            }
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_NO_URL_PING_FAIL.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_NO_URL_PING_FAIL")

                            var ping_ip = ""
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PORV_NO_URL_PING_OK.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_NO_URL_PING_OK")

                            var ping_ip = ""
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_FAIL_N_SERVER_OK.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_DNS_OK_PING_FAIL_N_SERVER_OK")

                            var svr_url = ""
                            var svr_ip = ""
                            var ping_ip = ""
                            if (jobject.has("svr_url")) {
                                svr_url = jobject.getString("svr_url")
                            }
                            if (jobject.has("svr_ip")) {
                                svr_ip = jobject.getString("svr_ip")
                            }
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_OK.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_DNS_OK_PING_OK")

                            var svr_url = ""
                            var svr_ip = ""
                            if (jobject.has("svr_url")) {
                                svr_url = jobject.getString("svr_url")
                            }
                            if (jobject.has("svr_ip")) {
                                svr_ip = jobject.getString("svr_ip")
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_REBOOT_SUCCESS.value -> {
                            MyLog.i(ClassName, "result = COMBO_WIFI_PROV_REBOOT_SUCCESS")

                            try {
                                // Blocks the thread delivering this callback for one second before
                                // returning; an interruption is caught and printed.
                                Thread.sleep(1000)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_N_SERVER_FAIL.value -> {
                            MyLog.i(
                                ClassName,
                                "result = COMBO_WIFI_PROV_DNS_OK_PING_N_SERVER_FAIL"
                            )

                            var svr_url = ""
                            var svr_ip = ""
                            var ping_ip = ""
                            if (jobject.has("svr_url")) {
                                svr_url = jobject.getString("svr_url")
                            }
                            if (jobject.has("svr_ip")) {
                                svr_ip = jobject.getString("svr_ip")
                            }
                            if (jobject.has("ping_ip")) {
                                ping_ip = jobject.getString("ping_ip")
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                // Malformed JSON, or a result or security field that is not an integer, lands
                // here. It is printed and not reported as a failure.
                e.printStackTrace()
            }
        }
    }

    private fun getTotal(bytes: ByteArray): Int {
        // Bytes 2 and 3 form a little-endian length. Masking with 0xFF stops sign extension: for
        // bytes 0xE8 and 0x03, 0xE8 is -24 as a Byte, but the masked value is 232, and 232 | (3 <<
        // 8) = 1000.
        return (bytes[2].toInt() and 0xFF or (bytes[3].toInt() and 0xFF shl 8))
    }

    private fun getRemain(bytes: ByteArray): Int {
        // Same little-endian formula as getTotal, applied to bytes 0 and 1.
        return (bytes[0].toInt() and 0xFF or (bytes[1].toInt() and 0xFF shl 8))
    }

    private fun getIntResponse(bytes: ByteArray): Int {
        // Bytes 0 and 1 as a little-endian code; for example [0x05, 0xFE] gives 0xFE05.
        return (bytes[0].toInt() and 0xFF or (bytes[1].toInt() and 0xFF shl 8))
    }

    private fun getWiFiActionResult(intResponse: Int): WIFI_ACTION_RESULT? {
        // Codes without a mapping, such as 0, 11 or 104, return null, which matches no branch in
        // onUpdate.
        var result: WIFI_ACTION_RESULT? = null
        when (intResponse) {
            1 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SCAN_AP_SUCCESS
            2 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SCAN_AP_FAIL
            3 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_FW_BLE_DOWNLOAD_SUCCESS
            4 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_FW_BLE_DOWNLOAD_FAIL
            5 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_INQ_WIFI_STATUS_CONNECTED
            6 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_INQ_WIFI_STATUS_NOT_CONNECTED
            7 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DATA_VALIDITY_CHK_ERR
            8 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DATA_SAVE_SUCCESS
            9 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_MEM_ALLOC_FAIL
            10 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_UNKNOWN_RCV
            100 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_CALLBACK
            101 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SELECTED_AP_SUCCESS
            102 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SELECTED_AP_FAIL
            103 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_WRONG_PW
            105 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_AP_FAIL
            106 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_FAIL_SERVER_FAIL
            107 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_FAIL_SERVER_OK
            108 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_NO_URL_PING_FAIL
            109 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PORV_NO_URL_PING_OK
            110 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_FAIL_N_SERVER_OK
            111 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_OK
            112 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_REBOOT_SUCCESS
            113 -> result = WIFI_ACTION_RESULT.COMBO_WIFI_PROV_DNS_OK_PING_N_SERVER_FAIL
        }
        return result
    }

    override fun onScanResult(result: ScanResult) {
        // Each advertisement is forwarded to MainActivity as it arrives.
        MyLog.v(ClassName, "onScanResult() result:$result")
        (context as MainActivity).onScanResult(result)
    }

    override fun onScanCompleted(results: Set<ScanResult>) {
        // The completed set is only logged.
        MyLog.v(ClassName, "onScanCompleted() results:$results")
    }
}
