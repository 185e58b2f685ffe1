/*
 * Hosts the Bluetooth LE setup screen. It binds to BLEService in onCreate and turns the view
 * model's LiveData (scan toggle, device address, access-point JSON) into calls on
 * BLEServiceConnection. Results come back through the public on… methods, which hand them to the
 * view model. The layout is inflated only after the service connects and reports BLE support. Each
 * resume checks for an immediate Play update, and incoming links from a "url" extra or Firebase
 * Dynamic Links are passed to the view model.
 */
package jp.co.talrenix.app

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import java.util.HashMap
import jp.co.talrenix.app.bluetooth.BLEConsts
import jp.co.talrenix.app.bluetooth.BLEManagerCallback
import jp.co.talrenix.app.bluetooth.IBLEManagerCallback
import jp.co.talrenix.app.service.BLEService
import jp.co.talrenix.app.service.BLEServiceConnection
import jp.co.talrenix.app.util.MyLog
import jp.co.talrenix.blewebview.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(),ServiceConnection {
    companion object {
        private val javaClassName = MainActivity::class.java.simpleName
        /**
         * Passed as the duration argument each time a scan is started from the scanning observer.
         */
        private const val SCAN_TIME = 10_000L
    }
    /**
     * Holds the AppUpdateManager from the latest checkVersion call; each resume replaces it.
     */
    var manager: AppUpdateManager? = null
    private val viewModel: MainActivityViewModel by viewModels()
    /**
     * Posting onto the main looper lets showToastMsg be called from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built in onCreate, but handed to the service connection only in onServiceConnected, and only
     * when BLE is supported.
     */
    private var bleManagerCallback: IBLEManagerCallback? = null
    /**
     * Assigned in onCreate before binding and before observers are registered; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var bleServiceConnection: BLEServiceConnection
    private var progressDialog: ProgressDialog? = null
    lateinit var updatedListener: InstallStateUpdatedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.v(javaClassName, "onCreate() ")

        // Set before super.onCreate so the window is created with this theme.
        setTheme(R.style.Theme_BLEWebView_NoActionBar)
        super.onCreate(savedInstanceState)

        // Callback and connection must exist before bindService and setObserver, because the
        // service callbacks and the observers use them straight away.
        bleManagerCallback = BLEManagerCallback(this)
        bleServiceConnection = BLEServiceConnection(this)

        val gattServiceIntent = Intent(this, BLEService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
        // onDestroy.
        this.bindService(gattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE)

        // Observers use the activity as lifecycle owner, so they deliver values only while it is
        // at least started.
        setObserver()
        /** リンクの取得 */
        setDynamicAndDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the update screen, so each resume
        // registers a new listener and queries Play again.
        checkVersion()
    }

    /** アプリ強制アップデート */
    private fun checkVersion() {
        // This local shadows the property, and the listener and success lambda capture the local.
        val manager = AppUpdateManagerFactory.create(this)
        // The listener unregisters itself on the first install state update it receives.
        updatedListener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) = manager.unregisterListener(this)
        }
        manager.registerListener(updatedListener)
        try {
            val info = manager.appUpdateInfo
            // The query is asynchronous, so the surrounding try only covers starting it, not the
            // success callback.
            info.addOnSuccessListener {
                // Both conditions must hold. An update that is available but allows only the
                // flexible type falls to the else branch and is logged as not available.
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        manager
                            .startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, this, 10010)
                        MyLog.i(javaClassName, "onSuccess: UPDATE_AVAILABLE")
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                } else {
                    MyLog.i(javaClassName, "onSuccess: UPDATE_NOT_AVAILABLE")
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        this.manager = manager
    }

    private fun setDynamicAndDeepLink(intent: Intent) {
        // An explicit "url" extra takes precedence, and Firebase is asked only when it is absent.
        val str = intent.getStringExtra("url")
        if (str == null) {
            // The activity-scoped listener is dropped when the activity stops. No failure listener
            // is attached, so a lookup error passes silently.
            Firebase.dynamicLinks.getDynamicLink(intent).addOnSuccessListener(
                this,
                OnSuccessListener<PendingDynamicLinkData?> {
                    if (it == null) return@OnSuccessListener
                    // Null link data or a null link ends the callback without touching the view
                    // model.
                    val deepLink: Uri = it.link ?: return@OnSuccessListener
                    viewModel.dynamicLink(deepLink)
                }
            )
        } else {
            // Uri.parse does not validate, so any string, malformed or not, reaches the view
            // model.
            val uri: Uri = Uri.parse(str)
            viewModel.dynamicLink(uri)
        }
    }

    private fun setObserver() {
        // If Bluetooth is off, true is reset to false. The observer then fires again with false
        // and takes the stop-scan branch.
        viewModel.scanning.observe(this, { scanning ->
            MyLog.v(javaClassName, "observe() scanning:" + scanning)
            if (scanning) {
                if (!bleServiceConnection.isEnabled()) {
                    requestEnableBluetooth()
                    viewModel.scanning(false)
                    return@observe
                }
                // Any current connection is dropped before a new scan starts.
                bleServiceConnection.disconnect()
                // Android 12 and later need BLUETOOTH_CONNECT and BLUETOOTH_SCAN, older versions
                // need fine location. If a permission is missing, no scan starts and scanning
                // stays true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (hasBluetoothConnectPermission && hasBluetoothScanPermission) {
                        bleServiceConnection.scanBluetoothLowEnergyDevice(SCAN_TIME)
                    }
                } else {
                    if (hasAccessFineLocationPermission) {
                        bleServiceConnection.scanBluetoothLowEnergyDevice(SCAN_TIME)
                    }
                }
            } else {
                bleServiceConnection.stopScanBluetoothLowEnergyDevice()
            }
        })

        viewModel.connectDeviceAddress.observe(this, { deviceAddress ->
            MyLog.v(javaClassName, "observe() deviceAddress:" + deviceAddress)
            // A non-empty address stops scanning, then connects. An empty string stops scanning,
            // disconnects and closes the GATT connection.
            when (deviceAddress.isNotEmpty()) {
                true -> {
                    viewModel.scanning(false)
                    bleServiceConnection.connect(deviceAddress)
                }
                false -> {
                    viewModel.scanning(false)
                    bleServiceConnection.disconnect()
                    bleServiceConnection.close()
                }
            }
        })
        viewModel.apJSON.observe(this, { json ->
            MyLog.v(javaClassName, "observe() apJSON:" + json)
            // An empty JSON string is ignored, so nothing is sent.
            if (json.isNotEmpty()) {
                bleServiceConnection.sendAPinfo(json)
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Delivers links that arrive while the activity already exists. A null intent is skipped.
        if (intent != null) {
            setDynamicAndDeepLink(intent)
        }
    }

    /**
     * Bluetooth permission
     */
    private val hasAccessFineLocationPermission: Boolean
        get() = PermissionChecker.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED
    /**
     * Each permission getter queries the system again on every read, so a grant made later is seen
     * at the next scan request.
     */
    private val hasBluetoothConnectPermission: Boolean
        get() = PermissionChecker.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PermissionChecker.PERMISSION_GRANTED
    private val hasBluetoothScanPermission: Boolean
        get() = PermissionChecker.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_SCAN
        ) == PermissionChecker.PERMISSION_GRANTED

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        MyLog.v(javaClassName, "onServiceConnected() name:{$name}")
        // The layout is inflated only on the supported path. On an unsupported device the dialog
        // finishes the activity and no content is ever set.
        when (bleServiceConnection.isBluetoothLowEnergySupported()) {
            true -> {
                bleServiceConnection.setCallback(bleManagerCallback)
                // Inflation waits until the lifecycle is at least STARTED.
                lifecycleScope.launchWhenStarted {
                    val binding: ActivityMainBinding = ActivityMainBinding.inflate(layoutInflater)
                    setContentView(binding.root)
                }
                // Runs after the callback is attached, so the service can report back once
                // Bluetooth is on.
                requestEnableBluetooth()
            }
            else -> showBleNotSupported()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        MyLog.v(javaClassName, "onServiceDisconnected() [INF] name:$name")
        // Clearing the callback stops the connection from calling into this activity after the
        // service is gone.
        bleServiceConnection.setCallback(null)
    }

    private fun requestEnableBluetooth() {
        MyLog.v(javaClassName,
            "requestEnableBluetooth() mBluetoothAdapter.isEnabled():" + bleServiceConnection.isEnabled()
        )
        if (!bleServiceConnection.isEnabled()) {
            val enableBtIntent = Intent(ACTION_REQUEST_ENABLE)
            // Started without a result, so the user's answer is not captured here. The next scan
            // request checks isEnabled again.
            startActivity(enableBtIntent)
        }
    }

    // Kotlin callers use this form; the JVM name keeps it apart from the property's getter.
    @JvmName("bleServiceConnectionOrNull")
    fun getBleServiceConnection(): BLEServiceConnection? = bleServiceConnection

    /**
     * Forwards the connected device, when known, then starts the access-point scan on that
     * connection.
     */
    fun onConnectionCompleted() {
        val device: BluetoothDevice? = bleServiceConnection.getDevice()
        if (device != null) {
            viewModel.bluetoothDevice(device)
        }
        bleServiceConnection.startAPScan()
    }

    fun onConnectionFailed(message: String) {
        setError(message, BLEConsts.BLEError.ConnectError)
    }

    fun onDiscoverServiceFailed(message: String) {
        setError(message, BLEConsts.BLEError.DiscoverServiceError)
    }

    fun onWifiSettingsFailed(message: String) {
        setError(message, BLEConsts.BLEError.WifiSetError)
    }

    private fun setError(
        message: String,
        bleError: BLEConsts.BLEError
    ) {
        // The view model receives a map with keys "code" (the BLEError value) and "message".
        val errMap: MutableMap<String, String> = HashMap()
        errMap["code"] = bleError.value
        errMap["message"] = message
        viewModel.bleError(errMap)
    }

    fun onApScanResult(json: String) {
        viewModel.apScanResult(json)
    }

    fun getWifiSetting(): Boolean {
        // The flag lives in the view model and is cleared in onWifiSettingResult.
        return viewModel.isWifiSetting
    }

    fun onWifiSettingResult(json: String) {
        // The flag is cleared before the result is forwarded, so getWifiSetting returns false from
        // this point on.
        viewModel.isWifiSetting = false
        viewModel.isWifiSettingResult(json)
    }

    private fun showBleNotSupported() {
        AlertDialog.Builder(this)
            .setTitle(R.string.bluetooth_not_support)
            .setMessage(R.string.application_cannot_be_used_on_this_device)
            .setPositiveButton(
                R.string.ok
            ) { _: DialogInterface?, _: Int -> finish() }
            .setOnCancelListener { finish() }
            .create()
            .show()
    }

    private fun showToastMsg(msg: String) {
        // isFinishing is checked when posting, not when the toast runs.
        if (!isFinishing) {
            mainHandler.post {
                Toast.makeText(
                    this@MainActivity,
                    msg,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun onScanResult(result: ScanResult) {
        // Each scan result is forwarded one at a time, as it arrives.
        viewModel.setBluetoothDeviceHolder(result)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marks scanning as stopped in the view model.
        viewModel.scanning(false)
        // The observers are gone once the activity is destroyed, so the scan is stopped directly.
        bleServiceConnection.stopScanBluetoothLowEnergyDevice()
        bleServiceConnection.close()
        // Unbinding comes last, after the scan is stopped and the connection closed.
        this.unbindService(bleServiceConnection)
    }
}
