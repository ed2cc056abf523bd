/*
 * Runs an interactive course screen: it loads a course description, fills downloaded HTML
 * templates from it and shows the result in web views, keeping the user's answers, position and
 * progress in a JSON state saved to local storage per user and course. `init` resolves the
 * template addresses, `createView` builds the layout, `handleResources` prepares the course data
 * and queues template downloads, and `resourcesDownloaded` renders the first content through
 * `updateContent`. After that, `processUrl` receives hash commands from the pages and sends them
 * to submission, navigation, popover, font, credit-claim and exit handlers. Submissions are posted
 * to the course's postback URL, and `mergeResponse` merges the replies back into the content
 * before re-rendering. `handleAction` serves list and progress requests from other modules, using
 * the same local-storage lists.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.mycmecourse.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.MyCmeUtils;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;
import com.ralnotor.troposphere.views.PopoverView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * Registers the controller for the course mime type and names the preferences that `prefs()` reads
 * for the per-user attempt counters kept by `getUserPreferences` and `saveUserPreferences`.
 */
@TroposphereController(mimeType = "application/x-mycme-course+json",
    preferences = "my_cme_course"
)
public class MyCmeCourseController
        extends BaseController<IndicatorContainer>
        implements View.OnAttachStateChangeListener {
    /**
     * Web view showing the current content. `switchHtml` replaces it on every render, so runnables
     * and listeners read this field at run time instead of keeping the view they started with.
     */
    private HtmlView htmlView;

    /**
     * Resolved in `init`. `resourceDownloaded` compares each arriving response URL with it, so the
     * navigation bar can render before the other templates finish.
     */
    private String navbarTemplateUrl;
    private HtmlView navbarView;
    /**
     * Overlay views, shown only when a credit claim reports an incomplete profile. The overlay has
     * its own navbar, filled from the `incomplete_navbar` template.
     */
    private HtmlView incompleteProfileView;
    private HtmlView incompleteProfileNavbarView;
    private ModalLayout incompleteProfileLayout;
    private String incompleteNavbarUrl;

    private String fontTemplateUrl;
    /**
     * Read with `Config.opt` rather than `getURL`, so it can be null or empty. In that case the
     * bottom bar template is never requested and the bottom bar stays hidden.
     */
    private String bottomBarTemplateUrl;
    private String tocTemplateUrl;

    private String activityTemplateUrl;
    private String testTemplateUrl;
    private String courseCompleteTemplateUrl;

    /**
     * Taken from the submitted content's `NextUrl`. After a successful submit of a content that is
     * neither Post-Test nor Material, its last path segment gives the next content id, or it
     * contains `#CourseComplete`.
     */
    private String nextUrl;
    /**
     * Id of the content on screen. The sentinel -1 means the completion page and -2 means "restore
     * from saved state"; `updateContent` resolves -2 before looking the content up.
     */
    private int content_id;
    /**
     * A single popover serves both the font settings and the table of contents. Opening one
     * replaces the other's HTML.
     */
    private PopoverView popoverView;
    /**
     * Shared rendering context holding the `font` settings and the navbar `Progress`. Its `font`
     * entry is copied into each content before rendering. `cancelDownloadingResources` empties it.
     */
    private JSONObject template_context;
    /**
     * Substituted as `publication_id` into the course's `PostBackUrl` template when a test or poll
     * is submitted.
     */
    private int mPublicationId;

    /**
     * False until `resourcesDownloaded` has rendered the first content, so `saveState` calls made
     * before that write nothing.
     */
    private boolean saveState;

    /**
     * Same key string that `getUserPreferences` and `saveUserPreferences` pass as a literal to the
     * shared preferences.
     */
    private static final String USER_DATA_PREF = "user_attempts";

    /**
     * Fragment taken from a `#Content/<id>/<anchor>` URL. It is applied once the new page finishes
     * loading, then reset to null.
     */
    private String anchor;
    /**
     * Vertical offset to restore after the next page load. It is set from saved state or before a
     * poll submit, and reset to 0 once applied.
     */
    private int scroll_pos;

    private HtmlView bottomBarView;

    /**
     * Built by `claimCredits(String)` and kept, so that the no-argument `claimCredits` can repeat
     * the same request after a successful profile update.
     */
    private String claimCreditsUrl;

    /**
     * Course `Id` from the resources. It keys the saved state URL and the credit-claim variables.
     */
    private int courseId;

    /**
     * Content whose submission is in flight. `submitTestFinished` reads its `Type` and merges the
     * server reply into it.
     */
    private JSONObject current_content;
    /**
     * Last content rendered by `updateContent`. `renderPostTestError` re-renders it with a
     * temporary error flag.
     */
    private JSONObject last_rendering_content;

    /**
     * Names of the per-user course lists, used as the last path segment of their local storage
     * URLs.
     */
    private static final String PAID_LIST = "paid";
    private static final String IN_PROGRESS_LIST = "in_progress";
    private static final String BOOKMARKED_LIST = "bookmarked";

    public MyCmeCourseController(NavigationManager manager) {
        super(manager);
    }

    /**
     * Must run before `handleResources`, because the queued template requests use the URLs
     * resolved here. `getURL` is used for required templates and `opt` for the optional bottom
     * bar.
     */
    public void init() throws Exception {
        template_context = new JSONObject();
        navbarTemplateUrl = Config.getURL(getAddress("nav_bar.template"));
        incompleteNavbarUrl = Config.getURL(getAddress("incomplete_profile_navbar.template"));
        fontTemplateUrl = Config.getURL(getAddress("font.template"));
        // `TextUtils.isEmpty` in `handleResources` treats a null result here as empty, so a
        // missing setting only skips the bottom bar.
        bottomBarTemplateUrl = (String) Config.opt(getAddress("bottom_bar.template"));
        activityTemplateUrl = Config.getURL(getAddress("activity.template"));
        testTemplateUrl = Config.getURL(getAddress("test.template"));
        courseCompleteTemplateUrl = Config.getURL(getAddress("course_complete.template"));
        tocTemplateUrl = Config.getURL(getAddress("table_of_contents.template"));
        mPublicationId = Config.getInt(getAddress("publication_id"));
    }

    @Override
    protected void createView() {
        // A previous view is destroyed first, so a second call does not leave an old layout and
        // its listener behind.
        if (view != null) {
            destroyView(view, true);
        }
        view = inflate(R.layout.course);
        bottomBarView = view.findViewById(R.id.bottom_bar_html);
        navbarView = view.findViewById(R.id.navbar);
        // The attach listener lets `onViewDetachedFromWindow` save state whenever the layout
        // leaves the window.
        view.addOnAttachStateChangeListener(this);

        bottomBarView.setScrollEnabled(false);
        // Bottom bar height comes from configuration, with 44 as the given default, and is written
        // back through the layout params.
        int height = Config.optSize(getAddress("bottom_bar.height"), 44);
        ViewGroup.LayoutParams layoutParams = bottomBarView.getLayoutParams();
        layoutParams.height = height;
        bottomBarView.setLayoutParams(layoutParams);

        incompleteProfileLayout = view.findViewById(R.id.incompleteLayout);
        incompleteProfileView = view.findViewById(R.id.incompleteHtml);
        incompleteProfileView.setIndicator(view);
        incompleteProfileView.disableZoom();
        incompleteProfileNavbarView = view.findViewById(R.id.incompleteNavbarHtml);
        incompleteProfileNavbarView.setScrollEnabled(false);
        // The configured height is in dp and converted to pixels. It is set on the params object
        // directly, which is why `requestLayout` follows.
        incompleteProfileNavbarView.getLayoutParams().height = Utils.dp2px(
                Config.getInt(getAddress("incomplete_profile_navbar.height"))
        );
        view.requestLayout();
        // The indicator stays up until content is rendered. Later steps hide it or show it again
        // around submissions.
        view.showIndicator();
        popoverView = view.findViewById(R.id.popover);
    }

    /**
     * Normalizes the course JSON, records the course id, formats dates, restores saved state and
     * queues every template under a friendly name. `renderFromFriendlyName` later looks templates
     * up by that name.
     */
    @Override
    public void handleResources() {
        MyCmeUtils.processMyCMECourse(mResources);
        courseId = mResources.getInt("Id");

        JSONObject overview = mResources.getJSONObject("Overview");
        // Dates arrive in seconds and are multiplied by the long literal 1000L. Without the long
        // literal, a value such as 2,000,000,000 seconds would overflow int arithmetic when scaled
        // to milliseconds.
        overview.put("PublishDateFormatted",
                Utils.formatDate(((Number) overview.get("PublishDate")).longValue() * 1000L)
        );
        overview.put("ExpirationDateFormatted",
                Utils.formatDate(((Number) overview.get("ExpirationDate")).longValue() * 1000L)
        );

        // Order matters. `loadState` needs `mResources` to count `Contents`, and
        // `loadFontSettings` fills `template_context` before any template is rendered.
        loadState();
        // Opening a course puts it at the front of the user's in-progress list unless it is
        // already there.
        addCourseToList(IN_PROGRESS_LIST, mResources);
        loadFontSettings();
        addAsynchronousRequest(navbarTemplateUrl, "navbar");
        addAsynchronousRequest(fontTemplateUrl, "font");
        addAsynchronousRequest(activityTemplateUrl, "activity");
        addAsynchronousRequest(testTemplateUrl, "test");
        addAsynchronousRequest(courseCompleteTemplateUrl, "course_complete");
        addAsynchronousRequest(incompleteNavbarUrl, "incomplete_navbar");
        addAsynchronousRequest(tocTemplateUrl, "toc");

        // Without a bottom bar request, `getAsyncState("bottom_bar")` stays null, and
        // `updateContent` then never shows the bar.
        if (!TextUtils.isEmpty(bottomBarTemplateUrl)) {
            addAsynchronousRequest(bottomBarTemplateUrl, "bottom_bar");
        }

        // Called only after every request above has been queued.
        downloadAdditionalResources();
    }

    /**
     * Synchronized with the other state-changing methods. It renders the navbar as soon as its own
     * template arrives instead of waiting for the whole batch.
     */
    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        if (response.getURL().equals(navbarTemplateUrl)) {
            renderNavigationBar();
        }

    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // -2 asks `updateContent` to resume from the saved content id. A base URL carrying
        // `#CourseComplete` overrides that and opens the completion page directly.
        content_id = -2;
        if (baseUrl.contains("#CourseComplete")) {
            content_id = -1;
        }

        updateContent();
        // Saving is enabled only after the first render, so state written by `saveState` always
        // reflects a displayed page.
        saveState = true;
    }

    /**
     * Tears down the view and clears per-session fields. When there is no view the method returns
     * early, which makes repeated calls harmless.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (view == null) {
            return;
        }
        // The listener is removed before `destroyView`, so any detach caused by destroying the
        // view does not call `saveState` while fields are being cleared.
        view.removeOnAttachStateChangeListener(this);
        destroyView(view);
        navbarView = null;
        incompleteProfileView = null;
        htmlView = null;
        nextUrl = null;
        last_rendering_content = null;
        current_content = null;
        template_context.clear();
        // With `jumpState` null, later `saveState` calls return without writing.
        jumpState = null;
        baseLocation = null;

        htmlView = null;
        navbarView = null;

        incompleteProfileView = null;
        incompleteProfileLayout = null;
        incompleteProfileNavbarView = null;
        bottomBarView = null;
    }

    /**
     * State is stored per user and per course. For example, user id 42 and course 7 give
     * `.../mycme/user/42/course_state/7.json`, and `"anonymous"` is passed to `getUserId` for the
     * user part.
     */
    private String courseStateUrl() {
        return Utils.format(
                "http://localstorage/mycme/user/%s/course_state/%s.json",
                Utils.getUserId("anonymous"),
                courseId
        );
    }

    /**
     * Missing or empty stored data starts a fresh state. It has empty `answers` and `content` maps
     * and a `content_length` equal to the number of `Contents`, which `updateProgress` uses as its
     * denominator. Otherwise the saved JSON is used as it is, including its stored
     * `content_length`.
     */
    private void loadState() {
        byte[] jsonData = Localstorage.get(courseStateUrl());
        if (jsonData == null || jsonData.length <= 0) {
            jumpState = new JSONObject(
                    "answers", new JSONObject(),
                    "content", new JSONObject()
            );

            JSONArray contents = mResources.getJSONArray("Contents");
            jumpState.put("content_length", contents.length());
        } else {
            jumpState = new JSONObject(jsonData);
        }
    }

    /**
     * Records one answer from a `#SaveAnswer` query into
     * `jumpState.answers[content_id][question_id]`. Which key holds the answer depends on the
     * parameters present. `answer_id` with `answer_text` is treated as a single select with text,
     * and `answer_ids` as a multi select. `answer_text` alone is textbox text, and `answer_id`
     * alone is a single id.
     */
    private synchronized void updateState(String query) {
        if (view == null) {
            return;
        }

        HashMap<String, String> params = Utils.parseParameters(query);
        String answer_id_name = null;
        Object answer_id = null;
        String answer_text_name = null;
        String answer_text = null;

        if (params.get("answer_text") != null && params.get("answer_id") != null) {
            answer_id_name = "answer_id";
            answer_text_name = "answer_text";
            // A non-numeric `answer_id` leaves the value null, which is later turned into `""` and
            // so clears the stored answer. For example, `answer_id=abc&answer_text=x` removes both
            // `answer_id` and `answer_text`.
            if (params.get("answer_id").matches("\\d+")) {
                answer_id = Integer.parseInt(params.get("answer_id"));
            }
            answer_text = params.get("answer_text");
        } else if (params.get("answer_ids") != null) {
            String[] answer_ids = params.get("answer_ids").split(",");
            answer_id_name = "answer_ids";
            // Splitting an empty string yields a single empty element, which is treated as an
            // explicit clear. Empty items inside a list are skipped, so `3,,5` becomes `[3,5]`.
            if (answer_ids.length == 1 && answer_ids[0].equals("")) {
                answer_id = "";
            } else {
                JSONArray answer_ids_json = new JSONArray();
                for (String id : answer_ids) {
                    if (id.length() == 0) {
                        continue;
                    }
                    // Non-numeric ids in the list make `Integer.parseInt` throw
                    // `NumberFormatException`.
                    answer_ids_json.add(Integer.parseInt(id));
                }
                answer_id = answer_ids_json;
            }
            if (params.get("answer_text") != null) {
                answer_text_name = "answer_text";
                answer_text = params.get("answer_text");
            }
        } else if (params.get("answer_text") != null) {
            answer_id_name = "answer_text";
            answer_id = params.get("answer_text");
        } else if (params.get("answer_id") != null) {
            answer_id_name = "answer_id";
            answer_id = params.get("answer_id");
            if (!answer_id.equals("")) {
                answer_id = Integer.parseInt((String) answer_id);
            }
        }

        // A query with none of the recognized answer parameters changes nothing.
        if (answer_id == null && answer_id_name == null) {
            return;
        }

        if (answer_id == null) {
            answer_id = "";
        }

        // These locals shadow the `content_id` field. Both ids are kept as strings, which is why
        // `addAnswerState` looks questions up with `toString()`.
        String content_id = params.get("content_id");
        String question_id = params.get("question_id");
        JSONObject answers = (JSONObject) jumpState.get("answers");
        JSONObject content = (JSONObject) answers.get(content_id);
        if (content == null) {
            content = new JSONObject();
            answers.put(content_id, content);
        }

        JSONObject question = (JSONObject) content.get(question_id);
        if (question == null) {
            question = new JSONObject();
            content.put(question_id, question);
        }

        // An empty value removes the stored answer and any text. Otherwise `answer_text` is
        // removed first, so text from an earlier textbox-style answer does not survive an id-only
        // answer, and it is put back only when this query carries it.
        if (answer_id.equals("")) {
            question.remove(answer_id_name);
            if (answer_text_name != null) {
                question.remove(answer_text_name);
            }
        } else {
            question.remove("answer_text");
            question.put(answer_id_name, answer_id);
            if (answer_text_name != null && answer_text != null) {
                question.put(answer_text_name, answer_text);
            }
        }
    }

    /**
     * Invoked on app exit, on moving to the background and on view detach. It stores the current
     * scroll offset under `content.scroll_position`, then writes the whole state to the course
     * state URL.
     */
    @NotificationMethod(messages = {"app.exit", "app.exit_to_background"})
    public synchronized void saveState() {
        if (view == null
                || jumpState == null
                || !saveState
                || htmlView == null
                ) {
            return;
        }

        // Reads the scroll offset of whichever view is current at call time, which `updateContent`
        // later restores when resuming.
        int scroll_y = htmlView.getScrollY();
        JSONObject content = jumpState.optJSONObject("content");
        if (content == null) {
            content = new JSONObject();
            jumpState.put("content", content);
        }
        content.put("scroll_position", scroll_y);

        byte[] data;
        try {
            // If the map cannot be converted to JSON, nothing is written and the previously stored
            // state stays.
            data = Utils.map2json(jumpState).toString().getBytes();
        } catch (JSONException e) {
            return;
        }

        Localstorage.put(courseStateUrl(), data);

        saveState = true;
    }

    /**
     * The rendering variant: selections are written as booleans for the templates.
     */
    private void addAnswerState(JSONObject resource) {
        addAnswerState(resource, false);
    }

    /**
     * Copies saved answers onto a content's questions before rendering or submitting. Material
     * contents only use the `Question` of their Poll materials, while other types use `Questions`.
     * Questions without saved state are left untouched, and a content with no saved answers is
     * skipped entirely.
     */
    private void addAnswerState(JSONObject resource, boolean is_submit) {
        String type = (String) resource.get("Type");
        JSONObject answers = jumpState.searchJSONObject("answers." + resource.get("Id"));
        if (answers == null) {
            return;
        }

        if (type.equals("Material")) {
            for (JSONObject material : resource.getJSONArray("Material").toJSONList()) {
                if (!material.get("Type").equals("Poll")) {
                    continue;
                }
                JSONObject question = (JSONObject) material.get("Question");
                JSONObject state = (JSONObject) answers.get(question.get("Id").toString());
                if (state == null) {
                    continue;
                }
                addAnswer(state, question, is_submit);
            }
        } else {
            for (JSONObject question : resource.getJSONArray("Questions").toJSONList()) {
                JSONObject state = (JSONObject) answers.get(question.get("Id").toString());
                if (state == null) {
                    continue;
                }
                addAnswer(state, question, is_submit);
            }
        }
    }

    /**
     * Sends the current test, or a single poll when `poll_id` is given, to the course's postback
     * URL. Progress is advanced first. A poll without a saved answer returns before anything is
     * shown. The reply goes to `submitTestFinished`, and a failure goes to `renderPostTestError`.
     */
    private synchronized void submitTest(final Integer poll_id) {
        if (view == null) {
            return;
        }

        JSONArray contents = mResources.getJSONArray("Contents");
        Integer progress = (Integer) jumpState.get("progress");
        if (progress == null) {
            progress = 0;
        }

        JSONObject content = null;
        // Progress only grows. With a stored progress of 2, submitting the content at index 4
        // stores 4, while the content at index 1 leaves it at 2.
        for (JSONObject _content : contents.toJSONList()) {
            if (((Integer) _content.get("Id")) == content_id) {
                content = _content;
                int content_pos = contents.indexOf(content);
                if (content_pos > progress) {
                    jumpState.put("progress", content_pos);
                }
                break;
            }
        }

        if (content == null) {
            return;
        }

        JSONObject poll = null;

        if (content.get("Type").equals("Material") && poll_id != null) {
            for (JSONObject resource : content.getJSONArray("Material").toJSONList()) {
                Integer id = (Integer) resource.get("Id");
                if (id == null || id.intValue() != poll_id.intValue()) {
                    continue;
                }
                poll = resource;
                break;
            }
            // A poll with no saved answer in `jumpState` is not submitted, and the page stays as
            // it is.
            if (poll != null) {
                JSONObject state = pollState(poll, content);
                if (state == null) {
                    return;
                }
            }
        }

        view.showIndicator();

        // With `is_submit` true, `IsSelected` is written as 1 or 0 for the server.
        // `convertSelectedToBool` turns these back into booleans if the page has to be re-rendered
        // after an error.
        addAnswerState(content, true);
        addPollState(content);
        current_content = content;

        // Only poll submissions keep the scroll offset, so the reloaded page returns to the poll
        // instead of the top.
        if (poll != null) {
            scroll_pos = htmlView.getScrollY();
        }
        htmlView.clearView();

        // A poll is sent as a reduced content carrying only `Id`, `Type`, `PollId`, `PageId` when
        // present, and a one-element `Questions` array with the poll's question.
        if (poll != null) {
            JSONObject poll_content = new JSONObject();
            Object tmp = content.get("Id");
            if (tmp != null) {
                poll_content.put("Id", tmp);
            }
            tmp = content.get("Type");
            if (tmp != null) {
                poll_content.put("Type", tmp);
            }
            poll_content.put("Questions", new JSONArray());
            poll_content.put("PollId", poll.get("Id"));

            tmp = poll.get("PageId");
            if (tmp != null) {
                poll_content.put("PageId", tmp);
            }

            ((JSONArray) poll_content.get("Questions")).add(poll.get("Question"));
            content = poll_content;
        }

        // The count is read from the full content but written to whatever is sent. A stored 2
        // becomes 3, and a missing value becomes 1.
        Integer attempts = (Integer) current_content.get("Attempts");
        if (attempts != null) {
            content.put("Attempts", attempts + 1);
        } else {
            content.put("Attempts", 1);
        }

        // These keys are added by rendering and by earlier `mergeResponse` calls. They are
        // stripped so they are not posted back.
        content.remove("font");
        content.remove("UserMessage");
        content.remove("ShowAnswers");
        content.remove("MessageCode");
        content.remove("Percentage");
        content.remove("IsPassed");

        // For a poll, `content` is now the reduced object, so `nextUrl` is read from it.
        nextUrl = (String) content.get("NextUrl");
        JSONObject request = new JSONObject();
        request.put("Content", content);
        request.put("SubscriberId", Utils.getUserId(false));
        request.put("Id", courseId);

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("Platform", Environment.env.get("platform"));
        deviceInfo.put("IsTablet", Environment.env.get("is_tablet"));
        deviceInfo.put("Model", Environment.env.get("device_model"));
        deviceInfo.put("OsVersion", Environment.env.get("os_version"));
        deviceInfo.put("AppVersion", Environment.env.get("version"));
        deviceInfo.put("Product", Config.getString("shortname"));

        request.put("DeviceInfo", deviceInfo);

        String url = mResources.getString("PostBackUrl");
        // The postback URL is a template whose `publication_id` variable is filled from
        // configuration.
        JSONObject variables = new JSONObject("publication_id", mPublicationId);
        url = renderTemplate(url, variables);

        // Copied into a final local so the anonymous listener can pass it on. A non-null value
        // tells the callbacks that this was a poll.
        final JSONObject finalPoll = poll;
        WebCache.AsyncRequestListener listener = new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                submitTestFinished((JSONObject) response.value, finalPoll);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                renderPostTestError(finalPoll != null);
            }
        };

        // The JSON text, indented by 4, is handed to `CacheRequest` as request data with a UTF-8
        // JSON content type.
        String json = request.toString(4);
        CacheRequest cacheRequest = new CacheRequest(url, listener, json.getBytes(),
                "application/json; charset=utf-8");
        WebCache.getInstance().get(cacheRequest);
    }

    /**
     * Handles the postback reply. A missing `Message.MessageCode` shows the error page. Codes 0
     * and 1 for content types other than Post-Test and Material move on to the next content or to
     * completion. Everything else re-renders the current content merged with the reply.
     */
    private synchronized void submitTestFinished(JSONObject response, JSONObject poll) {
        if (view == null) {
            return;
        }

        view.hideIndicator();
        Integer message_code = response.searchInt("Message.MessageCode");
        String content_type;

        // The font is put back because `submitTest` removed it from the content before posting.
        if (message_code == null) {
            current_content.put("font", template_context.get("font"));
            renderPostTestError(poll != null);
            return;
        }

        content_type = (String) current_content.get("Type");

        if (message_code == 0 || message_code == 1) {
            if (!content_type.equals("Post-Test")
                    && !content_type.equals("Material")) {
                // The completion counter is incremented only on this path, just before the
                // completion page is rendered.
                if (nextUrl.contains("#CourseComplete")) {
                    countCompletedCoursesStats();
                    renderCourseComplete();
                } else {
                    // The next id is the last path segment of `nextUrl`; for example,
                    // `.../#Content/57` gives 57.
                    content_id = Integer.parseInt(
                            nextUrl.substring(nextUrl.lastIndexOf('/') + 1));
                    updateContent();
                }
                return;
            }
        } else {
            content_type = (String) current_content.get("Type");
        }

        // Each re-render gets a new web view, which replaces and then destroys the previous one.
        switchHtml();

        String html;
        // On success, the poll reply is merged and stored poll results are re-applied. Post-Test
        // contents then use the test template and Material uses the activity template.
        if (message_code == 0 || message_code == 1) {
            mergeResponse(current_content, response, poll);
            addPollState(current_content);

            view.showIndicator();

            current_content.put("font", template_context.get("font"));
            if (content_type.equals("Post-Test")) {
                html = renderFromFriendlyName("test", current_content);
            } else {
                html = renderFromFriendlyName("activity", current_content);
            }
        } else {
            // On any other code, the reply is merged without poll handling and the saved answers
            // are re-applied. The test template is used unless this was a poll.
            current_content.put("font", template_context.get("font"));
            mergeResponse(current_content, response, null);
            addAnswerState(current_content);
            if (poll == null) {
                html = renderFromFriendlyName("test", current_content);
            } else {
                html = renderFromFriendlyName("activity", current_content);
            }
            NotificationCenter.postNotification(
                    "mycme_course.cme_screen_view",
                    "course_id", mResources.get("Id"),
                    "fb_event_suffix", content_type
            );
        }

        htmlView.loadDataWithBaseUrl(baseLocation, html);
    }

    /**
     * Merges a postback reply into the rendered content. In poll mode it copies per-answer
     * results, stores them in the poll's saved state and recomputes which materials are hidden.
     * Otherwise it copies the result fields and per-question feedback.
     */
    private synchronized void mergeResponse(final JSONObject template_resource, JSONObject response,
                                            final JSONObject poll) {
        if (view == null) {
            return;
        }

        if (poll != null) {
            poll.put("IsTaken", true);
            // Reply answers are matched to the poll's answers by position, not by id.
            JSONArray correct_answers = (JSONArray) Utils.getFromMap(
                    "Content.Questions[0].Answers", response
            );

            Object explanation = Utils.getFromMap(
                    "Content.Questions[0].Explanation", response
            );

            JSONArray answers = (JSONArray) Utils.getFromMap("Question.Answers", poll);
            JSONObject question = (JSONObject) poll.get("Question");
            if (explanation != null) {
                question.put("Explanation", explanation);
            }

            JSONObject state = pollState(poll, template_resource);
            JSONArray percentages = new JSONArray();

            for (int i = 0; i < answers.size(); i++) {
                JSONObject answer = (JSONObject) answers.get(i);
                JSONObject correct_answer = (JSONObject) correct_answers.get(i);
                Object res = correct_answer.get("Percentage");
                answer.put("Percentage", res);
                percentages.add(res);
                res = correct_answer.get("AnswerResponses");
                if (res != null) {
                    answer.put("AnswerResponses", res);
                }
                res = correct_answer.get("IsCorrect");
                if (res != null) {
                    answer.put("IsCorrect", res);
                }
                res = correct_answer.get("IsSelected");
                if (res != null) {
                    answer.put("IsSelected", res);
                }
            }

            // When the poll has no saved state, a fresh object is used. It is not attached to
            // `jumpState`, so these values then live only on the poll's own answers.
            if (state == null) {
                state = new JSONObject();
            }

            // `addPollState` later reads `percentages`, `Explanation` and `IsTaken` from this
            // saved state to restore the results on re-render.
            state.put("percentages", percentages);
            if (explanation != null) {
                state.put("Explanation", explanation);
            }
            state.put("IsTaken", true);

            // hide all materials after a required poll that has not been taken yet
            boolean flag_disable = false;
            for (JSONObject material : ((JSONArray) template_resource.get("Material")).toJSONList()) {
                // The flag is written before it is updated, so the required poll itself stays
                // visible. For materials `[Text, required untaken Poll, Text]`, `IsHidden` becomes
                // `false, false, true` and `HideNextUrl` becomes true.
                material.put("IsHidden", flag_disable);
                Boolean required = (Boolean) Utils.getFromMap("Question.Required", material);
                Boolean is_taken = (Boolean) material.get("IsTaken");

                if (material.get("Type").equals("Poll")
                        && required != null && required
                        && (is_taken == null || !is_taken)) {
                    flag_disable = true;
                }
            }
            template_resource.put("HideNextUrl", flag_disable);
            return;
        }


        // Non-poll mode copies each result field only when the reply contains it. `submitTest` had
        // already removed these keys, so an absent field stays absent.
        Object val = Utils.getFromMap("Content.Attempts", response);
        if (val != null) {
            template_resource.put("Attempts", val);
        }

        val = Utils.getFromMap("Content.UserMessage", response);
        if (val != null) {
            template_resource.put("UserMessage", val);
        }

        val = response.get("Message");
        if (val != null) {
            template_resource.put("Message", val);
        }

        val = Utils.getFromMap("Content.Percentage", response);
        if (val != null) {
            template_resource.put("Percentage", val);
        }

        Boolean is_passed = response.searchBoolean("Content.IsPassed");
        if (is_passed != null) {
            template_resource.put("IsPassed", is_passed);
        }


        String type = response.searchString("Content.Type");
        // Pass and fail counters are updated only for Post-Test replies that carry `IsPassed`.
        if (is_passed != null && "Post-Test".equals(type)) {
            countAttemptStats(is_passed);
        }

        val = Utils.getFromMap("Message.MessageCode", response);
        if (val != null) {
            template_resource.put("MessageCode", val);
        }
        val = Utils.getFromMap("Content.ShowAnswers", response);
        if (val != null) {
            template_resource.put("ShowAnswers", val);
        }

        JSONArray response_questions = (JSONArray) Utils.getFromMap("Content.Questions", response);
        if (response_questions == null) {
            return;
        }

        JSONArray questions = (JSONArray) template_resource.get("Questions");
        if (questions == null) {
            return;
        }

        // Questions are paired with reply questions by position. Once the position passes the
        // reply's size, every later question is skipped. A null reply entry still uses up its
        // position.
        int pos = 0;
        for (JSONObject question : questions.toJSONList()) {
            if (pos >= response_questions.size()) {
                continue;
            }
            JSONObject resp_question = response_questions.optJSONObject(pos);
            if (resp_question == null) {
                pos++;
                continue;
            }
            Object error = resp_question.get("Error");
            Object explanation = resp_question.get("Explanation");
            Object correct_answer = resp_question.get("CorrectAnswer");
            String q_type = (String) resp_question.get("Type");

            // For Post-Test select questions, each answer's `IsCorrect` and `IsSelected` are
            // copied by index. The question is then flagged as answered correctly only if every
            // reply answer's selection matches its correctness.
            if (template_resource.get("Type").equals("Post-Test")
                    && (q_type.equals("Single Select") || q_type.equals("Multi Select"))) {
                JSONArray resp_answers = (JSONArray) resp_question.get("Answers");
                JSONArray answers = (JSONArray) question.get("Answers");
                question.remove("AnsweredCorrectly");
                question.remove("AnsweredIncorrectly");

                if (resp_answers != null) {
                    Object is_correct, is_selected;
                    boolean all_correct = true;
                    int i = 0;
                    for (JSONObject a : resp_answers.toJSONList()) {
                        is_correct = a.get("IsCorrect");
                        is_selected = a.get("IsSelected");
                        // Two present values are compared with `equals`, two nulls count as a
                        // match, and one null counts as a mismatch. For example, correct
                        // `[true,false]` with selected `[true,false]` passes, while selected
                        // `[false,false]` fails.
                        all_correct &= is_correct != null && is_selected != null
                                ? is_correct.equals(is_selected) : is_correct == is_selected;
                        // Reply answers beyond the local list still count toward `all_correct` but
                        // are not copied anywhere.
                        if (i < answers.size()) {
                            JSONObject q_ans = answers.optJSONObject(i);
                            if (is_correct != null) {
                                q_ans.put("IsCorrect", is_correct);
                            }
                            if (is_selected != null) {
                                q_ans.put("IsSelected", is_selected);
                            }
                        }
                        i++;
                    }
                    if (all_correct) {
                        question.put("AnsweredCorrectly", true);
                    } else {
                        question.put("AnsweredIncorrectly", true);
                    }
                }
            }

            // An empty `Error` string counts as no error, so it clears any error left from an
            // earlier submit.
            if (error != null && !error.equals("")) {
                question.put("Error", error);
            } else {
                question.remove("Error");
            }

            if (explanation != null) {
                question.put("Explanation", explanation);
            } else {
                question.remove("Explanation");
            }

            if (correct_answer != null) {
                question.put("CorrectAnswer", correct_answer);
            } else {
                question.remove("CorrectAnswer");
            }

            pos++;
        }

    }

    /**
     * Re-renders the last shown content with a temporary flag named from a prefix and a cause.
     * Examples are `post_test_no_internet` for a test while offline and `poll_error` for a failed
     * poll. The flag is removed right after loading so later renders do not show it.
     */
    private synchronized void renderPostTestError(boolean is_poll) {
        if (view == null) {
            return;
        }

        // When nothing has been rendered yet, there is nothing to show the error on.
        if (last_rendering_content == null) {
            return;
        }

        String error_prefix = !is_poll ? "post_test_" : "poll_";
        String template_name = is_poll ? "activity" : "test";
        String html;

        switchHtml();
        view.hideIndicator();

        // Undoes the 1/0 selections that `submitTest` wrote, so the templates see booleans again.
        convertSelectedToBool(last_rendering_content.optJSONArray("Questions"));
        if (!Utils.isInternetAvailable()) {
            last_rendering_content.put(error_prefix + "no_internet", true);
            html = renderFromFriendlyName(template_name, last_rendering_content);
            htmlView.loadDataWithBaseUrl(baseLocation, html);
            last_rendering_content.remove(error_prefix + "no_internet");
        } else {
            last_rendering_content.put(error_prefix + "error", true);
            html = renderFromFriendlyName(template_name, last_rendering_content);
            htmlView.loadDataWithBaseUrl(baseLocation, html);
            last_rendering_content.remove(error_prefix + "error");
        }
    }

    /**
     * Resolves `content_id`, stores it in state and raises progress. It then marks the table of
     * contents and renders the content, using the activity template and an optional bottom bar for
     * Material and the test template for anything else.
     */
    private synchronized void updateContent() {
        if (view == null) {
            return;
        }

        switchHtml();

        JSONArray contents = (JSONArray) Utils.getFromMap("Contents", mResources);
        if (contents == null || contents.isEmpty()) {
            return;
        }

        if (content_id == -1) {
            renderCourseComplete();
        } else if (content_id == -2) {
            // When resuming, the saved id is used, or the first content if none was saved. A saved
            // -1 reopens the completion page. Any other saved id also restores the saved scroll
            // offset.
            Integer saved_content_id = (Integer) Utils.getFromMap("content.id", jumpState);
            if (saved_content_id != null) {
                content_id = saved_content_id;
            } else {
                content_id = 0;
            }
            // 0 stands for "nothing saved", so the first content's real `Id` replaces it.
            if (content_id == 0) {
                JSONObject first_content = contents.getJSONObject(0);
                content_id = first_content.getInt("Id");
            } else if (content_id == -1) {
                renderCourseComplete();
            } else {
                Integer saved_pos = (Integer) Utils.getFromMap(
                        "content.scroll_position", jumpState);
                if (saved_pos != null) {
                    scroll_pos = saved_pos;
                }
            }
        }

        ((JSONObject) jumpState.get("content")).put("id", content_id);

        // The chosen id has just been stored under `content.id` for the next resume. `progress`
        // holds the highest content index reached so far.
        Integer progress = (Integer) jumpState.get("progress");
        if (progress == null) {
            progress = 0;
        }
        int pos = 0;
        JSONObject content = null;
        for (JSONObject _content : contents.toJSONList()) {
            if (((Integer) _content.get("Id")) == content_id) {
                content = _content;
                pos = contents.indexOf(content);
                if (pos > progress) {
                    progress = pos;
                    jumpState.put("progress", pos);
                }
                break;
            }
        }

        if (content == null) {
            return;
        }

        // The same call also pushes the new percentage to the navbar after a short delay.
        content.put("Progress", updateProgress());
        boolean flag_disable = false;

        // Table of contents sections are matched to contents by index. With progress 3 and the
        // current content at index 2, sections 0–3 are enabled, section 2 is selected, and later
        // sections are disabled. Subsections follow their section's disabled state and are never
        // selected.
        JSONArray toc = (JSONArray) Utils.getFromMap("TableOfContents", mResources);
        for (JSONObject section : toc.toJSONList()) {
            boolean disabled = toc.indexOf(section) > progress;
            section.put("Selected", toc.indexOf(section) == pos);
            section.put("Disabled", disabled);
            JSONArray subsections = (JSONArray) section.get("SubSections");
            if (subsections == null) {
                continue;
            }
            for (JSONObject subsection : subsections.toJSONList()) {
                subsection.put("Disabled", disabled);
                subsection.put("Selected", false);
            }
        }

        // True when the user's license exam history has an entry for this course id.
        content.put("IsAlreadyCompleted", isCompleted(courseId));

        String type = (String) Utils.getFromMap("Type", content);

        if (type != null) {
            NotificationCenter.postNotification(
                    "mycme_course.cme_screen_view", Utils.json(
                            "fb_event_suffix", type,
                            "course_id", mResources.get("Id")
                    )
            );
        }

        String html;
        boolean isBottomBarVisible = false;

        // Every content receives the current font settings so the templates can apply them.
        content.put("font", template_context.get("font"));

        if (type.equals("Material")) {
            addAnswerState(content);
            addPollState(content);

            // Uses the same hiding rule as the poll branch of `mergeResponse`: everything after a
            // required poll that has not been taken is hidden, along with the next link.
            for (JSONObject material : ((JSONArray) content.get("Material")).toJSONList()) {
                material.put("IsHidden", flag_disable);
                Boolean required = (Boolean) Utils.getFromMap("Question.Required", material);
                Boolean is_taken = (Boolean) material.get("IsTaken");

                if (material.get("Type").equals("Poll")
                        && required != null && required
                        && (is_taken == null || !is_taken)) {
                    flag_disable = true;
                }
            }

            content.put("HideNextUrl", flag_disable);

            html = renderFromFriendlyName("activity", content);

            // The bottom bar appears only when the content asks for a full-screen iframe and the
            // bottom bar template was downloaded. Otherwise the bar is set to gone below.
            boolean showFullScreen = content.optBoolean("ShowFullScreenIframeInApp");
            boolean showBottomBar = getAsyncState("bottom_bar") != null;
            if (showFullScreen && showBottomBar) {
                String bottomBarHtml = renderFromFriendlyName("bottom_bar", content);
                bottomBarView.loadDataWithBaseUrl(baseLocation, bottomBarHtml);
                isBottomBarVisible = true;
            }
        } else {
            // `Attempts` restarts at 0 whenever a test is shown here. `submitTest` adds one per
            // submission, so the first post after this render carries 1.
            content.put("Attempts", 0);
            addAnswerState(content);
            addPollState(content);

            html = renderFromFriendlyName("test", content);
        }

        // Kept so that a failed submission can re-render this same content with an error flag.
        last_rendering_content = content;
        htmlView.loadDataWithBaseUrl(baseLocation, html);
        bottomBarView.setVisibility(isBottomBarVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the course progress in `template_context` under `Progress.Amount`. That shared
     * context is also the one the font popover renders from.
     */
    private void renderNavigationBar() {
        Float progress = MyCmeUtils.getMyCmeCourseProgress(courseId);
        template_context.put("Progress", new JSONObject("Amount", progress));

        String html = renderFromFriendlyName("navbar", template_context);
        navbarView.loadDataWithBaseUrl(baseLocation, html);
    }

    /**
     * Fills the popover with the font template and shows it from a posted runnable. The runnable
     * checks the view again because the controller may have been torn down in the meantime.
     * Tablets get a 330×350 popover and phones 280×250.
     */
    private synchronized void renderFontPopover(final Rect rect) {
        if (view == null) {
            return;
        }

        final PopoverView fontPopover = popoverView;
        String html = renderFromFriendlyName("font", template_context);
        HtmlView fontView = fontPopover.getHtmlView();
        fontView.setScrollEnabled(false);
        fontView.loadDataWithBaseUrl(baseLocation, html);
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }

                if (Utils.isTablet()) {
                    fontPopover.setParameters(330, 350, rect);
                } else {
                    fontPopover.setParameters(280, 250, rect);
                }
                fontPopover.show();
            }
        });
    }

    private synchronized void renderToCPopover(final Rect rect) {
        if (view == null) {
            return;
        }

        final PopoverView tocPopover = popoverView;
        HtmlView tocView = tocPopover.getHtmlView();
        clearData(tocView);

        // The table of contents is rendered from the course resources. When they contain a `font`
        // entry, the current font settings are merged into it.
        JSONObject context = new JSONObject(mResources);
        if (context.containsKey("font")) {
            ((JSONObject) context.get("font")).putAll((JSONObject) template_context.get("font"));
        }

        String html = renderFromFriendlyName("toc", context);
        tocView.setScrollEnabled(true);
        tocView.loadDataWithBaseUrl(baseLocation, html);

        // Tablets get a 330×350 popover and phones 280×420, which leaves room for the scrollable
        // list.
        if (Utils.isTablet()) {
            tocPopover.setParameters(330, 350, rect);
        } else {
            tocPopover.setParameters(280, 420, rect);
        }
        tocPopover.show();
    }

    /**
     * Enables every section and selects only the last one. Used when the completion page is shown.
     */
    private void turnOnCompleteToc() {
        JSONArray toc = (JSONArray) Utils.getFromMap("TableOfContents", mResources);
        for (JSONObject section : toc.toJSONList()) {
            section.put("Selected", false);
            section.put("Disabled", false);
        }

        JSONObject section = toc.optJSONObject(toc.size() - 1);
        section.put("Selected", true);
    }

    /**
     * Shows the completion page and records it in state as content id -1. A later resume through
     * `updateContent` with -2 then goes straight back to this page.
     */
    private void renderCourseComplete() {
        view.showIndicator();
        turnOnCompleteToc();
        content_id = -1;
        jumpState.getJSONObject("content").put("id", -1);
        // Progress is set to the content count, so with `content_length` 8 the progress becomes 8
        // and `updateProgress` reports 100 percent.
        jumpState.put("progress", jumpState.get("content_length"));
        updateProgress();
        JSONObject context = new JSONObject(mResources);
        context.putAll(template_context);
        String html = renderFromFriendlyName("course_complete", context);
        NotificationCenter.postNotification(
                "mycme_course.cme_screen_view",
                "course_id", mResources.get("Id"),
                "fb_event_suffix", "Complete"
        );
        htmlView.loadDataWithBaseUrl(baseUrl, html);
    }

    /**
     * Computes the percent as progress × 100 / `content_length` and truncates it. Zero or missing
     * progress counts as 0.5, so 8 contents give 6 instead of 0, and progress 3 gives 37. The
     * value is also pushed to the navbar page through `setCourseProgress` after 100 ms. Returns
     * null when there is no `content_length`.
     */
    private JSONObject updateProgress() {
        Number content_length = (Number) jumpState.get("content_length");
        Integer progress = (Integer) jumpState.get("progress");

        if (content_length == null) {
            return null;
        }

        float amount = progress == null || progress == 0 ? 0.5f : progress;
        int percent = (int) (amount * 100 / content_length.floatValue());
        JSONObject progressObj = new JSONObject("Amount", percent);
        final String script = Utils.format("javascript:setCourseProgress(%d)", percent);
        TroposphereActivity.handler.postDelayed(new Runnable() {
            public void run() {
                // The navbar may have been cleared by teardown before the delayed call runs.
                if (navbarView != null) {
                    navbarView.loadUrl(script);
                }
            }
        }, 100);

        return progressObj;
    }

    /**
     * Loads the user's stored font settings into `template_context`, replacing its `font` entry. A
     * non-200 response falls back to size 3 without serif.
     */
    private void loadFontSettings() {
        String url = String.format("http://localstorage/mycme/user/%s/font", Utils.getUserId("anonymous"));
        CacheResponse response = WebCache.getInstance().get(url);
        if (response.getStatusCode() == 200) {
            template_context.putAll(Utils.jsonString2map(new String(response.getData())));
        } else {
            template_context.putAll(
                    Utils.jsonString2map("{\"font\": {\"size\": 3, \"is_serif\": false}}")
            );
        }
    }

    /**
     * Saves the font settings from a `#SetFont` query and reloads them. It then applies them to
     * the open page through its `SetFont` script. For example, `size=4&is_serif=true` stores
     * `{size:"4", is_serif:true}`. Only `is_serif` is converted, and `size` keeps the string form
     * from the query.
     */
    private void changeFont(String url) {
        HashMap<String, String> params = Utils.parseParameters(url);
        if (params == null || params.isEmpty()) {
            return;
        }
        JSONObject font = new JSONObject(params);
        font.put("is_serif", Boolean.parseBoolean(params.get("is_serif")));

        url = String.format("http://localstorage/mycme/user/%s/font", Utils.getUserId("anonymous"));

        JSONObject data = new JSONObject();
        data.put("font", font);
        byte[] value = data.getBytes();
        Localstorage.put(url, value);
        loadFontSettings();

        String script =
                "javascript:SetFont(" + font.get("size") + ", " + font.get("is_serif") + ");";
        htmlView.loadUrl(script);
    }

    public void processUrl(String url) {
        System.gc();
        // `#SetFont` is handled before the popover is hidden, so changing the font leaves the font
        // popover open.
        if (url.contains("#SetFont")) {
            changeFont(url);
            return;
        }

        // Every other command closes an open popover first.
        if (hasPopover()) {
            popoverView.hide();
        }

        if (url.contains("#SubmitTest")) {
            NotificationCenter.postNotification("google_ads.load");
            submitTest(null);
        } else if (url.contains("#SubmitPoll")) {
            // The poll id is the last path segment, so `.../#SubmitPoll/15` submits poll 15.
            Integer poll_id = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
            submitTest(poll_id);
        } else if (url.contains("#Exit")) {
            saveState();
            manager.getLayoutManager().restoreContent();
            manager.getLayoutManager().removeModal();
        } else if (url.contains("#Content/")) {
            // For example, `#Content/12/intro` gives id 12 and anchor `intro`, while `#Content/12`
            // gives id 12 and no anchor. The lazy digit group still takes every digit because
            // `matches` must consume the whole string.
            Pattern p = Pattern.compile(".*?#Content/(\\d+?)(/.*)?");
            Matcher m = p.matcher(url);
            if (m.matches()) {
                int new_content_id = Integer.parseInt(m.group(1));
                anchor = m.group(2) == null ? null : m.group(2).substring(1);
                // A different id triggers a full re-render, and the anchor is applied after load.
                // For the same id, the hash is set to empty and then to the anchor, so the second
                // assignment is a change even when the anchor equals the current hash.
                if (new_content_id != content_id) {
                    content_id = new_content_id;
                    htmlView.clearView();
                    view.showIndicator();
                    NotificationCenter.postNotification("google_ads.load");
                    updateContent();
                } else {
                    if (anchor != null) {
                        htmlView.loadUrl(getAnchorUrl(""));
                        htmlView.loadUrl(getAnchorUrl(anchor));
                        anchor = null;
                    }
                }
            }
        } else if (url.contains("#Font")) {
            Rect rect = parseRect(url);
            renderFontPopover(rect);
        } else if (url.contains("#TableOfContents")) {
            final Rect rect = parseRect(url);
            renderToCPopover(rect);
        } else if (url.contains("#CourseComplete")) {
            NotificationCenter.postNotification("google_ads.load");
            // The completion page renders before the state is saved, so the saved state holds it.
            renderCourseComplete();
            saveState();
        } else if (url.contains("#SaveAnswer")) {
            updateState(url);
        } else if (url.contains("#ClaimCredits")) {
            claimCredits(url);
        } else if (url.contains("#SuccessfulProfileUpdate")) {
            // After the profile is completed, the overlay closes and the last credit claim is sent
            // again with the stored URL.
            incompleteProfileLayout.setVisibility(View.GONE);
            claimCredits();
            NotificationCenter.postNotification("haymarket.profile_completed");
        } else if (url.contains("#CloseIncompleteProfile")) {
            incompleteProfileLayout.setVisibility(View.GONE);
        } else if (url.contains("#FinishExpiredCourse")) {
            // An expired course is also dropped from the in-progress list before the screen
            // closes.
            saveState();
            removeFromList(courseId, IN_PROGRESS_LIST);
            manager.getLayoutManager().restoreContent();
            manager.getLayoutManager().removeModal();
        } else {
            super.processUrl(url);
        }
    }

    /**
     * Builds the claim URL from the configured template with the course id, URL-encoded credits,
     * subscriber id and accreditation id. It stores the URL for retries and sends it.
     */
    private synchronized void claimCredits(String url) {
        if (view == null) {
            return;
        }

        view.showIndicator();
        HashMap<String, String> params = Utils.parseParameters(url);
        url = Config.getString(getAddress("save_credits_url"));
        JSONObject variables = new JSONObject();
        variables.put("CourseId", courseId);
        variables.put("Credits", Utils.encode(params.get("credits")));
        variables.put("SubscriberId", Utils.getUserId());
        variables.put("ActivityAccreditationId", params.get("activity_accrediting_id"));
        claimCreditsUrl = renderTemplate(url, variables);
        claimCredits();
    }

    /**
     * Requests `claimCreditsUrl`. On success, the course leaves the in-progress list before the
     * reply is handled.
     */
    private void claimCredits() {
        WebCache.AsyncRequestAdapter listener = new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                removeFromList(courseId, IN_PROGRESS_LIST);
                claimCreditsFinished(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                claimCreditsFailed(response);
            }
        };
        WebCache.getInstance().get(claimCreditsUrl, listener);
    }

    /**
     * When the reply lacks a true `IsCompleteProfile`, an overlay with a Cancel button that sends
     * `#CloseIncompleteProfile` is shown, and the page at `InCompleteProfileURL` is loaded into
     * it. Otherwise the screen closes and, if one is configured, the exam history page opens.
     */
    private synchronized void claimCreditsFinished(CacheResponse response) {
        if (view == null) {
            return;
        }
        JSONObject json = Utils.jsonString2map(new String(response.getData()));

        if (!json.optBoolean("IsCompleteProfile")) {
            NotificationCenter.postNotification("haymarket.incomplete_profile");
            if (incompleteProfileLayout != null) {
                incompleteProfileNavbarView.clearView();
                incompleteProfileView.clearView();
                incompleteProfileLayout.setVisibility(View.VISIBLE);
            }

            JSONObject context = new JSONObject();
            context.put("title", Config.getString(getAddress("lang.label.required_information")));
            JSONObject navbarButton = new JSONObject();
            navbarButton.put("url", "tropo://module/#CloseIncompleteProfile");
            navbarButton.put("label", Config.getString(getAddress("lang.label.cancel")));
            context.put("left_button", navbarButton);

            String html = renderFromFriendlyName("incomplete_navbar", context);
            loadData(baseLocation, incompleteProfileNavbarView, html);

            final String incompleteUrl = (String) json.get("InCompleteProfileURL");

            CacheRequest incompleteProfileRequest = new CacheRequest(
                    incompleteUrl,
                    new WebCache.AsyncRequestAdapter() {
                        @Override
                        public void requestFinished(CacheResponse response) {
                            // Re-reads the field, because teardown sets it to null. A late
                            // response then does nothing.
                            HtmlView incompleteProfileView
                                    = MyCmeCourseController.this.incompleteProfileView;
                            if (incompleteProfileView == null) {
                                return;
                            }
                            String html = response.getStringValue();
                            NotificationCenter.postNotification(
                                    "mycme_course.cme_screen_view",
                                    "course_id", mResources.get("Id"),
                                    "fb_event_suffix", "Incomplete Profile"
                            );
                            incompleteProfileView.loadDataWithBaseUrl(incompleteUrl, html);
                        }

                        @Override
                        public void requestFailed(CacheResponse response) {
                            HtmlView incompleteProfileView
                                    = MyCmeCourseController.this.incompleteProfileView;
                            if (incompleteProfileView == null) {
                                return;
                            }
                            String errorString = getErrorString(response);
                            incompleteProfileView.loadDataWithBaseUrl(baseUrl, errorString);
                        }
                    }
            );
            incompleteProfileRequest.setTag(TAG);
            WebCache.getInstance().get(incompleteProfileRequest);
            return;
        }

        manager.getLayoutManager().restoreContent();
        manager.getLayoutManager().removeModal();

        String history_url = Config.getURL(getAddress("my_account_exam_history_url"));
        if (history_url == null) {
            return;
        }
        // The history address is resolved against `baseLocation` before it is handed to the
        // navigation manager.
        String url = Utils.realUrl(history_url, baseLocation);

        manager.handleUrl(url);
    }

    /**
     * Turns integer `IsSelected` values back into booleans, with 1 becoming true and 0 becoming
     * false. Values that are already booleans or missing are left as they are.
     */
    private void convertSelectedToBool(JSONArray qs) {
        if (qs == null) return;
        for (JSONObject q : qs.toJSONList()) {
            JSONArray answers = (JSONArray) q.get("Answers");
            if (answers == null) {
                continue;
            }
            for (JSONObject a : answers.toJSONList()) {
                Object is_selected = a.get("IsSelected");
                if (is_selected instanceof Integer) {
                    a.put("IsSelected", (int) is_selected != 0);
                }
            }
        }
    }

    /**
     * Shows the claim error in the content view, guarded by that view rather than the layout.
     */
    private synchronized void claimCreditsFailed(CacheResponse response) {
        if (htmlView == null) {
            return;
        }
        String errorString = getErrorString(response);
        htmlView.loadDataWithBaseUrl(baseLocation, errorString);
    }

    /**
     * Removes the first course whose `Id` has the same string form as `course_id`, so 7 and `"7"`
     * match, and writes the list back. A missing or empty list, or no match, changes nothing.
     */
    private void removeFromList(Object course_id, String listName) {
        String url = Utils.format("http://localstorage/mycme/user/%s/%s",
                Utils.getUserId("anonymous"), listName);

        byte[] data = Localstorage.get(url);
        if (data == null || data.length == 0) {
            return;
        }

        JSONArray courses = new JSONArray(new String(data));

        for (JSONObject course : courses.toJSONList()) {
            if (course.optString("Id").equals(String.valueOf(course_id))) {
                courses.remove(course);
                Localstorage.put(url, courses.toString().getBytes());
                return;
            }
        }
    }

    /**
     * Adds the course at the front of the named list, so the most recent course comes first. A
     * course whose `Id` is already listed is left where it is.
     */
    private void addCourseToList(final String listName, final JSONObject course) {
        String url = Utils.format("http://localstorage/mycme/user/%s/%s",
                Utils.getUserId("anonymous"), listName);
        JSONArray courses;

        byte[] data = Localstorage.get(url);
        final String course_id = course.optString("Id");

        if (data == null) {
            courses = new JSONArray();
        } else {
            courses = new JSONArray(new String(data));
        }

        for (JSONObject c : courses.toJSONList()) {
            if (course_id.equals(c.optString("Id"))) {
                return;
            }
        }

        courses.add(0, course);
        Localstorage.put(url, courses.toString().getBytes());
    }

    /**
     * Looks up a template by the friendly name it was queued under in `handleResources` and
     * renders it with the given context.
     */
    private String renderFromFriendlyName(String name, JSONObject context) {
        Controller.AsyncState state = getAsyncState(name);
        return renderTemplate((String) state.value, context);
    }

    /**
     * Matches the course id against each `ActivityId` in the user's license exam history. Entries
     * without one default to -1, and a missing license or history returns false.
     */
    private static boolean isCompleted(int id) {
        JSONObject license = Utils.getUserLicense();
        if (license == null) {
            return false;
        }

        JSONArray exams = license.optJSONArray("ExamHistory");
        if (exams == null || exams.isEmpty()) {
            return false;
        }
        for (JSONObject exam : exams.toJSONList()) {
            if (exam.optInt("ActivityId", -1) == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the saved state at `answers.<content Id>.<poll question Id>`, or null when the
     * content has no saved answers.
     */
    private JSONObject pollState(JSONObject poll, JSONObject content) {
        JSONObject answers = (JSONObject) Utils.getFromMap(
                "answers." + content.get("Id"), jumpState
        );
        if (answers == null) {
            return null;
        }
        return answers.optJSONObject(poll.search("Question.Id").toString());
    }

    /**
     * Restores poll results on Material contents. It sets `IsTaken` for each poll that has saved
     * state. For taken polls with a saved explanation, it also restores the explanation and each
     * answer's percentage.
     */
    private void addPollState(JSONObject content) {
        if (!content.getString("Type").equals("Material")) {
            return;
        }

        for (JSONObject resource : content.getJSONArray("Material").toJSONList()) {
            if (resource.get("Type").equals("Poll")) {
                JSONObject state = pollState(resource, content);
                if (state == null) {
                    continue;
                }
                Boolean is_taken = (Boolean) state.get("IsTaken");
                resource.put("IsTaken", is_taken);
                if (is_taken != null && is_taken) {
                    JSONArray answers = resource.searchJSONArray("Question.Answers");
                    JSONArray percentages = state.searchJSONArray("percentages");

                    Object explanation = state.get("Explanation");

                    if (explanation != null) {
                        JSONObject question = resource.getJSONObject("Question");
                        question.put("Explanation", explanation);

                        // Bounded by both lists, so 4 answers with 3 saved percentages fill only
                        // the first 3.
                        for (int i = 0; i < answers.size() && i < percentages.size(); i++) {
                            JSONObject answer = answers.getJSONObject(i);
                            answer.put("Percentage", percentages.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one saved answer state to one question according to its type. Single and multi
     * select mark `IsSelected`, as 1/0 when submitting and as booleans otherwise, and decode any
     * saved text onto the selected answer. Textbox puts the decoded text on the question, and
     * other types are ignored.
     */
    private void addAnswer(JSONObject state, JSONObject question, boolean is_submit) {
        switch ((String) question.get("Type")) {
            case "Single Select": {
                JSONArray answers = (JSONArray) question.get("Answers");
                if (answers == null) {
                    return;
                }
                for (JSONObject answer : answers.toJSONList()) {
                    Integer answer_id = (Integer) answer.get("Id");
                    Integer post_answer_id = (Integer) state.get("answer_id");
                    // Ids are compared as int values. An answer with no id, or a state with no
                    // `answer_id`, counts as not selected.
                    boolean is_selected = answer_id != null && post_answer_id != null
                            ? (int) answer_id == (int) post_answer_id : false;
                    if (is_submit) {
                        answer.put("IsSelected", is_selected ? 1 : 0);
                    } else {
                        answer.put("IsSelected", is_selected);
                    }
                    if (!is_selected) {
                        continue;
                    }
                    String answer_text = (String) state.get("answer_text");
                    if (answer_text != null) {
                        answer.put("AnswerText", Utils.decode(answer_text));
                    }
                }
                break;
            }
            case "Multi Select":
                for (JSONObject answer : ((JSONArray) question.get("Answers")).toJSONList()) {
                    // Without saved `answer_ids`, the loop stops at the first answer, so none of
                    // them gets `IsSelected`.
                    JSONArray answer_ids = (JSONArray) state.get("answer_ids");
                    if (answer_ids == null) {
                        return;
                    }
                    boolean is_selected = false;
                    for (int i = 0; i < answer_ids.size(); i++) {
                        if (answer_ids.optInt(i) == answer.optInt("Id")) {
                            is_selected = true;
                            break;
                        }
                    }
                    if (is_submit) {
                        answer.put("IsSelected", is_selected ? 1 : 0);
                    } else {
                        answer.put("IsSelected", is_selected);
                    }
                    boolean other_line_exists = answer.get("OtherLineMode") != null;

                    // Text is kept only on selected answers that have an `OtherLineMode`. Every
                    // other answer loses any previous `AnswerText`.
                    if (!is_selected || !other_line_exists) {
                        answer.remove("AnswerText");
                        continue;
                    }
                    Object answer_text = state.get("answer_text");
                    if (answer_text != null) {
                        answer.put("AnswerText", Utils.decode(answer_text.toString()));
                    }
                }
                break;
            case "Textbox":
                String text = (String) state.get("answer_text");
                if (text != null) {
                    question.put("AnswerText", Utils.decode(text));
                }
                break;
        }
    }

    /**
     * Creates a new web view for each render and adds it to the frame. The previous view is
     * removed and destroyed 100 ms later. When a page finishes loading and is not blank, the
     * pending anchor or scroll offset is applied after 50 ms and then reset, so it is used only
     * once. The calling thread then pauses for 100 ms.
     */
    private void switchHtml() {
        HtmlView prev_view = htmlView;
        htmlView = new HtmlView(this);
        htmlView.setLayerType(View.LAYER_TYPE_NONE);
        htmlView.disableZoom();
        htmlView.setIndicator(view);
        htmlView.setWebChromeClient(new VideoClient(getActivity()) {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                if (progress != 100) {
                    return;
                }
                if (((HtmlView) view).isBlank()) {
                    return;
                }

                Handler handler = TroposphereActivity.handler;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Uses the view current when the runnable runs, which may be a newer one
                        // or null after teardown.
                        final HtmlView v = htmlView;
                        if (v == null) {
                            return;
                        }

                        if (anchor != null) {
                            v.loadUrl(getAnchorUrl(""));
                            v.loadUrl(getAnchorUrl(anchor));
                        } else {
                            v.scrollTo(0, scroll_pos);
                        }

                        anchor = null;
                        scroll_pos = 0;
                    }
                }, 50);
            }
        });

        final LinearLayout frame = view.findViewById(R.id.parent);
        frame.addView(htmlView);

        if (prev_view != null) {
            frame.removeView(prev_view);
            final HtmlView v = prev_view;

            Handler handler = TroposphereActivity.handler;
            handler.postDelayed(new Runnable() {
                public void run() {
                    v.destroy();
                }
            }, 100);
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a `javascript:` URL that sets `window.location.hash`. An empty anchor clears the
     * hash.
     */
    private String getAnchorUrl(String anchor) {
        return Utils.format("javascript:(function() { window.location.hash='#%s';})()", anchor);
    }

    public void onViewAttachedToWindow(View v) {
        //NO-OP
    }

    /**
     * Leaving the window saves state. The guards in `saveState` skip the write before the first
     * render or after teardown.
     */
    public void onViewDetachedFromWindow(View v) {
        saveState();
    }

    /**
     * Expects `source_rect` as a JSON array `[x, y, width, height]` in dp and returns a pixel rect
     * whose right and bottom are offset by the position. With a 2× conversion, `[10,20,100,40]`
     * gives (20, 40, 220, 120). A missing value gives an empty rect.
     */
    private static Rect parseRect(String url) {
        String source_rect = Utils.decodeParamFromUrl(url, "source_rect");
        if (TextUtils.isEmpty(source_rect)) {
            return new Rect();
        }
        JSONArray coords = new JSONArray(source_rect);
        int x = Utils.dp2px(coords.getInt(0));
        int y = Utils.dp2px(coords.getInt(1));
        int right = Utils.dp2px(coords.getInt(2)) + x;
        int bottom = Utils.dp2px(coords.getInt(3)) + y;

        return new Rect(x, y, right, bottom);
    }

    /**
     * A rotation hides any open popover, since it was positioned for the previous layout.
     */
    @NotificationMethod(messages = "app.orientation_changed")
    public void onOrientationChange() {
        if (hasPopover()) {
            popoverView.hide();
        }
    }

    private boolean hasPopover() {
        return popoverView != null && popoverView.isShowing();
    }

    /**
     * Serves named requests from other modules, and each case answers through the listener.
     * `process` fetches and prepares a course description from `data_url`, answering 400 when that
     * resolves to nothing. The other cases report progress, edit the bookmark and in-progress
     * lists or return all lists. Unknown names get NOT_FOUND.
     */
    public void handleAction(String name, JSONObject params, Object tag,
            final NavigationManager.ActionRequestListener listener) {
        switch (name) {
            case "process":
                String url = params.getString("data_url");
                url = Utils.realUrl(url, Config.getInitialUrl());
                if (TextUtils.isEmpty(url)) {
                    Utils.notifyAsyncListener(listener, new CacheResponse(400));
                    break;
                }
                CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                    public void processResponse(CacheResponse response) {
                        response.getJSONResources();
                    }

                    public void requestFinished(CacheResponse response) {
                        JSONObject resources = response.getJSONResources();
                        JSONObject overview = resources.getJSONObject("Overview");
                        // Formats dates the same way `handleResources` does. `getInt` times
                        // `1000L` is computed as a long.
                        overview.put("PublishDateFormatted",
                                Utils.formatDate(
                                        overview.getInt("PublishDate") * 1000L
                                )
                        );
                        overview.put("ExpirationDateFormatted",
                                Utils.formatDate(
                                        overview.getInt("ExpirationDate") * 1000L
                                )
                        );
                        MyCmeUtils.processMyCMECourse(resources);
                        // Answers with status 200, the resources' bytes and the parsed object as
                        // the value, after the same processing an opened course receives.
                        CacheResponse _response = new CacheResponse(null, resources.getBytes(), 200);
                        _response.setValue(resources);
                        Utils.notifyAsyncListener(listener, _response);
                    }

                    public void requestFailed(CacheResponse response) {
                        Utils.notifyAsyncListener(listener, response);
                    }
                });
                request.setTag(tag);
                WebCache.getInstance().get(request);
                break;
            case "get_progress":
                Object course_id = params.get("course_id");
                JSONObject response = new JSONObject("progress",
                        MyCmeUtils.getMyCmeCourseProgress(course_id));
                CacheResponse
                        .jsonResponse(name, response.toString().getBytes())
                        .notifyListener(listener);
                break;
            case "remove_from_bookmarks":
                removeFromList(params.get("id"), BOOKMARKED_LIST);
                CacheResponse.OK.notifyListener(listener);
                break;
            case "remove_from_in_progress":
                removeFromList(params.get("id"), IN_PROGRESS_LIST);
                CacheResponse.OK.notifyListener(listener);
                break;
            case "add_bookmark":
                addCourseToList(BOOKMARKED_LIST, params.getJSONObject("course"));
                NotificationCenter.postNotification("mycme_overview.bookmark_added");
                CacheResponse.OK.notifyListener(listener);
                break;
            case "get_my_lists":
                getMyLists(listener, tag);
                break;
            default:
                CacheResponse.NOT_FOUND.notifyListener(listener);
        }
    }

    /**
     * Logged-in users first get their user data through the `get_user_data` action, which
     * `Utils.getPaidActivities` uses for the paid list. Others are answered with null user data. A
     * failed fetch is reported straight to the caller's listener.
     */
    private void getMyLists(final WebCache.AsyncRequestListener listener, Object tag) {
        if (Environment.env.optBoolean("is_logged_in")) {
            String url = Utils.createActionUrl("thoughtindustrieslogin", "get_user_data");
            CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void processResponse(CacheResponse response) {
                    response.getJSONResources();
                }

                @Override
                public void requestFinished(CacheResponse response) {
                    JSONObject user_data = response.getJSONResources();
                    finishMyListRequest(user_data, listener);
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    listener.requestFailed(response);
                }
            });
            request.setTag(tag);
            WebCache.getInstance().get(request);
        } else {
            finishMyListRequest(null, listener);
        }
    }

    /**
     * Answers with the bookmarked and in-progress lists from local storage and the paid activities
     * from the user data.
     */
    private void finishMyListRequest(JSONObject user_data, WebCache.AsyncRequestListener listener) {
        JSONObject response = new JSONObject(
                "bookmarked", getMyList(BOOKMARKED_LIST),
                "in_progress", getMyList(IN_PROGRESS_LIST),
                "paid", Utils.getPaidActivities(user_data)
        );
        Utils.notifyAsyncListener(
                listener,
                CacheResponse.jsonResponse("get_my_lists", response.toString().getBytes())
        );
    }

    /**
     * Reads the user's stored list. A non-200 response gives an empty array.
     */
    private JSONArray getMyList(String type) {
        String url = Utils.format("http://localstorage/mycme/user/%s/%s",
                Utils.getUserId("anonymous"), type);

        CacheResponse response = WebCache.getInstance().get(url);
        if (response.getStatusCode() == 200) {
            String rawJSON = response.getStringValue();
            JSONArray result = Utils.json2list(rawJSON);
            return MyCmeUtils.processMyCMECoursesList(result, false, false);
        }
        return new JSONArray();
    }

    /**
     * Increments the user's pass or fail counter in shared preferences and posts both counts. For
     * example, 2 passed and 1 failed followed by a pass posts 3 and 1.
     */
    private void countAttemptStats(boolean passed) {
        final String attemptsUserId = Utils.getUserId("anonymous");
        JSONObject userAttempts = getUserPreferences(attemptsUserId);
        int examsPassed = userAttempts.optInt("exams_passed");
        int examsFailed = userAttempts.optInt("exams_failed");
        if (passed) {
            ++examsPassed;
            userAttempts.put("exams_passed", examsPassed);
        } else {
            ++examsFailed;
            userAttempts.put("exams_failed", examsFailed);
        }
        NotificationCenter.postNotification(
                "mycme_course.exam_attempt",
                "passed_exams_count", examsPassed,
                "failed_exams_count", examsFailed
        );
        saveUserPreferences(attemptsUserId, userAttempts);
    }

    /**
     * Increments the user's completed-course count, posts the new value in a notification and
     * saves it.
     */
    private void countCompletedCoursesStats() {
        final String attemptsUserId = Utils.getUserId("anonymous");
        JSONObject userAttempts = getUserPreferences(attemptsUserId);
        int coursesCompleted = userAttempts.optInt("courses_completed");
        ++coursesCompleted;
        userAttempts.put("courses_completed", coursesCompleted);
        NotificationCenter.postNotification(
                "mycme_course.completed",
                "passed_exams_count", coursesCompleted
        );
        saveUserPreferences(attemptsUserId, userAttempts);
    }

    /**
     * The preference value is a JSON object keyed by user id. A user without an entry gets zeroed
     * counters, which are not stored until `saveUserPreferences` runs.
     */
    private JSONObject getUserPreferences(String userId) {
        SharedPreferences preferences = prefs();
        JSONObject attempts = new JSONObject(preferences.getString("user_attempts", "{}"));
        JSONObject userAttempts = attempts.optJSONObject(userId);
        if (userAttempts == null) {
            userAttempts = new JSONObject("exams_passed", 0,
                    "exams_failed", 0, "courses_completed", 0);
        }
        return userAttempts;
    }

    /**
     * Re-reads the stored JSON and replaces only this user's entry. It then writes with `apply`,
     * which commits asynchronously.
     */
    private void saveUserPreferences(String userId, JSONObject userPreferences) {
        SharedPreferences preferences = prefs();
        JSONObject attempts = new JSONObject(prefs().getString("user_attempts", "{}"));
        attempts.put(userId, userPreferences);
        preferences.edit().putString("user_attempts", attempts.toString()).apply();
    }

    /**
     * After login or registration, copies the paid, bookmarked and in-progress lists kept under
     * the anonymous user to the signed-in user.
     */
    @NotificationMethod(messages = {"thought_industries.login", "thought_industries.registration"})
    public void copyCourses() {
        String userId = Utils.getUserId();
        for (String list : new String[]{PAID_LIST, BOOKMARKED_LIST, IN_PROGRESS_LIST}) {
            copyCourse(userId, list);
        }
    }

    /**
     * Copies the anonymous list only when the user has no list of their own (status 404) and the
     * anonymous one exists (status 200). The `finally` block deletes the anonymous list in every
     * case, even when the user already had a list.
     */
    private void copyCourse(String userId, String list) {
        WebCache wc = WebCache.getInstance();
        String myListUrl = "http://localstorage/mycme/user/" + userId + "/" + list;
        String anonListUrl = "http://localstorage/mycme/user/anonymous/" + list;
        try {
            CacheResponse r = wc.get(myListUrl);
            if (r.getStatusCode() != 404) {
                return;
            }

            r = wc.get(anonListUrl);
            if (r.getStatusCode() == 200) {
                Localstorage.put(myListUrl, r.getData());
            }
        } finally {
            wc.delete(anonListUrl);
        }
    }
}
