/*
 * Application class that adds nothing beyond BaseApp's startup.
 */
package com.ralnotor.troposphere.mycme;

import com.ralnotor.troposphere.BaseApp;

public class mycmeApp extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
