/*
 * Drives the BLE device through the bridge the page calls. Robolectric's Bluetooth shadows act as
 * the adapter, scanner and remote device. A WifiDevice built on each new gatt supplies the
 * device's characteristics, notifications and answers to reads. Each test launches with both
 * Bluetooth permissions granted, then scans, advertises and connects through the helpers, and
 * settles after each step because requests reach the service on background coroutines. What
 * reaches the page is read back as recorded callbackFromNative scripts, and the nativeError ones
 * count as errors.
 */
package jp.co.talrenix.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import jp.co.talrenix.app.bluetooth.BLEConsts
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 4, 5, 6, 7 and 13: the BLE device driven through the page's `messageHandlers` bridge. */
@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: WebViewFragment.SupportAppsWebViewInterface
    /**
     * Both are read anew on each access, so they always follow the current default adapter and its
     * scanner.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    @Before
    fun launch() {
        AppHost.prepare()
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted up front, so scans and connects run
        // without a permission request unless a test revokes them.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        controller = AppHost.launch()
        activity = controller.get()
        webView = activity.findViewById(R.id.webView)!!
        bridge = shadowOf(webView).getJavascriptInterface("messageHandlers") as WebViewFragment.SupportAppsWebViewInterface
    }

    private fun scan() {
        bridge.startBluetoothScan("")
        AppHost.settle()
    }

    private fun advertise(address: String, name: String?): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Every registered scan callback gets the result, with rssi -60 and no scan record, so
        // only the device's address and name can matter.
        for (callback in scanner.scanCallbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0))
        }
        AppHost.settle()
        return device
    }

    /** Scans, sees the device and connects to it; the device then accepts the connection. */
    private fun connect(): WifiDevice {
        scan()
        // The address must have been seen during this scan; otherwise connecting fails with error
        // 2001.
        val device = advertise(ADDRESS, "HomeDevice")
        bridge.connectBluetooth(ADDRESS)
        AppHost.settle()
        // Connecting must have opened exactly one gatt on that device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val wifi = WifiDevice(gatt)
        // Reporting the connection starts the app's setup: notifications, the MTU request and the
        // first command.
        shadowOf(gatt).notifyConnection(ADDRESS)
        AppHost.settle()
        return wifi
    }

    private fun errors() = EngineWebView.callbacks(webView, "nativeError")

    /**
     * The last value written to the command characteristic, read as text.
     */
    private fun command(wifi: WifiDevice) = String(wifi.characteristic(BLEConsts.WIFI_SVC_WFCMD_UUID).value)

    @Test
    fun scanReportsEachNamedDeviceOnceAndStops() {
        scan()
        // Scans run in low-power mode.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner.activeScans.single().scanSettings()!!.scanMode)
        // Of the four results only one reaches the page. The repeat of the same address is
        // dropped, and a null or empty name is not reported.
        advertise(ADDRESS, "HomeDevice")
        advertise(ADDRESS, "HomeDevice")
        advertise("AA:BB:CC:DD:EE:02", null)
        advertise("AA:BB:CC:DD:EE:03", "")
        assertEquals(listOf("window.callbackFromNative('receiveBluetoothScan', {\"name\":\"HomeDevice\",\"uuid\":\"$ADDRESS\"});"),
            EngineWebView.callbacks(webView, "receiveBluetoothScan"))
        bridge.stopBluetoothScan("")
        AppHost.settle()
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun scanEndsAfterTenSeconds() {
        scan()
        // After nine seconds the scan is still active. One more second, ten in all, stops it
        // through main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(1, scanner.activeScans.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun scanWithBluetoothOffAsksToEnableIt() {
        // Turned off after launch, so only the scan's own check can ask for Bluetooth to be
        // enabled.
        shadowOf(adapter).setEnabled(false)
        scan()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun missingPermissionsAreRequestedAndARefusalLeadsToSettings() {
        // With both permissions revoked, the scan requests them instead of scanning.
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        scan()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toSet())
        assertTrue(scanner.activeScans.isEmpty())

        // granted: the scan starts
        shadowOf(AppHost.app).grantPermissions(*request.requestedPermissions)
        // Robolectric does not answer a permission request itself, so the grant is delivered by
        // calling the activity's result method. The pending scan then starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        AppHost.settle()
        assertEquals(1, scanner.activeScans.size)

        // refused: a dialog whose Settings button opens the app's details
        shadowOf(AppHost.app).denyPermissions(*request.requestedPermissions)
        scan()
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
            IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppHost.settle()
        // Earlier starts are cleared, so the next started activity is the one the Settings button
        // opens.
        shadowOf(activity).clearNextStartedActivities()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:jp.co.talrenix.app", settings.dataString)
    }

    @Test
    fun connectSetsUpTheDeviceAndAsksForItsAccessPoints() {
        val wifi = connect()
        // Connecting stops the scan.
        assertTrue(scanner.activeScans.isEmpty())
        // Every characteristic of the service has its client configuration descriptor set to
        // enable notifications.
        for (characteristic in wifi.service.characteristics) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                characteristic.getDescriptor(BLEConsts.CLIENT_CHARACTERISTIC_CONFIG_UUID).value)
        }
        // The MTU the app requests is 244.
        assertEquals(244, wifi.mtu)
        val viewModel = ViewModelProvider(activity).get(MainActivityViewModel::class.java)
        assertEquals(ADDRESS, viewModel.bluetoothDevice.value!!.address)
        // The first command after setup asks the device to scan for access points.
        assertEquals("{\"dialog_cmd\":\"scan\"}", command(wifi))
        assertTrue(errors().isEmpty())

        // a new scan drops the connection; connecting again reuses the gatt and sets it up once it connects
        scan()
        advertise(ADDRESS, "HomeDevice")
        bridge.connectBluetooth(ADDRESS)
        AppHost.settle()
        // Connecting the same address again reconnects the existing gatt, and the MTU request is
        // repeated, making two in all.
        assertTrue(shadowOf(wifi.gatt).isConnected)
        assertEquals(2, wifi.mtuRequests)
    }

    @Test
    fun connectionFailuresReachThePage() {
        // an address this scan has not seen
        scan()
        // The failure reaches the page as a nativeError script whose JSON carries code 2001.
        bridge.connectBluetooth("AA:BB:CC:DD:EE:09")
        AppHost.settle()
        assertTrue(errors().single().contains("\"code\":\"2001\""))

        // the device disconnects
        val wifi = connect()
        // A remote disconnection also reports 2001, as the second error.
        shadowOf(wifi.gatt).notifyDisconnection(ADDRESS)
        AppHost.settle()
        assertEquals(2, errors().size)
        assertTrue(errors().last().contains("\"code\":\"2001\""))

        // MTU refused
        wifi.onMtuChanged(wifi.gatt, 23, BluetoothGatt.GATT_FAILURE)
        AppHost.settle()
        assertTrue(errors().last().contains("Bluetoothの接続に失敗しました。(code\\u003d002)"))

        // service discovery failed: error 2002 and the connection closed
        wifi.onServicesDiscovered(wifi.gatt, BluetoothGatt.GATT_FAILURE)
        AppHost.settle()
        assertTrue(errors().last().contains("\"code\":\"2002\""))
        assertTrue(shadowOf(wifi.gatt).isClosed)
    }

    @Test
    fun emptyAddressDisconnectsAndCloses() {
        val wifi = connect()
        // An empty address means disconnect, so the gatt is closed rather than a new connection
        // attempted.
        bridge.connectBluetooth("")
        AppHost.settle()
        assertTrue(shadowOf(wifi.gatt).isClosed)
    }

    @Test
    fun accessPointListIsReadChunkByChunk() {
        val wifi = connect()
        val json = "[{\"ssid\":\"自宅\",\"rssi\":-40},{\"ssid\":\"office\",\"rssi\":-70}]"
        // the chunks split the first name's first character (3 bytes in UTF-8)
        val bytes = json.toByteArray()
        val first = bytes.copyOfRange(0, 11)
        val rest = bytes.copyOfRange(11, bytes.size)
        // header: bytes 0-1 remaining, 2-3 total, little-endian; 256 remaining makes the high byte count
        wifi.answers[BLEConsts.WIFI_SVC_APSCAN_RES_UUID] = ArrayDeque(listOf(
            byteArrayOf(0x00, 0x01, 0x10, 0x01) + first,
            byteArrayOf(0x00, 0x00, 0x10, 0x01) + rest))
        // Bytes 01 00 give 0x0001, scan success, which starts the chunked reads. The first header
        // says 0x0100, that is 256, remaining, so a second read follows; the second says 0, which
        // ends the reading. The total, 0x0110 or 272, is larger than the 59 JSON bytes, yet the
        // page gets exactly those 59, so the total does not bound what is passed on.
        wifi.notify(BLEConsts.WIFI_SVC_WFACT_RES_UUID, byteArrayOf(0x01, 0x00))
        AppHost.settle()
        assertEquals(listOf(BLEConsts.WIFI_SVC_APSCAN_RES_UUID, BLEConsts.WIFI_SVC_APSCAN_RES_UUID), wifi.reads)
        // The page gets the JSON as a quoted JavaScript string literal, not as an object.
        assertEquals(listOf("window.callbackFromNative('receiveWifiAp', " + JSONObject.quote(json) + ");"),
            EngineWebView.callbacks(webView, "receiveWifiAp"))
    }

    @Test
    fun actionResultsAreDecodedByTheirCodeTable() {
        val wifi = connect()
        // 0x0002 scan failed and 0x0100 (not listed) read nothing
        wifi.notify(BLEConsts.WIFI_SVC_WFACT_RES_UUID, byteArrayOf(0x02, 0x00))
        wifi.notify(BLEConsts.WIFI_SVC_WFACT_RES_UUID, byteArrayOf(0x00, 0x01))
        AppHost.settle()
        assertTrue(wifi.reads.isEmpty())
        // 100: the provisioning data is read and handled
        wifi.answers[BLEConsts.WIFI_SVC_PROV_DATA_UUID] = ArrayDeque(listOf(
            "{\"result\":105,\"ssid\":\"home\",\"passwd\":\"secret\",\"security\":3}".toByteArray()))
        // Bytes 64 00 give 100, COMBO_WIFI_CMD_CALLBACK, which reads the provisioning data once.
        wifi.notify(BLEConsts.WIFI_SVC_WFACT_RES_UUID, byteArrayOf(0x64, 0x00))
        AppHost.settle()
        assertEquals(listOf(BLEConsts.WIFI_SVC_PROV_DATA_UUID), wifi.reads)
        assertTrue(errors().isEmpty())
        // an empty result, or a failed read: error 3001
        wifi.notify(BLEConsts.WIFI_SVC_WFACT_RES_UUID, byteArrayOf())
        AppHost.settle()
        // A read that completes with GATT_READ_NOT_PERMITTED also gives 3001.
        wifi.onCharacteristicRead(wifi.gatt, wifi.characteristic(BLEConsts.WIFI_SVC_APSCAN_RES_UUID), byteArrayOf(), BluetoothGatt.GATT_READ_NOT_PERMITTED)
        AppHost.settle()
        assertEquals(2, errors().size)
        assertTrue(errors().all { it.contains("\"code\":\"3001\"") })
    }

    @Test
    fun deviceCodesAreLookedUpByTheirValue() {
        // valueOf here takes the numeric code, not an enum name.
        assertEquals(BLEConsts.WIFI_ACTION_RESULT.COMBO_WIFI_CMD_SCAN_AP_SUCCESS, BLEConsts.WIFI_ACTION_RESULT.valueOf(0x0001))
        assertEquals(BLEConsts.WIFI_ACTION_RESULT.COMBO_WIFI_CMD_CALLBACK, BLEConsts.WIFI_ACTION_RESULT.valueOf(0x0064))
        assertEquals(BLEConsts.BLEError.DiscoverServiceError, BLEConsts.BLEError.valueOf(2002))
    }

    @Test
    fun wifiSettingsAreWrittenAndTheResultReachesThePage() {
        val wifi = connect()
        bridge.settingWifi("{\"ssid\":\"home\",\"passwd\":\"secret\",\"security\":3}")
        AppHost.settle()
        // The written command is the page's fields plus dialog_cmd select_ap and svr_port "10195",
        // with the port held as a string.
        val sent = JSONObject(command(wifi))
        assertEquals("home", sent.getString("ssid"))
        assertEquals("select_ap", sent.getString("dialog_cmd"))
        assertEquals("10195", sent.getString("svr_port"))
        // The result reaches the page as a single-quoted JSON string carrying result true and the
        // connected device's address and name.
        assertEquals(listOf("window.callbackFromNative('resultSettingWifi', '{\"result\":true,\"uuid\":\"$ADDRESS\",\"name\":\"HomeDevice\"}');"),
            EngineWebView.callbacks(webView, "resultSettingWifi"))

        // invalid JSON sends nothing
        bridge.settingWifi("not json")
        AppHost.settle()
        // The command is unchanged, so invalid JSON wrote nothing.
        assertEquals(sent.toString(), command(wifi))

        // a failed write: error 3001
        wifi.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        bridge.settingWifi("{\"ssid\":\"home\"}")
        AppHost.settle()
        // single() also proves that the invalid JSON above reported no error.
        assertTrue(errors().single().contains("\"code\":\"3001\""))
    }

    @Test
    fun serviceCallsReadAndWriteByUuid() {
        val wifi = connect()
        val connection = activity.bleServiceConnection
        // Writes by service and characteristic UUID, either as bytes or as a string that arrives
        // as its bytes.
        connection.writeCharacteristic(BLEConsts.WIFI_SVC_UUID, BLEConsts.WIFI_SVC_WFCMD_UUID, byteArrayOf(1, 2))
        AppHost.settle()
        assertArrayEquals(byteArrayOf(1, 2), wifi.characteristic(BLEConsts.WIFI_SVC_WFCMD_UUID).value)
        connection.writeCharacteristic(BLEConsts.WIFI_SVC_UUID, BLEConsts.WIFI_SVC_WFCMD_UUID, "{\"dialog_cmd\":\"reboot\"}")
        AppHost.settle()
        assertEquals("{\"dialog_cmd\":\"reboot\"}", command(wifi))
        // A read by UUID issues exactly one read.
        connection.readCharacteristic(BLEConsts.WIFI_SVC_UUID, BLEConsts.WIFI_SVC_PROV_DATA_UUID)
        AppHost.settle()
        assertEquals(listOf(BLEConsts.WIFI_SVC_PROV_DATA_UUID), wifi.reads)
    }

    @Test
    fun closeDownStopsTheScanAndClosesTheConnection() {
        val wifi = connect()
        scan()
        assertEquals(1, scanner.activeScans.size)
        // Destroying the activity stops the scan and closes the gatt, even though the new scan had
        // already dropped the connection.
        controller.pause().stop().destroy()
        AppHost.settle()
        assertTrue(scanner.activeScans.isEmpty())
        assertTrue(shadowOf(wifi.gatt).isClosed)
    }

    companion object {
        /**
         * Every test connects to the same address, so a reconnect finds the same remote device and
         * gatt.
         */
        private const val ADDRESS = "AA:BB:CC:DD:EE:01"
    }
}
