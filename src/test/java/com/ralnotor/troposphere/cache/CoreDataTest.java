/*
 * Tests the data layer against a StubServer whose config URL becomes the initial URL before each
 * test. The tests cover config loading and path lookups, asynchronous CacheRequests reporting to a
 * listener, Localstorage read through separate WebCache objects, persisted Environment values and
 * NotificationCenter binding. Each test gets its own server from startServer, and stopServer stops
 * it afterwards.
 */
package com.ralnotor.troposphere.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Config.getInitialUrl reads this property, so it must point at the server of the current
        // test.
        System.setProperty(Config.INITIAL_URL_SETTING, server.configUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configIsLoadedFromTheInitialUrlAndReadByPath() {
        assertTrue(Config.load(Config.getInitialUrl()));
        assertEquals("Log in", Config.getString("lang.label.login"));
        assertEquals(server.base() + "/mycme/courses/101", Config.getURL("start_url"));
        // opt returns the given fallback for a path the config lacks.
        assertEquals("x", Config.opt("lang.missing", "x"));
        // The server log holds each request as method, path and status.
        assertTrue(server.log().contains("GET /config/troposphere 200"));
    }

    @Test
    public void asynchronousRequestsAnswerTheirListener() {
        List<String> heard = new ArrayList<>();
        WebCache.AsyncRequestAdapter listener = new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                heard.add("finished " + response.getStatusCode() + " " + response.getJSONResources().getString("shortname"));
            }

            @Override
            public void requestFailed(CacheResponse response) {
                heard.add("failed " + response.getStatusCode());
            }
        };
        new CacheRequest(server.configUrl(), listener).execute();
        // await runs the main looper until the listener has heard the answer, so the second
        // request starts only after the first has answered and heard keeps their order.
        TestSupport.await(() -> heard.size() == 1);
        // A path the server does not serve answers 404, which arrives through requestFailed.
        new CacheRequest(server.base() + "/missing", listener).execute();
        TestSupport.await(() -> heard.size() == 2);
        assertEquals("finished 200 myCME", heard.get(0));
        assertEquals("failed 404", heard.get(1));
    }

    @Test
    public void localstorageKeepsDataAcrossWebCaches() {
        String url = "http://localstorage/mycme/user/anonymous/font";
        Localstorage.put(url, new byte[]{1, 2});
        // Data put in Localstorage is read through a fresh WebCache, so the store is not held per
        // cache object.
        CacheResponse response = new WebCache().get(url);
        assertEquals(200, response.getStatusCode());
        assertArrayEquals(new byte[]{1, 2}, response.getData());
        new WebCache().delete(url);
        assertNull(Localstorage.get(url));
        // After delete, both the store and a get through yet another cache show the data gone.
        assertEquals(404, new WebCache().get(url).getStatusCode());
    }

    @Test
    public void persistedValuesSurviveANewEnvironment() {
        Environment.env.persist("{\"push_inbox\":[{\"id\":\"1\"}]}");
        // A new Environment built from the app reads back, under the persist. prefix, what the old
        // one persisted.
        Environment next = new Environment(BaseApp.getInstance());
        assertEquals("1", next.searchJSONArray("persist.push_inbox").getJSONObject(0).getString("id"));
        assertEquals("android", next.getString("platform"));
    }

    public static class Listener {
        final List<String> heard = new ArrayList<>();

        /**
         * Only app.launch is bound, so the app.exit posted in the test is not heard.
         */
        @NotificationMethod(messages = "app.launch")
        public void onLaunch(NotificationCenter.AppMessage message) {
            heard.add(message.name + " " + message.extra.optString("from"));
        }
    }

    @Test
    public void boundNotificationMethodsReceiveTheirMessages() {
        Listener listener = new Listener();
        NotificationCenter.bind(listener);
        NotificationCenter.postNotification("app.launch", "from", "test");
        NotificationCenter.postNotification("app.exit");
        NotificationCenter.unbind(listener);
        assertEquals(List.of("app.launch test"), listener.heard);
    }
}
