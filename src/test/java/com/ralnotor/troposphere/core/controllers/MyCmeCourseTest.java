package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.PopoverView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCmeCourseTest extends CourseTestBase {

    @Test
    public void theCourseRendersNavigatesAndKeepsItsAnswersWhenLeftAndReopened() {
        launchCourse();
        assertTrue(page().contains("How often do you measure"));
        assertFalse(page().contains("id=\"targets\""));
        // The anchor is not in the first render. It is reached through a second load that sets
        // window.location.hash to "#targets".
        open("tropo://module/#Content/1/targets");
        assertTrue(shadowOf(content()).getLastLoadedUrl().contains("window.location.hash='#targets'"));
        open("tropo://module/#Content/2");
        assertTrue(page().contains("<h1>Post-test</h1>"));
        // The three saves cover the three answer forms: a single answer_id, answer_ids together
        // with free text, and answer_text alone.
        save(2, "question_id=21&answer_id=212");
        save(2, "question_id=22&answer_ids=221,223&answer_text=Beta%20blockers");
        save(2, "question_id=23&answer_text=Home%20readings");
        JSONObject state = savedState();
        // Answers are stored by section and then by question, for example answers.2.21. After
        // these saves, progress is 1 and content.id is 2.
        assertEquals(new JSONObject("answer_id", 212), state.search("answers.2.21"));
        assertEquals("[221,223]", state.search("answers.2.22.answer_ids").toString());
        assertEquals(1, state.get("progress"));
        assertEquals(2, state.search("content.id"));

        // Opening the course URL again returns to section 2. The saved choices come back as
        // checked inputs, and the typed texts are restored as well.
        assertTrue(submit(server.base() + "/mycme/courses/101").contains("<h1>Post-test</h1>"));
        assertTrue(page().contains("'answer_id=212')\" checked>"));
        assertTrue(page().contains("value=\"223\" onchange=\"saveMulti(this)\" checked> Other</label> <input type=\"text\" value=\"Beta blockers\""));
        assertTrue(page().contains(">Home readings</textarea>"));
    }

    @Test
    public void saveAnswerRecordsWhatItsParametersName() {
        launchCourse();
        // Expected results per question. Question 21: the later save wins, giving {answer_id:213}.
        // Question 22: "3,,5" gives [3,5]. Question 24: a non-numeric answer_id leaves an empty
        // object. Question 25: an empty answer_ids keeps only {answer_text:"z"}. Question 26: with
        // no answer parameters, nothing is stored.
        save(2, "question_id=21&answer_id=212&answer_text=Seen%20twice");
        save(2, "question_id=21&answer_id=213");
        save(2, "question_id=22&answer_ids=3,,5");
        save(2, "question_id=23&answer_text=Plan");
        save(2, "question_id=24&answer_id=1&answer_text=x");
        save(2, "question_id=24&answer_id=x&answer_text=y");
        save(2, "question_id=25&answer_ids=4&answer_text=z");
        save(2, "question_id=25&answer_ids=");
        save(2, "question_id=26");
        JSONObject answers = savedState().searchJSONObject("answers.2");
        assertEquals(new JSONObject("answer_id", 213), answers.get("21"));
        assertEquals("{\"answer_ids\":[3,5]}", answers.get("22").toString());
        assertEquals(new JSONObject("answer_text", "Plan"), answers.get("23"));
        assertEquals(new JSONObject(), answers.get("24"));
        assertEquals(new JSONObject("answer_text", "z"), answers.get("25"));
        assertFalse(answers.containsKey("26"));
    }

    @Test
    public void fontAndContentsPopovers() {
        launchCourse();
        open("tropo://module/#Content/2");
        PopoverView popover = app.get().findViewById(R.id.popover);
        // source_rect is a URL-encoded JSON rectangle. The popover opens showing the current size,
        // 3.
        open("tropo://module/#Font?source_rect=" + Utils.encode("[270,0,44,44]"));
        assertTrue(popover.isShowing());
        assertTrue(html(popover.getHtmlView()).contains("Text size: 3"));
        open("tropo://module/#SetFont?size=5&is_serif=true");
        // SetFont is passed on to the page's script and is also stored under the anonymous user's
        // font key, with size kept as the string "5".
        assertEquals("javascript:SetFont(5, true);", shadowOf(content()).getLastLoadedUrl());
        assertEquals(new JSONObject("font", new JSONObject("size", "5", "is_serif", true)),
                new JSONObject(Localstorage.get("http://localstorage/mycme/user/anonymous/font")));
        open("tropo://module/#TableOfContents");
        String toc = html(popover.getHtmlView());
        // The contents popover marks the current section as selected and shows Evaluation as
        // disabled text rather than as a link.
        assertTrue(toc.contains("<li class=\"selected\"><a href=\"tropo://module/#Content/2\">Post-test</a>"));
        assertTrue(toc.contains("<span class=\"disabled\">Evaluation</span>"));
        open("tropo://module/#Content/3");
        assertTrue(page().contains("<body class=\"size-5 serif\">"));

        // After logging in as u-42, the course reopens at the Introduction with size-3. The font
        // chosen earlier is therefore not carried over to this user.
        logIn("u-42");
        assertTrue(submit(server.base() + "/mycme/courses/101").contains("<h1>Introduction</h1>"));
        assertTrue(page().contains("<body class=\"size-3\">"));
    }

    @Test
    public void courseListActions() {
        launchCourse();
        // process returns the course JSON, including a formatted expiration date and an IsExpired
        // flag.
        JSONObject course = action("process?data_url=" + Utils.encode("/mycme/courses/102")).getJSONResources();
        assertEquals("Jan 1, 2022", course.search("Overview.ExpirationDateFormatted"));
        assertEquals(true, course.search("Overview.IsExpired"));
        open("tropo://module/#Content/2");
        // Called only for what it does before get_progress; its result is not used.
        savedState();
        assertEquals("{\"progress\":33}", action("get_progress?course_id=101").getStringValue());
        action("add_bookmark?course=" + Utils.encode("{\"Id\":102,\"Overview\":{\"ExpirationDate\":1640995200}}"));
        assertTrue(posted("mycme_overview.bookmark_added") != null);
        // Adding 102 a second time, with a string Id, still leaves one bookmark (checked below).
        action("add_bookmark?course=" + Utils.encode("{\"Id\":\"102\"}"));
        JSONObject lists = action("get_my_lists").getJSONResources();
        assertEquals(true, lists.search("bookmarked.0.Overview.IsExpired"));
        assertEquals(33, lists.search("in_progress.0.Progress"));
        assertEquals(1, lists.getJSONArray("bookmarked").size());
        assertEquals(new JSONArray(), lists.get("paid"));
        action("remove_from_bookmarks?id=102");
        action("remove_from_in_progress?id=101");
        assertEquals(new JSONObject("bookmarked", new JSONArray(), "in_progress", new JSONArray(), "paid", new JSONArray()),
                action("get_my_lists").getJSONResources());
        // An action name that is not known answers 404.
        assertEquals(404, action("unknown").getStatusCode());
    }

    @Test
    public void aLoginCopiesTheAnonymousListsTheUserLacksAndDropsThem() {
        launchCourse();
        // u-1002 bookmarks 103. After logging out, the anonymous user bookmarks 102. Signing in as
        // u-1002 again leaves 103 as the only bookmark, and the user record is fetched twice, once
        // per login.
        logIn("u-1002");
        action("add_bookmark?course=" + Utils.encode("{\"Id\":103}"));
        logIn(null);
        action("add_bookmark?course=" + Utils.encode("{\"Id\":102}"));
        signIn("u-1002");
        JSONObject lists = action("get_my_lists").getJSONResources();
        assertEquals(2, server.log().stream().filter("GET /ti/api/users/u-1002 200"::equals).count());
        assertEquals(103, lists.search("bookmarked.0.Id"));
        assertEquals(1, lists.getJSONArray("bookmarked").size());
        assertEquals(101, lists.search("in_progress.0.Id"));
        assertEquals(104, lists.search("paid.0.Id"));
        // After the merge, the anonymous lists are removed from Localstorage.
        assertNull(Localstorage.get("http://localstorage/mycme/user/anonymous/bookmarked"));
        assertNull(Localstorage.get("http://localstorage/mycme/user/anonymous/in_progress"));
    }
}
