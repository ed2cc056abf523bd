/*
 * Robolectric test that launches the app against the stub server and follows the inbox badge on
 * the navigation menu while pages are visited and pushinbox actions are sent. The actions go
 * through WebCache as action URLs. badge() reads the badge on menu item 4, and awaitBadge polls it
 * through TestSupport.await until it reaches the expected text. The single test runs in a fixed
 * order, because each step expects the count left by the step before it.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BadgeText;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestBase {

    /**
     * There are three results: "none" when menu item 4 does not exist, the badge text when the
     * badge view is visible, and null when it is hidden. This lets a caller tell a missing menu
     * item apart from a badge with nothing to show.
     */
    private String badge() {
        NavigationView navigation = app.get().findViewById(R.id.navigation_view);
        if (navigation.getMenu().findItem(4) == null) {
            return "none";
        }
        BadgeText text = navigation.getMenu().findItem(4).getActionView().findViewById(R.id.badgeText);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void awaitBadge(String text) {
        // Objects.equals is used so that awaitBadge(null) can wait for the badge to be hidden.
        TestSupport.await(() -> java.util.Objects.equals(text, badge()));
    }

    @Test
    public void theInboxIsFetchedAtLaunchAndItsBadgeFollowsVisitsReadsAndDeletes() {
        // Serves a minimal page at the root so the visit to server.base() + "/" further down loads
        // something.
        server.addService("/", request -> new StubServer.Answer(200, "text/html", "<p>home</p>"));
        launch(null);
        // The badge must show "5+" after launch, and launch must also have posted
        // push_inbox.refresh.
        awaitBadge("5+");
        assertNotNull(posted("push_inbox.refresh"));
        NavigationManager manager = app.get().getNavigationManager();

        // A visit whose URL carries a query and a fragment still lowers the count from 5+ to 4.
        manager.handleUrl(server.base() + "/pages/welcome.html?utm=push#top");
        awaitBadge("4");
        manager.handleUrl(server.base() + "/");
        awaitBadge("3");

        // Marking n3 read and deleting n4 each lower the count by one.
        action("mark_read", new JSONObject("ids", new JSONArray("[\"n3\"]")));
        awaitBadge("2");
        action("delete", new JSONObject("ids", new JSONArray("[\"n4\"]")));
        awaitBadge("1");
        // After the delete, four entries remain in the persisted list, with n5 first.
        JSONArray stored = Environment.env.searchJSONArray("persist.push_inbox");
        assertEquals(4, stored.size());
        assertEquals("n5", stored.getJSONObject(0).getString("id"));
        action("mark_read", new JSONObject("ids", new JSONArray("[\"n5\"]")));
        // Reading n5 leaves nothing unread, so the badge is expected to be hidden (null).
        awaitBadge(null);
    }

    private void action(String action, JSONObject params) {
        // The bare AsyncRequestAdapter discards the response; the test sees the result only
        // through the badge.
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("pushinbox", action, params), new WebCache.AsyncRequestAdapter()));
    }
}
