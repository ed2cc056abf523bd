/*
 * Sends a signed account-deletion request on an IO context. claim gathers the email, app short
 * name, optional session provider and device user ID, joins them with ".:." and signs them through
 * hash, then hands the server response to the listener. The signed values follow the order of the
 * query parameters named in the Signed-Query-Parameters header, with the device user ID, sent as
 * Principal, appended last.
 */
package com.ralnotor.troposphere.accountdeletion.network

import android.net.Uri
import com.ralnotor.troposphere.accountdeletion.AccountDeletionController
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.request
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.onIO
import com.ralnotor.troposphere.utils.setResponse
import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Claim with the deletion service data, collected from the environment and the config.
 */
fun AccountDeletionController.claim(listener: ActionRequestListener?) {
    onIO {
        // The email_address key wins and user_email is the fallback, so email is null only when
        // both keys are absent.
        val email = Environment.env.optString(
            "email_address",
            Environment.env.optString("user_email", null)
        )

        if (email == null) {
            listener.setResponse(CacheResponse.BAD_REQUEST)
            return@onIO
        }

        val appName = Config.getString("shortname") as String
        val provider = Environment.env.optString("session_provider", null)
        val proxyID = DeviceDataManager.getInstance().userId

        val message = StringBuilder()
        val fields = StringBuilder()

        message.append(email)
        fields.append("user_email")
        message.append(".:.").append(appName)
        fields.append(",").append("app_name")

        val uri = Uri.parse(mod.apiUrl).buildUpon()
            .appendQueryParameter("user_email", email)
            .appendQueryParameter("app_name", appName)

        // The provider is appended after app_name in message, fields and query alike, which keeps
        // the signature order matching the header.
        if (provider != null) {
            message.append(".:.").append(provider)
            fields.append(",").append("login_provider")
            uri.appendQueryParameter("login_provider", provider)
        }

        message.append(".:.").append(proxyID)

        val authorization = "HMAC " + hash(message.toString())

        val headers = mapOf(
            "Principal" to proxyID,
            "Signed-Query-Parameters" to fields.toString(),
            "Authorization" to authorization
        )

        val response =
            request(
                URL = uri.build().toString(),
                method = 1,
                headers = headers
            )

        logf("${response.statusCode} -> ${response.stringValue}")
        listener.setResponse(response)
    }
}

/**
 * HMAC-SHA256 of the message with the configured key, as a hex string.
 */
private fun AccountDeletionController.hash(message: String): String {
    val secretkey = SecretKeySpec(mod.hmacKey.toByteArray(Charsets.UTF_8), HMAC_ALGORITHM)
    val digester = Mac.getInstance(HMAC_ALGORITHM)
    digester.init(secretkey)

    return bin2hex(digester.doFinal(message.toByteArray(Charsets.UTF_8)))
}


private const val HMAC_ALGORITHM = "HmacSHA256"

/**
 * Pads with zeros to two hex digits per byte, since BigInteger drops leading zero bytes; a 32-byte
 * SHA-256 MAC gives 64 characters.
 */
private fun bin2hex(data: ByteArray): String = String.format("%0" + data.size * 2 + "x", BigInteger(1, data))
