package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.text.TextUtils;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.samskivert.mustache.Mustache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/** Static helpers for URLs, JSON, templates and the device. */
public class Utils {
    /** Action URLs: ACTION_URL_PREFIX + module + "/" + action, with the parameters as the query. */
    public static final String ACTION_URL_PREFIX = "tropo://action/";

    /** Where the login module keeps the logged-in user's data in the environment. */
    private static final String USER = "ti_login.user";

    private static final Mustache.Compiler MUSTACHE = Mustache.compiler().defaultValue("");

    private Utils() {
    }

    /**
     * url resolved against base; base when url is empty; an absolute url (it may hold a template
     * name like {{user_id}}) as it is. The initial URL stands for its setting.
     */
    public static String realUrl(String url, String base) {
        if (Defines.INITIAL_URL.equals(base)) {
            base = Config.getInitialUrl();
        }
        if (TextUtils.isEmpty(url)) {
            return base;
        }
        if (base == null || url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        return URI.create(base).resolve(url.replace(" ", "%20")).toString();
    }

    /** url resolved against the initial URL. */
    public static String realUrl(String url) {
        return realUrl(url, Config.getInitialUrl());
    }

    public static String createActionUrl(String module, String action) {
        return createActionUrl(module, action, null);
    }

    /** An action URL; object and array parameters are given as JSON text. */
    public static String createActionUrl(String module, String action, JSONObject params) {
        StringBuilder url = new StringBuilder(ACTION_URL_PREFIX).append(module).append('/').append(action);
        if (params != null) {
            char separator = '?';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                url.append(separator).append(encode(e.getKey())).append('=').append(encode(e.getValue().toString()));
                separator = '&';
            }
        }
        return url.toString();
    }

    /** The parameters of an action URL, JSON text values parsed. */
    public static JSONObject getActionParams(String url) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> e : parseParameters(url).entrySet()) {
            String value = decode(e.getValue());
            Object parsed = value;
            if (value.startsWith("{") || value.startsWith("[")) {
                try {
                    parsed = value.startsWith("{") ? new JSONObject(value) : new JSONArray(value);
                } catch (RuntimeException ignored) {
                }
            }
            params.put(decode(e.getKey()), parsed);
        }
        return params;
    }

    /** The name=value pairs after the first '?' (in the query or the fragment), not decoded. */
    public static HashMap<String, String> parseParameters(String url) {
        HashMap<String, String> params = new HashMap<>();
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!params.containsKey(key)) {
                params.put(key, eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    public static String encode(String s) {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** The stream's bytes; null for no stream. */
    public static byte[] readDataFromStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Renders a Mustache template over a map (or nothing); missing names render empty. */
    public static String renderTemplate(String template, Object context) {
        return MUSTACHE.compile(template == null ? "" : template).execute(context == null ? new HashMap<>() : context);
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable("Troposphere", Log.INFO);
    }

    public static boolean isDebugEnabled() {
        return !"release".equals(Defines.BUILD_TARGET);
    }

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void notifyAsyncListener(WebCache.AsyncRequestListener listener, CacheResponse response) {
        response.notifyListener(listener);
    }

    /** The value at a dotted path ("a.b[0].c") in nested maps and lists, or null. */
    public static Object getFromMap(String path, Map<?, ?> map) {
        Object current = map;
        for (String part : path.replace("[", ".").replace("]", "").split("\\.")) {
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof List && part.matches("\\d+") && Integer.parseInt(part) < ((List<?>) current).size()) {
                current = ((List<?>) current).get(Integer.parseInt(part));
            } else {
                return null;
            }
        }
        return current;
    }

    public static JSONObject json(Object... keyValues) {
        return new JSONObject(keyValues);
    }

    /** The logged-in user's id (the login module's user), else an empty text. */
    public static String getUserId() {
        return getUserId("");
    }

    /** The logged-in user's id, else the fallback. */
    public static String getUserId(String fallback) {
        String id = Environment.env.searchString(USER + ".haymarket_id");
        return TextUtils.isEmpty(id) ? fallback : id;
    }

    /** The logged-in user's id, else "anonymous" when allowed, else null. */
    public static String getUserId(boolean anonymousAllowed) {
        return getUserId(anonymousAllowed ? "anonymous" : null);
    }

    /** The logged-in user's license (EmailAddress, ExamHistory, ...), else null. */
    public static JSONObject getUserLicense() {
        return Environment.env.searchJSONObject(USER + ".License");
    }

    /** The paid activities of a user's data; empty without user data. */
    public static JSONArray getPaidActivities(JSONObject userData) {
        JSONArray paid = userData == null ? null : userData.optJSONArray("PaidActivities");
        return paid == null ? new JSONArray() : paid;
    }

    public static JSONObject jsonString2map(String json) {
        return new JSONObject(json);
    }

    public static JSONObject map2json(Map<String, ?> map) {
        return new JSONObject(map);
    }

    public static JSONArray json2list(String json) {
        return new JSONArray(json);
    }

    public static JSONObject mapFromArray(Object... keyValues) {
        return new JSONObject(keyValues);
    }

    /** A copy sharing nothing with the original; an empty object for null. */
    public static JSONObject deepCopy(JSONObject json) {
        return json == null ? new JSONObject() : new JSONObject(json.toString());
    }

    /** Puts every value of from into into, merging nested objects. */
    public static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The part after '#', or null. */
    public static String getFragment(String url) {
        int hash = url == null ? -1 : url.indexOf('#');
        return hash < 0 ? null : url.substring(hash + 1);
    }

    /** The fragment up to its parameters, e.g. "ViewCertificate"; null without a fragment. */
    public static String getFragmentWithoutParams(String url) {
        String fragment = getFragment(url);
        return fragment == null || fragment.indexOf('?') < 0 ? fragment : fragment.substring(0, fragment.indexOf('?'));
    }

    public static String removeFragment(String url) {
        return url == null || url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#'));
    }

    public static String removeParams(String url) {
        return url == null || url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
    }

    /** A parameter of the URL, decoded; null when absent. */
    public static String decodeParamFromUrl(String url, String name) {
        return decode(parseParameters(url).get(name));
    }

    /** The last segment of the URL's path; without its extension when asked. */
    public static String getLastPathComponent(String url, boolean withoutExtension) {
        String path = removeParams(removeFragment(url));
        String last = path.substring(path.lastIndexOf('/') + 1);
        return withoutExtension && last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
    }

    public static String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(new Date(millis));
    }

    public static int px2dpx(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isInternetAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWiFiConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** An id of this installation, kept across starts. */
    public static synchronized String getVendorId() {
        SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("troposphere_device", Context.MODE_PRIVATE);
        String id = prefs.getString("vendor_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("vendor_id", id).apply();
        }
        return id;
    }

    /** A resource URL from a config value: a URL, or an object with one per platform ("android", else "url"). */
    public static String getAlternativeResourceUrl(Object value, String def) {
        String url = null;
        if (value instanceof JSONObject) {
            url = ((JSONObject) value).optString("android", ((JSONObject) value).optString("url", null));
        } else if (value != null) {
            url = value.toString();
        }
        return TextUtils.isEmpty(url) ? def : realUrl(url, Config.getInitialUrl());
    }

    public static String getAlternativeResourceUrl(Object value) {
        return getAlternativeResourceUrl(value, null);
    }

    /** The image of a response, or null. */
    public static Drawable getDrawable(CacheResponse response) {
        byte[] data = response.getData();
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
    }

    /** Keeps the device's country code (network, else locale) in env "country_code". */
    public static void refreshCountryCode() {
        TelephonyManager telephony = (TelephonyManager) BaseApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        Environment.env.put("country_code", TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.US));
    }
}
