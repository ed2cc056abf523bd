/*
 * Defines DEBUG_MODE, a custom SDK setting that the controller stores in its data container. Each
 * constant carries a key name, a description, a default and a ConfigValidator. The
 * IORAConfigSetting methods return these stored values or pass isValid on to the validator.
 */
package com.ralnotor.troposphere.oracleappmeasurement

import android.content.Context
import com.oracle.cx.mobilesdk.contracts.IORAConfigSetting

// Custom Oracle SDK config setting for debug mode
enum class OracleConfig private constructor(
    private val keyName: String,
    private val keyDescription: String,
    private val defaultValue: String,
    private val configValidator: ConfigValidator
) : IORAConfigSetting {

    DEBUG_MODE("key_debug_mode", "Debug Mode", "false", object : ConfigValidator {
        override fun isValid(value: String): Boolean {
            return try {
                value.toBoolean()
                true
            } catch (e: Exception) {
                false
            }

        }
    });

    override fun isValid(value: String): Boolean {
        return configValidator.isValid(value)
    }

    /**
     * The same default is returned whatever context is passed, including null.
     */
    override fun getDefault(context: Context?): String {
        return defaultValue
    }

    override fun keyDescription(): String {
        return keyDescription
    }

    override fun keyName(): String {
        return keyName
    }

}
