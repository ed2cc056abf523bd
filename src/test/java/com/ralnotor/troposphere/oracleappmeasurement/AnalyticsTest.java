/*
 * Tests that analytics events reach the stub server, which records each event it receives as a
 * JSON object named by its "wt.ev" field. Pages can add an analytics block to their metadata. That
 * block sets props and vars, which may contain {{platform}}, and app_messages, which turn app
 * notifications into events. A disable_tracking flag stops the page-view event. The tests also
 * cover the track action URL and campaign codes from the launch URL, which are persisted for a
 * year.
 */
package com.ralnotor.troposphere.oracleappmeasurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestBase {

    private List<JSONObject> events(String name) {
        // Events are re-read from the server on every call, in the order they were recorded, so
        // awaits see newly arrived ones.
        return server.events().stream().filter(e -> name.equals(e.getString("wt.ev"))).collect(Collectors.toList());
    }

    private JSONObject awaitEvent(String name) {
        TestSupport.await(() -> !events(name).isEmpty());
        // Returns the first event of that name once at least one has arrived.
        return events(name).get(0);
    }

    /** Course 102 with analytics metadata, served at /mycme/courses/900. */
    private void addTrackedPage(JSONObject analytics) throws Exception {
        // Copies course 102's body, swaps in new metadata, and serves it at path 900 with the
        // course content type.
        JSONObject page = new JSONObject(server.file("/mycme/courses/102").body);
        page.put("metadata", new JSONObject("title", "Tracked", "content_type", "course", "oracle", new JSONObject("analytics", analytics)));
        server.addService("/mycme/courses/900", r -> new StubServer.Answer(200, "application/x-mycme-course+json", page.toString()));
    }

    @Test
    public void eachPageSendsSelectContentWithItsPropsAndAppMessages() throws Exception {
        // {{platform}} becomes "android" in both props and vars, so "{{platform}}-user" becomes
        // "android-user". Listing course_bookmarked leads to a "bookmark" event once the page is
        // shown.
        addTrackedPage(new JSONObject("props", new JSONObject("specialty", "{{platform}}-user"),
                "vars", new JSONObject("page_kind", "{{platform}}"), "app_messages", new JSONArray("[\"course_bookmarked\"]")));
        launch(null);
        // The launch page is course 101; its event carries its title and the configured tag id.
        TestSupport.await(() -> events("select_content").stream().anyMatch(e -> "101".equals(e.getString("item_id"))));
        JSONObject first = events("select_content").stream().filter(e -> "101".equals(e.getString("item_id"))).findFirst().get();
        assertEquals("Hypertension in Primary Care", first.getString("item_name"));
        assertEquals("mycme-app-66", first.getString("ora.tag_id"));

        app.get().getNavigationManager().handleUrl(server.base() + "/mycme/courses/900");
        TestSupport.await(() -> events("select_content").stream().anyMatch(e -> "900".equals(e.getString("item_id"))));
        JSONObject tracked = events("select_content").stream().filter(e -> "900".equals(e.getString("item_id"))).findFirst().get();
        assertEquals("course", tracked.getString("content_type"));
        assertEquals("android", tracked.getString("page_kind"));
        assertEquals("android-user", tracked.getString("specialty"));
        awaitEvent("bookmark");
    }

    @Test
    public void aPageWithTrackingDisabledSendsNothing() throws Exception {
        // With disable_tracking, the page view for 900 is not sent, but events driven by
        // notifications still are: course_completed arrives with the count 3 as the string "3".
        addTrackedPage(new JSONObject("disable_tracking", true));
        launch(null);
        awaitEvent("select_content");
        app.get().getNavigationManager().handleUrl(server.base() + "/mycme/courses/900");
        awaitRequest("GET /mycme/courses/900 200");
        NotificationCenter.postNotification("mycme_course.completed", "passed_exams_count", 3);
        assertEquals("3", awaitEvent("course_completed").getString("completed_count"));
        assertFalse(events("select_content").stream().anyMatch(e -> "900".equals(e.getString("item_id"))));
    }

    @Test
    public void theTrackActionSendsTheConfiguredEventsWithTheSuffix() {
        launch(null);
        // The action URL is fetched through WebCache with an async adapter. The suffix "Spring
        // Sale" is added to each configured event name as "_spring_sale", and course_id 7 appears
        // as "course" in one event and "last_bookmark" in the other.
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("oracleappmeasurement", "track",
                new JSONObject("event", "course_bookmarked", "params", new JSONObject("course_id", 7, "fb_event_suffix", "Spring Sale"))),
                new WebCache.AsyncRequestAdapter()));
        assertEquals("7", awaitEvent("bookmark_spring_sale").getString("course"));
        assertEquals("7", awaitEvent("engagement_spring_sale").getString("last_bookmark"));
    }

    @Test
    public void campaignCodesOfALaunchAreSentAndKeptAYearAndExpiredOnesDropped() {
        // Seconds since the epoch, the same unit as the stored "expires" values.
        long now = System.currentTimeMillis() / 1000;
        // The stored codes are "old", which expired 10 seconds ago, and "spring", which is still
        // valid for 10 seconds.
        Environment.env.persist(new JSONObject("campaign_codes_from_past_year", new JSONObject("campaign_codes", new JSONArray(
                "[{\"code\":\"old\",\"expires\":" + (now - 10) + "},{\"code\":\"spring\",\"expires\":" + (now + 10) + "}]"))));
        // The launch URL carries two comma-separated codes, which give one campaign_details event
        // each, both with the shared source "mail".
        launch(server.base() + "/mycme/courses/101?campaign_code=spring,fall&campaign_source=mail");
        TestSupport.await(() -> events("campaign_details").size() == 2);
        assertEquals("mail", events("campaign_details").get(0).getString("source"));
        assertEquals(List.of("spring", "fall"), events("campaign_details").stream().map(e -> e.getString("campaign")).collect(Collectors.toList()));
        JSONArray kept = Environment.env.searchJSONArray("persist.campaign_codes_from_past_year.campaign_codes");
        // Two entries remain, spring and fall. Each now expires more than 31556000 seconds past
        // now; "old" is dropped, and "spring" is renewed rather than duplicated.
        assertEquals(2, kept.size());
        for (JSONObject code : kept.toJSONList()) {
            assertTrue(code.getInt("expires") > now + 31556000);
            assertFalse("old".equals(code.getString("code")));
        }
        // The kept codes are also exposed joined by commas, in launch-URL order.
        assertEquals("spring,fall", Environment.env.searchString("campaign.codes_from_past_year"));
    }
}
