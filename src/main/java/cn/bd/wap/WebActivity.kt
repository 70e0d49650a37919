/*
 * Hosts a single DWebView inside a Compose screen, sets it up for JavaScript and the bridge
 * object, and handles the web page's requests for native features: file pickers, downloads, camera
 * and microphone access, and a back press that first walks web history and then asks for a second
 * press to exit. File chooser requests store the page's callback in filePathCallback; a picker is
 * then launched, and onActivityResult sends the picked URIs back and clears the callback.
 * Downloads store their request in four fields, may wait for a storage permission in
 * onRequestPermissionsResult, and then call download(). Permission results this screen does not
 * use are passed on to the bridge object.
 */
package cn.bd.wap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import cn.bd.wap.config.AppConfig
import cn.bd.wap.ui.theme.YetuTheme
import cn.bd.wap.web.WebAppInterface

import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.language.LanguageConfig

import wendu.dsbridge.DWebView

/**
 * The screen launches the web page from the "webUrl" extra, or from AppConfig when that extra is
 * missing, and keeps the page in one WebView for as long as the activity lives.
 */
class WebActivity : ComponentActivity() {
    companion object {
        // 请求码常量
        const val REQUEST_CODE_CAMERA = 1001
        const val REQUEST_CODE_FILE = 1002
    }
    
    /**
     * Set during composition and read by the back handler, so it stays null until the first
     * composition has run.
     */
    internal var mWebView: DWebView? = null
    private var doubleBackToExitPressedOnce = false
    /**
     * Holds the page's pending file-chooser callback between onShowFileChooser and
     * onActivityResult; it is cleared after each result so a value is delivered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_REQUEST_CODE = 1;
    internal val webViewModel: WebViewModel by viewModels()
    /**
     * Appended after a space to the default user agent, so pages can tell this app from a plain
     * browser.
     */
    private val userAgentSuffix = "ANDROID/BDB"
    private lateinit var mJsBridge: WebAppInterface


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bridge must exist before setContent, because setupWebView registers it on the
        // WebView during the first composition.
        mJsBridge = WebAppInterface(this)
        val url = intent.getStringExtra("webUrl")
        webViewModel.updateUrl(url)
        initSplashScreen()
        setContent {
            YetuTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = androidx.compose.ui.graphics.Color.White
                ) {
                    // remember keeps the same DWebView across recompositions, so page state and
                    // history survive UI updates.
                    val dwv = remember { DWebView(this@WebActivity) }
                    mWebView = dwv;
                    WebViewWidget(dwv, webViewModel)
                }
            }
        }
        // Three steps in order: go back in web history if possible; otherwise finish if a second
        // press comes within doubleBackPressTimeout; otherwise arm the flag and reset it after
        // 2000 ms.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mWebView?.canGoBack() == true) {
                    mWebView?.goBack()
                } else if (doubleBackToExitPressedOnce) {
                    // Disabling the callback before finish() stops further back events from being
                    // intercepted while the activity closes.
                    isEnabled = false
                    finish()
                } else {
                    doubleBackToExitPressedOnce = true
                    Toast.makeText(applicationContext, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                    handler.postDelayed({
                        doubleBackToExitPressedOnce = false
                    }, doubleBackPressTimeout.toLong())
                }
            }
        })
    }

    @Composable
    fun WebViewWidget(webView: DWebView, webViewModel: WebViewModel) {
        // The view model's URL takes priority; AppConfig's URL is used only when none was passed
        // in.
        val url = webViewModel.currentUrl ?: AppConfig.getUrl()
        val context = LocalContext.current
        val activity = (context as Activity)

        // 使用 remember 来避免在每次重组时重新配置 WebView
        val webViewState = remember {
            setupWebView(webView, activity)
            webView
        }
        // The factory returns the already configured view. update sets the layout again and calls
        // loadUrl each time it runs, so a change in url leads to a new load.
        AndroidView(
            factory = { webViewState },
            update = { view ->
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                view.loadUrl(url)
            }
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: DWebView, activity: Activity) {
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(Color.parseColor("#FFFFFFFF"))

        val settings = webView.settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Pages loaded over HTTPS cannot load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadsImagesAutomatically = true
            databaseEnabled = true
        }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        settings.textZoom = 100 // Adjust this value as needed
        // File access stays on for the WebView, but pages loaded from file URLs cannot read other
        // files or other origins.
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.setGeolocationEnabled(true)
        // set user agent
        val userAgent = settings.userAgentString
        settings.userAgentString = "${userAgent} ${userAgentSuffix}";
        webView.setJavascriptCloseWindowListener{
            Log.d("jsbridge", "window.close is called in Javascript")
            false
        }
        // Registers the bridge with no namespace argument, so the page calls its methods directly
        // on the bridge.
        webView.addJavascriptObject(mJsBridge, null)
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val message = consoleMessage?.message() ?: "No message"
                Log.d("WebViewConsole", message)
                // The message is only logged; the super result decides whether the default console
                // handling still happens.
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // 仅允许本站页面使用摄像头和麦克风
                if ("${request.origin.scheme}://${request.origin.host}" in AppConfig.getAllowedUrls()) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Stored before launching so onActivityResult can answer it later; returning true
                // tells the WebView a result will follow.
                this@WebActivity.filePathCallback = filePathCallback
                try {
                    val onMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                    this@WebActivity.openMediaSelector(fileChooserParams.acceptTypes, onMultiple)
                } catch (e: Exception) {
                    // If launching fails, for example when acceptTypes is empty and acceptTypes[0]
                    // throws, the page gets null right away and false is returned.
                    filePathCallback?.onReceiveValue(null)
                    return false
                }

                return true
            }
        }
        // Blob URLs are dropped with nothing downloaded. Other URLs store their details in the
        // shared fields, because download() may run later from the permission callback.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (url.startsWith("blob:")) {
                // is blob
                return@setDownloadListener
            }
            downloadUri = Uri.parse(url)
            downloadUserAgent = userAgent
            downloadMimeType = mimeType
            downloadContentDis = contentDisposition
            // Storage permission is checked only on API 28 and below; on newer versions download()
            // runs at once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    webView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    webView.context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    WebAppInterface.PERMISSION_REQUEST_DOWNLOAD_FILE
                )
            } else {
                download()
            }

        }
    }

    /**
     * Shared between the download listener and download(). Each new download overwrites them, and
     * download() rewrites downloadUri without the "m" parameter.
     */
    private var downloadUri: Uri? = null
    private var downloadUserAgent: String? = null
    private var downloadMimeType: String? = null
    private var downloadContentDis: String? = null

    /**
     * Builds and enqueues a DownloadManager request from the stored fields, passing on the
     * WebView's cookies and user agent so the server sees the same session.
     */
    private fun download() {
        try {
            val cookieManager: CookieManager = CookieManager.getInstance()
            val cookie: String? = cookieManager.getCookie(downloadUri.toString())
            var cookieValue = ""
            if (cookie?.isNotEmpty() == true) {
                // Keeps only pieces that contain "=" and joins them with ";". For example "a=1; b;
                // c=2" becomes "a=1; c=2", with each piece's leading space kept.
                val cookiePairs = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (cookiePair in cookiePairs) {
                    if (cookiePair.contains("=")) {
                        cookieValue += (if (cookieValue.isEmpty()) "" else ";") + cookiePair
                    }
                }
            }
            // An "m" query parameter names the file directly; otherwise the name is guessed from
            // the URL, Content-Disposition and MIME type.
            var filename = downloadUri?.getQueryParameter("m")
            if (filename.isNullOrEmpty()) {
                // Replacing "''" with "/" changes an RFC 5987 style filename*=UTF-8''name value
                // before it is passed to guessFileName.
                val contentDisposition: String? = downloadContentDis?.replace("''", "/")
                filename =
                    URLUtil.guessFileName(downloadUri.toString(), contentDisposition, downloadMimeType)
            }
            val mimeTypeMap = MimeTypeMap.getSingleton()
            val extension = mimeTypeMap.getExtensionFromMimeType(downloadMimeType)
            // Adds the type's extension only when the name has no dot; for example "report" with
            // application/pdf becomes "report.pdf".
            if (!filename!!.contains(".") && extension != null) {
                filename += "." + extension
            }
            // Rebuilds the URL with every query parameter except "m"; a name that appears more
            // than once keeps only its first value.
            val uriBuilder = downloadUri?.buildUpon()
            uriBuilder?.clearQuery()
            val queryParams = downloadUri!!.queryParameterNames
            for (p in queryParams) {
                if (p != "m") {
                    uriBuilder?.appendQueryParameter(p, downloadUri?.getQueryParameter(p))
                }
            }
            downloadUri = uriBuilder?.build();
            val request = DownloadManager.Request(downloadUri)
            request.setMimeType(downloadMimeType)
            request.addRequestHeader("cookie", cookieValue)
            request.addRequestHeader("User-Agent", downloadUserAgent)
            request.allowScanningByMediaScanner()
            // Together with the Wi-Fi-only network type, the request waits until an unmetered
            // Wi-Fi connection is available; roaming is allowed.
            request.setAllowedOverMetered(false)
            request.setAllowedOverRoaming(true)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI) // 仅允许WiFi网络下载
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // 下载完成后仍显示通知
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename) // 存储在公共下载目录
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(applicationContext, "正在下载中", Toast.LENGTH_SHORT).show()
        } catch (ex: IllegalArgumentException) {
            Log.e("DownloadManager", "Invalid URL", ex)
            Toast.makeText(applicationContext, "下载失败，请检查文件类型", Toast.LENGTH_SHORT).show()
        } catch (ex: Exception) {
            Log.e("DownloadManager", "Error occurred", ex)
            Toast.makeText(applicationContext, "下载失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps the system splash screen up until 1000 ms of uptime have passed since this call. The
     * condition is checked again on each frame, so at 400 ms it holds and at 1000 ms it releases.
     */
    private fun initSplashScreen() {
        val start = SystemClock.uptimeMillis()
        val durationMillis = 1000L

        // 创建新的启动屏，并设置条件来控制显示时长
        val splashScreen = installSplashScreen();
        splashScreen.setKeepOnScreenCondition {
            // 计算已经过去的时间
            val elapsed = SystemClock.uptimeMillis() - start
            // 检查是否已经过去的时间少于设定的时长
            elapsed < durationMillis
        }
    }

    /**
     * Only the first accept type picks the picker. Image or video types open the in-app gallery,
     * which allows 1 to 15 items, or one when single mode is set. Any other type opens the system
     * document picker.
     */
    private fun openMediaSelector(
        acceptTypes: Array<String>,
        onMultiple: Boolean
    ) {
        // 获取 acceptTypes 的第一个元素
        val type = acceptTypes[0]
        val maxCount = 15
        val isImage = type.startsWith("image/")
        val isVideo = type.startsWith("video/")

        // 判断是否为媒体文件类型
        if (isImage || isVideo) {
            // 使用 PictureSelector 打开媒体选择器
            val mediaType = if (isImage) SelectMimeType.ofImage() else SelectMimeType.ofVideo()
            PictureSelector.create(this)
                .openGallery(mediaType) // 使用上面确定的媒体类型
                .setImageEngine(GlideEngine.createGlideEngine()) // 图片加载引擎
                .setLanguage(LanguageConfig.CHINESE) // 设置语言
                .setSelectionMode(if (onMultiple) SelectModeConfig.MULTIPLE else SelectModeConfig.SINGLE) // 选择模式：多选或单选
                .setMaxSelectNum(maxCount) // 最大选择数量
                .setMinSelectNum(1) // 最小选择数量
                .setImageSpanCount(4) // 每行显示数量
                .isPreviewImage(true) // 预览图片
                .isPreviewVideo(true) // 预览视频
                .isAutoVideoPlay(false) // 不自动播放视频
                .isGif(false) // 是否可选择Gif
                .isSelectZoomAnim(true) // 选择结束动画
                .forResult(PictureConfig.CHOOSE_REQUEST) // 请求码
        } else {
            // The system picker always allows multiple selection, whatever onMultiple is.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                this.type = "*/*" // 所有文件类型
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true) // 支持多选
            }
            // Entries that already contain "/" are kept as MIME types; bare extensions such as
            // ".pdf" are mapped, giving "application/pdf". Unknown extensions are dropped, and
            // with none left no MIME filter is set.
            val mimeTypes = acceptTypes.mapNotNull { extension ->
                if (extension.contains("/")) extension
                else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.removePrefix("."))
            }.toTypedArray()
            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            // 启动文件选择活动
            startActivityForResult(intent, REQUEST_CODE_FILE)
        }
    }

    /**
     * Every request code ends up here. Unknown codes, cancellations and empty results all deliver
     * null, which the WebView treats as no file chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 如果结果正常
        val uris: Array<Uri>? = when (requestCode) {
            PictureConfig.CHOOSE_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    data?.let { intentData ->
                        PictureSelector.obtainSelectorList(intentData).map { localMedia ->
                            // 处理选择结果
                            Uri.parse(localMedia.path)
                        }.toTypedArray()
                    }
                } else {
                    null
                }
            }

            REQUEST_CODE_FILE -> {
                if (resultCode == RESULT_OK && data != null && intent != null) {
                    // Multiple picks arrive in clipData; a single pick may arrive only as the data
                    // string, so both are checked.
                    val clipData = data.clipData
                    if (clipData != null) {
                        Array(clipData.itemCount) { i ->
                            clipData.getItemAt(i).uri
                        }
                    } else if (data.dataString != null) {
                        arrayOf(Uri.parse(data.dataString))
                    } else {
                        null
                    }
                } else {
                    // 如果用户取消了操作或者出现错误
                    null
                }
            }

            else -> null
        }

        // The callback is answered and cleared even for unrelated request codes, so a pending
        // chooser gets null if another result arrives first.
        this@WebActivity.filePathCallback?.onReceiveValue(uris)
        // 清理回调
        this@WebActivity.filePathCallback = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending reset of the double-back flag so it does not run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
    }

    private val doubleBackPressTimeout = 2000 // 2 seconds
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A new "webUrl" extra only updates the view model; an intent without it leaves the current
     * URL unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("webUrl")?.let { newUrl ->
            webViewModel.updateUrl(newUrl) // 更新 URL
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the download permission code with a non-empty result is handled here; everything
        // else, including that code with an empty result, goes to the bridge.
        if (requestCode == WebAppInterface.PERMISSION_REQUEST_DOWNLOAD_FILE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                download()
            } else {
                // When the user denied the permission and no rationale should be shown, Android
                // will not ask again, so the dialog offers the app settings screen instead.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder(this).setMessage("您永久拒绝了下载此文件所需的存储权限。如果您想下载它，请进入设置并允许存储权限。")
                        .setPositiveButton(
                            "去设置"
                        ) { _, _ ->
                            // 引导用户到应用的设置页面，以便手动更改权限
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        }.setNegativeButton("取消") { _, _ ->
                            // 用户选择取消，不做处理
                        }.show()
                }
            }
        } else {
            mJsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
