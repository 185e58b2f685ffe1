/*
 * Robolectric shadows for WebView pieces the app relies on: handler posts go to the main looper,
 * focus-node requests answer with focusedHref, and every script run through evaluateJavascript or
 * a javascript: URL is logged for tests to query with callbacks. A second shadow turns a file
 * chooser's activity result into URIs.
 */
package jp.co.talrenix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The WebView engine's parts that Robolectric lacks: the view's handler, the focused link of a
 * new-window request, and the page, which keeps every script the app runs in it.
 */
@Implements(WebView::class)
class EngineWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    var focusedHref: String? = "https://other.example/news"

    @Implementation
    protected fun getHandler() = Handler(Looper.getMainLooper())

    @Implementation
    protected fun requestFocusNodeHref(msg: Message) {
        // A null focusedHref leaves the bundle without a url key.
        focusedHref?.let { msg.data.putString("url", it) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        // Strips the prefix so both script paths log the same text for callbacks to match.
        if (url.startsWith("javascript:")) scripts.add(url.removePrefix("javascript:"))
        super.loadUrl(url)
    }

    companion object {
        /** The scripts the page got through window.callbackFromNative(name, ...). */
        fun callbacks(webView: WebView, name: String): List<String> =
            Shadow.extract<EngineWebView>(webView).scripts.filter { it.contains("callbackFromNative('$name'") }
    }
}

/** The WebView engine's reading of a file chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class EngineFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
