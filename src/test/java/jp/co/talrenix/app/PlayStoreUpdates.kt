/*
 * Swaps Play's update factory under Robolectric so every create call returns the same cached
 * FakeAppUpdateManager, which tests reach through manager to stage updates; the resetter drops it
 * so the next test starts from a fresh fake.
 */
package jp.co.talrenix.app

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the Play Store's update service: every AppUpdateManager the app creates is Play's own
 * FakeAppUpdateManager, one per test, which has no update until the test makes one available.
 */
@Implements(AppUpdateManagerFactory::class)
class PlayStoreUpdates {
    companion object {
        /**
         * Null until the app first calls create.
         */
        var manager: FakeAppUpdateManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager =
            manager ?: FakeAppUpdateManager(context).also { manager = it }

        @JvmStatic
        @Resetter
        fun reset() {
            // Robolectric runs this between tests.
            manager = null
        }
    }
}
