package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.json
import com.ralnotor.troposphere.utils.setResponse

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/** A rule that a course of the courses list meets or not. */
fun interface Condition {
    fun isValid(course: JSONObject): Boolean
}

/**
 * Answers {"CMEs": [...]}: the courses of the list that meet every condition the params ask for:
 * started (an array of ids: those courses) and bookmarked (true: the bookmarked courses).
 */
fun filter(coursesListUrl: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
    val conditions = ArrayList<Condition>()
    params.optJSONArray("started")?.let { conditions.add(StartedCondition(it)) }
    if (params.optBoolean("bookmarked")) {
        conditions.add(Condition { bookmarks().contains(it["Id"]) })
    }
    getCourses(coursesListUrl, sessionTag, listener) { list ->
        val found = list.toJSONList().filter { course -> conditions.all { it.isValid(course) } }
        setResponse(listener, CacheResponse.jsonResponse(json("CMEs" to JSONArray(found))))
    }
}
