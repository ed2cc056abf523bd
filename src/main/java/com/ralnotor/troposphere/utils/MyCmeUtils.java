package com.ralnotor.troposphere.utils;

import com.ralnotor.troposphere.cache.Localstorage;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/** Helpers for myCME courses: preparing a course for its templates, course lists, progress. */
public class MyCmeUtils {
    private MyCmeUtils() {
    }

    /**
     * Prepares a course for the templates in place: Overview.IsExpired and each content's
     * IsExpired (ExpirationDate, in seconds, has passed), and a flag per type on each content,
     * material and question ("Single Select" gives IsSingleSelect, "Post-Test" IsPostTest).
     */
    public static void processMyCMECourse(JSONObject course) {
        JSONObject overview = course.optJSONObject("Overview");
        boolean expired = overview != null && overview.get("ExpirationDate") != null
                && overview.getLong("ExpirationDate") * 1000L < System.currentTimeMillis();
        if (overview != null) {
            overview.put("IsExpired", expired);
        }
        JSONArray contents = course.optJSONArray("Contents");
        if (contents == null) {
            return;
        }
        for (JSONObject content : contents.toJSONList()) {
            content.put("IsExpired", expired);
            flagType(content);
            JSONArray material = content.optJSONArray("Material");
            for (JSONObject m : material == null ? new JSONArray().toJSONList() : material.toJSONList()) {
                flagType(m);
                flagType(m.optJSONObject("Question"));
            }
            JSONArray questions = content.optJSONArray("Questions");
            for (JSONObject q : questions == null ? new JSONArray().toJSONList() : questions.toJSONList()) {
                flagType(q);
            }
        }
    }

    private static void flagType(JSONObject item) {
        if (item != null && item.get("Type") != null) {
            item.put("Is" + item.getString("Type").replaceAll("[^A-Za-z0-9]", ""), true);
        }
    }

    /**
     * Prepares each course of a stored list (processMyCMECourse, and Progress in percent for the
     * current user), leaving out expired or completed courses when asked.
     */
    public static JSONArray processMyCMECoursesList(JSONArray courses, boolean removeExpired, boolean removeCompleted) {
        for (JSONObject course : courses.toJSONList()) {
            processMyCMECourse(course);
            Float progress = getMyCmeCourseProgress(course.get("Id"));
            course.put("Progress", progress);
            if (removeExpired && course.searchBoolean("Overview.IsExpired", false)
                    || removeCompleted && progress >= 100) {
                courses.remove(course);
            }
        }
        return courses;
    }

    /**
     * The current user's progress in a course, in percent, from its saved state: the furthest
     * content reached over the number of contents, half a step before any was passed (as the
     * course's navigation bar shows it); 0 for a course never saved.
     */
    public static Float getMyCmeCourseProgress(Object courseId) {
        byte[] data = Localstorage.get(Utils.format("http://localstorage/mycme/user/%s/course_state/%s.json",
                Utils.getUserId("anonymous"), courseId));
        JSONObject state = data == null || data.length == 0 ? null : new JSONObject(data);
        if (state == null || state.optInt("content_length") <= 0) {
            return 0f;
        }
        int progress = state.optInt("progress");
        return (float) (int) ((progress == 0 ? 0.5f : progress) * 100 / state.optInt("content_length"));
    }
}
