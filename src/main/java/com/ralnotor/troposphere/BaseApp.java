package com.ralnotor.troposphere;

import android.app.Application;

import com.ralnotor.troposphere.utils.Environment;

/** The app: reachable from anywhere as a Context; sets up the environment. */
public class BaseApp extends Application {
    private static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Environment.env = new Environment(this);
    }
}
