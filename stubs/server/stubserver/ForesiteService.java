/*
 * Stand-in for the Foresite ad tag service, written for this project: the googleads module's
 * foresite.ws_url (?smap=...) answers the ads its inventory holds for that site map.
 */
package stubserver;

import java.io.IOException;
import java.util.Locale;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * 401 unless Authorization is the module's foresite.api_key. Else {"ads": [...]}: one ad per
 * inventory size (two 320x50, one 300x250), each with asid "SMAP-N", a price and a brand derived
 * from the smap.
 */
public class ForesiteService implements StubServer.Service {
    public static final String PATH = "/foresite/tags";
    private static final int[][] SIZES = {{320, 50}, {320, 50}, {300, 250}};

    private final StubServer server;

    public ForesiteService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Answer handle(StubServer.Request request) throws IOException {
        String key = new JSONObject(server.file("/config/modules/googleads.json").body).searchString("foresite.api_key");
        String smap = null;
        for (String pair : request.query == null ? new String[0] : request.query.split("&")) {
            smap = pair.startsWith("smap=") ? pair.substring(5) : smap;
        }
        if (!key.equals(request.header("Authorization")) || smap == null || smap.isEmpty()) {
            return new StubServer.Answer(401, "application/json", "{\"error\":\"unauthorized\"}");
        }
        JSONArray ads = new JSONArray();
        for (int i = 0; i < SIZES.length; i++) {
            String asid = smap + "-" + (i + 1);
            ads.add(new JSONObject("w", SIZES[i][0], "h", SIZES[i][1], "asid", asid,
                    "price", String.format(Locale.US, "%.2f", 0.5 + Math.floorMod(asid.hashCode(), 400) / 100.0),
                    "brand", smap.toUpperCase(Locale.US) + " Pharma"));
        }
        return new StubServer.Answer(200, "application/json", new JSONObject("ads", ads).toString());
    }
}
