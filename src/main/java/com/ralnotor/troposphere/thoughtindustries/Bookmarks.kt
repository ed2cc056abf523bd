package com.ralnotor.troposphere.thoughtindustries

import android.content.SharedPreferences

import androidx.core.content.edit

import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.getOrCreate

import org.jsonmap.JSONArray

private const val BOOKMARKS = "bookmarks"

/** The bookmarked course ids, as the pages see them in env thought_industries.bookmarks. */
fun bookmarks(): JSONArray = Environment.env.searchJSONArray("thought_industries.$BOOKMARKS") ?: JSONArray()

/** Puts the course ids bookmarked in prefs into the environment. */
fun initBookmarks(prefs: SharedPreferences) {
    Environment.env.getOrCreate("thought_industries")[BOOKMARKS] = JSONArray(prefs.getStringSet(BOOKMARKS, emptySet())!!.sorted())
}

fun addBookmark(prefs: SharedPreferences, id: String) = editBookmarks(prefs) { it.add(id) }

fun deleteBookmark(prefs: SharedPreferences, id: String) = editBookmarks(prefs) { it.remove(id) }

private fun editBookmarks(prefs: SharedPreferences, change: (MutableSet<String>) -> Unit) {
    val ids = HashSet(prefs.getStringSet(BOOKMARKS, emptySet())!!)
    change(ids)
    prefs.edit { putStringSet(BOOKMARKS, ids) }
    initBookmarks(prefs)
}
