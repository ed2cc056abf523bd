package com.ralnotor.troposphere.utils;

import android.graphics.Color;

import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/** The app config loaded from the initial URL, read by dotted paths. */
public class Config {
    /** The setting that points the initial URL elsewhere (a system property). */
    public static final String INITIAL_URL_SETTING = "troposphere.initial_url";
    private static JSONObject config = new JSONObject();
    private static String configUrl;

    private Config() {
    }

    /** The initial URL: the setting when given, else Defines.INITIAL_URL. */
    public static String getInitialUrl() {
        return System.getProperty(INITIAL_URL_SETTING, Defines.INITIAL_URL);
    }

    /** Fetches and keeps the config; false when it can't be had. */
    public static boolean load(String url) {
        CacheResponse response = WebCache.getInstance().get(url);
        JSONObject json = response.isError() ? null : response.getJSONResources();
        if (json == null) {
            return false;
        }
        config = json;
        configUrl = response.getLocation();
        return true;
    }

    public static JSONObject getAsMap() {
        return config;
    }

    public static Object opt(String path) {
        return config.search(path);
    }

    public static <T> T opt(String path, T def) {
        return config.search(path, def);
    }

    public static String getString(String path) {
        return config.searchString(path);
    }

    /** The URL at path, resolved against the config's own URL; null when absent. */
    public static String getURL(String path) {
        String url = config.searchString(path);
        return url == null ? null : Utils.realUrl(url, configUrl);
    }

    public static int getInt(String path) {
        Integer value = config.searchInt(path);
        if (value == null) {
            throw new JSONException("No number at " + path);
        }
        return value;
    }

    /** A size in dp at path (or the default), in pixels. */
    public static int optSize(String path, int def) {
        Integer value = config.searchInt(path);
        return Utils.dp2px(value == null ? def : value);
    }

    public static int optColor(String path, String def) {
        String color = config.searchString(path);
        try {
            return Color.parseColor(color == null ? def : color);
        } catch (IllegalArgumentException e) {
            return Color.parseColor(def);
        }
    }

    public static JSONObject getJSONObject(String path) {
        return config.searchJSONObject(path);
    }
}
