/*
 * Holds config-injected deletion settings; baseUrl must be set before apiUrl's first, cached read.
 */
package com.ralnotor.troposphere.accountdeletion

import com.ralnotor.troposphere.interfaces.ConfigString

class Mod {
    @ConfigString(path = "api_url")
    private lateinit var baseUrl: String

    @ConfigString(path = "hmac_key")
    lateinit var hmacKey: String

    val apiUrl: String by lazy {
        "$baseUrl/delete_request"
    }
}
