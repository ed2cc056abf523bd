package com.ralnotor.troposphere.core.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/** The course (the config's first page) in the app, and what its pages and actions give. */
public abstract class CourseTestBase extends AppTestBase {
    protected static final String STATE = "http://localstorage/mycme/user/anonymous/course_state/101.json";

    protected void launchCourse() {
        launch(null);
        TestSupport.await(() -> page().contains("<h1>Introduction</h1>"));
    }

    /** A link tapped in the course. */
    protected void open(String url) {
        app.get().getNavigationManager().handleUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void save(int contentId, String params) {
        open("tropo://module/#SaveAnswer?content_id=" + contentId + "&" + params);
    }

    /** Opens a link that renders the content into a new web view (a page, a submission), and gives its HTML. */
    protected String submit(String url) {
        View before = content();
        open(url);
        TestSupport.await(() -> content() != before && !page().isEmpty());
        return page();
    }

    protected WebView content() {
        ViewGroup parent = app.get().findViewById(R.id.parent);
        return parent == null || parent.getChildCount() == 0 ? null : (WebView) parent.getChildAt(parent.getChildCount() - 1);
    }

    /** The HTML of the course's content. */
    protected String page() {
        return html(content());
    }

    protected static String html(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /** The course state as #Exit saves it. */
    protected JSONObject savedState() {
        open("tropo://module/#Exit");
        return new JSONObject(Localstorage.get(STATE));
    }

    protected CacheResponse action(String action) {
        return fetch(Utils.ACTION_URL_PREFIX + "mycmecourse/" + action, null);
    }

    /** Puts a logged-in user into the environment, as the login module does. */
    protected static void logIn(String id) {
        Environment.env.put("ti_login", new JSONObject("user", id == null ? null : new JSONObject("haymarket_id", id)));
        Environment.env.put("is_logged_in", id != null);
    }
}
