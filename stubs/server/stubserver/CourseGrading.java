/*
 * Stand-in for the course service's PostBackUrl, written for this project: grades a submitted test
 * from the course's stored correct answers (site/mycme/answer_keys/<course Id>.json), and answers
 * a poll submission with the share of the answers the poll has received so far.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class CourseGrading implements StubServer.Service {
    private final StubServer server;
    /** Poll Id -> answer Id -> how many submissions chose it. */
    private final Map<String, Map<Object, Integer>> votes = new HashMap<>();

    public CourseGrading(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized StubServer.Answer handle(StubServer.Request request) throws IOException {
        JSONObject submission = "POST".equals(request.method) ? new JSONObject(request.bodyText()) : new JSONObject();
        JSONObject content = submission.optJSONObject("Content");
        StubServer.Answer course = server.file("/mycme/courses/" + submission.optInt("Id"));
        StubServer.Answer key = server.file("/mycme/answer_keys/" + submission.optInt("Id") + ".json");
        if (content == null || course.status != 200 || key.status != 200) {
            return new StubServer.Answer(404, "text/plain", "No such course");
        }
        JSONObject keys = new JSONObject(key.body);
        JSONObject result = content.get("PollId") != null ? poll(content, keys) : grade(content, keys);
        return new StubServer.Answer(200, "application/json", result.toString());
    }

    private JSONObject poll(JSONObject content, JSONObject keys) {
        JSONObject question = content.getJSONArray("Questions").getJSONObject(0);
        List<Object> selected = selected(question);
        if (selected.isEmpty()) {
            return message(2, "Please choose an answer.", new JSONObject("Id", content.get("Id"), "Type", content.get("Type")));
        }
        Map<Object, Integer> tally = votes.computeIfAbsent(content.getString("PollId"), k -> new HashMap<>());
        selected.forEach(id -> tally.merge(id, 1, Integer::sum));
        int total = tally.values().stream().mapToInt(Integer::intValue).sum();
        JSONArray answers = new JSONArray();
        for (JSONObject a : question.getJSONArray("Answers").toJSONList()) {
            int count = tally.getOrDefault(a.get("Id"), 0);
            answers.add(new JSONObject("Id", a.get("Id"), "Percentage", Math.round(100f * count / total),
                    "AnswerResponses", count, "IsSelected", selected.contains(a.get("Id"))));
        }
        JSONObject graded = new JSONObject("Id", question.get("Id"), "Type", question.get("Type"), "Answers", answers,
                "Explanation", keys.search("Questions." + question.get("Id") + ".Explanation"));
        return message(0, "Thank you for your answer.", new JSONObject("Id", content.get("Id"), "Type", content.get("Type"),
                "PollId", content.get("PollId"), "Questions", new JSONArray(List.of(graded))));
    }

    /**
     * A select question scores when the key has its correct answers: right when exactly those are
     * selected. Every question needs an answer (a text for a textbox), else MessageCode 2 with the
     * questions' errors. Explanations and correct answers are shown once passed or out of attempts.
     */
    private JSONObject grade(JSONObject content, JSONObject keys) {
        JSONArray questions = new JSONArray();
        int scored = 0;
        int right = 0;
        boolean missing = false;
        for (JSONObject q : content.getJSONArray("Questions").toJSONList()) {
            JSONObject key = keys.searchJSONObject("Questions." + q.get("Id"));
            JSONObject graded = new JSONObject("Id", q.get("Id"), "Type", q.get("Type"));
            questions.add(graded);
            List<Object> selected = selected(q);
            boolean answered = "Textbox".equals(q.get("Type")) ? !q.optString("AnswerText").trim().isEmpty() : !selected.isEmpty();
            if (!answered) {
                graded.put("Error", "Please answer this question.");
                missing = true;
                continue;
            }
            if (key != null) {
                graded.put("Explanation", key.get("Explanation"));
            }
            JSONArray correct = key == null ? null : key.optJSONArray("Correct");
            if (correct == null || q.optJSONArray("Answers") == null) {
                continue;
            }
            scored++;
            right += new HashSet<>(selected).equals(new HashSet<>(correct)) ? 1 : 0;
            JSONArray answers = new JSONArray();
            List<String> texts = new ArrayList<>();
            for (JSONObject a : q.getJSONArray("Answers").toJSONList()) {
                answers.add(new JSONObject("Id", a.get("Id"), "IsCorrect", correct.contains(a.get("Id")),
                        "IsSelected", selected.contains(a.get("Id"))));
                if (correct.contains(a.get("Id"))) {
                    texts.add(a.optString("Text"));
                }
            }
            graded.put("Answers", answers);
            graded.put("CorrectAnswer", String.join("; ", texts));
        }
        JSONObject result = new JSONObject("Id", content.get("Id"), "Type", content.get("Type"),
                "Attempts", content.optInt("Attempts", 1), "Questions", questions);
        if (missing) {
            questions.toJSONList().forEach(q -> q.keySet().retainAll(List.of("Id", "Type", "Error")));
            return message(2, "Please answer every question.", result);
        }
        if (scored == 0) {
            return message(0, "Thank you for your answers.", result);
        }
        int percentage = Math.round(100f * right / scored);
        boolean passed = percentage >= keys.optInt("PassingScore", 70);
        boolean showAnswers = passed || content.optInt("Attempts", 1) >= keys.optInt("MaxAttempts", 3);
        if (!showAnswers) {
            questions.toJSONList().forEach(q -> q.keySet().removeAll(List.of("Explanation", "CorrectAnswer")));
        }
        result.put("Percentage", percentage);
        result.put("IsPassed", passed);
        result.put("ShowAnswers", showAnswers);
        result.put("UserMessage", passed ? "You passed with " + percentage + "%."
                : "You scored " + percentage + "%; " + keys.optInt("PassingScore", 70) + "% is needed to pass.");
        return message(0, "Your answers were graded.", result);
    }

    /** The Ids of the answers marked IsSelected (true or 1). */
    private static List<Object> selected(JSONObject question) {
        List<Object> ids = new ArrayList<>();
        JSONArray answers = question.optJSONArray("Answers");
        for (JSONObject a : answers == null ? List.<JSONObject>of() : answers.toJSONList()) {
            Object s = a.get("IsSelected");
            if (Boolean.TRUE.equals(s) || s instanceof Number && ((Number) s).intValue() != 0) {
                ids.add(a.get("Id"));
            }
        }
        return ids;
    }

    private static JSONObject message(int code, String text, JSONObject content) {
        return new JSONObject("Message", new JSONObject("MessageCode", code, "Message", text), "Content", content);
    }
}
