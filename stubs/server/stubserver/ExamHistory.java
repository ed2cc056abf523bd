/*
 * Stand-in for the account site's exam history page (my_account_exam_history_url), written for
 * this project: the credit claims recorded by CreditClaims, per subscriber, as an HTML page.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ExamHistory implements StubServer.Service {
    private final Map<String, JSONArray> history = new LinkedHashMap<>();

    /** Records an exam of the subscriber, replacing an earlier one of the same activity. */
    public synchronized JSONArray record(String subscriberId, JSONObject exam) {
        JSONArray exams = history.computeIfAbsent(subscriberId, k -> new JSONArray());
        exams.removeIf(e -> ((JSONObject) e).get("ActivityId").equals(exam.get("ActivityId")));
        exams.add(exam);
        return exams;
    }

    @Override
    public synchronized StubServer.Answer handle(StubServer.Request request) {
        StringBuilder html = new StringBuilder("<html><body><h1>Exam history</h1><table>");
        history.forEach((subscriber, exams) -> exams.toJSONList().forEach(e -> html.append("<tr><td>").append(subscriber)
                .append("</td><td>").append(e.get("ActivityId")).append("</td><td>").append(e.get("Credits")).append("</td></tr>")));
        return new StubServer.Answer(200, "text/html", html.append("</table></body></html>").toString());
    }
}
