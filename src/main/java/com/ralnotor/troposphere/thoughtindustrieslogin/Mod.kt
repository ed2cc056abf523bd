/*
 * Login module settings, each filled from the config path named in its annotation, with the nested
 * Lang strings bound as one struct. RedirectHandler reads lang and mod, and SharedLogin uses type
 * as the account type for every AccountManager lookup.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl

class Mod {

    @ConfigString(path = "app_group_id")
    lateinit var type: String

    @ConfigUrl(path = "account_url")
    lateinit var accountUrl: String

    @ConfigUrl(path = "login_prompt_template_url")
    lateinit var loginPromptTemplateUrl: String

    @ConfigString(path = "login_url")
    lateinit var loginUrl: String

    @ConfigString(path = "registration_url")
    lateinit var registrationUrl: String

    @ConfigString(path = "user_data_url")
    lateinit var userDataUrl: String

    @ConfigString(path = "env_login_url")
    lateinit var envLoginUrl: String

    @ConfigStruct
    lateinit var lang: Lang
}
