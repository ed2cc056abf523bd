/*
 * Stand-in for the account site's profile page, written for this project: a subscriber's stored
 * profile (profession and specialty, kept in memory). GET shows the form for ?subscriber_id=;
 * a POST of the form stores it and, once complete, leads the app to #SuccessfulProfileUpdate.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profiles implements StubServer.Service {
    private static final String[] FIELDS = {"profession", "specialty"};
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();

    /** Whether the subscriber's profile has every field. */
    public boolean isComplete(String subscriberId) {
        Map<String, String> profile = profiles.getOrDefault(subscriberId, Map.of());
        for (String field : FIELDS) {
            if (profile.getOrDefault(field, "").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) {
        boolean post = "POST".equals(request.method);
        Map<String, String> params = form(post ? request.bodyText() : request.query);
        String id = params.getOrDefault("subscriber_id", "");
        if (id.isEmpty()) {
            return new StubServer.Answer(400, "text/plain", "No subscriber");
        }
        Map<String, String> profile = profiles.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        if (post) {
            for (String field : FIELDS) {
                profile.put(field, params.getOrDefault(field, "").trim());
            }
            if (isComplete(id)) {
                return new StubServer.Answer(200, "text/html", "<html><body><p>Your profile is saved.</p>"
                        + "<a href=\"tropo://module/#SuccessfulProfileUpdate\">Continue</a>"
                        + "<script>location.href = 'tropo://module/#SuccessfulProfileUpdate';</script></body></html>");
            }
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Complete your profile</h1>")
                .append(post ? "<p class=\"error\">Please fill in every field.</p>" : "")
                .append("<form method=\"post\" action=\"/mycme/profile\">")
                .append("<input type=\"hidden\" name=\"subscriber_id\" value=\"").append(escape(id)).append("\">");
        for (String field : FIELDS) {
            html.append("<p><label>").append(field).append(" <input name=\"").append(field).append("\" value=\"")
                    .append(escape(profile.getOrDefault(field, ""))).append("\"></label></p>");
        }
        return new StubServer.Answer(200, "text/html", html.append("<button>Save</button></form></body></html>").toString());
    }

    /** The name=value pairs of a query or form body, decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
