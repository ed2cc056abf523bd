/*
 * Runs a modal screen that serves three MIME types: login and registration pages shown in an
 * HtmlView with a navbar, and an account page. init stores the login URL in the shared Environment
 * and builds SharedLogin, which every later step depends on. createView picks the layout for the
 * MIME type, handleResources queues async "main" and "navbar" downloads, and resourcesDownloaded
 * loads the results into the views. The logout and get_user_data actions and the background-launch
 * notification all read or change account state through SharedLogin.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin

import android.text.TextUtils
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.setResponse
import com.ralnotor.troposphere.views.HtmlView
import com.ralnotor.troposphere.views.ModalLayout
import org.jsonmap.JSONObject

private const val MIME_LOGIN = "application/x-troposphere-thought-industries-login+json"
private const val MIME_REGISTRATION =
	"application/x-troposphere-thought-industries-registration+json"
private const val MIME_ACCOUNT = "application/x-troposphere-thought-industries-account+json"

@TroposphereController(
	preferences = "ti_login",
	isModal = true,
	mimeTypes = [MIME_LOGIN, MIME_REGISTRATION, MIME_ACCOUNT]
)
class ThoughtIndustriesLoginController(navigationManager: NavigationManager) :
	ModController<ModalLayout, Mod>(navigationManager) {

	private var html: HtmlView? = null
	private var navbar: HtmlView? = null

	/**
	 * Assigned only in init; because it is lateinit, any use before init throws.
	 */
	internal lateinit var sharedLogin: SharedLogin

	override fun init() {
		Environment.env.put("login_url", mod.envLoginUrl)
		sharedLogin = SharedLogin(this)
		sharedLogin.migrate(prefs())
	}

	/**
	 * Stores the account and then either closes the modal or goes on to the after_success
	 * parameter decoded from baseUrl; a missing or empty parameter just clears the modal.
	 */
	fun onLoginSuccessful(data: JSONObject, message: String) {
		sharedLogin.updateAccount(data, message)
		val afterSuccess = Utils.decodeParamFromUrl(baseUrl, "after_success")
		if (TextUtils.isEmpty(afterSuccess)) {
			manager.layoutManager.clearModal()
		} else {
			manager.handleUrl(afterSuccess)
		}
	}

	override fun createView() {
		if (mimeType == MIME_ACCOUNT) {
			view = inflate(R.layout.thought_industries_account)
			html = view.findViewById(R.id.html)
		} else {
			view = inflate(R.layout.thought_industries_login)
			val html = view.findViewById<HtmlView>(R.id.html)
			this.html = html
			// Only the login and registration views get this redirect handler; the account view
			// does not.
			html?.forceWebViewClient(RedirectHandler(this))
			navbar = view.findViewById(R.id.navbar)
			manager.layoutManager.hideModalKeyboard()
		}
	}

	override fun handleResources() {
		when (mimeType) {
			MIME_ACCOUNT -> {
				// The {{user_id}} placeholder is swapped for the subscriber id, so a null id gives
				// an empty segment, e.g. ".../users/{{user_id}}" becomes ".../users/".
				if (Environment.env.optBoolean("is_logged_in")) {
					val accountUrl = mod.accountUrl
					val userId: String? = sharedLogin.getSubscriberId()
					addAsynchronousRequest(
						accountUrl.replace("{{user_id}}", (userId ?: "")),
						"main"
					)
				} else {
					// This prompt template is rendered later in resourcesDownloaded, because it is
					// downloaded while logged out.
					addAsynchronousRequest(mod.loginPromptTemplateUrl, "main")
				}
			}

			else -> {
				// Only login and registration ask for a navbar, resolved against baseLocation.
				addAsynchronousRequest(
					mResources.getUrl(
						"navbar_template_url",
						baseLocation
					), "navbar"
				)

				// Any MIME type other than login here is registration.
				val url = if (MIME_LOGIN == mimeType) mod.loginUrl else mod.registrationUrl
				addAsynchronousRequest(url, "main")
			}
		}

		// Starts the queued downloads; resourcesDownloaded runs once they are done.
		downloadAdditionalResources()
	}

	override fun resourcesDownloaded() {
		super.resourcesDownloaded()
		val mainResource = getAsyncState("main")
		var template = mainResource.value() as String?
		if (MIME_ACCOUNT == mimeType && !Environment.env.optBoolean("is_logged_in")) {
			template = renderTemplate(template)
		}
		html?.loadDataWithBaseUrl(mainResource.response.location, template)
		// The account page never queues "navbar", so it stops here.
		val navbarResource = getAsyncState("navbar") ?: return
		val renderedNavbar = renderTemplate(navbarResource.value() as String)
		navbar?.loadDataWithBaseUrl(navbarResource.response.location, renderedNavbar)
	}

	override fun handleAction(
		action: String,
		params: JSONObject,
		sessionTag: Any?,
		listener: ActionRequestListener?
	) {
		if ("logout" == action) {
			logout(params, listener)
		} else if ("get_user_data" == action) {
			getUserData(listener, sessionTag)
		} else {
			// Unknown actions are answered with NOT_FOUND.
			setResponse(listener, CacheResponse.NOT_FOUND)
		}
	}

	private fun getUserData(listener: ActionRequestListener?, tag: Any?) {
		val userDataUrl = mod.userDataUrl
		val userId: String? = sharedLogin.getSubscriberId()
		val url = userDataUrl.replace("{{user_id}}", (userId ?: ""))
		val request = CacheRequest(url,
			object : WebCache.AsyncRequestAdapter() {
				override fun requestFailed(response: CacheResponse) {
					setResponse(listener, response)
				}

				override fun requestFinished(response: CacheResponse) {
					var data = response.jsonResources
					// If the response has no JSON, the stored user data is used instead.
					if (data == null) {
						// fall back to stored data
						data = sharedLogin.getUserData()
					}
					sharedLogin.updateAccount(data)
					// The body is replaced with the chosen JSON, so the listener gets either the
					// fresh or the stored data.
					response.data = data?.bytes
					setResponse(listener, response)
				}
			})
		request.tag = tag
		request.execute()
	}

	private fun logout(params: JSONObject, listener: ActionRequestListener?) {
		sharedLogin.logout()
		// The listener is answered before any redirect, and after_success is followed only when
		// present.
		setResponse(listener, CacheResponse.OK)

		val afterSuccess = params.optString("after_success", null)
		if (null != afterSuccess) {
			processUrl(Utils.realUrl(afterSuccess))
		}
	}

	@NotificationMethod("app.launch_from_background")
	fun refreshUserData() {
		// Env state is refreshed first; with no subscriber id there is nothing to fetch.
		sharedLogin.refreshEnvState("thought_industries.login")
		val id = sharedLogin.getSubscriberId() ?: return

		getUserDetails(
			id,
			mod,
			true
		) { data ->
			sharedLogin.updateAccount(data)
		}
	}

	override fun cancelDownloadingResources() {
		super.cancelDownloadingResources()

		// The view is destroyed and cleared so that nothing is kept after the downloads are
		// cancelled.
		view?.let {
			destroyView(it)
			view = null
		}
	}
}
