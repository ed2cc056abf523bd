/*
 * Holds the login error title, which defaults to "Login error" when not configured.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {
    @ConfigString(path = "lang.error.login_error", isOptional = true, defaultValue = "Login error")
    lateinit var loginError: String
}
