/*
 * Shows Thought Industries course, dashboard and overview content in an HTML web view. For a
 * logged-in user it asks a generator URL for a JWT, passing the user id and a return page chosen
 * by mime type, then loads the access URL carrying that token. A logged-out user instead gets a
 * login-prompt template, which is rendered and loaded from the cache response. Actions filter the
 * shared courses list or edit bookmarks stored in prefs, and a navigation notification clears the
 * shared courses cache.
 */
package com.ralnotor.troposphere.thoughtindustries

import android.net.Uri

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.HtmlView

import org.jsonmap.JSONObject

@TroposphereController(mimeTypes = arrayOf(
    "application/x-troposphere-thought-industries-course+json",
    "application/x-troposphere-thought-industries-dashboard+json",
    "application/x-troposphere-thought-industries-overview+json"
))
class ThoughtIndustriesController(navigationManager: NavigationManager) :
    ModController<HtmlView, Mod>(navigationManager) {
    override fun init() {
        initBookmarks(prefs())
    }

    override fun createView() {
        view = inflate(R.layout.ti_view)
        view.settings.allowFileAccess = true
        view.settings.allowFileAccessFromFileURLs = true
        view.setWebChromeClient(FileChooserClient(activity))
        // Installs the custom client, which decides which links leave the view and serves cached
        // files and fonts.
        view.forceWebViewClient(ThoughtIndustriesWebViewClient(this))
    }

    override fun handleResources() {
        // Login state is read from the shared environment each time resources are handled, so it
        // reflects the current session.
        if (Environment.env.optBoolean("is_logged_in")) {
            getToken()
        } else {
            addAsynchronousRequest(mod.loginPromptTemplateUrl, "prompt")
            downloadAdditionalResources()
        }
    }

    // Fetches a JWT and then loads the access URL built from it
    private fun getToken() {
        val url = buildJwtGeneratorUrl()
        val request = CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
            override fun requestFailed(response: CacheResponse?) {
                this@ThoughtIndustriesController.requestFailed(response)
            }

            override fun requestFinished(response: CacheResponse) {
                // The generator's response body is the raw token string, and it is placed
                // unchanged into the access URL's "jwt" query parameter.
                val accessUrl = buildJwtAccessUrl(response.value as String)
                this@ThoughtIndustriesController.view.loadUrl(accessUrl)
            }
        })
        request.tag = TAG
        request.execute()
    }

    private fun buildJwtGeneratorUrl(): String {
        return Uri.parse(mod.jwtGeneratorUrl)
            .buildUpon()
            .appendQueryParameter("subscriberHashId", userId())
            .appendQueryParameter("returnTo", getReturnTo())
            .build()
            .toString()
    }

    private fun userId(): String? {
        return Environment.env.searchString("ti_login.user.haymarket_id")
    }

    /**
     * Course and overview pages return to their base URL plus the resource's slug_id as a path
     * segment, for example a slug_id of "intro" gives courseUrl + "/intro". Every other mime type,
     * including the dashboard, returns to dashboardUrl.
     */
    private fun getReturnTo(): String {
        val mimeType = mimeType
        return if (mimeType == "application/x-troposphere-thought-industries-course+json") {
            Uri.parse(mod.courseUrl)
                .buildUpon()
                .appendPath(mResources.getString("slug_id"))
                .build()
                .toString()
        } else if (mimeType == "application/x-troposphere-thought-industries-overview+json") {
            Uri.parse(mod.overviewUrl)
                .buildUpon()
                .appendPath(mResources.getString("slug_id"))
                .build()
                .toString()
        } else {
            mod.dashboardUrl
        }
    }

    private fun buildJwtAccessUrl(token: String): String {
        return Uri.parse(mod.jwtAccessUrl)
            .buildUpon()
            .appendQueryParameter("jwt", token)
            .build()
            .toString()
    }

    override fun resourceDownloaded(response: CacheResponse) {
        // The response location is used as the base URL, so relative links in the rendered
        // template resolve against where it was fetched from.
        val html = renderTemplate(response.value as String)
        view.loadDataWithBaseUrl(response.location, html)
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?,
                              listener: NavigationManager.ActionRequestListener?) {
        // Bookmark actions reply OK right after updating prefs, and any action not listed here is
        // answered with NOT_FOUND.
        when (action) {
            "filter" -> filter(mod.coursesListUrl, params, sessionTag, listener)
            "add_bookmark" -> {
                addBookmark(prefs(), params.getString("id"))
                setResponse(listener, CacheResponse.OK)
            }
            "delete_bookmark" -> {
                deleteBookmark(prefs(), params.getString("id"))
                setResponse(listener, CacheResponse.OK)
            }
            else -> setResponse(listener, CacheResponse.NOT_FOUND)
        }
    }

    @NotificationMethod("navigation.before_jump")
    fun invalidateCourses() {
        // Clearing the shared list makes the next getCourses call download it again.
        courses = null
    }

    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        // The null check and reset let this run more than once without destroying the same view
        // twice.
        if (view != null) {
            destroyView(view)
            view = null
        }
    }
}
