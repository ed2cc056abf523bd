/*
 * Holds the configured error text for when no valid products exist.
 */
package com.ralnotor.troposphere.thoughtindustriesstore

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {

    @ConfigString(path = "lang.error.no_valid_products")
    lateinit var noValidProducts: String
}
