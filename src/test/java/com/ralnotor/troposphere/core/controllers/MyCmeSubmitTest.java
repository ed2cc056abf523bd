/*
 * Robolectric tests for the submit flows of the course module. They cover grading the post-test
 * and showing poll shares, validation and send errors, and the offline case. They also cover
 * completing a course and claiming credits through the profile page, a claim answered after the
 * activity is destroyed, and finishing an expired course. All of them use the CourseTestBase
 * helpers, and answerPostTest fills the three post-test questions of section 2.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyCmeSubmitTest extends CourseTestBase {
    /**
     * Stub endpoint that answers are sent to; aFailedSubmissionReRendersWithItsError replaces its
     * service to force failures.
     */
    private static final String POST_BACK = "/mycme/api/7/post_back";

    /**
     * first is the answer to question 21. 211 gives a failing result and 212 a passing one in
     * these tests.
     */
    private void answerPostTest(int first) {
        open("tropo://module/#Content/2");
        save(2, "question_id=21&answer_id=" + first);
        save(2, "question_id=22&answer_ids=221,222");
        save(2, "question_id=23&answer_text=Home%20readings");
    }

    @Test
    public void submittingGradesTheTestCountsExamsAndShowsPollShares() {
        launchCourse();
        answerPostTest(211);
        String failed = submit("tropo://module/#SubmitTest");
        // The failing attempt shows the score, the pass mark and the attempt number. Questions are
        // marked incorrect, and the explanation ("Stage 1 is") is kept hidden.
        assertTrue(failed.contains("You scored 50%; 70% is needed to pass. (attempt 1)"));
        assertTrue(failed.contains("stage 1 hypertension? (incorrect)"));
        assertFalse(failed.contains("Stage 1 is"));
        // The exam counts accumulate over attempts: 0 passed and 1 failed after the first, then 1
        // and 1 after the second.
        assertEquals(new JSONObject("passed_exams_count", 0, "failed_exams_count", 1), posted("mycme_course.exam_attempt").extra);
        save(2, "question_id=21&answer_id=212");
        String passed = submit("tropo://module/#SubmitTest");
        assertTrue(passed.contains("You passed with 100%. (attempt 2)"));
        assertTrue(passed.contains("Correct answer: 135/85 mm Hg"));
        assertTrue(passed.contains("Stage 1 is 130-139"));
        // Once the test is passed, the page shows the correct answers, the explanations and a link
        // to section 3.
        assertTrue(passed.contains("<a href=\"tropo://module/#Content/3\">Continue</a>"));
        assertEquals(new JSONObject("passed_exams_count", 1, "failed_exams_count", 1), posted("mycme_course.exam_attempt").extra);

        open("tropo://module/#Content/1");
        save(1, "question_id=120&answer_id=1202");
        String poll = submit("tropo://module/#SubmitPoll/12");
        // With a single answer counted, that option gets 100% and is marked as the user's own. The
        // poll result is rendered in section 1, which carries the targets anchor.
        assertTrue(poll.contains("Sometimes: 100% (your answer)"));
        assertTrue(poll.contains("id=\"targets\""));
    }

    @Test
    public void mergedResultsMarkQuestionsClearOldErrorsAndKeepPollSharesInTheState() {
        launchCourse();
        open("tropo://module/#Content/2");
        save(2, "question_id=21&answer_id=212");
        save(2, "question_id=22&answer_ids=221");
        String missing = submit("tropo://module/#SubmitTest");
        assertTrue(missing.contains("Please answer every question."));
        // Only question 23 is unanswered, so exactly one per-question message appears along with
        // the general one. Both are gone after the next submit.
        assertEquals(1, missing.split("Please answer this question.").length - 1);
        save(2, "question_id=23&answer_text=Plan");
        String graded = submit("tropo://module/#SubmitTest");
        assertFalse(graded.contains("Please answer this question."));
        assertTrue(graded.contains("stage 1 hypertension? (correct)"));
        assertTrue(graded.contains("first-line drug classes? (incorrect)"));

        open("tropo://module/#Content/1");
        save(1, "question_id=120&answer_id=1201");
        submit("tropo://module/#SubmitPoll/12");
        save(1, "question_id=120&answer_id=1203");
        // The poll is resubmitted with a changed answer. The shares from that second submit stay
        // in the saved state and are shown again when the course is reopened after #Exit.
        assertTrue(submit("tropo://module/#SubmitPoll/12").contains("Routinely: 50%"));
        open("tropo://module/#Exit");
        String reopened = submit(server.base() + "/mycme/courses/101");
        assertTrue(reopened.contains("Never: 50% (your answer)"));
        assertTrue(reopened.contains("Home readings help confirm the diagnosis."));
    }

    @Test
    public void aFailedSubmissionReRendersWithItsError() {
        launchCourse();
        answerPostTest(212);
        // A 500 from the post-back endpoint gives the send error. So does a 200 whose body is an
        // empty object.
        server.addService(POST_BACK, request -> new StubServer.Answer(500, "text/plain", "down"));
        assertTrue(submit("tropo://module/#SubmitTest").contains("Your answers could not be sent."));
        server.addService(POST_BACK, request -> new StubServer.Answer(200, "application/json", "{}"));
        assertTrue(submit("tropo://module/#SubmitTest").contains("Your answers could not be sent."));
        // Clearing the active network makes the app appear offline. The offline message then
        // replaces the send error, and a poll submit shows a shorter form of it.
        shadowOf((ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = submit("tropo://module/#SubmitTest");
        assertTrue(offline.contains("No internet connection. Please connect and try again."));
        assertFalse(offline.contains("could not be sent"));
        open("tropo://module/#Content/1");
        save(1, "question_id=120&answer_id=1201");
        assertTrue(submit("tropo://module/#SubmitPoll/12").contains("<p class=\"error\">No internet connection.</p>"));
    }

    @Test
    public void completingAndClaimingCreditsThroughTheProfilePage() throws Exception {
        launchCourse();
        logIn("u-42");
        // Logs u-42 in and posts the login notification before the last section is opened.
        NotificationCenter.postNotification("thought_industries.login");
        open("tropo://module/#Content/3");
        save(3, "question_id=31&answer_id=311");
        // Submitting section 3's test completes the course and posts the completion notification
        // with the exam count.
        open("tropo://module/#SubmitTest");
        TestSupport.await(() -> page().contains("<h1>Course complete</h1>"));
        assertEquals(1, posted("mycme_course.completed").extra.get("passed_exams_count"));
        View profile = app.get().findViewById(R.id.incompleteLayout);
        // Claiming credits while the profile is incomplete shows the incomplete-profile layout,
        // with its navbar and notification. #CloseIncompleteProfile hides that layout again.
        open("tropo://module/#ClaimCredits?credits=1.5&activity_accrediting_id=9");
        TestSupport.await(() -> html(app.get().findViewById(R.id.incompleteHtml)).contains("Complete your profile"));
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertTrue(html(app.get().findViewById(R.id.incompleteNavbarHtml)).contains("Cancel</a>\n<h1>Required information</h1>"));
        assertTrue(posted("haymarket.incomplete_profile") != null);
        open("tropo://module/#CloseIncompleteProfile");
        assertEquals(View.GONE, profile.getVisibility());

        // Posts the profile form straight to the stub server over HTTP, as a browser would. The
        // reply links to #SuccessfulProfileUpdate.
        HttpURLConnection form = (HttpURLConnection) new URL(server.base() + "/mycme/profile").openConnection();
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("subscriber_id=u-42&profession=Physician&specialty=Cardiology".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("#SuccessfulProfileUpdate"));
        // After the profile update, the app jumps to the exam history page and posts
        // profile_completed. It sends the pending claim with course, credits, subscriber and
        // accreditation id, and leaves u-42's in_progress list empty.
        open("tropo://module/#SuccessfulProfileUpdate");
        TestSupport.await(() -> posted("navigation.external_jump") != null);
        assertEquals(server.base() + "/mycme/account/exam_history", posted("navigation.external_jump").extra.get("url"));
        assertTrue(posted("haymarket.profile_completed") != null);
        assertTrue(server.log().contains("GET /mycme/api/claim_credits?course_id=101&credits=1.5&subscriber_id=u-42&accreditation_id=9 200"));
        String history = new String(new URL(server.base() + "/mycme/account/exam_history").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(history.contains("<td>u-42</td><td>101</td><td>1.5</td>"));
        assertEquals("[]", new String(Localstorage.get("http://localstorage/mycme/user/u-42/in_progress")));
    }

    @Test
    public void aClaimThatFailsAfterTheCourseIsGoneIsDropped() {
        CountDownLatch hold = new CountDownLatch(1);
        // The latch holds the claim request, so that its 500 answer only arrives after the
        // activity has been destroyed.
        server.addService("/mycme/api/claim_credits", TestSupport.held(hold, request -> new StubServer.Answer(500, "text/plain", "down")));
        launchCourse();
        open("tropo://module/#ClaimCredits?credits=1.5&activity_accrediting_id=9");
        app.pause().stop().destroy();
        app = null;
        hold.countDown();
        TestSupport.await(() -> server.log().stream().anyMatch(line -> line.startsWith("GET /mycme/api/claim_credits") && line.endsWith(" 500")));
        // Waits a further half second so that any work triggered by the late failure can run. The
        // test passes if nothing throws.
        long settled = System.currentTimeMillis() + 500;
        TestSupport.await(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void finishingAnExpiredCourseCompletingAndExitingSaveAndLeave() {
        launchCourse();
        // Course 102 reports itself as expired. #FinishExpiredCourse goes back to course 101's
        // Introduction, and in_progress still holds course 101 as its only entry.
        assertTrue(submit(server.base() + "/mycme/courses/102").contains("This course has expired."));
        String back = submit("tropo://module/#FinishExpiredCourse");
        assertTrue(back.contains("<h1>Introduction</h1>"));
        assertEquals(101, new JSONArray(Localstorage.get("http://localstorage/mycme/user/anonymous/in_progress")).getJSONObject(0).get("Id"));
        assertEquals(1, new JSONArray(Localstorage.get("http://localstorage/mycme/user/anonymous/in_progress")).size());
        // #CourseComplete sets content.id to -1, both in Localstorage and in the saved state, and
        // progress becomes 3.
        open("tropo://module/#CourseComplete");
        TestSupport.await(() -> page().contains("<h1>Course complete</h1>"));
        assertEquals(-1, new JSONObject(Localstorage.get(STATE)).search("content.id"));
        JSONObject state = savedState();
        assertEquals(-1, state.search("content.id"));
        assertEquals(3, state.get("progress"));
    }
}
