/*
 * Stand-in for the push inbox web service (see StubServer): POST /inbox/PRODUCT/DEVICE with
 * {"after_id": ID}, Basic authorization PRODUCT:hex(SHA-256(salt, body, device, product)).
 * Answers the notifications of site/inbox/notifications.json (newest first) that are newer than
 * after_id; 401 for a wrong authorization.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InboxService {
    static final String SALT = "INBOX_SALT_PLACEHOLDER";
    private static final Pattern PATH = Pattern.compile("/inbox/([^/]+)/([^/]+)");
    private static final Pattern AFTER_ID = Pattern.compile("\"after_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

    static StubServer.Answer handle(StubServer.Request request, StubServer server) throws IOException {
        Matcher path = PATH.matcher(request.path);
        if (!path.matches() || !"POST".equals(request.method)) {
            return new StubServer.Answer(404, "text/plain", "Not found");
        }
        String product = path.group(1);
        String device = path.group(2);
        if (!authorization(product, device, request.body).equals(request.header("Authorization"))) {
            return new StubServer.Answer(401, "text/plain", "Unauthorized");
        }
        Matcher afterId = AFTER_ID.matcher(request.bodyText());
        String after = afterId.find() ? afterId.group(1) : null;
        String stored = new String(server.file("/inbox/notifications.json").body, StandardCharsets.UTF_8);
        StringBuilder newer = new StringBuilder();
        for (String notification : stored.trim().replaceAll("^\\[|\\]$", "").split("(?<=\\})\\s*,\\s*(?=\\{)")) {
            Matcher id = ID.matcher(notification);
            if (notification.isBlank() || id.find() && id.group(1).equals(after)) {
                break;
            }
            newer.append(newer.length() == 0 ? "" : ",").append(notification.trim());
        }
        return new StubServer.Answer(200, "application/json", "{\"notifications\":[" + newer + "]}");
    }

    /** What the client sends: Basic base64(product:hex(SHA-256(salt, body, device, product))). */
    static String authorization(String product, String device, byte[] body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SALT.getBytes(StandardCharsets.UTF_8));
            digest.update(body);
            digest.update(device.getBytes(StandardCharsets.UTF_8));
            digest.update(product.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return "Basic " + Base64.getEncoder().encodeToString((product + ":" + hex).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
