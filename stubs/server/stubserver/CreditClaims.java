/*
 * Stand-in for the course service's credit claim (the module's save_credits_url), written for this
 * project: with the subscriber's profile complete (Profiles) the claim is recorded in the
 * subscriber's exam history (ExamHistory); else the answer points at the profile page.
 */
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsonmap.JSONObject;

public class CreditClaims implements StubServer.Service {
    private final StubServer server;
    private final Profiles profiles;
    private final ExamHistory examHistory;

    public CreditClaims(StubServer server, Profiles profiles, ExamHistory examHistory) {
        this.server = server;
        this.profiles = profiles;
        this.examHistory = examHistory;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) throws IOException {
        Map<String, String> params = Profiles.form(request.query);
        String subscriber = params.getOrDefault("subscriber_id", "");
        String course = params.getOrDefault("course_id", "");
        if (subscriber.isEmpty()) {
            return new StubServer.Answer(401, "text/plain", "Log in to claim credits");
        }
        if (!course.matches("\\d+") || server.file("/mycme/courses/" + course).status != 200) {
            return new StubServer.Answer(404, "text/plain", "No such course");
        }
        JSONObject answer = new JSONObject("IsCompleteProfile", profiles.isComplete(subscriber));
        if (!profiles.isComplete(subscriber)) {
            answer.put("InCompleteProfileURL", server.base() + "/mycme/profile?subscriber_id="
                    + URLEncoder.encode(subscriber, StandardCharsets.UTF_8));
        } else {
            answer.put("ExamHistory", examHistory.record(subscriber, new JSONObject("ActivityId", Integer.parseInt(course),
                    "Credits", params.get("credits"), "ActivityAccreditationId", params.get("accreditation_id"),
                    "CompletionDate", System.currentTimeMillis() / 1000)));
        }
        return new StubServer.Answer(200, "application/json", answer.toString());
    }
}
