/*
 * Sends a web page's file input through the chooser intent from FileChooserParams and returns the
 * picked Uris to the web view through a result handler registered on the activity.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.ralnotor.troposphere.TroposphereActivity

private const val REQUEST_CODE_CHOOSE_FILE = 104

/** Lets the web view's file inputs take files picked with the app the system offers. */
class FileChooserClient(private val activity: TroposphereActivity) : WebChromeClient() {
    override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // The handler removes itself on its first result, so each chooser answers its callback
        // once.
        activity.addActivityResultHandler(REQUEST_CODE_CHOOSE_FILE) { _, resultCode, data ->
            activity.clearResultHandler(REQUEST_CODE_CHOOSE_FILE)
            callback.onReceiveValue(FileChooserParams.parseResult(resultCode, data))
        }
        activity.startActivityForResult(params.createIntent(), REQUEST_CODE_CHOOSE_FILE)
        // true tells WebView that the callback will be answered; parseResult gives null on cancel,
        // which still answers it.
        return true
    }
}
