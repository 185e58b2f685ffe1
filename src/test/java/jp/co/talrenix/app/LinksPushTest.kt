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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 8 to 11 and Utils.isNetworkConnected, through the real Firebase and Play libraries. */
@RunWith(RobolectricTestRunner::class)
class LinksPushTest {
    private val app get() = AppHost.app
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun host() = AppHost.prepare()

    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)!!

    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { for ((key, value) in entries) putString(key, value) })

    @Test
    fun urlExtraLoadsInTheAppOrOpensExternally() {
        val controller = AppHost.launch(launcher().putExtra("url", "https://app.example/devices?id=1"))
        val activity = controller.get()
        assertEquals("https://app.example/devices?id=1", shadowOf(webView(activity)).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)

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
        val intent = launcher()
        val data = DynamicLinkData("https://app.example.page.link/x", "https://app.example/campaign", 0, 0L, null, null)
        SafeParcelableSerializer.serializeToIntentExtra(data, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        val linked = AppHost.launch(intent).get()
        assertEquals("https://app.example/campaign", shadowOf(webView(linked)).lastLoadedUrl)
    }

    @Test
    fun pushShowsANotificationThatOpensItsUrl() {
        val image = File("src/main/res/mipmap-mdpi/ic_launcher_foreground.png").readBytes()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/picture.png") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
            service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Device", "gcm.n.body" to "Set up done",
                "gcm.n.image" to "http://127.0.0.1:${server.address.port}/picture.png", "url" to "https://app.example/news/1"))
        } finally {
            server.stop(0)
        }
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Device", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Set up done", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("jp.co.talrenix.blewebview.fcm.CHANNEL", notification.channelId)
        assertNotNull(notification.getLargeIcon())

        val launch = shadowOf(notification.contentIntent).savedIntent
        assertEquals("https://app.example/news/1", launch.getStringExtra("url"))
        val activity = AppHost.launch(launch).get()
        assertEquals("https://app.example/news/1", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun failedPictureStillNotifiesAndDataOnlyMessagesDoNot() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(message("url" to "https://app.example/news/2"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        val closed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { it.start(); it.stop(0) }
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Device",
            "gcm.n.image" to "http://127.0.0.1:${closed.address.port}/missing.png"))
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Device", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNull(notification.getLargeIcon())
    }

    @Test
    fun newTokenCreatesTheChannelOnlyWhenMissing() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        val created = notifications.getNotificationChannel("jp.co.talrenix.blewebview.fcm.CHANNEL")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, created.importance)

        notifications.deleteNotificationChannel(created.id)
        notifications.createNotificationChannel(NotificationChannel(created.id, "kept", NotificationManager.IMPORTANCE_LOW))
        service.onNewToken("token-2")
        assertEquals("kept", notifications.getNotificationChannel(created.id).name)

        service.createNotificationChannel()
        assertEquals(app.getString(R.string.channel_name), notifications.getNotificationChannel(created.id).name)
    }

    @Test
    fun deviceTokenIsAskedOnTheFirstCommitAndPassedToThePage() {
        val activity = AppHost.launch().get()
        val webView = webView(activity)
        Utils.DefaultPreferencesKey.Token.setString(app, "stored-token")
        val client = shadowOf(webView).webViewClient
        // FirebaseMessaging's token request looks for Google Play services, which this machine lacks
        fun tokenRequests() = ShadowLog.getLogsForTag("FirebaseMessaging").count { it.msg.startsWith("Failed to find package") }
        assertEquals(0, tokenRequests())
        client.onPageCommitVisible(webView, "https://app.example/")
        client.onPageCommitVisible(webView, "https://app.example/")
        AppHost.settle()
        assertEquals(1, tokenRequests())
        // no token comes back from Google's servers here: the stored one stays and the page gets nothing
        assertEquals("stored-token", Utils.DefaultPreferencesKey.Token.getString(app))
        assertTrue(EngineWebView.callbacks(webView, "receiveDeviceToken").isEmpty())

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.webViewFragment) as WebViewFragment
        fragment.receiveDeviceToken("new-token")
        assertEquals(listOf("window.callbackFromNative('receiveDeviceToken', 'new-token');"),
            EngineWebView.callbacks(webView, "receiveDeviceToken"))
    }

    @Test
    fun everyResumeAsksForAnUpdateWithoutStartingOne() {
        // Play's update service answers -9 (no Play Store here) to each request for update info
        fun updateRequests() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.endsWith("AppUpdateService : onError(-9)") }
        val controller = AppHost.launch()
        val activity = controller.get()
        assertEquals(1, updateRequests())
        controller.pause().resume()
        AppHost.settle()
        assertEquals(2, updateRequests())
        assertNotNull(activity.manager)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun networkIsConnectedOnlyWithAnActiveNetwork() {
        assertTrue(Utils.isNetworkConnected(app))
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(Utils.isNetworkConnected(app))
    }
}
