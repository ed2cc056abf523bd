package com.ralnotor.troposphere.utils

import android.content.SharedPreferences
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache.AsyncRequestListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.jsonmap.JSONObject

/** Answers the listener (if any) with the response: requestFinished, or requestFailed for an error status. */
fun setResponse(listener: AsyncRequestListener?, response: CacheResponse) = response.notifyListener(listener)

@JvmName("answer")
fun AsyncRequestListener?.setResponse(response: CacheResponse) = setResponse(this, response)

/** Answers the listener with a JSON text. */
fun AsyncRequestListener?.setResponse(json: String) = setResponse(this, CacheResponse.jsonResponse(json))

/** Reports the response to the listener (if any) as a failure. */
fun setError(listener: AsyncRequestListener?, response: CacheResponse) {
    listener?.processResponse(response)
    listener?.requestFailed(response)
}

/** Reports a failure with that message as its body and that status. */
fun setError(listener: AsyncRequestListener?, message: String?, status: Int) =
    setError(listener, CacheResponse(null, message?.toByteArray(), status))

@JvmName("fail")
fun AsyncRequestListener?.setError(response: CacheResponse) = setError(this, response)

/** Reports a failure with that message as its body, status 400. */
fun AsyncRequestListener?.setError(message: String?) = setError(this, message, 400)

private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs the block on a worker thread. */
fun onIO(block: suspend CoroutineScope.() -> Unit): Job = io.launch(block = block)

/** A JSON object of the pairs. */
fun json(vararg pairs: Pair<String, Any?>) = JSONObject(pairs.toMap())

/** The object at the dotted path, made (with the objects on the way) where missing. */
fun JSONObject.getOrCreate(path: String): JSONObject =
    path.split('.').fold(this) { node, key -> node.optJSONObject(key) ?: JSONObject().also { node[key] = it } }

/** The JSON object stored as text under key, or null. */
fun SharedPreferences.getJSONObject(key: String): JSONObject? = getString(key, null)?.let { JSONObject(it) }
