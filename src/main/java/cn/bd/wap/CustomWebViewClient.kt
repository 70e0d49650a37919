package cn.bd.wap

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.bd.wap.config.AppConfig

/**
 * Keeps pages of the app's own host (AppConfig.getAllowedUrls) in the WebView and hands every
 * other URL, another host or a scheme such as tel:, to the system.
 */
class CustomWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if ("${url.scheme}://${url.host}" in AppConfig.getAllowedUrls()) {
            return false
        }
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: ActivityNotFoundException) {
            Log.w("CustomWebViewClient", "No app opens $url", e)
        }
        return true
    }
}
