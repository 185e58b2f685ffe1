/*
 * Tests how the launched app handles its web page under Robolectric. Each test prepares the host
 * with AppHost and launches MainActivity. It then drives the WebView's client callbacks, back
 * presses, dialogs and lifecycle directly, and checks what the shadows record. The clients it
 * calls are the ones the activity installed, so the fragment's own handlers are what is tested.
 */
package jp.co.talrenix.app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 2, 3 and 12: start, page errors, navigation and close down, from MainActivity as launched. */
@RunWith(RobolectricTestRunner::class)
class AppPageTest {

    /**
     * Prepares with the default flags, so BLE is supported and Bluetooth is on, and the launch
     * asks nothing of the user.
     */
    private fun start(): Pair<MainActivity, WebView> {
        AppHost.prepare()
        val activity = AppHost.launch().get()
        return activity to activity.findViewById(R.id.webView)!!
    }

    /**
     * Between calls only the URL and the main-frame flag differ, and these are what the client's
     * error and link decisions depend on.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error state needs both conditions: the error layout visible and the web view gone.
     */
    private fun errorShown(activity: Activity) =
        activity.findViewById<View>(R.id.errorLayout)!!.visibility == View.VISIBLE &&
            activity.findViewById<View>(R.id.webView)!!.visibility == View.GONE

    @Test
    fun startShowsTheAppPageWithTheBridge() {
        val (activity, webView) = start()
        // The activity's own connection object must be among the bound ones, which shows it bound
        // to BLEService at start.
        assertTrue(shadowOf(AppHost.app).boundServiceConnections.contains(activity.bleServiceConnection))
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The default user agent is kept and extended, so only its suffix is checked.
        assertTrue(webView.settings.userAgentString.endsWith(" petvoiceapp-android 1.0"))
        assertTrue(shadowOf(webView).getJavascriptInterface("messageHandlers") is WebViewFragment.SupportAppsWebViewInterface)
        // With the adapter on, nothing is started at launch, not even a request to enable
        // Bluetooth.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        AppHost.prepare(bluetoothOn = false)
        val activity = AppHost.launch().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        // The enable request is started, but the page still shows, so an adapter that is off does
        // not hold back the web view.
        assertTrue(activity.findViewById<View>(R.id.webView)!!.isShown)
    }

    @Test
    fun bleUnsupportedShowsADialogThatFinishesOnOkOrCancel() {
        // Runs once for each way of dismissing the dialog. Each round prepares and launches anew,
        // so the latest dialog is always this round's.
        for (cancel in listOf(false, true)) {
            AppHost.prepare(bleSupported = false)
            val activity = AppHost.launch().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(R.string.application_cannot_be_used_on_this_device),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Without BLE the page is never created, so the dialog is all the user sees.
            assertNull(activity.findViewById(R.id.webView))
            if (cancel) dialog.cancel() else dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the work posted by the dismissal run before the finish is checked.
            AppHost.settle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun mainFrameErrorsShowTheErrorLayoutAndRetryLoadsAgain() {
        val (activity, webView) = start()
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-resource failure, whether a network error or an HTTP 404, leaves the page shown.
        // Only a main-frame error switches to the error layout.
        client.onReceivedError(webView, request("https://app.example/logo.png", false), error)
        client.onReceivedHttpError(webView, request("https://app.example/favicon.ico", false), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertFalse(errorShown(activity))
        client.onReceivedError(webView, request("https://app.example/", true), error)
        assertTrue(errorShown(activity))

        // no history: the app page is loaded again
        webView.loadUrl("https://app.example/devices")
        shadowOf(webView).setCanGoBack(false)
        // With no back history, retry loads the start URL rather than the page that was loaded
        // last. It calls reload zero times and makes the web view visible again.
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(View.VISIBLE, webView.visibility)

        // an HTTP error, then retry with history: the page reloads
        client.onReceivedHttpError(webView, request("https://app.example/", true), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
        assertTrue(errorShown(activity))
        // With history, retry reloads the current page instead, and the shadow counts that reload
        // once.
        shadowOf(webView).setCanGoBack(true)
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
        val chrome = shadowOf(webView).webChromeClient
        // Below 100 the bar shows that progress value. At 100 it turns invisible rather than gone.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
        assertEquals(View.VISIBLE, progressBar.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.INVISIBLE, progressBar.visibility)
        // The retry above has already hidden the error layout, so progress updates leave the page
        // showing.
        assertFalse(errorShown(activity))
    }

    @Test
    fun linksOutsideTheAppAndNewWindowsOpenExternally() {
        val (activity, webView) = start()
        val client = shadowOf(webView).webViewClient
        // A URL on the app's own host stays in the web view and returns false. Another host
        // returns true and is handed to an ACTION_VIEW intent carrying that exact URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/devices", true)))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", true)))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/", view.dataString)

        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null)
        assertEquals("https://other.example/news", shadowOf(activity).nextStartedActivity.dataString)

        // a new window with no link, and one with no browser to open it: nothing opens
        val engine = Shadow.extract<EngineWebView>(webView)
        // With no focused link the window request starts nothing.
        engine.focusedHref = null
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null)
        assertNull(shadowOf(activity).nextStartedActivity)
        engine.focusedHref = "https://other.example/news"
        // With checkActivities on, starting an activity that nothing resolves throws. The app has
        // to survive that and start nothing.
        shadowOf(AppHost.app).checkActivities(true)
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        val (activity, webView) = start()
        // Back goes through the dispatcher. With history it calls goBack once and keeps the
        // activity; without history the activity finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun basicAuthProceedsWithTheConfiguredUser() {
        val (_, webView) = start()
        var credentials: Pair<String, String>? = null
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) {
                credentials = username to password
            }
        }
        // The handler records exactly what proceed receives, so the assertion sees the credentials
        // the client passed.
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "app.example", "app")
        assertEquals("YOUR_BASIC_AUTH_USER" to "YOUR_BASIC_AUTH_PASSWORD", credentials)
    }

    @Test
    fun fileInputStartsTheChooserAndHandsItsResultToThePage() {
        val (activity, webView) = start()
        // createIntent returns this very intent, so the started intent must be the one the page's
        // params built.
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = chooser
        }
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { received.add(it) }
        // Returning true means the app keeps the callback, which later receives exactly one value.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(chooser, started.intent)

        val picked = Uri.parse("content://media/external/images/1")
        // Delivers RESULT_OK with the picked URI as data. The page callback must get a one-element
        // array holding it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        AppHost.settle()
        assertEquals(listOf(picked), received.single()!!.toList())
    }

    @Test
    fun closeDownUnbindsTheServiceAndDestroysTheWebView() {
        AppHost.prepare()
        val controller = AppHost.launch()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        // Captured before close down, so the test can show the client was replaced afterwards.
        val fragmentClient = shadowOf(webView).webViewClient
        controller.pause().stop().destroy()
        AppHost.settle()
        assertTrue(shadowOf(AppHost.app).unboundServiceConnections.contains(activity.bleServiceConnection))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // After destroy the bridge is removed, the chrome client is cleared and the fragment's web
        // client is swapped. The destroyed view therefore no longer points at the fragment's
        // objects.
        assertNull(shadowOf(webView).getJavascriptInterface("messageHandlers"))
        assertNull(shadowOf(webView).webChromeClient)
        assertNotSame(fragmentClient, shadowOf(webView).webViewClient)
    }
}
