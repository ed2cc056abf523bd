/*
 * Serves the "share" navigation action. With no file_url it shares the params' url text at once;
 * with one, it shows a dialog whose binding gets this controller as handler, so its public methods
 * can open the link externally, share it or download it. Sharing fetches the optional thumbnail on
 * the IO dispatcher, writes it under filesDir, exposes it through a FileProvider uri and launches
 * an ACTION_SEND chooser on the main thread. The params saved by handleAction are read later by
 * share and download, so a share action must arrive first.
 */
package com.ralnotor.troposphere.shareactions

import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.cache.request
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.shareactions.databinding.ShareDialogSelectPhotoTypeBinding
import com.ralnotor.troposphere.utils.onIO
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.logging.downloadFile
import java.io.File
import org.jsonmap.JSONObject

@TroposphereController
class ShareActionsController(navManager: NavigationManager) : ModController<View, Mod>(navManager) {

    /**
     * Replaced on each "share" action; being lateinit, reading it before any such action throws.
     */
    private lateinit var params: JSONObject

    /**
     * Last options dialog shown; handlers dismiss it but it is never cleared to null.
     */
    private var dialog: Dialog? = null

    override fun handleAction(
        action: String,
        params: JSONObject,
        sessionTag: Any?,
        listener: NavigationManager.ActionRequestListener
    ) {
        // OK is returned as soon as the work is queued, before any dialog or chooser appears; any
        // other action gets NOT_FOUND.
        val response = if (action == "share") {
            this.params = params
            val url = params.optString("file_url", null)
            // Without file_url there is no choice to offer, so the plain url is shared directly.
            if (url == null) {
                share(params.optString("url"))
            }
            else {
                post {
                    showOptionsDialog(url)
                }
            }
            CacheResponse.OK
        } else {
            CacheResponse.NOT_FOUND
        }
        (listener as WebCache.AsyncRequestListener).setResponse(response)
    }

    private fun showOptionsDialog(url: String) {
        val binding = ShareDialogSelectPhotoTypeBinding.inflate(layoutInflater)
        binding.handler = this
        binding.url = url

        Dialog(this).apply {
            setContentView(binding.root)
            show()
        }.also { this.dialog = it }
    }

    fun openInExternalBrowser(url: String) {
        dialog?.dismiss()
        post {
            manager.urlFilter.openExternalUrl(url)
        }
    }

    fun share(text: String) {
        // Dialog dismissal and intent launch are posted to the main thread, while the thumbnail
        // download runs on IO.
        post {
            dialog?.dismiss()
        }
        onIO {
            val title: String? = params.optString("title", null)

            // A missing or failed thumbnail gives a null uri, so the share goes out as text only.
            val uri = getClipUri(params.optString("thumb", null))

            post {
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
                sharingIntent.putExtra(Intent.EXTRA_TITLE, title)
                sharingIntent.type = "text/plain"
                if (uri != null) {
                    sharingIntent.clipData = ClipData.newUri(contentResolver, null, uri)
                }
                // The read grant lets the receiving app open the FileProvider uri placed in
                // clipData.
                sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(Intent.createChooser(sharingIntent, mod.share))
            }
        }
    }

    private suspend fun getClipUri(thumbUrl: String?): Uri? {
        if (thumbUrl == null) {
            return null
        }
        val response = request(thumbUrl)

        return if (response.isError) {
            null
        }
        else {
            val thumbFile = getThumbnailFileFor(thumbUrl)
            // The name depends only on the extension, so a later share of "b.jpg" overwrites the
            // file written for "a.jpg".
            thumbFile.writeBytes(response.data)
            // The authority must match a FileProvider registered as the package name plus
            // ".fileprovider".
            FileProvider.getUriForFile(this, "$packageName.fileprovider", thumbFile)
        }
    }

    private fun getThumbnailFileFor(url: String) : File {
        val ext = MimeTypeMap.getFileExtensionFromUrl(url)
        val relative = "Documents/thumb.$ext"
        return File(filesDir, relative).also {
            it.parentFile?.mkdirs()
        }
    }

    fun download(url: String) {
        dialog?.dismiss()
        // The completion message appears from the callback, while "started" shows right after the
        // call returns.
        downloadFile(activity, url, params.optString("title", null), true) {
            manager.layoutManager.showHudMessage("Download complete.")
        }
        manager.layoutManager.showHudMessage("Download started...")
    }

}
