/*
 * Writes log lines only in debug builds, all under one shared tag, with the caller's class name in
 * brackets before each message; in release builds every call does nothing.
 */
package jp.co.talrenix.app.util

import android.util.Log
import jp.co.talrenix.blewebview.BuildConfig

/**
 * Log出力ユーティリティ
 */
object MyLog {

    private const val TAG = "BleWebView"

    /**
     * Logs at verbose level, as d and w also do; only e uses the error level.
     */
    fun i(javaClassName: String, log: String) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "[$javaClassName] $log")
        }
    }

    fun v(javaClassName: String, log: String) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "[$javaClassName] $log")
        }
    }

    fun d(javaClassName: String, log: String) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "[$javaClassName] $log")
        }
    }

    fun w(javaClassName: String, log: String) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "[$javaClassName] $log")
        }
    }

    fun e(javaClassName: String, log: String) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, "[$javaClassName] $log")
        }
    }
}
