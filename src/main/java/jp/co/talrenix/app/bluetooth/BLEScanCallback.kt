/*
 * Filters BLE scan callbacks down to one result per device address, keeping only all-matches
 * callbacks from devices with a non-empty name. Each newly kept result is logged and forwarded to
 * the registered IBLEManagerCallback, while batch results skip every filter and are collected in a
 * separate list.
 */
package jp.co.talrenix.app.bluetooth

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

import java.util.Collections

import jp.co.talrenix.app.util.MyLog

class BLEScanCallback : ScanCallback() {

    private var bleManagerCallback: IBLEManagerCallback? = null

    /**
     * Duplicates are judged by device address, not by ScanResult equality, so a later result from
     * a known device, with a new RSSI for example, is dropped rather than stored or forwarded.
     */
    private val resultList: MutableSet<ScanResult> = mutableSetOf()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // scnresult type (AllMatches)
        if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            return
        }
        // ignore no devicename
        if (result.device.name == null) {
            return
        }
        // ignore empty devicename
        if (result.device.name.isEmpty()) {
            return
        }
        // ignore already exists device
        val filtered =
            resultList.filter {
                it.device.address == result.device.address
            }
        if (filtered.isNotEmpty()) {
            return
        }
        MyLog.v(
            ClassName,
            "onScanResult() result:$result"
        )
        resultList.add(
            element = result
        )
        bleManagerCallback?.onScanResult(
            result
        )
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        scanResultList.addAll(
            elements = results
        )
    }

    /**
     * Clearing both collections lets devices already seen be reported again.
     */
    fun clear() {
        resultList.clear()
        scanResultList.clear()
    }

    fun getScanResults(): Set<ScanResult> {
        // This is a read-only view, not a copy, so results added later show up in it.
        return Collections.unmodifiableSet(resultList)
    }

    fun setCallback(
        callback: IBLEManagerCallback?
    ) {
        bleManagerCallback = callback
    }

    private val scanResultList: MutableList<ScanResult> =
        mutableListOf<ScanResult>()

    companion object {
        private val ClassName: String =
            BLEScanCallback::class.java.simpleName
    }

}
