package com.ralnotor.troposphere.cache

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The callers' number of the POST method (GET is 0). */
private const val POST = 1

/**
 * Fetches URL (a POST without a body for method POST) with the headers; the answer, also for an
 * error status or a failed connection.
 */
suspend fun request(URL: String, method: Int = 0, headers: Map<String, String> = emptyMap()): CacheResponse =
    suspendCancellableCoroutine { continuation ->
        val listener = object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) = continuation.resume(response)
            override fun requestFailed(response: CacheResponse) = continuation.resume(response)
        }
        val request = CacheRequest(URL, listener, if (method == POST) ByteArray(0) else null, null)
        headers.forEach { (name, value) -> request.addRequestHeader(name, value) }
        continuation.invokeOnCancellation { request.cancel() }
        request.execute()
    }
