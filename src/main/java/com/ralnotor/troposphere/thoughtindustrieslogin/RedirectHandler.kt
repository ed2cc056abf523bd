/*
 * Watches page loads in the login WebView and completes sign-in when a URL's fragment starts with
 * SuccessfulLogin or SuccessfulRegistration. SubscriberId is read from that fragment and used to
 * fetch the user's details. On success, view caches are invalidated and the controller is told of
 * the login, with a notification name picked from the fragment's prefix. A missing id or an empty
 * result clears the modal and shows an alert titled with the configured error text.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.app.AlertDialog
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralnotor.troposphere.utils.Utils

class RedirectHandler(private val controller: ThoughtIndustriesLoginController): WebViewClient() {

    @Deprecated("deprecated")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Utils.getFragment(url)?.let {
            if (it.isSupported()) {
                getUserData(it)
                // Returning true stops the WebView from loading the redirect itself; every other
                // URL falls through to the default handling.
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun String?.isSupported(): Boolean {
        if (this == null) return false
        return startsWith("SuccessfulLogin") || startsWith("SuccessfulRegistration")
    }

    private fun getUserData(fragment: String) {
        val params = Utils.parseParameters(fragment)

        // retrieving userID
        val subscriberId = params["SubscriberId"] as String?

        if (subscriberId == null) {
            showLoginError()
            return
        }

        getUserDetails(subscriberId, controller.mod) { userData ->
            if(userData != null) {
                controller.manager.handleUrl(Utils.createActionUrl("navigationmanager", "invalidate_view_caches"))
                controller.onLoginSuccessful(userData, getNotificationMessage(fragment))
            } else {
                showLoginError()
            }
        }
    }

    private fun showLoginError() {
        controller.manager.layoutManager.clearModal()
        AlertDialog.Builder(controller)
            .setTitle(controller.mod.lang.loginError)
            .setNeutralButton("Ok") { di, _ -> di.dismiss() }
            .create().show()
    }

    private fun getNotificationMessage(fragment: String): String {
        return if (fragment.startsWith("SuccessfulLogin")) "thought_industries.login" else "thought_industries.registration"
    }
}
