package com.ralnotor.troposphere.utils.logging

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.cache.request
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.onIO
import java.io.File

/**
 * Downloads url into the app's Downloads folder, under the URL's file name, then runs onComplete
 * on the main thread. With notify, the file is also listed among the system's downloads, under the
 * title, with a notification. A failed download is logged.
 */
fun downloadFile(context: Context, url: String, title: String?, notify: Boolean, onComplete: () -> Unit) {
    onIO {
        val response = request(url)
        val data = response.data
        if (response.isError || data == null) {
            TropoLogger.w("Download", "%s failed: %d", url, response.statusCode)
            return@onIO
        }
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "Download")
        folder.mkdirs()
        val name = Utils.getLastPathComponent(url, false)
        val file = File(folder, name)
        file.writeBytes(data)
        if (notify) {
            val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloads.addCompletedDownload(title ?: name, url, false, response.contentType ?: "application/octet-stream",
                file.path, file.length(), true)
        }
        TroposphereActivity.handler.post(onComplete)
    }
}
