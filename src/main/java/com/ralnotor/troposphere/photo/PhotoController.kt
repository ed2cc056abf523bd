/*
 * Runs two photo actions on the device. "take_photo" lets the user pick a camera or gallery
 * source, or goes straight to whichever one resolves, and then hands the rest to a new
 * PhotoHandler. "store_photo" decodes a JPEG data string into a Bitmap and inserts it into the
 * media store. If write-storage permission is missing, the bitmap and listener are held in two
 * fields until onRequestPermissionsResult either saves the bitmap or answers BAD_REQUEST.
 */
package com.ralnotor.troposphere.photo

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import android.view.View

import androidx.core.app.ActivityCompat

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.interfaces.PermissionHandler
import com.ralnotor.troposphere.photo.databinding.PhotoDialogSelectPhotoSourceBinding
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse

import org.jsonmap.JSONObject

/**
 * <p>
 * The PhotoController provides access to native operations for getting photos
 * from the user. This class references a photo_dialog_select_photo_source layout
 * and displays a dialog that asks users either to select a photo from the phone's
 * gallery or take a new photo. It also stores base64 encoded photos in the gallery.
 * </p>
 */
@TroposphereController
class PhotoController(navigationManager: NavigationManager) : BaseController<View?>(navigationManager),
    PermissionHandler {
    /**
     * Set only by storePhoto when checkPermission returns false, and read back in
     * onRequestPermissionsResult to finish that same request.
     */
    private var mActionListener: ActionRequestListener? = null
    /**
     * The bitmap that is already decoded and waiting for the permission answer.
     */
    private var mBitmapToSave: Bitmap? = null

    /**
     * Handles the take_photo and store_photo actions.
     * 
     * @param action request
     * @param params parameters of the request
     * @param listener listener to call when the action finish
     */
    override fun handleAction(
        action: String,
        params: JSONObject,
        sessionTag: Any?,
        listener: ActionRequestListener?
    ) {
        // Only take_photo goes through post, because it may build a Dialog. store_photo runs
        // inside this call, and any other action name is answered NOT_FOUND.
        if ("take_photo" == action) {
            post { showOptionsDialog(params, listener) }
        } else if ("store_photo" == action) {
            storePhoto(params, listener)
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND)
        }
    }

    private fun showOptionsDialog(params: JSONObject, listener: ActionRequestListener?) {
        // When both sources resolve, the user chooses. Each button starts its flow with the same
        // params and listener, then closes the dialog.
        if (isCameraSupported && isGallerySupported) {
            val dialog = Dialog(this)
            val binding = PhotoDialogSelectPhotoSourceBinding.inflate(layoutInflater)
            binding.takePhoto.setOnClickListener {
                takePhoto(params, listener)
                dialog.dismiss()
            }
            binding.chooseImage.setOnClickListener {
                selectPhoto(params, listener)
                dialog.dismiss()
            }
            dialog.setContentView(binding.root)
            dialog.show()
            // Cancelling the dialog answers 204 and gives no photo. Tapping a button dismisses the
            // dialog rather than cancelling it, so the button's own flow answers instead.
            dialog.setOnCancelListener { setResponse(listener, CacheResponse(204)) }
            dialog.show()
        } else if (isCameraSupported) {
            takePhoto(params, listener)
        } else if (isGallerySupported) {
            selectPhoto(params, listener)
        } else {
            // With neither app on the device there is no photo to take: NOT_FOUND.
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND)
        }
    }

    /**
     * Asks the package manager on every read whether any activity accepts an image pick; the
     * answer is not cached.
     */
    private val isGallerySupported: Boolean
        get() = Intent(Intent.ACTION_PICK)
            .setType("image/*")
            .resolveActivity(packageManager) != null

    private val isCameraSupported: Boolean
        get() = Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null

    private fun takePhoto(params: JSONObject, listener: ActionRequestListener?) {
        // optInt gives 0 when max_size is absent. A missing photo_dir becomes null, which
        // IOUtil.createTempFile receives as the parent directory.
        val maxSize = params.optInt("max_size")
        val photoDir = params.optString("photo_dir", null)
        // A new handler is made for each request, so its file and size state never mix with
        // another request.
        PhotoHandler(this, listener).takePhoto(maxSize, photoDir)
    }

    private fun selectPhoto(params: JSONObject, listener: ActionRequestListener?) {
        val maxSize = params.optInt("max_size")
        val photoDir = params.optString("photo_dir", null)
        PhotoHandler(this, listener).selectPhoto(maxSize, photoDir)
    }

    private fun storePhoto(params: JSONObject, listener: ActionRequestListener?) {
        // Exceptions from getBitmap, whether from a missing prefix or bytes that are not an image,
        // propagate out of handleAction.
        val base64 = params.getString("base64")!!
        val bitmap = getBitmap(base64)
        // The bitmap is decoded before the permission check, so the pending state holds a ready
        // bitmap.
        if (checkPermission()) {
            saveBitmap(bitmap, listener)
        } else {
            mActionListener = listener
            mBitmapToSave = bitmap
        }
    }

    private fun saveBitmap(bitmap: Bitmap?, listener: ActionRequestListener?) {
        // insertImage returns the new entry's URI string, or null on failure. The title is the
        // configured "shortname" and there is no description.
        if (MediaStore.Images.Media.insertImage(contentResolver, bitmap, Config.getString("shortname"), null) != null) {
            Utils.notifyAsyncListener(listener, CacheResponse.OK)
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.BAD_REQUEST)
        }
    }

    private fun getBitmap(base64: String): Bitmap {
        // The prefix "data:image/jpeg;base64" is 22 characters long, so substring(22) passes
        // everything after it to Base64.decode.
        if (!base64.startsWith(BASE_64_PREFIX)) {
            throw IllegalArgumentException()
        }
        val decoded = base64.substring(BASE_64_PREFIX.length)
        val bytes = Base64.decode(decoded.toByteArray(), Base64.DEFAULT)
        // !! turns a null result from BitmapFactory, meaning the bytes did not decode, into an
        // exception.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!
    }

    private fun checkPermission(): Boolean {
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            return true
        }
        // The handler is registered under code 19 before the request is made, so the activity can
        // send the result back to this controller.
        activity.addPermissionHandler(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, this)
        val permissions = arrayOf<String?>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.requestPermissions(activity, permissions, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only the first result is read, because a single permission was requested. An empty array
        // counts as denied.
        if (isPermissionGranted(grantResults)) {
            saveBitmap(mBitmapToSave, mActionListener)
        } else {
            Utils.notifyAsyncListener(mActionListener, CacheResponse.BAD_REQUEST)
        }
    }

    private fun isPermissionGranted(grantResults: IntArray): Boolean {
        return grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val BASE_64_PREFIX = "data:image/jpeg;base64"
        private const val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 19
    }
}
