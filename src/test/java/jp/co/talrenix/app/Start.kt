/*
 * Prepares and launches the app under Robolectric, then prints the WebView's last loaded URL, its
 * user agent and the app's own views, indented two spaces per nesting level.
 */
package jp.co.talrenix.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** README's start: launches the app under Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AppHost.prepare()
        val activity = AppHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        printViews(activity.window.decorView, "")
    }

    private fun printViews(view: View, indent: String) {
        // Android gives resource IDs of the app's own package the top byte 0x7f, so framework
        // views and views without an ID are skipped while their children are still walked.
        if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) {
            val state = if (view.isShown) "visible" else "not visible"
            println("$indent${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}): $state")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
        }
    }
}
