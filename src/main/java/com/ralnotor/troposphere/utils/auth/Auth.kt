/*
 * Rebuilds a compact three-part token from a detached signature and a response body, and turns
 * Base64 text into an RSA public key.
 */
package com.ralnotor.troposphere.utils.auth

import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.utils.iab.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets

/**
 * Expects Base64 of an X.509-encoded RSA key; generatePublic throws on malformed input.
 */
fun String.toPublicKey(): PublicKey {
    val key = Base64.decode(this)
    val keySpec = X509EncodedKeySpec(key)
    val keyFace = KeyFactory.getInstance("RSA")
    return keyFace.generatePublic(keySpec)
}

fun CacheResponse.createTokenFromDetached(): String {
    // Each !! throws if the header or body is absent.
    return createTokenFromDetached(this.getHeader("jws-signature")!!, this.getStringValue()!!)
}

fun createTokenFromDetached(detached: String, body: String): String {
    val tokenId = detached.split(".")
    // "a.b.c" passes, "a.b" is rejected.
    if (tokenId.size != 3) {
        throw IllegalArgumentException("Illegal token")
    }

    val encodedBody = Base64.encodeWebSafe(body.toByteArray(Charsets.UTF_8), false)
    // The header and signature parts are kept as received; only the middle part comes from the
    // body.
    return "${tokenId[0]}.${encodedBody}.${tokenId[2]}"
}
