package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.CacheRequest;

import org.jsonmap.JSONObject;

/**
 * The device's data for the backends: the installation's id, and the user's data, which is sent to
 * the config's device_data_url when it names one.
 */
public class DeviceDataManager {
    private static DeviceDataManager instance;

    private JSONObject data = new JSONObject();

    public static synchronized DeviceDataManager getInstance() {
        if (instance == null) {
            instance = new DeviceDataManager();
        }
        return instance;
    }

    /** The id of this installation, kept across starts. */
    public String getUserId() {
        return Utils.getVendorId();
    }

    /** The data last sent. */
    public JSONObject getData() {
        return data;
    }

    /** Keeps the data and POSTs it with the installation's id as JSON to device_data_url, if configured. */
    public void send(JSONObject values) {
        data = values;
        String url = Config.getURL("device_data_url");
        if (url != null) {
            JSONObject body = Utils.json("user_id", getUserId(), "data", values);
            new CacheRequest(url, null, body.getBytes(), "application/json").execute();
        }
    }
}
