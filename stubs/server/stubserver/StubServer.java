/*
 * Stand-in for the app's backends (config, pages, templates and web services), written for this
 * project: a JDK HTTP server on 127.0.0.1 and a free port. Files under stubs/server/site are
 * served with "@BASE@" replaced by the server's own base URL; services compute their answers from
 * the requests. Every request is logged.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;

public class StubServer {
    /** A service at a path: answers one exchange. */
    public interface Service {
        Answer handle(Request request) throws IOException;
    }

    /** What a service sees of a request. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A status, a content type and a body. */
    public static class Answer {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Answer(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Content types of served files by their name's ending; a name "x.SLUG.json" is served as
     * "application/x-SLUG+json" (e.g. 101.mycme-course.json).
     */
    private static final Map<String, String> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(".json", "application/json");
        TYPES.put(".html", "text/html");
        TYPES.put(".mustache", "text/html");
        TYPES.put(".png", "image/png");
        TYPES.put(".pdf", "application/pdf");
        TYPES.put(".txt", "text/plain");
    }

    private final HttpServer server;
    private final File site;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final CollectorService collector = new CollectorService(this);

    public StubServer() throws IOException {
        this(new File("stubs/server/site"));
    }

    public StubServer(File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        addServices();
        server.start();
    }

    /** The backends' services, each at its path. */
    private void addServices() {
        services.put("/inbox/", request -> InboxService.handle(request, this));
        services.put("/collector/", collector);
        addService(AccountDeletionService.PATH, new AccountDeletionService(this));
        addService("/mycme/api/7/post_back", new CourseGrading(this));
        Profiles profiles = new Profiles();
        ExamHistory examHistory = new ExamHistory();
        addService("/mycme/profile", profiles);
        addService("/mycme/api/claim_credits", new CreditClaims(this, profiles, examHistory));
        addService("/mycme/account/exam_history", examHistory);
        CertificateServices.addTo(this);
        BankServices.addTo(this);
        addService(ForesiteService.PATH, new ForesiteService(this));
        ThoughtIndustriesServices.addTo(this);
        addService("/ti/store/orders", new StoreOrders(this));
    }

    /** The base URL, e.g. http://127.0.0.1:PORT */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The config URL: the app's initial URL. */
    public String configUrl() {
        return base() + "/config/troposphere";
    }

    /** A service at a path; a path ending in "/" takes every path under it. */
    public void addService(String path, Service service) {
        services.put(path, service);
    }

    /** "METHOD path status" of each request so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Adds a line to the log. */
    void note(String line) {
        log.add(line);
    }

    /** The analytics events the collector received so far. */
    public List<JSONObject> events() {
        synchronized (collector.events) {
            return new ArrayList<>(collector.events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        Request request = new Request(exchange);
        try {
            Service service = service(request.path);
            answer = service != null ? service.handle(request)
                    : request.path.equals("/config/troposphere") ? config() : file(request.path);
        } catch (RuntimeException e) {
            answer = new Answer(500, "text/plain", String.valueOf(e));
        }
        log.add(request.method + " " + request.path + (request.query == null ? "" : "?" + request.query) + " " + answer.status);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** The service at the path, or at the longest prefix ending in '/' that is registered. */
    private Service service(String path) {
        Service service = services.get(path);
        for (int end = path.lastIndexOf('/'); service == null && end > 0; end = path.lastIndexOf('/', end - 1)) {
            service = services.get(path.substring(0, end + 1));
        }
        return service;
    }

    /** The app config: config/troposphere.json with each config/modules/NAME.json under "modules.NAME". */
    public Answer config() throws IOException {
        String config = new String(file("/config/troposphere.json").body, StandardCharsets.UTF_8).trim();
        StringBuilder modules = new StringBuilder();
        File[] files = new File(site, "config/modules").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                modules.append(modules.length() == 0 ? "" : ",").append('"').append(f.getName().replace(".json", "")).append("\":")
                        .append(new String(file("/config/modules/" + f.getName()).body, StandardCharsets.UTF_8));
            }
        }
        return new Answer(200, "application/json", config.substring(0, config.lastIndexOf('}')) + ",\"modules\":{" + modules + "}}");
    }

    /** A file of the site (the path, or the path + ".json"), with @BASE@ replaced in text. */
    public Answer file(String path) throws IOException {
        File f = new File(site, path);
        if (!f.isFile()) {
            File[] matches = f.getParentFile() == null ? null : f.getParentFile().listFiles(
                    (dir, name) -> name.startsWith(f.getName() + ".") && name.endsWith(".json"));
            if (matches == null || matches.length != 1 || path.contains("..")) {
                return new Answer(404, "text/plain", "Not found: " + path);
            }
            return file(path + matches[0].getName().substring(f.getName().length()));
        }
        String type = "application/octet-stream";
        String[] parts = f.getName().split("\\.");
        if (parts.length > 2 && f.getName().endsWith(".json")) {
            type = "application/x-" + parts[parts.length - 2] + "+json";
        } else {
            for (Map.Entry<String, String> e : TYPES.entrySet()) {
                if (f.getName().endsWith(e.getKey())) {
                    type = e.getValue();
                    break;
                }
            }
        }
        byte[] data = Files.readAllBytes(f.toPath());
        if (type.startsWith("text/") || type.contains("json")) {
            data = new String(data, StandardCharsets.UTF_8).replace("@BASE@", base()).getBytes(StandardCharsets.UTF_8);
        }
        return new Answer(200, type, data);
    }
}
