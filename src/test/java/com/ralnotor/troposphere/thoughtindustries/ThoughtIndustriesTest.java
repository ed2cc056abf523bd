/*
 * Tests for the learning site's pages opened in the app. For a logged-in user, a page view loads
 * an access URL carrying a JWT; fetching that URL returns a meta-refresh page whose url= part
 * names the site page it leads to. Logged-out users get a login prompt instead. The filter action
 * answers courses from the site's course list under "CMEs", using started ids and bookmarks kept
 * in shared preferences. The course list is fetched once and fetched again after the dashboard is
 * opened.
 */
package com.ralnotor.troposphere.thoughtindustries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The learning site's pages through the app. */
@RunWith(RobolectricTestRunner.class)
public class ThoughtIndustriesTest extends AppTestBase {

    private HtmlView open(String path) {
        // The top page is remembered before navigating, and the wait lasts until a different
        // HtmlView is on top, so a jump that kept the same view would time out.
        HtmlView before = page();
        app.get().getNavigationManager().handleUrl(server.base() + path);
        TestSupport.await(() -> page() != before && page() != null);
        return page();
    }

    private HtmlView page() {
        // The top page is the last child of the content frame; null means it is not an HtmlView.
        ViewGroup frame = app.get().findViewById(R.id.content_frame);
        return frame.getChildAt(frame.getChildCount() - 1) instanceof HtmlView ? (HtmlView) frame.getChildAt(frame.getChildCount() - 1) : null;
    }

    /** The page the access URL the view loads goes on to, once the view loads one. */
    private String accessed(HtmlView view) {
        // Waits for the view to load a URL, checks that it is the access path, fetches it, and
        // cuts the target out of the refresh page between "url=" and "\"></head>".
        TestSupport.await(() -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url.startsWith(server.base() + "/ti/learn/access/jwt?jwt="));
        String body = fetch(url, null).getStringValue();
        return body.substring(body.indexOf("url=") + 4, body.indexOf("\"></head>"));
    }

    @Test
    public void loggedInPagesOpenTheSiteWithAJwtForTheirPage() {
        launch(null);
        signIn("u-1001");
        // /ti/courses/ leads to /ti/learn/course/, /ti/overview/ to /ti/learn/courses/, and
        // /ti/dashboard to /ti/learn/dashboard.
        assertEquals(server.base() + "/ti/learn/course/hypertension-basics", accessed(open("/ti/courses/hypertension-basics")));
        assertEquals(server.base() + "/ti/learn/courses/hypertension-basics", accessed(open("/ti/overview/hypertension-basics")));
        HtmlView dashboard = open("/ti/dashboard");
        assertEquals(server.base() + "/ti/learn/dashboard", accessed(dashboard));
        // The SSO token request carries the subscriber id and the encoded return URL.
        assertTrue(server.log().contains("GET /ti/sso/jwt?subscriberHashId=u-1001&returnTo="
                + Utils.encode(server.base() + "/ti/learn/dashboard") + " 200"));

        // A link off the site is intercepted (true) and reported through the external-jump
        // notification with its full URL, query included. A /ti/learn link stays in the view
        // (false).
        assertTrue(shadowOf(dashboard).getWebViewClient().shouldOverrideUrlLoading(dashboard, server.base() + "/share/guide.pdf?x=1"));
        TestSupport.await(() -> posted("navigation.external_jump") != null);
        assertEquals(server.base() + "/share/guide.pdf?x=1", posted("navigation.external_jump").extra.get("url"));
        assertFalse(shadowOf(dashboard).getWebViewClient().shouldOverrideUrlLoading(dashboard, server.base() + "/ti/learn/course/x"));
    }

    @Test
    public void loggedOutPagesShowTheLoginPromptWhoseLinksGoToTheApp() {
        launch(null);
        HtmlView course = open("/ti/courses/hypertension-basics");
        TestSupport.await(() -> shadowOf(course).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(course).getLastLoadDataWithBaseURL().data.contains("Log in to see your courses"));
        // The prompt's login link is intercepted and opens the app's own login form; no SSO
        // request is made while logged out.
        assertTrue(shadowOf(course).getWebViewClient().shouldOverrideUrlLoading(course, server.base() + "/ti/login"));
        TestSupport.await(() -> loginForm() != null);
        assertEquals(0, server.log().stream().filter(l -> l.startsWith("GET /ti/sso/")).count());
    }

    @Test
    public void filterAnswersTheCoursesThatMeetEveryConditionAsked() {
        launch(null);
        String filter = "tropo://action/thoughtindustries/filter";
        // With no conditions, all three courses come back in course-list order. started keeps that
        // order whatever order its ids come in, and an unknown id such as c-9 adds nothing.
        assertEquals(List.of("c-101", "c-102", "c-103"), ids(filter));
        assertEquals(List.of("c-101", "c-103"), ids(filter + "?started=" + Utils.encode("[\"c-103\",\"c-101\",\"c-9\"]")));
        assertEquals(List.of(), ids(filter + "?bookmarked=true"));
        assertEquals(200, fetch("tropo://action/thoughtindustries/add_bookmark?id=c-102", null).getStatusCode());
        fetch("tropo://action/thoughtindustries/add_bookmark?id=c-103", null);
        // Conditions are combined: bookmarked and started together leave only c-103.
        assertEquals(List.of("c-102", "c-103"), ids(filter + "?bookmarked=true"));
        assertEquals(List.of("c-103"), ids(filter + "?bookmarked=true&started=" + Utils.encode("[\"c-101\",\"c-103\"]")));
        fetch("tropo://action/thoughtindustries/delete_bookmark?id=c-102", null);
        assertEquals(List.of("c-103"), ids(filter + "?bookmarked=true"));
        // Bookmarks are persisted as a string set under "bookmarks".
        assertEquals(Set.of("c-103"), app.get().getSharedPreferences("thoughtindustries", Context.MODE_PRIVATE).getStringSet("bookmarks", null));
        assertEquals(404, fetch("tropo://action/thoughtindustries/unknown", null).getStatusCode());
        // Every filter call so far used a single fetch of the course list; after the dashboard
        // opens, the next filter fetches it a second time.
        assertEquals(1, server.log().stream().filter(l -> l.equals("GET /ti/api/courses.json 200")).count());
        open("/ti/dashboard");
        ids(filter);
        assertEquals(2, server.log().stream().filter(l -> l.equals("GET /ti/api/courses.json 200")).count());
    }

    /**
     * Collects the Id of each entry in the CMEs array, in response order.
     */
    private List<Object> ids(String url) {
        List<Object> ids = new ArrayList<>();
        for (JSONObject course : fetch(url, null).getJSONResources().getJSONArray("CMEs").toJSONList()) {
            ids.add(course.get("Id"));
        }
        return ids;
    }
}
