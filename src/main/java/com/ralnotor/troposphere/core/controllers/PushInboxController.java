/*
 * Keeps a push-notification inbox, a JSON array persisted under "push_inbox", fetches new entries
 * from a web service, and marks entries visited when the user navigates to their jump URL. On
 * launch, createJumpMap indexes unvisited entries by normalized jump URL and RequestTask posts to
 * the service on a background thread. On success the task puts new entries ahead of the old ones,
 * persists the result, rebuilds the index and re-checks the last main, modal and external URLs.
 * Each navigation passes through checkLink, which marks matching entries visited, drops their key,
 * persists and refreshes the unread badge. pushInbox and urlToNotification are shared between the
 * main thread and the task, and the synchronized methods and block lock on the controller
 * instance.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(preferences = "push_inbox")
public class PushInboxController extends BaseController {

	/**
	 * Preferences key holding the id of the newest notification seen; also the only field of the
	 * request body, of the form {after_id: id}.
	 */
	private static final String AFTER_ID = "after_id";
	/**
	 * Lazily loaded inbox, newest entries first because RequestTask puts fetched entries before
	 * the old ones; null until getPushInbox or a fetch sets it.
	 */
	private JSONArray pushInbox;
	/**
	 * Maps a normalized jump URL to one unvisited notification as a JSONObject, or to an
	 * ArrayList<JSONObject> when several share the URL; null when the inbox is empty, which makes
	 * checkLink return at once.
	 */
	private HashMap<String, Object> urlToNotification;
	/**
	 * Last non-modal jump URL, kept so a fetch that finishes after the page was shown can still
	 * mark its notifications visited.
	 */
	private String lastUrl;
	private String lastExternalUrl;
	/**
	 * Last modal jump URL; onModalHide clears it so later fetches stop re-checking it.
	 */
	private String lastModalUrl;

	public PushInboxController(NavigationManager manager) {
		super(manager);
	}
	
	@Override
	public boolean handleJump(CacheResponse cachedResponse) {
		// Records the URL in the modal or main slot depending on the transition and checks it
		// against the index; returns false in both cases.
		super.handleJump(cachedResponse);
		
		if (LayoutManager.isTransitionModal(cachedResponse.state)) {
			lastModalUrl = cachedResponse.getURL();
			checkLink(lastModalUrl);
		} else {
			lastUrl = cachedResponse.getURL();
			checkLink(lastUrl);
		}
		
		return false;
	}
	
	/**
	 * Applies the same removeFragment/removeParams normalization that createJumpMap uses, marks
	 * every matched notification visited, then removes the key so a repeat visit does nothing. The
	 * inbox is then persisted and the badge recounted.
	 */
	private synchronized void checkLink(final String url) {
		if (urlToNotification == null) {
			return;
		}
		final String jumpUrl = Utils.removeParams(Utils.removeFragment(url));
		final Object notObject = urlToNotification.get(jumpUrl);
		if (notObject == null) {
			return;
		}
		// A single notification is stored bare; two or more sharing a URL are stored as a list.
		if (notObject instanceof JSONObject) {
			((JSONObject)notObject).put("visited", true);
		} else {
			for (JSONObject notification: (ArrayList<JSONObject>)notObject) {
				notification.put("visited", true);
			}
		}
		urlToNotification.remove(jumpUrl);
		final JSONArray inbox = getPushInbox();
		Environment.env.persist(new JSONObject("push_inbox", inbox).toString());
		setActionBarBadge();
	}
	
	/**
	 * Loads from the persisted "push_inbox" key on first use only; it can still be null when
	 * nothing was persisted, which findAfterId, createJumpMap and delete check for.
	 */
	private synchronized JSONArray getPushInbox() {
		if (pushInbox == null) {
			pushInbox = Environment.env.searchJSONArray("persist.push_inbox");
		}
		return pushInbox;
	}
	
	@NotificationMethod(messages = { "app.launch", "app.launch_from_background" })
	public void onAppLaunch() {
		// The index is built only while it is null, so with an empty inbox it is retried on the
		// next launch; the fetch itself starts on every launch message.
		if (urlToNotification == null) {
			createJumpMap();
		}			
		new RequestTask().execute();
	}
	
	@NotificationMethod(messages = "app.received_push_notification")
	public void refreshNotifications() {
		// A push received while the activity is in the background starts no fetch; the next
		// app.launch_from_background message does.
		if (getActivity().isForeground()) {
			new RequestTask().execute();
		}
	}
	
	/**
	 * Counts entries whose visited flag is not true in pushInbox as it stands, without loading it,
	 * and sends the same badge to the action bar, tab bar and basement menu.
	 */
	private void setActionBarBadge() {
		final int inboxArrayLength = pushInbox == null ? 0 : pushInbox.size();
		int unreadCount = 0;
		for (int i = 0; i < inboxArrayLength; i++) {
			JSONObject notObject = pushInbox.getJSONObject(i);

			if (!notObject.optBoolean("visited")) {
				unreadCount++;
			}
		}

		// Badge text is null for zero unread, the digit for 1 to 4, and "5+" from 5 up; for
		// example, 7 unread shows "5+".
		String title = null;
		if (unreadCount > 0 && unreadCount < 5) {
			title = Integer.toString(unreadCount);
		} else if (unreadCount >= 5) {
			title = "5+";
		}

		final String tabs[] = { "actionbar", "tabbar", "basementmenu" };
		for (String tab : tabs) {
			String setBadgeUrl = Utils.createActionUrl(tab, "set_badge", new JSONObject("name", "inbox", "text", title));
			manager.handleUrl(setBadgeUrl);
		}
	}

	/**
	 * Rebuilds the URL index from scratch, skipping visited entries. The first entry for a URL is
	 * stored as itself, the second turns the value into a list of both, and later ones are
	 * appended to that list.
	 */
	private synchronized void createJumpMap() {
		JSONArray inbox = getPushInbox();
		// An empty or absent inbox leaves no index and returns before the badge is updated.
		if (inbox == null || inbox.isEmpty()) {
			urlToNotification = null;
			return;
		}
		urlToNotification = new HashMap<String, Object>();
		int inboxArrayLength = inbox.size();
		for (int i = 0; i < inboxArrayLength; i++) {
			JSONObject notObject = inbox.getJSONObject(i);
			
			if (notObject.optBoolean("visited")) {
				continue;
			}
			
			String jumpUrl = notObject.optString("jump_url");
			if (jumpUrl == null) {
				continue;
			}
			
			jumpUrl = Utils.removeParams(Utils.removeFragment(jumpUrl));
			// Keys are also resolved against the configured initial URL with realUrl, a step that
			// checkLink does not apply to the URLs it receives.
			jumpUrl = Utils.realUrl(jumpUrl, Config.getInitialUrl());
			
			Object existing = urlToNotification.get(jumpUrl);
			if (existing == null) {
				urlToNotification.put(jumpUrl, notObject);
				// Only a new key and the switch to a list register the trailing-slash alias; later
				// appends need none because the alias holds the same ArrayList object.
				fixPath(jumpUrl, notObject);
			} else if (existing instanceof JSONObject) {
				ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
				arr.add((JSONObject)existing);
				arr.add(notObject);
				urlToNotification.put(jumpUrl, arr);
				fixPath(jumpUrl, arr);
			} else {
				((ArrayList<JSONObject>)existing).add(notObject);
			}
		}
		setActionBarBadge();
	}

	private void fixPath(String jumpUrl, Object notObject) {
		URI uri = null;
		try {
			uri = new URI(jumpUrl);
		} catch (URISyntaxException ignored) {
			return;
		}
		if (TextUtils.isEmpty(uri.getPath())) {
			urlToNotification.put(jumpUrl + "/", notObject);
		}
	}

	@NotificationMethod(messages = "navigation.external_jump")
	public void onExternalJump(NotificationCenter.AppMessage message) {
		// Overwrites the remembered external URL, with null when the message carries none, and
		// checks only a non-null URL.
		lastExternalUrl = message.extra.optString("url", null);
		String jumpUrl = lastExternalUrl;
		if (jumpUrl == null) {
			return;
		}
		checkLink(jumpUrl);
	}
	
	@Override
	public synchronized void handleAction(String action, JSONObject params, Object source, NavigationManager.ActionRequestListener listener) {
		// Unknown actions, and a delete without ids or without an inbox, answer NOT_FOUND; handled
		// actions answer OK.
		CacheResponse response = CacheResponse.NOT_FOUND;
		
		switch (action) {
		case "mark_read":
			// mark_read scans pushInbox as already loaded, without getPushInbox, so nothing is
			// marked while it is null; the URL index is left unchanged.
			final JSONArray ids = params.optJSONArray("ids");
			final int arrayLength = ids == null ? 0 : ids.size();
			
			for (int i = 0; i < arrayLength; i++) {
                final String id = ids.getString(i);
                final int pushInboxLength = pushInbox == null ? 0 : pushInbox.size();
                for (int j = 0; j < pushInboxLength; j++) {
                    JSONObject notObject = pushInbox.getJSONObject(j);
                    if (notObject.getString("id").equals(id)) {
                        notObject.put("visited", true);
                    }
                }
			}
			
			final JSONArray inbox = getPushInbox();
			Environment.env.persist(new JSONObject("push_inbox", inbox).toString());
			setActionBarBadge();
			
			response = CacheResponse.OK;
			break;
		case "delete":
			final JSONArray array = params.getJSONArray("ids");
			JSONArray in = getPushInbox();
			if (array == null || in == null) {
				break;
			}
			// Walks backwards so removing index i does not shift entries not yet checked; removing
			// index 3 of 5 leaves indexes 0 to 2 in place.
			for (int i = in.size()-1; i >= 0; i--) {
				JSONObject notification = in.getJSONObject(i);
				if (array.contains(notification.getString("id"))) {
					in.remove(i);
				}
			}
			Environment.env.persist(new JSONObject("push_inbox", in).toString());
			setActionBarBadge();
			
			response = CacheResponse.OK;
			break;
		}
		
		response.notifyListener(listener);
	}
	
	@NotificationMethod(messages = "app.hide_modal")
	public void onModalHide() {
		lastModalUrl = null;
	}
	
	/**
	 * Background fetch: the auth hash is computed over the same body bytes that are then written,
	 * so the body must not change between hashing and sending.
	 */
	private class RequestTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The inbox URL comes from a config template that renderTemplate fills with product_id
			// and device_id.
			final String urlTemplate = Config.getString(getAddress("inbox_ws_url"));
			byte[] body = null;
			final JSONArray oldPushInbox = getPushInbox();
			// The body is the JSON from findAfterId, asking the service for entries after the
			// newest one known.
			final String jsonString = findAfterId(oldPushInbox).toString();
			
			try {
				body = jsonString.getBytes("utf-8");
				final String salt = "INBOX_SALT_PLACEHOLDER";
				final String productId = Config.getString("shortname").toLowerCase();
				final String deviceId = Utils.getVendorId();
				// Basic auth password: SHA-256 over salt, request body, device id and product id
				final MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(salt.getBytes());
				digest.update(body);
				digest.update(deviceId.getBytes());
				digest.update(productId.getBytes());
				// Hex of the 32-byte SHA-256 digest, 64 characters long.
				final String passwordHash = bin2hex(digest.digest());
				final JSONObject payload = new JSONObject("product_id", productId, "device_id", deviceId);
				final String inboxUrl = renderTemplate(urlTemplate, payload);
				final URL url = new URL(inboxUrl);
				final HttpURLConnection uc = (HttpURLConnection) url.openConnection();
				
				uc.setRequestMethod("POST");
				// Basic credentials are productId:hash, Base64-encoded with NO_WRAP so no line
				// break enters the header value.
				uc.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(Utils.format("%s:%s", productId, passwordHash).getBytes(), Base64.NO_WRAP));
				uc.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				uc.setDoOutput(true);
				OutputStream os = uc.getOutputStream();
				os.write(body);
				final int responseCode = uc.getResponseCode();
				// Only 200 and 201 count as success; any other code just logs the error body and
				// leaves the inbox as it was.
				if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
					final byte[] data = Utils.readDataFromStream(uc.getErrorStream());
					if (data != null) {
						TropoLogger.e(TAG, "response error: %s", new String(data));
					}
				} else {
					byte[] data = Utils.readDataFromStream(uc.getInputStream());
					JSONObject inbox = new JSONObject(data);

					// The inbox and its jump map are shared with the main thread, which reads and
					// marks them on each jump and action.
					synchronized (PushInboxController.this) {
						// Fetched entries become the new head and the old ones follow, keeping
						// newest first for saveAfterId and findAfterId.
						pushInbox = inbox.getJSONArray("notifications");

						// Runs before the merge, so it stores the newest fetched id, or keeps the
						// previous one when nothing new came back.
						saveAfterId();

						// Taken before the merge, so the refresh notification is posted only when
						// the service returned new entries.
						boolean notify = pushInbox.size() > 0;

						if (oldPushInbox != null) {
							pushInbox.addAll(oldPushInbox);
						}

						Environment.env.persist(new JSONObject("push_inbox", pushInbox).toString());

						// The index is rebuilt after the merge and then the remembered URLs are
						// checked, so entries for pages already on screen become visited; these
						// calls re-enter the monitor already held, which Java allows.
						createJumpMap();

						if (lastUrl != null) {
							checkLink(lastUrl);
						}
						if (lastExternalUrl != null) {
							checkLink(lastExternalUrl);
						}
						if (lastModalUrl != null) {
							checkLink(lastModalUrl);
						}

						if (notify) {
							NotificationCenter.postNotification("push_inbox.refresh", "push_inbox", pushInbox);
						}

						setActionBarBadge();
					}
				}
			} catch (Exception e) {
				if (Utils.isLoggingEnabled()) {
					TropoLogger.e(TAG, e, "Unable to get notifications.");
				}
			}
			return null;
		}
		
		private String bin2hex(byte[] bytes) {
			// Pads to two hex digits per byte so leading zero bytes survive; bytes 0x0a 0xff give
			// "0aff", not "aff".
			return String.format("%0" + (bytes.length << 1) + "x", new BigInteger(1, bytes));
		}
		
		/**
		 * Prefers the stored after_id; without one it takes the id of the newest persisted entry
		 * and stores that. With no inbox at all the body is {}, and with an empty inbox the stored
		 * and sent value is null.
		 */
		private JSONObject findAfterId(final JSONArray inbox) {
			String afterId = prefs().getString(AFTER_ID, null);
			if (afterId == null) {
				if (inbox == null) {
					return new JSONObject();
				}
				if (inbox.size() > 0) {
					final JSONObject o = inbox.getJSONObject(0);
					afterId = o.getString("id");
				}
				prefs().edit().putString(AFTER_ID, afterId).apply();
			}
			return new JSONObject(AFTER_ID, afterId);
		}
		
		/**
		 * Stores the id at index 0, the newest fetched entry; an empty fetch leaves the stored
		 * value alone.
		 */
		private void saveAfterId() {
			if (pushInbox == null || pushInbox.isEmpty()) {
				return;
			}
			final JSONObject o = pushInbox.getJSONObject(0);
			final String afterId = o.getString("id");
			prefs().edit().putString(AFTER_ID, afterId).apply();
		}
		
	}

}
