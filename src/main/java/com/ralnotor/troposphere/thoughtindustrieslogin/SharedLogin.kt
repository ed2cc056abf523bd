/*
 * Keeps the signed-in user's data as a JSON string in the user data of AccountManager accounts of
 * the configured type, and mirrors it into Environment, ad tags and device data. updateAccount
 * writes the JSON, or null on logout, to the accounts, and refreshEnvState then reads it back and
 * republishes it. Login and logout notifications are posted only when the is_logged_in flag
 * actually changes.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.SharedPreferences

import androidx.core.content.edit

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.getJSONObject
import com.ralnotor.troposphere.utils.getOrCreate

import org.jsonmap.JSONObject

class SharedLogin(private val controller: ThoughtIndustriesLoginController) {
    private val type: String
    private val accountManager: AccountManager

    init {
        type = controller.mod.type
        accountManager = AccountManager.get(BaseApp.getInstance())
        // Publishing at construction makes Environment reflect an account stored earlier. No
        // message is passed here, so a login found this way posts no notification.
        refreshEnvState(null)
    }

    /**
     * Copies user_data from older preferences into the account only when no account already holds
     * data, then clears the whole preferences file. When the key is absent it returns early and
     * leaves prefs untouched.
     */
    fun migrate(prefs: SharedPreferences) {
        val userData = prefs.getJSONObject("user_data") ?: return

        if (getUserData() == null) {
            updateAccount(userData, null)
        }
        prefs.edit {
            clear()
        }
    }

    fun updateAccount(
        userData: JSONObject? = null,
        loginNotificationMessage: String? = null,
    ) {
        // The account is found by the configured name and is created without a password if it is
        // missing.
        if (getAccount() == null) {
            accountManager.addAccountExplicitly(Account(Config.getString("name"), type), type, null)
        }
        // Writes to every account of the type, not only the named one, so a null value clears all
        // stored data.
        accountManager.getAccountsByType(type).forEach { account ->
            accountManager.setUserData(account, USER_DATA, userData?.toString())
        }
        refreshEnvState(loginNotificationMessage)
    }

    private fun getAccount(): Account? {
        val accounts = accountManager.getAccountsByType(type)
        val name = Config.getString("name")
        return accounts.find { it.name == name }
    }

    fun logout() {
        updateAccount()
    }

    internal fun refreshEnvState(loginNotificationMessage: String?) {
        val userData = getUserData()
        // The previous state comes from Environment, not from the account, so it must be read
        // before is_logged_in is overwritten below.
        val oldLoginState = Environment.env["is_logged_in"] == true
        val updatedLoginState = userData != null

        Environment.env.getOrCreate("ti_login").apply {
            put("user", userData)
        }
        Environment.env.apply {
            put("user_email", userData?.get("email"))
            put("email_address", userData?.get("email"))
            put("is_logged_in", userData != null)
        }

        updateAdTags(userData)
        updateDeviceData(userData)
        sendNotification(oldLoginState, updatedLoginState, loginNotificationMessage)
    }

    private fun sendNotification(
        oldLoginState: Boolean,
        updatedLoginState: Boolean,
        loginNotificationMessage: String?,
    ) {
        if (oldLoginState != updatedLoginState) {
            if (updatedLoginState) {
                loginNotificationMessage?.let {
                    NotificationCenter.postNotification(it)
                }
            } else {
                controller.processUrl(Utils.createActionUrl("navigationmanager", "invalidate_view_caches"))
                NotificationCenter.postNotification("thought_industries.logout")
            }
        }
    }

    private fun updateAdTags(userData: JSONObject?) {
        val tags = Environment.env.getOrCreate("google_ads.tags")
        if (userData == null) {
            tags.clear()
        } else {
            // Example: primary "a" and secondary "b" give ssp "a,b"; a secondary value alone gives
            // "b"; with neither, the tag is removed.
            var ssp = userData.searchString("specialties.primary")
            val secondarySsp = userData.searchString("specialties.secondary")
            if (secondarySsp != null) {
                ssp = if (ssp == null) secondarySsp else "$ssp,$secondarySsp"
            }
            tags.updateOrDelete("ssp", ssp)
            tags.updateOrDelete("spr", userData["profession"])
        }
    }

    private fun JSONObject.updateOrDelete(key: String, value: Any?) {
        if (value == null) {
            remove(key)
        } else {
            put(key, value)
        }
    }

    private fun updateDeviceData(userData: JSONObject?) {
        val data = Utils.json(
            "email",        userData?.get("email"),
            "spr",          userData?.get("profession"),
            "ssp1",         userData?.searchString("specialties.primary"),
            "ssp2",         userData?.searchString("specialties.secondary"),
            "haymarket_id", userData?.get("haymarket_id")
        )

        DeviceDataManager.getInstance().send(data)
    }

    internal fun getUserData(): JSONObject? {
        // Uses the first account of the type that carries data. If there is none, the result is
        // null, which refreshEnvState treats as logged out.
        val account = accountManager
            .getAccountsByType(type)
            .firstOrNull { null != accountManager.getUserData(it, USER_DATA) }
        return account?.let {
            JSONObject(accountManager.getUserData(it, USER_DATA))
        }
    }

    fun getSubscriberId() = getUserData()?.optString("haymarket_id", null)

    companion object {
        const val USER_DATA = "ti_user_data"
    }
}
