/*
 * Carries out one photo request for a PhotoController. It creates a temporary JPG file, then uses
 * the controller's activity to launch either a camera app, which writes to that file through a
 * FileProvider URI, or a gallery picker, registering itself for both result codes.
 * onActivityResult unregisters, settles on the final file, scales it when PhotoScaler reports it
 * too big for mMaxSize, and answers the listener once. The answer is either JSON with the file URI
 * or a bare status.
 */
package com.ralnotor.troposphere.photo

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.interfaces.ActivityResultHandler
import com.ralnotor.troposphere.utils.IOUtil
import com.ralnotor.troposphere.utils.Utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.jsonmap.JSONObject

/**
 * Wrapping the controller as a ContextWrapper lets this instance serve as the Context for IOUtil
 * and FileProvider, and gives it packageName and packageManager.
 */
class PhotoHandler(private val mPhotoController: PhotoController, private val mActionRequestListener: ActionRequestListener?) :
    ContextWrapper(mPhotoController), ActivityResultHandler {

    /**
     * The file reported to the caller. It starts as the temp file and can be replaced by a path
     * from the camera's result or by the scaled file.
     */
    private var mPhotoFile: File? = null
    /**
     * The size limit passed to PhotoScaler, stored here so it is still available when the activity
     * result arrives.
     */
    private var mMaxSize = 0

    fun takePhoto(maxSize: Int, parentDir: String?) {
        mMaxSize = maxSize
        try {
            // If creating the temp file throws IOException, the answer is 500 and no app is
            // launched.
            mPhotoFile = IOUtil.createTempFile(this, parentDir, "PHOTO", "JPG")
            launchCameraApp()
        } catch (e: IOException) {
            sendError(HTTP_UNKNOWN_ERROR_CODE)
        }
    }

    fun selectPhoto(maxSize: Int, parentDir: String?) {
        mMaxSize = maxSize
        try {
            mPhotoFile = IOUtil.createTempFile(this, parentDir, "PHOTO", "JPG")
            selectPhotoFromGallery()
        } catch (e: IOException) {
            sendError(HTTP_UNKNOWN_ERROR_CODE)
        }
    }

    private fun selectPhotoFromGallery() {
        // Both codes are registered here, and onActivityResult clears both, whichever one fires.
        registerResultHandlers()
        val intent = Intent(Intent.ACTION_PICK).setType("image/*")
        mPhotoController.activity.startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO)
    }

    private fun sendError(statusCode: Int) {
        val response = CacheResponse(statusCode)
        Utils.notifyAsyncListener(mActionRequestListener, response)
    }

    private fun registerResultHandlers() {
        mPhotoController.activity.addActivityResultHandler(REQUEST_CODE_TAKE_PHOTO, this)
        mPhotoController.activity.addActivityResultHandler(REQUEST_CODE_SELECT_PHOTO, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Unregistering comes first, so the handler is detached whichever branch answers.
        unregisterResultHandlers()
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_TAKE_PHOTO -> {
                    // The camera has already written to mPhotoFile through EXTRA_OUTPUT. This only
                    // switches files when the result intent carries a URI with a path.
                    updatePhotoFile(data)
                }
                REQUEST_CODE_SELECT_PHOTO -> {
                    if (data == null) {
                        sendError(HTTP_NO_CONTENT)
                        return
                    } else {
                        val selectedPhoto = data.data
                        if (selectedPhoto == null) {
                            sendError(HTTP_NO_CONTENT)
                            return
                        } else {
                            // Content that can't be opened or copied is answered 500.
                            val inputStream = try {
                                mPhotoController.contentResolver.openInputStream(selectedPhoto)
                            } catch (e: IOException) {
                                null
                            }
                            if (inputStream == null) {
                                sendError(HTTP_UNKNOWN_ERROR_CODE)
                                return
                            } else {
                                try {
                                    // The picked content is copied into the temp file. use closes
                                    // both streams even if the copy throws.
                                    inputStream.use { input -> FileOutputStream(mPhotoFile).use { input.copyTo(it) } }
                                } catch (e: IOException) {
                                    sendError(HTTP_UNKNOWN_ERROR_CODE)
                                    return
                                }
                            }
                        }
                    }
                }
            }
            tryToScalePhoto()
        } else {
            // Any result other than RESULT_OK, such as the user backing out, answers 204.
            sendError(HTTP_NO_CONTENT)
        }
    }

    private fun updatePhotoFile(data: Intent?) {
        if (data != null) {
            val uri = data.data
            if (uri != null) {
                val path = uri.path
                if (path != null) {
                    // The URI's path is taken as a filesystem path as it stands; a path of
                    // /a/b.jpg becomes File("/a/b.jpg").
                    mPhotoFile = File(path)
                }
            }
        }
    }

    private fun tryToScalePhoto() {
        if (PhotoScaler.isPhotoTooBig(mPhotoFile, mMaxSize)) {
            mPhotoFile = PhotoScaler(mPhotoController).scalePhoto(mPhotoFile, mMaxSize)
            // A null from scalePhoto answers 500 instead of sending a missing file.
            if (mPhotoFile == null) {
                sendError(HTTP_UNKNOWN_ERROR_CODE)
                return
            }
        }
        sendContent()
    }

    private fun sendContent() {
        val obj = JSONObject("photo_path", Uri.fromFile(mPhotoFile))
        val response = CacheResponse("photo", obj.bytes, 200)
        Utils.notifyAsyncListener(mActionRequestListener, response)
    }

    private fun unregisterResultHandlers() {
        mPhotoController.activity.clearResultHandler(REQUEST_CODE_TAKE_PHOTO)
        mPhotoController.activity.clearResultHandler(REQUEST_CODE_SELECT_PHOTO)
    }

    private fun launchCameraApp() {
        val intent = createCameraAppIntent()
        // When no camera app resolves, nothing is registered and status 403 is sent.
        if (hasCameraApp(intent)) {
            registerResultHandlers()
            mPhotoController.activity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
        } else {
            sendError(403)
        }
    }

    private fun createCameraAppIntent(): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName + ".fileprovider", mPhotoFile!!))
    }

    private fun hasCameraApp(cameraIntent: Intent): Boolean {
        return cameraIntent.resolveActivity(packageManager) != null
    }

    companion object {
        private const val HTTP_NO_CONTENT = 204
        private const val HTTP_UNKNOWN_ERROR_CODE = 500
        private const val REQUEST_CODE_SELECT_PHOTO = 103
        private const val REQUEST_CODE_TAKE_PHOTO = 102
    }
}
