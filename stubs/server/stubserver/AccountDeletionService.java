/*
 * Stand-in for the account-deletion backend, written for this project: api_url/delete_request
 * takes a deletion request signed with the module's shared HMAC key.
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONObject;

/**
 * Recomputes the signature: the values of the query parameters named in Signed-Query-Parameters,
 * in that order, then the Principal header, joined by ".:.", HMAC-SHA256 with the key of
 * config/modules/accountdeletion.json, as hex. 200 when Authorization is "HMAC " + that, else 401.
 */
public class AccountDeletionService implements StubServer.Service {
    public static final String PATH = "/account/delete_request";

    private final StubServer server;

    public AccountDeletionService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) throws IOException {
        String signed = request.header("Signed-Query-Parameters");
        String principal = request.header("Principal");
        if (!"POST".equals(request.method) || signed == null || principal == null) {
            return new StubServer.Answer(401, "application/json", "{\"error\":\"unsigned request\"}");
        }
        Map<String, String> query = parseQuery(request.query);
        StringBuilder message = new StringBuilder();
        for (String name : signed.split(",")) {
            message.append(query.get(name)).append(".:.");
        }
        message.append(principal);
        String key = new JSONObject(server.file("/config/modules/accountdeletion.json").body).getString("hmac_key");
        if (!("HMAC " + hmacHex(key, message.toString())).equals(request.header("Authorization"))) {
            return new StubServer.Answer(401, "application/json", "{\"error\":\"bad signature\"}");
        }
        return new StubServer.Answer(200, "application/json", new JSONObject("deletion_requested", query.get("user_email")).toString());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
