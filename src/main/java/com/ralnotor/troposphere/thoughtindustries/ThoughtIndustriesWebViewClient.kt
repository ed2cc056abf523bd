/*
 * Decides which web view navigations leave the view and which resource requests are answered from
 * the app's cache. Links to PDFs, and every link while the user is logged out, go to the
 * controller's processUrl, and the web view does not load them itself. Asset fonts, and URLs under
 * the cache prefix that have a valid cache entry, are served from the cache. Everything else falls
 * back to the default WebViewClient behaviour.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.utils.Environment

import java.io.ByteArrayInputStream
import java.util.Locale

class ThoughtIndustriesWebViewClient(private val controller: ThoughtIndustriesController) :
    WebViewClient() {
    @Suppress("OverridingDeprecatedMember")
    @Deprecated("deprecated")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // The path is lowercased with a fixed locale so that "/files/Guide.PDF" becomes
        // "/files/guide.pdf" and matches, whatever the device locale.
        val path = Uri.parse(url)?.path?.toLowerCase(Locale.ENGLISH)
        val shouldOpenUrl = (path != null && path.endsWith(".pdf"))
            || Environment.env.optBoolean("is_logged_in").not()
        if (shouldOpenUrl) {
            controller.processUrl(url)
            return true
        }
        return false
    }

    @Suppress("OverridingDeprecatedMember")
    @Deprecated("deprecated")
    override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
        if (WebCache.isAssetFont(url)) {
            return WebCache.assetFont(url)
        }
        if (url.startsWith(WebCache.CACHE_URL)) {
            val cacheResponse = WebCache.getInstance().get(url)
            if (cacheResponse.isValid) {
                // The MIME type is guessed from the URL's file extension, for example "page.css"
                // gives "text/css". Every cached response is declared as UTF-8.
                val mimeType = MimeTypeMap
                    .getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                return WebResourceResponse(
                    mimeType,
                    "UTF-8",
                    ByteArrayInputStream(cacheResponse.data)
                )
            }
        }
        return super.shouldInterceptRequest(view, url)
    }
}
