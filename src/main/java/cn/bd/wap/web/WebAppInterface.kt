/*
 * Exposes methods to a web page's JavaScript through a bridge: it reports the platform and app
 * version as JSON, opens a download URL in another app, and saves a base64 image into the shared
 * Pictures collection. A save request hops to the main thread and checks storage permission below
 * Android 10. It then either writes the image at once or parks the data in imageData while the
 * system asks the user. The host Activity must pass its permission results to
 * onRequestPermissionsResult, which completes the parked save.
 */
package cn.bd.wap.web

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.bd.wap.utils.gson.AppInfo
import cn.bd.wap.utils.gson.JsonUtils
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

/**
 * Keeps the class and its members from being removed or renamed by the shrinker, because the
 * bridge finds these methods by their names at runtime.
 */
@Keep
class WebAppInterface(private val context: Context) {

    // 用于主线程执行的 Handler
    private val mHandler = Handler(Looper.getMainLooper())

    companion object {
        // The host must pass this same code back through onRequestPermissionsResult, or the parked
        // image is never saved.
        const val PERMISSION_REQUEST_SAVE_IMAGE = 101
        const val PERMISSION_REQUEST_DOWNLOAD_FILE = 102
    }

    // 保存等待权限的数据
    private var imageData: String? = null

    // --------------------------------------------
    // 1. 获取环境信息
    // --------------------------------------------
    @JavascriptInterface
    fun getEnvInfo(data: Any?): String {
        // The version code is converted to a string, so the JSON holds it quoted, e.g.
        // "version_code":"42". Any failure yields "{}", so the page always gets parseable JSON.
        return try {
            // 构造 Map
            val info = mutableMapOf(
                "platform" to "android",
                "version_code" to AppInfo.getVersionCode(context).toString(), // 整型
                "version_name" to AppInfo.getVersionName(context) // 字符串
            )
            // 使用项目里封装的 JsonUtils 转成字符串返回
            // 这样 JS 端收到的就是 '{"platform":"android", "version_code":...}'
            JsonUtils.getInstance().toJson(info)
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
    }

    // --------------------------------------------
    // 2. 下载 APK
    // --------------------------------------------
    @JavascriptInterface
    fun downloadApk(data: Any?, handler: CompletionHandler<String>?) {
        // 打开系统默认浏览器或下载管理器来下载 APK
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data.toString()))
        // The system chooses which installed app handles ACTION_VIEW for this URL.
        context.startActivity(intent)
    }

    // --------------------------------------------
    // 3. 保存图片
    // --------------------------------------------
    @JavascriptInterface
    fun saveImage(base64Str: Any?, handler: CompletionHandler<String>?) {
        // Null input returns silently, with no toast and no save.
        if (base64Str == null) return
        // 切换到主线程处理
        mHandler.post { checkPermissionAndSave(base64Str.toString()) }
    }

    // --- 内部逻辑：检查权限（Android 10 以下需要存储权限） ---
    private fun checkPermissionAndSave(base64Data: String) {
        // From Android 10 (Q), inserting through MediaStore with RELATIVE_PATH needs no storage
        // permission, so only older versions are checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Casts the context to Activity, so it must be an Activity on this path. The request
            // is sent only when the system says a rationale should be shown; otherwise the
            // settings dialog opens.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Parked for onRequestPermissionsResult. A second save before the result arrives
                // replaces this one.
                imageData = base64Data
                context.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_SAVE_IMAGE)
            } else {
                showPermissionDeniedDialog(context)
            }
        } else {
            // Drops any stale parked image before saving directly.
            imageData = null
            saveBitmap(base64Data)
        }
    }

    // --- 内部逻辑：转换并保存 ---
    private fun getDataMap(data: Any?): Map<String, String> {
        val type: Type = TypeToken.get(Map::class.java).type
        return JsonUtils.getInstance().jsonObjectToObj(data as JSONObject, type) as? Map<String, String> ?: HashMap()
    }

    private fun saveBitmap(base64Str: String) {
        try {
            // Strips a data-URL prefix. For "data:image/png;base64,AAAA" the comma is at index 21,
            // so decoding starts at 22. With no comma, indexOf gives -1 and the whole string is
            // decoded.
            val commaIndex = base64Str.indexOf(",")
            val imageBytes = Base64.decode(base64Str.substring(commaIndex + 1), Base64.DEFAULT)
            // If the bytes are not a decodable image, bitmap is null and compress throws. The
            // catch below turns that into the failure toast.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // Q and later place the file by relative folder, while older versions need an absolute
            // file path in DATA.
            val contentValues = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "Image_${System.currentTimeMillis()}")
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
            } else {
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "Image_${System.currentTimeMillis()}")
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.DATA, "${Environment.getExternalStorageDirectory().path}/${Environment.DIRECTORY_PICTURES}/Image_${System.currentTimeMillis()}.jpg")
                }
            }

            val resolver = context.contentResolver
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            if (imageUri != null) {
                // The image is always re-encoded as JPEG at quality 100, whatever the source
                // format was.
                resolver.openOutputStream(imageUri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                    out.close()
                }
                // Asks the media scanner to index the new entry so gallery apps can see it.
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                scanIntent.data = imageUri
                context.sendBroadcast(scanIntent)
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            } else {
                Log.e("Image Saving", "Failed to create new MediaStore record.")
                Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("Image Saving", "Failed to save image.", e)
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The positive button opens this app's system settings page, where the user can grant the
     * permission by hand.
     */
    private fun showPermissionDeniedDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("权限被拒绝")
            .setMessage("您已选择不再询问，请在设置中手动授予权限。")
            .setPositiveButton("设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Must be called from the host Activity's own permission callback. Other request codes are
     * ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_SAVE_IMAGE) {
            // Only one permission was requested, so only the first result is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imageData?.let { saveBitmap(it) }
            }
            // Cleared whether the permission was granted or not, so a denial discards the image.
            imageData = null
        }
    }
}
