/*
 * Tests deep links, push notifications, token sync and in-app updates against the real Firebase
 * and Play libraries, under Robolectric with AppHost preparing each test. Links arrive as a url
 * extra, or as dynamic link data serialised the way the library reads it. Pushes go straight into
 * the messaging service, and a local HTTP server supplies or refuses the notification picture.
 * Tokens are planted in FirebaseMessaging's own cache, so no network is needed.
 */
package jp.co.talrenix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.WebView
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import jp.co.talrenix.app.fcm.MyFirebaseMessagingService
import jp.co.talrenix.app.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8 to 11 and Utils.isNetworkConnected, through the real Firebase and Play libraries. */
@RunWith(RobolectricTestRunner::class)
class LinksPushTest {
    private val app get() = AppHost.app
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun host() = AppHost.prepare()

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)!!

    /**
     * Keys with the gcm.n. prefix form the notification part that the messaging library reads.
     * Other keys, such as url, are data.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { for ((key, value) in entries) putString(key, value) })

    @Test
    fun urlExtraLoadsInTheAppOrOpensExternally() {
        // A url on the app's host given at launch is loaded in place of the start page, and
        // nothing opens externally.
        val controller = AppHost.launch(AppHost.launcher().putExtra("url", "https://app.example/devices?id=1"))
        val activity = controller.get()
        assertEquals("https://app.example/devices?id=1", shadowOf(webView(activity)).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A later intent with a foreign host opens externally and leaves the page as it was.
        controller.newIntent(Intent().putExtra("url", "https://other.example/help"))
        AppHost.settle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/help", view.dataString)
        assertEquals("https://app.example/devices?id=1", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun dynamicLinkFromTheIntentLoadsAndNoLinkChangesNothing() {
        val plain = AppHost.launch().get()
        assertEquals("https://app.example/", shadowOf(webView(plain)).lastLoadedUrl)
        assertNull(shadowOf(plain).nextStartedActivity)

        // as Google Play services hands a dynamic link to the app
        AppHost.prepare()
        val intent = AppHost.launcher()
        val data = DynamicLinkData("https://app.example.page.link/x", "https://app.example/campaign", 0, 0L, null, null)
        // Serialised under the extra key the dynamic links library reads, so the library's own
        // parsing finds the deep link.
        SafeParcelableSerializer.serializeToIntentExtra(data, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        val linked = AppHost.launch(intent).get()
        // The deep link is loaded, not the short link.
        assertEquals("https://app.example/campaign", shadowOf(webView(linked)).lastLoadedUrl)
    }

    @Test
    fun pushShowsANotificationThatOpensItsUrl() {
        // A real PNG from the app's resources, read relative to the directory the tests run in.
        val image = File("src/main/res/mipmap-mdpi/ic_launcher_foreground.png").readBytes()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/picture.png") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // onMessageReceived has fetched the picture by the time it returns, since the large icon
        // is present after the server stops in finally.
        try {
            service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Device", "gcm.n.body" to "Set up done",
                "gcm.n.image" to "http://127.0.0.1:${server.address.port}/picture.png", "url" to "https://app.example/devices/77"))
        } finally {
            server.stop(0)
        }
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Device", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Set up done", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("jp.co.talrenix.blewebview.fcm.CHANNEL", notification.channelId)
        assertNotNull(notification.getLargeIcon())

        // a second message replaces the first notification, and its tap opens the second url
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Device", "url" to "https://app.example/devices/66"))
        // Firing the content intent stands for a tap. A single notification remains, and it
        // carries the second url.
        val launch = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent
        val activity = AppHost.launch(launch).get()
        assertEquals("https://app.example/devices/66", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun failedPictureStillNotifiesAndDataOnlyMessagesDoNot() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Data only, with no gcm.n. keys, so nothing is shown.
        service.onMessageReceived(message("url" to "https://app.example/news/2"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        // Started and stopped at once, so its port refuses connections and the picture download
        // fails.
        val closed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start(); it.stop(0) }
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Device",
            "gcm.n.image" to "http://127.0.0.1:${closed.address.port}/missing.png"))
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Device", notification.extras.getString(Notification.EXTRA_TITLE))
        // The failed download leaves no large icon, but the notification is still posted.
        assertNull(notification.getLargeIcon())
    }

    @Test
    fun newTokenCreatesTheChannelOnlyWhenMissing() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The first token creates the channel with high importance.
        service.onNewToken("token-1")
        val created = notifications.getNotificationChannel("jp.co.talrenix.blewebview.fcm.CHANNEL")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, created.importance)

        notifications.deleteNotificationChannel(created.id)
        // The channel is replaced by one with another name. A new token leaves it alone, so
        // onNewToken creates the channel only when none exists.
        notifications.createNotificationChannel(NotificationChannel(created.id, "kept", NotificationManager.IMPORTANCE_LOW))
        service.onNewToken("token-2")
        assertEquals("kept", notifications.getNotificationChannel(created.id).name)

        // A direct call renames the existing channel to channel_name, since creating a channel
        // that already exists updates its name.
        service.createNotificationChannel()
        assertEquals(app.getString(R.string.channel_name), notifications.getNotificationChannel(created.id).name)
    }

    /** Google's servers leave the device token in FirebaseMessaging's own cache, which answers getToken offline. */
    private fun cacheDeviceToken(token: String) {
        // The marker file and the preferences entry, stamped with the current time, are both
        // written before the store is cleared, so the store's next load reads this token.
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|000000000000|*", """{"token":"$token","appVersion":"1","timestamp":${System.currentTimeMillis()}}""")
            .commit()
        // clearStoreForTest is not public, so it is called through reflection to drop
        // FirebaseMessaging's in-memory store.
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
    }

    /** Launches the app and commits its page, as the WebView does once the page shows. */
    private fun commitPage(page: WebView = webView(AppHost.launch().get())): WebView {
        // Committing the page starts the token check, and settle lets the getToken result come
        // back.
        shadowOf(page).webViewClient.onPageCommitVisible(page, "https://app.example/")
        AppHost.settle()
        return page
    }

    @Test
    fun firstCommitStoresTheDeviceTokenAndTellsThePageOnlyOfAChange() {
        cacheDeviceToken("tok-NEW-42")
        val token = Utils.DefaultPreferencesKey.Token
        // none stored before: stored, and the page is not told
        assertTrue(EngineWebView.callbacks(commitPage(), "receiveDeviceToken").isEmpty())
        assertEquals("tok-NEW-42", token.getString(app))

        // a changed token: stored and told, and a second commit asks nothing more
        token.setString(app, "tok-OLD-41")
        // A stored token that differs from the cached one is replaced, and the page gets one
        // receiveDeviceToken call.
        val page = commitPage()
        assertEquals("tok-NEW-42", token.getString(app))
        token.setString(app, "tok-OLD-41")
        // Even with the old value restored, a second commit on the same page leaves the list at
        // one entry.
        commitPage(page)
        assertEquals(listOf("window.callbackFromNative('receiveDeviceToken', 'tok-NEW-42');"),
            EngineWebView.callbacks(page, "receiveDeviceToken"))

        // the same token: nothing
        token.setString(app, "tok-NEW-42")
        assertTrue(EngineWebView.callbacks(commitPage(), "receiveDeviceToken").isEmpty())
    }

    @Test
    fun aResumeStartsTheImmediateUpdateOnlyWhenTheStoreHasOne() {
        val controller = AppHost.launch()
        // The activity uses the same update manager that PlayStoreUpdates holds, so the test can
        // set what the store offers.
        val store = PlayStoreUpdates.manager!!
        assertSame(store, controller.get().manager)
        assertFalse(store.isImmediateFlowVisible)

        store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        // Only a resume after the store offers an immediate update, with version code 2, shows the
        // flow; the resume at launch did not.
        controller.pause().resume()
        AppHost.settle()
        assertTrue(store.isImmediateFlowVisible)
    }

    @Test
    fun networkIsConnectedOnlyWithAnActiveNetwork() {
        // Robolectric starts with an active network.
        assertTrue(Utils.isNetworkConnected(app))
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the device counts as not connected.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(Utils.isNetworkConnected(app))
    }
}
