/*
 * Stand-in for the learning site's store order service (order_ws_url), written for this project:
 * checks the Bearer JWT (HMAC-signed with the module's hm_api_secret, its clientId the module's
 * hm_api_client_id, its exp not past) and the order in the body, and answers {"status": "valid"},
 * or "invalid" with a message (401 for a bad token).
 */
package stubserver;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jsonmap.JSONObject;

public class StoreOrders implements StubServer.Service {
    private final StubServer server;

    StoreOrders(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) throws IOException {
        JSONObject config = new JSONObject(server.file("/config/modules/thoughtindustriesstore.json").body);
        String auth = String.valueOf(request.header("Authorization"));
        try {
            Claims claims = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(config.getString("hm_api_secret").getBytes(StandardCharsets.UTF_8)))
                    .build().parseSignedClaims(auth.replaceFirst("^Bearer ", "")).getPayload();
            if (!config.getString("hm_api_client_id").equals(claims.get("clientId")) || claims.getExpiration() == null) {
                return answer(401, "Unknown client");
            }
        } catch (JwtException | IllegalArgumentException e) {
            return answer(401, "Bad token: " + e.getMessage());
        }
        JSONObject order;
        try {
            order = new JSONObject(request.bodyText());
        } catch (RuntimeException e) {
            return answer(200, "The order is no JSON object");
        }
        String reason = new JSONObject(server.file("/mycme/users.json").body).optJSONObject(order.optString("SubscriberId")) == null
                ? "Unknown subscriber"
                : order.optString("CourseId").isEmpty() == order.optString("BundleId").isEmpty() ? "One CourseId or BundleId is needed"
                : !(order.get("PurchasePrice") instanceof Number) || ((Number) order.get("PurchasePrice")).doubleValue() <= 0 ? "No price"
                : order.optString("AppTransactionId").isEmpty() || order.optString("AppTransactionDetail").isEmpty() ? "No transaction"
                : !order.optString("PurchaseDate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ") ? "Bad purchase date"
                : !"Android".equals(order.optString("Platform")) ? "Unknown platform" : null;
        return reason == null ? new StubServer.Answer(200, "application/json", new JSONObject("status", "valid").toString()) : answer(200, reason);
    }

    private static StubServer.Answer answer(int status, String message) {
        return new StubServer.Answer(status, "application/json", new JSONObject("status", "invalid", "message", message).toString());
    }
}
