/*
 * Holds the observable state shared between the BLE scan, device connection and Wi-Fi provisioning
 * steps and the UI. Each setter method writes its private MutableLiveData with postValue, so it
 * can be called from any thread, and observers get the value later on the main thread. Each public
 * field is the same object as its private backing field, so code outside can also set values
 * directly and bypass the setters. If several posts arrive before the main thread runs, observers
 * see only the last value.
 */
package jp.co.talrenix.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainActivityViewModel : ViewModel() {

    // スキャン中の場合はtrue
    private val _isScanning = MutableLiveData<Boolean>(false)
    /**
     * A plain field, not LiveData, so changing it notifies no observer.
     */
    var isWifiSetting = false

    /**
     * Starts as false, so an observer sees "not scanning" before the first post.
     */
    val scanning: MutableLiveData<Boolean> = _isScanning

    // 接続先のデバイスアドレス
    private val _connectDeviceAddress = MutableLiveData<String>("")
    val connectDeviceAddress: MutableLiveData<String> = _connectDeviceAddress


    // 接続先のAPのJsonデータ
    private val _apScanResult = MutableLiveData<String>("")
    private val _isWifiSettingResult = MutableLiveData<String>("")

    val apScanResult: MutableLiveData<String> = _apScanResult
    val isWifiSettingResult:MutableLiveData<String> = _isWifiSettingResult

    private val _apJSON = MutableLiveData<String>("")

    private val _dynamicLink = MutableLiveData<Uri>()

    val apJSON: MutableLiveData<String> = _apJSON

    val dynamicLink: MutableLiveData<Uri> = _dynamicLink

    // BLE周りのエラー
    private val _bleError = MutableLiveData<Map<String, String>>()

    val bleError: MutableLiveData<Map<String, String>> = _bleError

    /**
     * Has no initial value, so observers get nothing until a device is posted.
     */
    private var _bluetoothDeviceHolder = MutableLiveData<BluetoothDevice?>()
    val bluetoothDeviceHolder: LiveData<BluetoothDevice?> = _bluetoothDeviceHolder


    companion object{
        private val javaClassName = MainActivityViewModel::class.java.simpleName
    }

    /**
     * A null result, or a result with a null device, posts nothing and leaves the last device in
     * place.
     */
    fun setBluetoothDeviceHolder(result : ScanResult?) {
        if (result != null) {
            result.device?.let { _bluetoothDeviceHolder.postValue(it) }
        }
    }

    private var _bluetoothDevice = MutableLiveData<BluetoothDevice?>()
    val bluetoothDevice: LiveData<BluetoothDevice?> = _bluetoothDevice

    fun bluetoothDevice(device : BluetoothDevice){
        _bluetoothDevice.postValue(device)
    }

    /**
     * The value is posted, not set, so reading scanning.value right after this call can still
     * return the old value.
     */
    fun scanning(scanning : Boolean) { _isScanning.postValue(scanning) }

    fun apScanResult(json: String){
        _apScanResult.postValue(json)
    }
    fun isWifiSettingResult(json: String){
        _isWifiSettingResult.postValue(json)
    }

    fun dynamicLink(uri : Uri){
        _dynamicLink.postValue(uri)
    }

    fun apJSON(json: String){
        _apJSON.postValue(json)
    }

    fun bleError(error: Map<String,String>) {
        _bleError.postValue(error)
    }

    fun connectDeviceAddress(deviceAddress: String){
        _connectDeviceAddress.postValue(deviceAddress)
    }
}
