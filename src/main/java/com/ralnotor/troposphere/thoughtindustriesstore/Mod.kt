/*
 * Store configuration read from config: optional URLs for products and orders, API client
 * credentials, and the bundle and course prefixes, plus a nested block of messages.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct

class Mod {

    @ConfigString(isOptional = true, path = "products_url")
    lateinit var productsUrl: String

    @ConfigString(isOptional = true, path = "order_ws_url")
    lateinit var orderWsUrl: String

    @ConfigString(isOptional = true, path = "hm_api_client_id")
    lateinit var hmApiClientId: String

    @ConfigString(isOptional = true, path = "hm_api_secret")
    lateinit var hmApiSecret: String

    @ConfigString(isOptional = true, path = "bundle_prefix")
    lateinit var bundlePrefix: String

    @ConfigString(isOptional = true, path = "course_prefix")
    lateinit var coursePrefix: String

    /**
     * Filled as a nested structure, not as a single string.
     */
    @ConfigStruct
    lateinit var lang: Lang
}
