/*
 * Shows the app's web pages in a WebView and connects the page's JavaScript to native Bluetooth
 * and Wi-Fi setup, which lives in a view model shared with the activity. Page scripts call the
 * object registered as "messageHandlers". It forwards each call to the fragment, and the fragment
 * updates the view model. Results come back through LiveData observers and are pushed to the page
 * with window.callbackFromNative(event, payload). A WebViewClient and a WebChromeClient share the
 * isError flag to switch between the WebView and an error layout, and they send links outside the
 * base URL to an external viewer. Both clients must be built before setWebView attaches them, and
 * onDestroyView detaches them before the binding is cleared.
 */
package jp.co.talrenix.app

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.PermissionChecker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import jp.co.talrenix.app.util.MyLog
import jp.co.talrenix.app.util.Utils
import jp.co.talrenix.blewebview.databinding.FragmentWebviewBinding
import org.json.JSONObject

class WebViewFragment : Fragment() {

    /**
     * Non-null only from onCreateView to onDestroyView; the getter below unwraps it with !!, so
     * any WebView or observer callback that reads binding outside that window throws.
     */
    private var _binding: FragmentWebviewBinding? = null
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated before the clients or setWebView use it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webview: WebView

    /**
     * Scoped to the activity, so scan, connect and Wi-Fi state outlives this view and is shared
     * with anything else using the same activity view model.
     */
    private val sharedViewModel: MainActivityViewModel by activityViewModels()

    // ウェブページのエラー
    var isError: Boolean = false
    /**
     * Built by setViewClient and setChromeClient and only then attached in setWebView; both read
     * and write isError, which reload resets.
     */
    private lateinit var viewClient: WebViewClient
    private lateinit var chromeClient: WebChromeClient
    /**
     * Single-Uri callback read only by the pre-Lollipop branch of onActivityResult, paired with
     * FILECHOOSER_RESULTCODE.
     */
    private var mUploadMessage /*for under 20*/: ValueCallback<Uri>? = null
    /**
     * Pending answer for the page's file input; at most one is kept, and it must receive a value
     * (a Uri array or null) exactly once before the page can open another chooser.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request code given to startActivityForResult in onShowFileChooser and matched again in
     * onActivityResult.
     */
    val REQUEST_SELECT_FILE = 100
    val FILECHOOSER_RESULTCODE = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentWebviewBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first: setViewClient, setChromeClient and setWebView all reach the WebView
        // through this field.
        webview = binding.webView

        // Starts hidden; only the error callbacks in the view client make it visible, and
        // onProgressChanged hides it again after a load that finishes without an error.
        binding.errorLayout.visibility = View.GONE

        // ドライバーの登録
        setViewClient()
        setChromeClient()
        // Attaches the two clients created just above and starts the first load, so swapping these
        // calls would hit an uninitialized lateinit.
        setWebView(savedInstanceState)

        // 戻るボタンの処理
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // Stopping first keeps a pending load from finishing on top of the page being returned
            // to; the callback is tied to viewLifecycleOwner and goes away with the view.
            webview.stopLoading()
            if (webview.canGoBack()) {
                webview.goBack()
            } else {
                // With no WebView history left, back closes the whole activity instead of leaving
                // the page.
                requireActivity().finish()
            }
        }

        // Each observer below turns a view-model result into a callbackFromNative call; null
        // values are only logged.
        sharedViewModel.bluetoothDeviceHolder.observe(viewLifecycleOwner) {
            MyLog.v(javaClassName, "observe() bluetoothDeviceData:%s".format(it))
            if (it == null) {
                MyLog.i(javaClassName, "bluetoothDevice.observe() this:%s".format(this))
            } else {
                // The device address goes under the key "uuid"; a missing address or name becomes
                // "", so a device without a name yields {"uuid":"<address>","name":""}.
                val map: MutableMap<String, String> = HashMap()
                map["uuid"] = it.address ?: ""
                map["name"] = it.name ?: ""
                receiveBluetoothScan(map)
            }
        }

        // Empty strings are ignored, so only a non-empty scan result reaches the page.
        sharedViewModel.apScanResult.observe(viewLifecycleOwner) {
            MyLog.v(javaClassName, "observe() apScanResult:%s".format(it))
            when {
                it == null -> MyLog.i(javaClassName, "apScanResult.observe() this:%s".format(this))
                it.isNotEmpty() -> receiveWifiAp(it)
            }
        }

        // As above: a non-empty Wi-Fi setting result is forwarded, null is logged and "" is
        // dropped.
        sharedViewModel.isWifiSettingResult.observe(viewLifecycleOwner) {
            MyLog.v(javaClassName, "observe() isWifiSettingResult:%s".format(it))
            when {
                it == null -> {
                    MyLog.i(javaClassName, "isWifiSettingResult.observe() this:%s".format(this))
                }
                it.isNotEmpty() -> resultSettingWifi(it)
            }
        }

        // A non-empty error map is sent to the page as a nativeError event.
        sharedViewModel.bleError.observe(viewLifecycleOwner) {
            MyLog.v(javaClassName, "observe() bleError:%s".format(it))
            when {
                it == null -> {
                    MyLog.i(javaClassName, "bleError.observe() this:%s".format(this))
                }
                it.isNotEmpty() -> nativeError(it)
            }
        }

        // ダイナミックリンク監視
        sharedViewModel.dynamicLink.observe(viewLifecycleOwner) {
            MyLog.v(javaClassName, "observe() dynamicLink:%s".format(it))
            if (it == null) {
                MyLog.i(javaClassName, "dynamicLink.observe() this:%s".format(this))
            } else {
                val url = it.toString()
                // The same prefix test as overrideUrl: links under the base URL stay in the
                // WebView, and any other link goes to an ACTION_VIEW intent.
                if (url.startsWith("https://app.example/")) {
                    // ウェブページ読み込み
                    webview.loadUrl(url)
                } else {
                    // アプリのページ以外は外部ブラウザで開く
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }
        }

        // ウェブページロードエラーがあった場合のリトライ
        binding.retryButton.setOnClickListener { reload() }

    }

    /**
     * These getters query the permission state on every read, so a grant made in system settings
     * is seen the next time a scan starts.
     */
    private val hasAccessFineLocationPermission get() =
        PermissionChecker.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED
    /**
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31; startBluetoothScan reads these
     * two only under its SDK_INT >= S branch.
     */
    private val hasBluetoothConnectPermission get() =
            PermissionChecker.checkSelfPermission(
                requireContext(),
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PermissionChecker.PERMISSION_GRANTED

    private val hasBluetoothScanPermission get() =
    PermissionChecker.checkSelfPermission(
        requireContext(),
        Manifest.permission.BLUETOOTH_SCAN
    ) == PermissionChecker.PERMISSION_GRANTED

    /**
     * Launchers are registered as property initializers so registration happens before the
     * fragment is started, which registerForActivityResult requires.
     */
    private val requestAccessFineLocationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A grant starts the scan at once; a denial opens the dialog that leads to the app's
            // settings page.
            sharedViewModel.scanning(true)
        } else {
            permissionRequestDialog(R.string.location_permission_message)
        }
    }

    // Both nearby-device permissions are asked for: the scan needs BLUETOOTH_SCAN as well.
    private val requestBluetoothConnectPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) {
            // Every requested permission in the result map must be granted before scanning starts;
            // otherwise the nearby-devices dialog is shown.
            sharedViewModel.scanning(true)
        } else {
            permissionRequestDialog(R.string.nearby_devices_permission_message)
        }
    }

    /**
     * Three cases on each branch: already granted starts the scan; a rationale state shows the
     * settings dialog instead of asking again; otherwise the system request is launched. From API
     * 31 only BLUETOOTH_CONNECT is checked for a rationale, and older versions need fine location
     * instead.
     */
    fun startBluetoothScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasBluetoothConnectPermission && hasBluetoothScanPermission) {
                sharedViewModel.scanning(true)
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                permissionRequestDialog(R.string.nearby_devices_permission_message)
            } else {
                requestBluetoothConnectPermissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
            }
        } else {
            if (hasAccessFineLocationPermission) {
                sharedViewModel.scanning(true)
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionRequestDialog(R.string.location_permission_message)
            } else {
                requestAccessFineLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    // ウェブページのロードに失敗したときにリトライする。
    fun reload() {
        // isError is cleared and the WebView shown first, so that onProgressChanged at 100 keeps
        // the error layout hidden when the retry succeeds.
        isError = false
        webview.visibility = View.VISIBLE
        // With history, the current entry is reloaded; without it (for example, when the very
        // first load failed), the base URL is loaded fresh.
        if (webview.canGoBack()) {
            webview.reload()
            MyLog.i(javaClassName, "webview url:%s".format(webview.url))
        } else {
            webview.loadUrl("https://app.example/")
        }
    }

    // ウェブページから Native Appsへのブリッジ
    class SupportAppsWebViewInterface(private val fragment: WebViewFragment) {
        // scan bluetooth
        @JavascriptInterface
        fun startBluetoothScan(param: String) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, not
            // the main thread; the param argument is ignored.
            fragment.startBluetoothScan()
        }

        // connect bluetooth
        @JavascriptInterface
        fun connectBluetooth(uuid: String) {
            // The page passes the device address it got as "uuid" from receiveBluetoothScan.
            fragment.connectBLEDevice(uuid)
        }

        // connect wifi
        @JavascriptInterface
        fun settingWifi(json: String) {
            // The raw JSON from the page goes to the view model unchanged; its result comes back
            // through the isWifiSettingResult observer.
            fragment.settingWifiByHome(json)
        }

        // stop scan bluetooth
        @JavascriptInterface
        fun stopBluetoothScan(param: String) {
            MyLog.v(javaClassName, "stopBluetoothScan()")
            // Only stops the scan; nothing is sent back to the page.
            fragment.stopBluetoothScan()
        }
    }

    /**
     * Scanning is stopped before the address is handed over, so the scan is no longer running when
     * the connect request is stored.
     */
    fun connectBLEDevice(address: String) {
        sharedViewModel.scanning(false)
        sharedViewModel.connectDeviceAddress(address)
    }

    /**
     * Stores the access-point JSON first and then raises isWifiSetting on the view model.
     */
    fun settingWifiByHome(json: String) {
        sharedViewModel.apJSON(json)
        sharedViewModel.isWifiSetting = true
    }

    fun stopBluetoothScan() {
        sharedViewModel.scanning(false)
    }

    private fun setChromeClient() {

        chromeClient = object : WebChromeClient() {

            // Progress runs from 0 to 100 for the current load; every value below 100 shows the
            // bar again.
            override fun onProgressChanged(view: WebView, newProgress: Int) {

                // プログレスバーにパーセンテージを設定
                binding.progressBar.progress = newProgress

                // At 100 the WebView is shown only if no main-frame error was recorded for this
                // load, so an error page stays up after a failed load ends.
                if (newProgress == 100) {
                    binding.progressBar.visibility = View.INVISIBLE
                    if (!isError) {
                        webview.visibility = View.VISIBLE
                        binding.errorLayout.visibility = View.GONE
                    }
                } else {
                    binding.progressBar.visibility = View.VISIBLE
                }
            }

            // Called when the page asks for a new window (for example, a target=_blank link); the
            // page is not given a new window here.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {

                if (view == null) {
                    return false
                } else {
                    // requestFocusNodeHref fills this Message's data with the focused anchor's
                    // "url", which is read right after.
                    val href = view.handler.obtainMessage()
                    view.requestFocusNodeHref(href)

                    val url = href.data.getString("url") // aタグのURL取得
                    view.stopLoading() // URLロード停止

                    // aタグのURLを外部ブラウザで開く (no link, or no app to open it: nothing opens)
                    if (url != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }

                    // WebChromeClient's default returns false, which tells the WebView that no
                    // window was created.
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }
            }

            //Above Lollipop 5.x
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A request that is still open is answered with null first, so the earlier
                    // file input is released before the new callback replaces it.
                    if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                    }
                    uploadMessage = filePathCallback
                    val intent = fileChooserParams?.createIntent()
                    try {
                        // The picked files arrive in onActivityResult under REQUEST_SELECT_FILE.
                        startActivityForResult(intent, REQUEST_SELECT_FILE)
                    } catch (e: ActivityNotFoundException) {
                        uploadMessage = null
                        // Returning false with the callback dropped tells the WebView that no
                        // chooser was shown.
                        return false
                    }
                    return true
                } else { return false }
            }

        }
    }

    /**
     * parseResult turns the result code and intent into a Uri array, or null when the user
     * cancelled, and the page's callback gets that value.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            intent
                        )
                    )
                    // Cleared after its one answer, so the next onShowFileChooser starts with no
                    // pending callback.
                    uploadMessage = null
                }
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            val result = intent?.data
            if (null != mUploadMessage) {
                mUploadMessage!!.onReceiveValue(result)
            }
            mUploadMessage = null
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    // ブラウザクライアントの設定例
    private fun setViewClient() {
        // isFirst belongs to this client object, so the token check runs once per view creation,
        // on the first page commit.
        viewClient = object : WebViewClient() {
            var isFirst = false

            override fun onPageCommitVisible (view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // 起動後
                if (isFirst) { return }
                isFirst = true
                // DeviceTokenの更新をチェック
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }
                    val token = task.result
                    // Waits until the fragment is at least STARTED; context?.let skips the work if
                    // the fragment has been detached by then.
                    lifecycleScope.launchWhenStarted {
                        context?.let {
                            // Stored "A" and new "B" saves "B" and pushes it to the page; nothing
                            // stored saves silently; an equal token does nothing.
                            val prevToken = Utils.DefaultPreferencesKey.Token.getString(it)
                            // DeviceToken が存在 かつ 変更されている場合
                            if (token != null && prevToken != null && token != prevToken) {
                                Utils.DefaultPreferencesKey.Token.setString(it, token)
                                receiveDeviceToken(token)
                            } else if (token != null && prevToken == null) {
                                // No token stored yet: store it without telling the page.
                                Utils.DefaultPreferencesKey.Token.setString(it, token)
                            }
                        }
                    }
                }
            }

            // basic auth
            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Every basic-auth challenge is answered with the fixed companion credentials,
                // whatever the host or realm; a null handler does nothing.
                handler?.proceed(USER_NAME, PASSWORD)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()

                // Returning true cancels the WebView navigation; false lets it load in place.
                return overrideUrl(url)
            }

            private fun overrideUrl(url: String): Boolean {

                // Any URL not starting with the base prefix is sent to an ACTION_VIEW intent and
                // kept out of the WebView.
                if (!url.startsWith("https://app.example/")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
                return false
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Called for HTTP error statuses, such as 404 or 500, that the server returns.
                super.onReceivedHttpError(view, request, errorResponse)
                // エラーが発生したのでエラー処理へ (only for the page itself, not its images and other parts)
                if (!isError && request?.isForMainFrame == true) {
                    // The flag stays set until reload clears it, so later errors in the same load
                    // do not repeat the switch.
                    isError = true
                    webview.visibility = View.GONE
                    binding.errorLayout.visibility = View.VISIBLE
                }
            }

            // Called for connection-level failures, such as no network or DNS errors, as opposed
            // to HTTP status errors.
            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Once an error is recorded, further errors are ignored until reload resets the
                // flag.
                if (isError) {
                    return
                }

                // Failures of images, scripts and other subresources leave the page on screen.
                if (request.isForMainFrame) {
                    // エラーが発生したのでエラー処理へ
                    isError = true
                    webview.visibility = View.GONE
                    binding.errorLayout.visibility = View.VISIBLE
                }
            }

        }
    }

    private fun setWebView(savedInstanceState: Bundle?) {
        webview.webViewClient = viewClient
        webview.webChromeClient = chromeClient

        // 画面サイズに合わせてズーム
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.setBackgroundColor(Color.parseColor("#ffffff"))

        // JavaScriptの許可
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true

        // スクロールバーをコンテンツ上に重ねて表示
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Replaces the white background set above; the last setBackgroundColor call decides the
        // colour.
        webview.setBackgroundColor(Color.TRANSPARENT)

        // User-Agentにアプリ識別子とバージョンを追加
        try {
            val pm = activity?.packageManager
            val packageInfo = activity?.let {
                pm?.getPackageInfo(
                    it.packageName,
                    0
                )
            }

            // An app marker and versionName are appended to the default agent; if activity or
            // packageInfo is null, the text "null" is appended instead.
            webview.settings.userAgentString = "${webview.settings.userAgentString} petvoiceapp-android ${packageInfo?.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Page scripts reach SupportAppsWebViewInterface as window.messageHandlers, for example
        // messageHandlers.connectBluetooth(uuid).
        webview.addJavascriptInterface(
            SupportAppsWebViewInterface(this),
            "messageHandlers"
        )

        // true also deletes disk cache files, so every new view fetches the start page from the
        // network.
        webview.clearCache(true)
        webview.loadUrl("https://app.example/")
    }

    /**
     * The cast needs this dialog to be shown through a WebViewFragment's childFragmentManager; any
     * other parent makes the retry button throw.
     */
    class ReceivedErrorDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_message)
                .setPositiveButton(R.string.network_error_retry_button) { _, _ ->
                    (parentFragment as WebViewFragment).reload()
                }
                .show()

            return dialog
        }

    }

    /**
     * Gson turns the map into a JSON object literal that is placed unquoted, so the page gets an
     * object: callbackFromNative('receiveBluetoothScan', {"uuid":"…","name":"…"}).
     */
    private fun receiveBluetoothScan(map: Map<String, String>) {
        val gson = Gson()
        val json = gson.toJson(map)

        MyLog.v(javaClassName, "receiveBluetoothScan() map:%s".format(json))
        webview.evaluateJavascript(
            "window.callbackFromNative('receiveBluetoothScan', $json);"
        ) { value -> Log.d("script result", value) }
    }

    /**
     * JSONObject.quote wraps the payload as a quoted JS string, so the page receives a string it
     * must parse itself.
     */
    private fun receiveWifiAp(json: String) {
        MyLog.v(javaClassName, "receiveWifiAp() json:%s".format(json))
        // スキャン結果は外部由来の文字列なので、JS の文字列リテラルとしてエスケープして渡す
        webview.evaluateJavascript("window.callbackFromNative('receiveWifiAp', " + JSONObject.quote(json) + ");", null)
    }

    /**
     * Sent through a javascript: URL with the payload between single quotes, so the page gets it
     * as a string.
     */
    private fun resultSettingWifi(json: String) {
        MyLog.v(javaClassName, "resultSettingWifi() json:%s".format(json))
        webview.loadUrl("javascript:window.callbackFromNative('resultSettingWifi', '" + json + "');");
    }

    /**
     * The map becomes JSON text and is passed between single quotes, so the page receives a string
     * rather than an object.
     */
    private fun nativeError(map: Map<String, String>) {
        val gson = Gson()
        val json = gson.toJson(map)

        MyLog.v(javaClassName, "nativeError() json:%s".format(json))
        webview.loadUrl("javascript:window.callbackFromNative('nativeError', '" + json + "');");
    }

    /**
     * Called from the token check once a stored device token changes; the token is sent as a
     * single-quoted string.
     */
    internal fun receiveDeviceToken(token: String) {
        MyLog.v(javaClassName, "receiveDeviceToken() token:%s".format(token))
        webview.loadUrl("javascript:window.callbackFromNative('receiveDeviceToken', '" + token + "');");
    }

    /**
     * Order matters: loading stops, the clients and the bridge are detached so no late callback
     * touches the binding, the WebView is destroyed, and only then is the binding cleared.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        webview.stopLoading()

        webview.webViewClient = WebViewClient()  // 空のWebViewClientを設定することで実質無効化される
        webview.webChromeClient = null  // WebChromeClient も解除

        webview.removeJavascriptInterface("messageHandlers")

        webview.clearCache(false)
        webview.destroy()

        _binding = null
    }

    /**
     * The positive button opens this app's details screen in system settings so the user can grant
     * the permission there; cancel only closes the dialog.
     */
    private fun permissionRequestDialog(messageId: Int) {
        AlertDialog.Builder(requireContext())
            .setMessage(messageId)
            .setPositiveButton(getString(R.string.settings)) {_, _  ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts(PACKAGE_SCHEME, requireContext().packageName, null)
                    // NEW_TASK starts the settings screen in its own task instead of this
                    // activity's task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel)){_, _  ->
            }
            .create()
            .show()
    }

    companion object {
        /**
         * Log tag used by every MyLog call in this file.
         */
        private val javaClassName = WebViewFragment::class.java.simpleName

        /**
         * Read only by onReceivedHttpAuthRequest, which sends them for every basic-auth challenge.
         */
        private const val USER_NAME = "YOUR_BASIC_AUTH_USER"
        private const val PASSWORD = "YOUR_BASIC_AUTH_PASSWORD"

        /**
         * With Uri.fromParts this builds "package:<packageName>", which
         * ACTION_APPLICATION_DETAILS_SETTINGS needs to pick the app.
         */
        private const val PACKAGE_SCHEME = "package"
    }

}
