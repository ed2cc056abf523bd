package com.ralnotor.troposphere;

import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Starts the stand-in server and the app's activity against it; records every notification. */
public abstract class AppTestBase {
    protected StubServer server;
    protected ActivityController<com.ralnotor.troposphere.mycme.TroposphereActivity> app;
    protected final List<NotificationCenter.AppMessage> notifications = new ArrayList<>();

    public void onMessage(NotificationCenter.AppMessage message) {
        notifications.add(message);
    }

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty(Config.INITIAL_URL_SETTING, server.configUrl());
        NotificationCenter.addObserver(this, "*", "onMessage");
    }

    @After
    public void stop() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        NotificationCenter.unbind(this);
        server.stop();
    }

    /** Launches the activity, with a link as the intent's data (or none), and waits for its first page. */
    protected TroposphereActivity launch(String link) {
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        app = Robolectric.buildActivity(com.ralnotor.troposphere.mycme.TroposphereActivity.class, intent).setup();
        TestSupport.await(() -> posted("navigation.before_jump") != null);
        return app.get();
    }

    /** The last notification of that name, or null. */
    protected NotificationCenter.AppMessage posted(String name) {
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (notifications.get(i).name.equals(name)) {
                return notifications.get(i);
            }
        }
        return null;
    }

    /** Waits for the server to log that request line ("GET /path 200"). */
    protected void awaitRequest(String line) {
        TestSupport.await(() -> server.log().contains(line));
    }
}
