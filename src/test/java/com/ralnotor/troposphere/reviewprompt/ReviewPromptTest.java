/*
 * Tests when the app asks for an in-app review. Pages 901 and 902 are copies of course 102 with
 * prompt_for_review.is_allowed set to true and false. A review request is counted from log lines
 * that contain "requestInAppReview". The second test seeds the "reviewprompt" shared preferences
 * with a last prompt time, which holds the request back until the time is cleared and the app
 * returns from the background.
 */
package com.ralnotor.troposphere.reviewprompt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The review manager (the real Play library) logs each flow it is asked for; without a Play Store
 * here the request fails, so prompts stay allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest extends AppTestBase {

    @Before
    public void addPages() throws Exception {
        // A new page object is built on each pass, so each answer lambda serves its own metadata.
        for (boolean allowed : new boolean[]{true, false}) {
            JSONObject page = new JSONObject(server.file("/mycme/courses/102").body);
            page.put("metadata", new JSONObject("prompt_for_review", new JSONObject("is_allowed", allowed)));
            server.addService("/mycme/courses/" + (allowed ? "901" : "902"),
                    r -> new StubServer.Answer(200, "application/x-mycme-course+json", page.toString()));
        }
    }

    private long reviewRequests() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains("requestInAppReview")).count();
    }

    private void open(String path) {
        app.get().getNavigationManager().handleUrl(server.base() + path);
        // Waits for the stub server to log the GET, which shows the page was fetched.
        awaitRequest("GET " + path + " 200");
    }

    @Test
    public void aJumpToAPageThatAllowsItAsksForAReview() throws Exception {
        launch(null);
        // The launch page is loaded first so that the later jumps follow it.
        awaitRequest("GET /mycme/courses/101 200");
        open("/mycme/courses/902");
        assertEquals(0, reviewRequests());
        open("/mycme/courses/901");
        TestSupport.await(() -> reviewRequests() == 1);
        // The short pause shows that no second request follows from the same jump.
        Thread.sleep(300);
        assertEquals(1, reviewRequests());
    }

    @Test
    public void noReviewIsAskedForBeforeThePromptTime() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reviewprompt", Context.MODE_PRIVATE);
        // A last prompt time of now puts the app inside its waiting period before the first jump
        // to 901.
        prefs.edit().putLong("last_prompt_time", System.currentTimeMillis()).commit();
        launch(null);
        open("/mycme/courses/901");
        // Clearing the time and signalling a return from the background lets the next jump to 901
        // ask. The final count of one shows that the earlier jump asked nothing.
        prefs.edit().putLong("last_prompt_time", 0).commit();
        NotificationCenter.postNotification("app.launch_from_background");
        app.get().getNavigationManager().handleUrl(server.base() + "/mycme/courses/901");
        TestSupport.await(() -> reviewRequests() == 1);
        Thread.sleep(300);
        assertEquals(1, reviewRequests());
    }
}
