/*
 * Sends page views, configured app events and campaign codes to the Oracle CX mobile SDK. init
 * sets up the SDK and its data container, stores the tag id as a user property and subscribes
 * onMessage to every app_messages key. User properties live as one JSON string in preferences;
 * setUserProperty updates that string, and attachUserParameters merges it into the arguments of
 * every event sent. Event arguments come from config "vars" templates rendered against the params
 * plus Environment.env, and "props" templates become user properties. onAppLaunch runs on its own
 * thread and keeps a persisted, expiring list of campaign codes.
 */
package com.ralnotor.troposphere.oracleappmeasurement

import android.text.TextUtils
import android.view.View
import com.oracle.cx.mobilesdk.ORABaseConfigSettings
import com.oracle.cx.mobilesdk.ORABaseDataCollector
import com.oracle.cx.mobilesdk.ORADataCollector
import com.oracle.cx.mobilesdk.persistent.ORACoreDataContainer
import com.oracle.cx.mobilesdk.utils.ORALogger
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.json
import java.util.Locale
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

@TroposphereController(preferences = "oracle_app_measurement")
class OracleAppMeasurementController(navManager: NavigationManager) : ModController<View, Mod>(navManager) {
    private lateinit var container: ORACoreDataContainer

    /**
     * The application is set on ORADataCollector before setUserProperty calls
     * ORADataCollector.getInstance() a few lines below.
     */
    override fun init() {
        ORADataCollector.setApplication(BaseApp.getInstance())
        if (Utils.isDebugEnabled()) {
            ORALogger.setLogLevel(ORALogger.VERBOSE)
        }

        container = ORACoreDataContainer(this)

        // The endpoint array is stored as its JSON text.
        container.putValue(ORABaseConfigSettings.END_POINT_CONFIG, mod.endpoint.toString())
        container.putValue(ORABaseConfigSettings.BATTERY_MIN_CHG_PERCENT, "15")
        container.putValue(ORABaseConfigSettings.BATTERY_CHECK_MILLIS, "10000")
        // DEBUG_MODE is the custom setting defined in OracleConfig; it receives "true" or "false".
        container.putValue(OracleConfig.DEBUG_MODE, Utils.isDebugEnabled().toString())
        setUserProperty("ora.tag_id", mod.appTagId)

        // Each key under app_messages becomes a notification name handled by onMessage, which
        // passes that key to trackEvent as the event config name.
        for (key in mod.appMessages.keySet()) {
            NotificationCenter.addObserver(this, key, "onMessage")
        }
    }

    /**
     * Preferences are written and the SDK is called only when the value differs from the stored
     * one, so repeating the same value has no effect.
     */
    private fun setUserProperty(key: String, value: String) {
        val props = userProperties
        if (value != props[key]) {
            props[key] = value
            val editor = prefs().edit()
            editor.putString("user_properties", props.toString())
            editor.apply()
            ORADataCollector.getInstance().setUserParameter(key, value)
        }
    }

    /**
     * The stored string is parsed again on every read, so changing the returned object does not
     * persist anything; an empty store yields an empty object.
     */
    internal val userProperties: JSONObject
        get() = JSONObject(prefs().getString("user_properties", "{}"))

    /**
     * Nothing is sent when isTrackingDisabled says so. Otherwise props become user properties, a
     * "select_content" event is sent, and each event name listed under analytics.app_messages is
     * then tracked with the same itemParams.
     */
    override fun handleMetadata(metadata: JSONObject, url: String) {
        if (isTrackingDisabled(metadata, url)) {
            return
        }

        setProps(metadata.search(mod.analyticsKey + ".analytics.props") as JSONObject?, null)

        val itemParams = json()
        itemParams["item_id"] = Utils.getLastPathComponent(url, true)
        itemParams["item_name"] = metadata.optString("title", "")
        itemParams["content_type"] = metadata.optString("content_type")

        // Because itemParams is passed as args, the rendered vars are written into itemParams
        // itself, and the next line adds the user properties to it as well.
        val args = getEventArgs(metadata.search(mod.analyticsKey + ".analytics.vars") as JSONObject?, null, itemParams)
        attachUserParameters(args)
        ORABaseDataCollector.getInstance().triggerEvent("select_content", asStringMap(args))

        if (Utils.isLoggingEnabled()) {
            debug("select_content", itemParams)
        }

        // Metadata without an app_messages array ends the method here.
        val events = metadata.search(mod.analyticsKey + ".analytics.app_messages") as JSONArray? ?: return

        for (event in events) {
            trackEvent(event as String, itemParams)
        }
    }

    /**
     * User property values are turned into strings and overwrite any argument that has the same
     * key.
     */
    internal fun attachUserParameters(args: JSONObject) {
        args.putAll(asStringMap(userProperties))
    }

    /**
     * With disable_tracking_for_fragment set, only URLs that carry a fragment are skipped.
     */
    private fun isTrackingDisabled(metadata: JSONObject, url: String): Boolean {
        if (metadata.searchBoolean(mod.analyticsKey + ".analytics.disable_tracking", false)) {
            return true
        }

        if (metadata.searchBoolean(mod.analyticsKey + ".analytics.disable_tracking_for_fragment", false)) {
            return !TextUtils.isEmpty(Utils.getFragment(url))
        }

        return false
    }

    /**
     * A null props object does nothing. When context is given, the environment is copied into that
     * same caller object, so trackEvent's params are changed by this call.
     */
    private fun setProps(props: JSONObject?, context: JSONObject?) {
        if (props == null) {
            return
        }
        val ctx = context ?: JSONObject()
        Environment.env.copyTo(ctx)

        for (key in props.keySet()) {
            var value = renderTemplate(props.getString(key), ctx)
            // Keep only the last 36 characters
            if (value.length > 36) {
                // For example, a 40-character value keeps its characters from index 4 to the end.
                value = value.substring(value.length - 36)
            }
            setUserProperty(key, value)
        }
    }

    /**
     * Only the "track" action is handled; the listener gets OK after tracking and NOT_FOUND for
     * any other action.
     */
    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        if (action == "track") {
            trackEvent(params.getString("event"), params.optJSONObject("params"))
            Utils.notifyAsyncListener(listener, CacheResponse.OK)
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND)
        }
    }

    /**
     * The vars and props of the named config are rendered against params. Each configured event
     * name is then sent with the same args plus an optional suffix.
     */
    private fun trackEvent(configEvent: String, params: JSONObject?) {
        val eventConfig = getEventConfig(configEvent)

        val args = getEventArgs(eventConfig.optJSONObject("vars"), params)

        setProps(eventConfig.search("props") as JSONObject?, params)

        var suffix = ""
        if (params != null) {
            // Lowercasing and replacing hyphens and spaces turns "Black Friday" into
            // "black_friday". The next step makes it "_black_friday", so an event named "purchase"
            // is sent as "purchase_black_friday".
            suffix = params.optString("fb_event_suffix", "").toLowerCase(Locale.getDefault())
                    .replace("[- ]".toRegex(), "_")

            if (!suffix.isEmpty()) {
                suffix = "_" + suffix
            }
        }

        for (event in eventConfig.getJSONArray("events").toJSONList()) {
            debug(event.getString("name"), args)
            val eventWithSuffix = (event.getString("name") + suffix)
            // The user properties are merged again on each pass, which has no further effect after
            // the first event; the debug line above logs args before that first merge.
            attachUserParameters(args)
            ORABaseDataCollector.getInstance().triggerEvent(eventWithSuffix, asStringMap(args))

        }
    }

    private fun debug(name: String, args: Map<*, *>) {
        if (Utils.isLoggingEnabled()) {
            logf("{\"%s\": %s}", name, args)
        }
    }

    private fun getEventConfig(event: String): JSONObject {
        // An IllegalArgumentException is thrown when no app_messages object is found at this
        // module's config address.
        val appMessages = Config.getJSONObject(getAddress("app_messages")) ?: throw IllegalArgumentException()
        return appMessages.getJSONObject(event)
    }

    /**
     * When vars is null, args is returned unchanged, or a new empty object if args is null.
     * Otherwise each var is rendered and written into args when it is given, so the caller's
     * object is changed and returned.
     */
    private fun getEventArgs(vars: JSONObject?, params: JSONObject?, args: JSONObject? = null): JSONObject {
        if (vars == null) {
            return args ?: json()
        }

        val ctx = params ?: json()
        Environment.env.copyTo(ctx)

        val output = args ?: json()

        vars.keySet().forEach { output[it] = renderTemplate(vars.optString(it), ctx) }

        return output
    }

    /**
     * A null map gives an empty map; null values stay null, and other values become their
     * toString().
     */
    internal fun asStringMap(map: Map<String, *>?): Map<String, String?> =
        (map ?: mapOf<String, Any?>()).mapValues { it.value?.toString() }

    /**
     * Handles `app_messages` registered from the module config.
     */
    @NotificationMethod
    fun onMessage(msg: NotificationCenter.AppMessage) {
        trackEvent(msg.name, msg.extra)
    }

    /**
     * The work runs on a new thread. It merges the incoming comma-separated campaign codes into
     * the persisted list, updates Environment.env["campaign"] and sends one "campaign_details"
     * event for each code.
     */
    @NotificationMethod(messages = arrayOf("app.launch_from_background", "app.launch", "app.received_push_notification"))
    fun onAppLaunch(appMessage: NotificationCenter.AppMessage) {
        object : Thread() {
            override fun run() {
                val persisted: JSONObject = Environment.env.search("persist.campaign_codes_from_past_year", json())
                val extra = appMessage.extra
                val extras = convertDeepLinkExtras(extra)
                // Messages that carry no campaign code end here; convertDeepLinkExtras returns an
                // empty object in that case.
                val campaignCode = extras.search("campaign_code") as String? ?: return

                if (TextUtils.isEmpty(campaignCode)) {
                    return
                }

                // Trailing empty pieces are dropped, so "A,B," gives ["A", "B"].
                val codes = campaignCode.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

                val persistedCodes: JSONArray = persisted.search("campaign_codes", JSONArray())
                val count = persistedCodes.length()
                // Indices of expired codes, highest index first
                val codesToDelete = ArrayList<Int>(count)
                // Every incoming code starts as needing a new entry; a code that matches a
                // persisted entry is cleared, so it is not added twice.
                val persistedCodesToUpdate = codes.map { true }.toMutableList()
                for (i in 0 until count) {
                    val codeObject = persistedCodes.getJSONObject(i)
                    var found = false
                    for (j in codes.indices) {
                        if (codes[j] == codeObject.getString("code")) {
                            // Extend expiry by one year (in seconds)
                            codeObject.put("expires", (System.currentTimeMillis() / 1000 + 31556952).toInt())
                            persistedCodesToUpdate[j] = false
                            found = true
                            break
                        }
                    }
                    if (!found && codeObject.getInt("expires") * 1000L < System.currentTimeMillis()) {
                        // Adding at index 0 keeps the list in descending order, so each removal
                        // leaves the lower indices still to be removed in place. With [A expired,
                        // B, C expired] and incoming "B", the list becomes [2, 0] and only B is
                        // left.
                        codesToDelete.add(0, i)
                    }
                }
                // Remove expired codes
                for (index in codesToDelete) {
                    persistedCodes.removeAt(index)
                }

                for (i in codes.indices) {
                    if (persistedCodesToUpdate[i]) {
                        val expires = (System.currentTimeMillis() / 1000 + 31556952).toInt()
                        val entry = Utils.mapFromArray("code", codes[i], "expires", expires)
                        persistedCodes.add(entry)
                    }
                }

                var campaign = Environment.env["campaign"] as JSONObject?

                if (campaign == null) {
                    campaign = JSONObject()

                    Environment.env["campaign"] = campaign
                }

                // The joined string reflects the list after expired codes are removed and new
                // codes are added.
                campaign["codes_from_past_year"] = persistedCodes.toJSONList().joinToString(",") { it.getString("code") }
                campaign["code"] = codes[0]
                for (key in arrayOf("source", "medium", "content")) {
                    campaign[key] = extras["campaign_$key"]
                }

                // The persisted object read at the start of run is passed to persist.
                Environment.env.persist(persisted)

                for (code in codes) {
                    val params = json()
                    // The user properties are copied in first, and the campaign fields override
                    // them. attachUserParameters then writes the user properties again, so a user
                    // property that shares a key such as "medium" ends up replacing the campaign
                    // value.
                    for ((key, value) in userProperties) {
                        params[key] = value as String
                    }
                    params["campaign"] = code
                    params["medium"] = extras.optString("campaign_medium")
                    params["source"] = extras.optString("campaign_source")
                    params["content"] = extras.optString("campaign_content")
                    params["ora.tag_id"] = mod.appTagId
                    attachUserParameters(params)
                    // And then send pretty much everything in one go for campaign details
                    ORABaseDataCollector.getInstance().triggerEvent("campaign_details", asStringMap(params))
                }
            }
        }.start()
    }

    companion object {
        /**
         * Converts deep link extra data to campaign parameters. Two sets are handled here:
         * 1. short keys (cc, cs, cm, ccon)
         * 2. deep link query parameters
         */
        fun convertDeepLinkExtras(data: JSONObject): JSONObject {
            // The short keys take precedence: when "cc" is present, the deep link query parameters
            // are ignored.
            return when {
                data["cc"] != null -> JSONObject(
                    "campaign_code", data.opt("cc"),
                    "campaign_source", data.opt("cs"),
                    "campaign_medium", data.opt("cm"),
                    "campaign_content", data.opt("ccon")
                )
                data.search("deep_link.query_params.campaign_code") != null -> JSONObject(
                    "campaign_code", data.search("deep_link.query_params.campaign_code"),
                    "campaign_source", data.search("deep_link.query_params.campaign_source"),
                    "campaign_medium", data.search("deep_link.query_params.campaign_medium"),
                    "campaign_content", data.search("deep_link.query_params.campaign_content")
                )
                else -> JSONObject()
            }
        }
    }
}
