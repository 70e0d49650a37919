/*
 * Robolectric tests of WebActivity. Each test starts the activity with an optional webUrl extra
 * and reaches its WebView through mWebView and the view's shadow. It then calls the clients,
 * download listener, file chooser and JavaScript bridge that the activity installed. The checks
 * cover started intents, toasts, dialogs, DownloadManager requests and MediaStore inserts. start
 * replaces the controller, and the getters read through it, so a second start in one test works on
 * a new activity. onAndroid9 forces SDK_INT to 28 to reach the storage-permission paths. idle
 * advances the main looper so that posted and delayed work runs before the assertions.
 */
package cn.bd.wap

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.bd.wap.config.AppConfig
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import wendu.dsbridge.DWebView

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * start replaces this. activity, webView, chrome and downloads are getters, so they always
     * follow the latest controller.
     */
    private lateinit var controller: ActivityController<WebActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.mWebView!!
    private val chrome get() = shadowOf(webView).webChromeClient
    /**
     * The shadowed DownloadManager records enqueued requests instead of downloading, so tests can
     * count and inspect them.
     */
    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun start(url: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), WebActivity::class.java)
        url?.let { intent.putExtra("webUrl", it) }
        controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        idle()
    }

    /**
     * Runs the main-looper tasks that fall due within this much virtual time. Longer values let
     * time windows, such as the back-press window, lapse.
     */
    private fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Sets SDK_INT to P (28) by reflection for the block only. The finally restores the real
     * level, so a failing assertion inside cannot leak the fake level into later tests.
     */
    private fun onAndroid9(block: () -> Unit) {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * Calls a handler the way page JavaScript does: through the object registered under _dsbridge,
     * with args as a JSON string. The handler's return value comes back.
     */
    private fun bridge(method: String, args: String) =
        (shadowOf(webView).getJavascriptInterface("_dsbridge") as DWebView.Entry).call(method, args)

    /**
     * A main-frame GET with a gesture and no headers. Only the url varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * multiple selects MODE_OPEN_MULTIPLE, otherwise MODE_OPEN. The accept types are what the
     * activity uses to choose between the gallery and the system picker.
     */
    private class Params(val types: Array<String>, val multiple: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Starts as an empty array rather than null, so a null delivered on cancel can be told apart
     * from no delivery at all.
     */
    private var picked: Array<Uri>? = emptyArray()

    private fun chooseFiles(type: String, multiple: Boolean = false): Intent {
        idle(700)
        // true means the activity kept the callback. The picker it launched is read back as the
        // next activity started for result, which tests then answer with receiveResult.
        assertTrue(chrome.onShowFileChooser(webView, { picked = it }, Params(arrayOf(type), multiple)))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun loadsTheGivenUrlOrTheHomeUrlWithBridgeAndSettings() {
        start("https://www.app.example/news")
        assertEquals("https://www.app.example/news", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The user agent keeps WebView's default and gets " ANDROID/BDB" appended.
        assertTrue(webView.settings.userAgentString.endsWith(" ANDROID/BDB"))
        assertEquals(android.graphics.Color.WHITE, shadowOf(webView).backgroundColor)
        // Pages loaded from file urls get no access to other files or origins, and http content is
        // never mixed into https pages.
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // Without a webUrl extra the activity falls back to AppConfig.getUrl().
        start()
        assertEquals(AppConfig.getUrl(), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun newIntentLoadsItsUrl() {
        start()
        // A new intent to the running activity must load its own webUrl instead of the one the
        // activity started with.
        controller.newIntent(Intent().putExtra("webUrl", "https://www.app.example/next"))
        idle()
        assertEquals("https://www.app.example/next", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun ownHostStaysInTheShellOtherUrlsGoToTheSystem() {
        start()
        val client = shadowOf(webView).webViewClient
        // A different path and query on the own host still stay in the WebView (false), and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://www.app.example/a?b=1")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A host that merely begins with the own host counts as foreign and is handed to the
        // system as ACTION_VIEW with the same url.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.app.example.other/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app.example.other/", started.dataString)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no app
        // matches. The tel: case therefore shows that the url is still consumed (true) when
        // nothing can open it.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")))
    }

    @Test
    fun backGoesBackInHistoryElseFinishesOnASecondPressWithinTwoSeconds() {
        start()
        // With history, back calls goBack once and neither toasts nor finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The first press with no history only shows this toast.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        // 2100 ms lets the two-second window lapse, so the next press counts as a first press
        // again and only the press after it finishes.
        idle(2100)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraAndMicrophoneRequestsOfTheOwnHostAreGrantedAndConsoleLogged() {
        start()
        var granted: Array<String>? = null
        var denied = false
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        // Capture requests from a foreign origin are denied without any grant. The home url's
        // origin gets both video and audio capture.
        ask("https://ads.example/")
        assertTrue(denied && granted == null)
        ask(AppConfig.getUrl())
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        // Page console messages are written to the Android log under the WebViewConsole tag.
        chrome.onConsoleMessage(ConsoleMessage("page ready", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals("page ready", ShadowLog.getLogsForTag("WebViewConsole").last().msg)
    }

    @Test
    fun imageAndVideoInputsOpenTheGalleryWithGlide() {
        start()
        // An image accept type opens the picture library's gallery instead of the system picker,
        // set to image mode with GlideEngine as its loader.
        val gallery = chooseFiles("image/*", multiple = true)
        val config = SelectorProviders.getInstance().selectorConfig
        assertTrue(config.imageEngine is GlideEngine)
        assertEquals(SelectMimeType.ofImage(), config.chooseMode)
        // The gallery returns LocalMedia items under EXTRA_RESULT_SELECTION. Each path is parsed
        // into a Uri for the page's callback.
        val media = LocalMedia().apply { path = "content://media/external/images/media/7" }
        val result = Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, arrayListOf(media))
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(Uri.parse(media.path)), picked)
        // A video type switches the same gallery to video mode.
        chooseFiles("video/mp4")
        assertEquals(SelectMimeType.ofVideo(), SelectorProviders.getInstance().selectorConfig.chooseMode)
    }

    @Test
    fun otherInputsOpenTheSystemPickerAndCancelGivesNull() {
        start()
        // This mapping lets the .pdf accept type turn into application/pdf in EXTRA_MIME_TYPES of
        // the system picker.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val picker = chooseFiles(".pdf")
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(arrayOf("application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Several files come back as ClipData, and every item's uri reaches the callback in order.
        val files = ClipData.newRawUri(null, Uri.parse("content://files/1")).apply { addItem(ClipData.Item(Uri.parse("content://files/2"))) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertArrayEquals(arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2")), picked)
        // Cancel delivers null to the callback, which is why picked starts as an empty array.
        shadowOf(activity).receiveResult(chooseFiles(".pdf"), Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun downloadsSkipBlobsAndEnqueueWithCookieAndFileName() {
        start()
        val listener = shadowOf(webView).downloadListener
        // blob: urls have no network location to fetch, and no request is enqueued for them.
        listener.onDownloadStart("blob:https://www.app.example/1", "UA", "", "application/pdf", 1)
        assertEquals(0, downloads.requestCount)
        // Both cookies set for the url must arrive joined by "; " in one cookie header next to the
        // given User-Agent.
        CookieManager.getInstance().setCookie("https://www.app.example/f?id=3&m=report.pdf", "sid=abc")
        CookieManager.getInstance().setCookie("https://www.app.example/f?id=3&m=report.pdf", "uid=7")
        listener.onDownloadStart("https://www.app.example/f?id=3&m=report.pdf", "UA", "", "application/pdf", 1)
        val request = shadowOf(downloads.getRequest(0))
        // The m query parameter is taken out of the url and used as the file name. Here the
        // enqueued uri keeps only id=3, and the file lands in Download/report.pdf.
        assertEquals("https://www.app.example/f?id=3", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertTrue(request.requestHeaders.containsAll(listOf(android.util.Pair("cookie", "sid=abc; uid=7"), android.util.Pair("User-Agent", "UA"))))
        assertEquals("正在下载中", ShadowToast.getTextOfLatestToast())
        // Without an m parameter, the name is the last path segment plus the extension MimeTypeMap
        // gives for the mime type: manual + .pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        listener.onDownloadStart("https://www.app.example/files/manual", "UA", "", "application/pdf", 1)
        assertTrue(shadowOf(downloads.getRequest(1)).destination.toString().endsWith("/manual.pdf"))
        // This ftp url with the apk type ends in the file-type failure toast.
        listener.onDownloadStart("ftp://www.app.example/a.apk", "UA", "", "application/vnd.android.package-archive", 1)
        assertEquals("下载失败，请检查文件类型", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsOnAndroid9AskForStoragePermission() {
        start()
        // On Android 9 a download first asks for storage permission with request code 102 and
        // enqueues nothing yet.
        onAndroid9 { shadowOf(webView).downloadListener.onDownloadStart("https://www.app.example/a.pdf", "UA", "", "application/pdf", 1) }
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(0, downloads.requestCount)
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A grant under code 102 enqueues the held-back download.
        activity.onRequestPermissionsResult(102, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, downloads.requestCount)
        // A denial shows an alert whose positive button opens this app's details page in Settings.
        activity.onRequestPermissionsResult(102, storage, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun bridgeGivesEnvInfoAndOpensApkDownloads() {
        start()
        // The reply is a JSON string in which the version code and name are also strings.
        assertEquals("""{"platform":"android","version_code":"1","version_name":"1.0"}""", bridge("getEnvInfo", "{}"))
        // downloadApk passes the url in data to the system as an ACTION_VIEW intent.
        bridge("downloadApk", """{"data":"https://www.app.example/app.apk"}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app.example/app.apk", started.dataString)
    }

    @Test
    fun bridgeSavesImageAsJpegInPictures() {
        start()
        val png = ByteArrayOutputStream()
        // A real 4x4 PNG sent as a data url. The saved stream must begin with FF D8, the JPEG
        // start marker, which shows the image was re-encoded as JPEG.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val resolver = shadowOf(activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        // The shadow resolver gives the first inserted row the id 1, so this stream receives the
        // bytes written to that row.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        bridge("saveImage", """{"data":"$dataUrl"}""")
        idle()
        // Exactly one MediaStore insert, typed image/jpeg under the Pictures path.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0xFF.toByte(), jpeg.toByteArray()[0])
        assertEquals(0xD8.toByte(), jpeg.toByteArray()[1])
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // A payload that does not decode to an image gives the failure toast.
        bridge("saveImage", """{"data":"data:image/png;base64,AAAA"}""")
        idle()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeSaveImageOnAndroid9NeedsStoragePermission() {
        start()
        onAndroid9 {
            // Without storage permission on Android 9, saving inserts nothing and shows the
            // permission-denied dialog.
            bridge("saveImage", """{"data":"data:image/png;base64,AAAA"}""")
            idle()
        }
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("权限被拒绝", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun bridgeSaveImageWithoutMediaStoreRecordFails() {
        start()
        // Every insert on this provider returns null, so no MediaStore row exists to write into,
        // and the save must end in the failure toast.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        bridge("saveImage", """{"data":"data:image/jpeg;base64,${Base64.encodeToString(ByteArray(1), Base64.NO_WRAP)}"}""")
        idle()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
    }
}
