/*
 * Sets up what a Robolectric test needs before MainActivity starts, and then drives the launch.
 * prepare must run first. It fixes the BLE feature flag and the adapter state, registers a real
 * BLEService binder so that bindService connects to it, and resets Firebase so its init provider
 * runs again for each test. launch builds the activity and takes it through to resume. settle lets
 * the main looper's posted work, and work that background threads delay, finish before a test
 * asserts.
 */
package jp.co.talrenix.app

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import jp.co.talrenix.app.service.BLEService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Android host's part of a launch, which a phone does and Robolectric does not do by itself:
 * the BLE feature and Bluetooth state, BLEService bound for real, Firebase's init provider run.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prepare(bleSupported: Boolean = true, bluetoothOn: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleSupported)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        val component = ComponentName(app, BLEService::class.java)
        // The binder comes from a service created through its lifecycle, so calls on the bound
        // service run real BLEService code.
        val binder = Robolectric.setupService(BLEService::class.java).onBind(Intent().setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        // As on Android, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Clearing first lets the provider create the default app again in the same process when
        // prepare runs more than once.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
    }

    /** The intent the launcher starts the app with. */
    fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts MainActivity as the launcher does, then lets the main looper run what it posted. */
    fun launch(intent: Intent = launcher()): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return controller
    }

    /** BLEServiceConnection hands requests to IO coroutines after 10 ms: wait for them and the main looper. */
    fun settle() {
        // Four rounds, each idling the main looper and then sleeping 40 ms, give 160 ms in all.
        // That lets work delayed by 10 ms on other threads finish and post back. The final idle
        // runs whatever the last sleep let them post.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
