/*
 * Keeps one shared copy of the courses list downloaded from a URL, so repeated calls reuse it
 * instead of downloading again. Callers that arrive while a download is pending are queued with
 * their callbacks and listeners, and all are answered together. On success the "CMEs" array is
 * taken from the response, user data is refreshed, and only then is the list stored and delivered.
 * On failure every queued listener gets the error, and the queues and pending request are reset,
 * as they are on cancel. Setting courses to null forces the next call to download again.
 */
package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.setError
import com.ralnotor.troposphere.utils.Utils

import java.util.ArrayList

import org.jsonmap.JSONArray

/**
 * Null until a download and the user-data refresh after it both complete, and again after
 * invalidation.
 */
var courses: JSONArray? = null
private var request: CacheRequest? = null
private val callbacks: ArrayList<(JSONArray) -> Unit> = ArrayList()
private val listeners: ArrayList<NavigationManager.ActionRequestListener?> = ArrayList()

fun getCourses(coursesListUrl: String,
               tag: Any?,
               listener: NavigationManager.ActionRequestListener?,
               callback: (JSONArray) -> Unit
) {
    // A cached list answers at once, and neither the callback nor the listener is queued.
    if (courses != null) {
        callback(courses as JSONArray)
        return
    }
    callbacks.add(callback)
    listeners.add(listener)
    // Only start a new download when no request is pending
    val sent = request?.isDelivered ?: true

    if(sent) {
        request = CacheRequest(coursesListUrl,
            object : WebCache.AsyncRequestAdapter() {
                override fun requestFailed(response: CacheResponse) {
                    for (l in listeners) {
                        // On failure only the listeners hear about it, and the queued callbacks
                        // are dropped without being called.
                        setError(l, response)
                    }
                    clear()
                }

                override fun requestFinished(response: CacheResponse) {
                    val json = response.jsonResources
                    val clist = json.getJSONArray("CMEs")
                    // The list is published only once the user-data request returns, whether it
                    // succeeded or failed, so callbacks run after that refresh.
                    refreshUserData(tag) {
                        courses = clist
                        for (callback in callbacks) {
                            callback.invoke(clist)
                        }
                        clear()
                    }
                }

                override fun onCancel() {
                    clear()
                }
            })
        request?.tag = tag
        request?.execute()
    }
}

/**
 * Runs the callback when the user-data request finishes or fails, ignoring the response body
 * either way.
 */
fun refreshUserData(tag: Any?, callback: () -> Unit) {
    val url = Utils.createActionUrl("thoughtindustrieslogin", "get_user_data")
    CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
        override fun requestFinished(response: CacheResponse) {
            callback.invoke()
        }
        override fun requestFailed(response: CacheResponse?) {
            callback.invoke()
        }
    }).apply {
        this.tag = tag
        execute()
    }
}

private fun clear() {
    request = null
    callbacks.clear()
    listeners.clear()
}
