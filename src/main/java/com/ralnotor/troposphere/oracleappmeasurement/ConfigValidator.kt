/*
 * Contract for checking a raw configuration string before it is accepted.
 */
package com.ralnotor.troposphere.oracleappmeasurement

interface ConfigValidator {
    fun isValid(value: String): Boolean
}
