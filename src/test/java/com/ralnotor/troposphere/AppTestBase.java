package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.thoughtindustrieslogin.SharedLogin;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** The answer to a request of the URL (an action URL, a page), a POST when a form body is given. */
    protected CacheResponse fetch(String url, String form) {
        CacheResponse[] answer = new CacheResponse[1];
        new CacheRequest(url, TestSupport.answerTo(response -> answer[0] = response), form == null ? null : form.getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded").execute();
        TestSupport.await(() -> answer[0] != null);
        return answer[0];
    }

    /** The login modal's form view, once it is shown. */
    protected HtmlView loginForm() {
        LayoutManager layout = app.get().getNavigationManager().getLayoutManager();
        return layout.isModalShown() ? layout.getModalDialog().findViewById(R.id.html) : null;
    }

    /** The login form's page goes to the URL (as its sign-in's redirect does). */
    protected void redirectLoginForm(String url) {
        TestSupport.await(() -> loginForm() != null);
        shadowOf(loginForm()).getWebViewClient().shouldOverrideUrlLoading(loginForm(), url);
        TestSupport.await(() -> loginForm() == null);
    }

    /** Stores the stand-in user's data in the app's account as the login module does: the app starts logged in. */
    protected void storeLogin(String id) throws IOException {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("myCME", "com.ralnotor.troposphere.mycme.account");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setUserData(account, SharedLogin.USER_DATA, new JSONObject(server.file("/mycme/users.json").body).getJSONObject(id).toString());
    }

    /** Logs the stand-in user in through the login module: its login page, then its sign-in's redirect. */
    protected void signIn(String id) {
        app.get().getNavigationManager().handleUrl(server.base() + "/ti/login");
        redirectLoginForm(server.base() + "/ti/web/signed_in#SuccessfulLogin?SubscriberId=" + id);
    }
}
