/*
 * A JSONObject holding device facts filled in by the constructor and a persist node that is
 * restored from and saved to SharedPreferences. Environment.env starts as an instance without a
 * context, which has only the persist node and saves nothing. persist merges values into that node
 * and writes it back when prefs exist. copyTo puts every top-level value into another object.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import org.jsonmap.JSONObject;

/**
 * The runtime environment shared by the app and its modules (device, app version, login state,
 * ...). Its "persist" node is kept across starts.
 */
public class Environment extends JSONObject {
    private static final String PREFERENCES = "troposphere_environment";
    private static final String PERSIST = "persist";
    private static final String FIRST_RUN = "first_run";

    /**
     * Without a context prefs is null, so values given to persist stay only in memory.
     */
    public static Environment env = new Environment(null);

    private final SharedPreferences prefs;

    public Environment(Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String persisted = prefs == null ? null : prefs.getString(PERSIST, null);
        // The persist node is put before the context check so that even the instance without a
        // context has a node for persist to merge into; without it persist would fail on null.
        put(PERSIST, persisted == null ? new JSONObject() : new JSONObject(persisted));
        if (context == null) {
            return;
        }
        // The first-run time is written once, on the very first start, and read back unchanged on
        // every later start.
        if (!prefs.contains(FIRST_RUN)) {
            prefs.edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();
        }
        put(FIRST_RUN, prefs.getLong(FIRST_RUN, 0));
        put("platform", "android");
        put("is_tablet", Utils.isTablet());
        put("device_model", Build.MODEL);
        put("os_version", Build.VERSION.RELEASE);
        try {
            // A package that cannot be found leaves version absent instead of failing the whole
            // environment.
            put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int orientation = context.getResources().getConfiguration().orientation;
        // Every orientation other than landscape, including an undefined one, counts as portrait.
        put("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }

    /** Merges the JSON object into the "persist" node and saves it. */
    public void persist(String json) {
        persist(new JSONObject(json));
    }

    public synchronized void persist(JSONObject values) {
        JSONObject persisted = optJSONObject(PERSIST);
        // Merges into the live node, so readers of env see the values at once; keys in values
        // replace stored keys of the same name.
        persisted.putAll(values);
        if (prefs != null) {
            // apply saves the whole node as one JSON string and writes it asynchronously.
            prefs.edit().putString(PERSIST, persisted.toString()).apply();
        }
    }

    /** Copies every value into target. */
    public void copyTo(JSONObject target) {
        target.putAll(this);
    }
}
