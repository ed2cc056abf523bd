/*
 * Routes actions for the account-deletion mod. The "claim" action goes to the claim extension only
 * when the environment marks the user as logged in, and answers BAD_REQUEST otherwise. Any other
 * action name answers NOT_FOUND.
 */
package com.ralnotor.troposphere.accountdeletion

import android.view.View
import com.ralnotor.troposphere.accountdeletion.network.claim
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse
import org.jsonmap.JSONObject

@TroposphereController
class AccountDeletionController(navigationManager: NavigationManager) :
    ModController<View, Mod>(navigationManager) {

    override fun handleAction(
        action: String,
        params: JSONObject,
        sessionTag: Any?,
        listener: ActionRequestListener?
    ) {
        when (action) {
            "claim" -> {
                // A missing is_logged_in flag counts as false, so an environment without it is
                // rejected before any network work starts.
                if (!Environment.env.optBoolean("is_logged_in", false)) {
                    listener.setResponse(CacheResponse.BAD_REQUEST);
                }
                else {
                    claim(listener)
                }
            }
            else -> listener.setResponse(CacheResponse.NOT_FOUND)
        }
    }
}
