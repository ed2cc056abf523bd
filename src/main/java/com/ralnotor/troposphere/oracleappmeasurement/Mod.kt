/*
 * Holds the module's configuration, with each field filled from the config path named in its
 * annotation. OracleAppMeasurementController reads these fields, and it uses analyticsKey as the
 * prefix for every metadata lookup.
 */
package com.ralnotor.troposphere.oracleappmeasurement

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Model object for the module config
 */
class Mod {
    /**
     * With the default, metadata lookups use paths such as "firebase.analytics.props".
     */
    @ConfigString(defaultValue = "firebase", path = "analytics_key")
    lateinit var analyticsKey: String

    @ConfigArray(path = "endpoint")
    lateinit var endpoint: JSONArray

    @ConfigString(path = "app_tag_id")
    lateinit var appTagId: String

    @ConfigJSON(path = "app_messages")
    lateinit var appMessages: JSONObject
}
