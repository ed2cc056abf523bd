/*
 * Stand-in for the certificate bank's upload service (send_ws), written for this project: takes a
 * multipart upload (the photo as part "file", the certificate's data as JSON part "meta"), stores
 * it and answers 201, or 400 with a text/plain reason when the meta lacks what it needs or the file
 * is no image. GET lists the stored uploads: each meta with its photo's size.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class BankServices {
    private final JSONArray uploads = new JSONArray();

    static void addTo(StubServer server) {
        server.addService("/ws/mycme/bank", new BankServices()::send);
    }

    private synchronized StubServer.Answer send(StubServer.Request request) throws IOException {
        if (request.method.equals("GET")) {
            return new StubServer.Answer(200, "application/json", uploads.toString());
        }
        Map<String, byte[]> parts = parts(request);
        JSONObject meta = parts.containsKey("meta") ? new JSONObject(parts.get("meta")) : new JSONObject();
        BufferedImage photo = parts.containsKey("file") ? ImageIO.read(new ByteArrayInputStream(parts.get("file"))) : null;
        String reason = meta.optString("subscriber_id").isEmpty() ? "Please log in to add certificates to your bank."
                : meta.optString("provider_name").isEmpty() ? "Please choose the provider of the certificate."
                : meta.optInt("credit_type_id") <= 0 ? "Please choose a credit type."
                : photo == null ? "Please add a photo of the certificate." : null;
        if (reason != null) {
            return new StubServer.Answer(400, "text/plain", reason);
        }
        meta.put("photo", new JSONObject("bytes", parts.get("file").length, "width", photo.getWidth(), "height", photo.getHeight()));
        uploads.add(meta);
        return new StubServer.Answer(201, "application/json", new JSONObject("id", uploads.size()).toString());
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(StubServer.Request request) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(request.header("Content-Type"));
        if (!type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(request.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
