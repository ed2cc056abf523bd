package com.ralnotor.troposphere.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralnotor.troposphere.utils.IOUtil
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/** Scales photo files down to a maximum width and height, into new JPEG files. */
class PhotoScaler(private val context: Context) {

    /**
     * The photo scaled to fit maxSize (tried at 1, 0.75 and 0.5 of it while memory runs out), the
     * file itself when it fits, or null when it can't be scaled.
     */
    fun scalePhoto(source: File?, maxSize: Int): File? {
        if (source == null || !isPhotoTooBig(source, maxSize)) {
            return source
        }
        for (factor in floatArrayOf(1f, 0.75f, 0.5f)) {
            try {
                return scaleImage(source, maxSize * factor)
            } catch (e: OutOfMemoryError) {
                // the next, smaller target
            }
        }
        return null
    }

    private fun scaleImage(source: File, maxSize: Float): File? = try {
        val bounds = decodeBounds(source)
        // The longer side fits maxSize: the decoder samples down by the whole part of the ratio,
        // createScaledBitmap brings it to the exact size.
        val scale = max(bounds.outWidth / maxSize, bounds.outHeight / maxSize)
        val options = BitmapFactory.Options().apply { inSampleSize = scale.toInt() }
        val bitmap = BitmapFactory.decodeFile(source.path, options)
        val scaled = Bitmap.createScaledBitmap(bitmap, (bounds.outWidth / scale).toInt(), (bounds.outHeight / scale).toInt(), true)
        IOUtil.createTempFile(context, "photos", "PHOTO_SCALED", "JPG").also { file ->
            FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        /** Whether the photo is wider or higher than maxSize; a maxSize of 0 or less is no limit. */
        @JvmStatic
        fun isPhotoTooBig(file: File?, maxSize: Int): Boolean {
            if (file == null || maxSize <= 0) {
                return false
            }
            val bounds = decodeBounds(file)
            return bounds.outWidth > maxSize || bounds.outHeight > maxSize
        }

        private fun decodeBounds(file: File) = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.path, this)
        }
    }
}
