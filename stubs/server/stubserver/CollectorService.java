/*
 * Stand-in for the analytics collection endpoint (see StubServer): POST /collector/GUID with a
 * (gzip) JSON body {"events":[{...}, ...]}; records each event and logs it.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

class CollectorService implements StubServer.Service {
    private final StubServer server;
    final List<JSONObject> events = new ArrayList<>();

    CollectorService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) throws IOException {
        byte[] body = request.body;
        if ("gzip".equalsIgnoreCase(request.header("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        for (JSONObject event : json.getJSONArray("events").toJSONList()) {
            synchronized (events) {
                events.add(event);
            }
            server.note("event " + event.optString("dcsuri") + " " + event);
        }
        return new StubServer.Answer(200, "application/json", "{}");
    }
}
