/*
 * Stand-in for the learning site's sign-in and the brand's user and single-sign-on backends,
 * written for this project (a plain sign-in, no passwords): the login and registration forms
 * redirect to a #SuccessfulLogin or #SuccessfulRegistration fragment with the SubscriberId; user
 * records by subscriber id (site/mycme/users.json, plus users registered since the start); the
 * account page; the JWT generator (a JWT for subscriberHashId and returnTo) and the site's access
 * page, which checks that JWT and goes on to its returnTo.
 */
package stubserver;

import com.samskivert.mustache.Mustache;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ThoughtIndustriesServices {
    /** The single-sign-on key the JWT generator and the learning site share. */
    static final SecretKey SSO_KEY = Keys.hmacShaKeyFor("stand-in single sign-on key of the site".getBytes(StandardCharsets.UTF_8));

    private final StubServer server;
    private final JSONObject registered = new JSONObject();

    private ThoughtIndustriesServices(StubServer server) {
        this.server = server;
    }

    static void addTo(StubServer server) {
        ThoughtIndustriesServices services = new ThoughtIndustriesServices(server);
        server.addService("/ti/api/users/", request -> json(services.user(last(request))));
        server.addService("/ti/web/sign_in", services::signIn);
        server.addService("/ti/web/register", services::register);
        server.addService("/ti/web/account/", services::account);
        server.addService("/ti/sso/jwt", services::jwt);
        server.addService("/ti/learn/access/jwt", services::access);
    }

    /** The user of that subscriber id, or null. */
    private synchronized JSONObject user(String id) throws IOException {
        JSONObject users = new JSONObject(server.file("/mycme/users.json").body);
        users.putAll(registered);
        return id == null ? null : users.optJSONObject(id);
    }

    private synchronized JSONObject userByEmail(String email) throws IOException {
        JSONObject users = new JSONObject(server.file("/mycme/users.json").body);
        users.putAll(registered);
        for (Object user : users.values()) {
            if (((JSONObject) user).optString("email").equalsIgnoreCase(String.valueOf(email))) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    private StubServer.Answer signIn(StubServer.Request request) throws IOException {
        JSONObject user = userByEmail(field(request, "email"));
        if (user == null) {
            return new StubServer.Answer(401, "text/html", "<html><body><p class=\"error\">Unknown email address.</p></body></html>");
        }
        return redirect(server.base() + "/ti/web/signed_in#SuccessfulLogin?SubscriberId=" + user.getString("haymarket_id"));
    }

    /** Registers a new email address with its profession and specialty. */
    private StubServer.Answer register(StubServer.Request request) throws IOException {
        String email = field(request, "email");
        if (email == null || !email.contains("@") || userByEmail(email) != null) {
            return new StubServer.Answer(400, "text/html", "<html><body><p class=\"error\">This email address can't be registered.</p></body></html>");
        }
        String id;
        synchronized (this) {
            id = "u-" + (2001 + registered.size());
            registered.put(id, new JSONObject("haymarket_id", id, "email", email, "profession", field(request, "profession"),
                    "specialties", new JSONObject("primary", field(request, "specialty")),
                    "License", new JSONObject("EmailAddress", email, "ExamHistory", new JSONArray()), "PaidActivities", new JSONArray()));
        }
        return redirect(server.base() + "/ti/web/signed_in#SuccessfulRegistration?SubscriberId=" + id);
    }

    private StubServer.Answer account(StubServer.Request request) throws IOException {
        JSONObject user = user(last(request));
        if (user == null) {
            return new StubServer.Answer(404, "text/html", "<html><body><p class=\"error\">Unknown user.</p></body></html>");
        }
        String template = new String(server.file("/ti/templates/account.mustache").body, StandardCharsets.UTF_8);
        return new StubServer.Answer(200, "text/html", Mustache.compiler().defaultValue("").compile(template).execute(user));
    }

    /** A JWT for a known subscriberHashId, to return to a page of the learning site. */
    private StubServer.Answer jwt(StubServer.Request request) throws IOException {
        JSONObject user = user(CertificateServices.param(request, "subscriberHashId"));
        String returnTo = CertificateServices.param(request, "returnTo");
        if (user == null || returnTo == null || !returnTo.startsWith(server.base() + "/ti/learn/")) {
            return new StubServer.Answer(400, "text/plain", user == null ? "Unknown subscriber" : "Bad returnTo");
        }
        return new StubServer.Answer(200, "text/plain", Jwts.builder().subject(user.getString("haymarket_id"))
                .claim("email", user.getString("email")).claim("returnTo", returnTo)
                .expiration(new Date(System.currentTimeMillis() + 300_000)).signWith(SSO_KEY).compact());
    }

    /** Signs the JWT's user in and goes on to its returnTo. */
    private StubServer.Answer access(StubServer.Request request) {
        try {
            String returnTo = Jwts.parser().verifyWith(SSO_KEY).build().parseSignedClaims(
                    String.valueOf(CertificateServices.param(request, "jwt"))).getPayload().get("returnTo", String.class);
            return redirect(returnTo);
        } catch (JwtException | IllegalArgumentException e) {
            return new StubServer.Answer(401, "text/html", "<html><body><p class=\"error\">Access denied.</p></body></html>");
        }
    }

    /** A page that goes on to the URL. */
    private static StubServer.Answer redirect(String url) {
        return new StubServer.Answer(200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url + "\"></head></html>");
    }

    private static StubServer.Answer json(JSONObject json) {
        return json == null ? new StubServer.Answer(404, "application/json", "{}") : new StubServer.Answer(200, "application/json", json.getBytes());
    }

    /** The last segment of the request's path, decoded. */
    private static String last(StubServer.Request request) {
        return URLDecoder.decode(request.path.substring(request.path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    /** A field of the request's form body, decoded; null when absent. */
    private static String field(StubServer.Request request, String name) {
        for (String pair : request.bodyText().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
