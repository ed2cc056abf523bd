/*
 * Stand-in for the myCME exam and certificate backends, written for this project: a user's exam
 * history (each exam with its certificate's URL), the certificate, a PDF made with Apache PDFBox for
 * that user and exam (a JSON reply where the exam has no certificate), and email_certificate. The
 * users and their exams are stored in site/mycme/users.json.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class CertificateServices {
    /** The frame colour of the certificate's pages. */
    public static final int FRAME_COLOR = 0x1A4D99;

    private final StubServer server;

    private CertificateServices(StubServer server) {
        this.server = server;
    }

    static void addTo(StubServer server) {
        CertificateServices services = new CertificateServices(server);
        server.addService("/ws/mycme/exam_history", services::examHistory);
        server.addService("/ws/mycme/certificate", services::certificate);
        server.addService("/ws/mycme/email_certificate", services::emailCertificate);
    }

    /** A parameter of the request's query, decoded; null when absent. */
    static String param(StubServer.Request request, String name) {
        for (String pair : request.query == null ? new String[0] : request.query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The stored user of that id (its License holds the exams), or null. */
    private JSONObject user(String id) throws IOException {
        return id == null ? null : new JSONObject(server.file("/mycme/users.json").body).optJSONObject(id);
    }

    /** How an exam is named: external exams by ExternalExamId, others by their ActivityId as CourseId. */
    private static String examKey(JSONObject exam) {
        return exam.optBoolean("IsExternalExam") ? "ExternalExamId=" + exam.optInt("ExternalExamId") : "CourseId=" + exam.optInt("ActivityId");
    }

    /** The user's exam named by the request's CourseId or ExternalExamId, or null. */
    private static JSONObject exam(JSONObject user, StubServer.Request request) {
        JSONArray history = user == null ? new JSONArray() : user.searchJSONArray("License.ExamHistory");
        for (JSONObject exam : history.toJSONList()) {
            String[] key = examKey(exam).split("=");
            if (key[1].equals(param(request, key[0]))) {
                return exam;
            }
        }
        return null;
    }

    private StubServer.Answer examHistory(StubServer.Request request) throws IOException {
        String id = param(request, "user_id");
        JSONObject user = user(id);
        JSONArray history = user == null ? new JSONArray() : user.searchJSONArray("License.ExamHistory");
        for (JSONObject exam : history.toJSONList()) {
            exam.put("Certificate", new JSONObject("CertificateURL",
                    server.base() + "/ws/mycme/certificate?SubscriberId=" + id + "&" + examKey(exam)));
        }
        return json(new JSONObject("ExamHistory", history));
    }

    /** The PDF certificate of a passed exam, else a JSON reply. */
    private StubServer.Answer certificate(StubServer.Request request) throws IOException {
        JSONObject user = user(param(request, "SubscriberId"));
        JSONObject exam = exam(user, request);
        if (exam == null || !exam.optBoolean("Passed")) {
            return json(new JSONObject("Message", "No certificate is available for this activity."));
        }
        return new StubServer.Answer(200, "application/pdf", pdf(user.getJSONObject("License"), exam));
    }

    private StubServer.Answer emailCertificate(StubServer.Request request) throws IOException {
        JSONObject user = user(param(request, "SubscriberId"));
        JSONObject exam = exam(user, request);
        if (user == null) {
            return json(new JSONObject("MessageCode", 2, "MessageText", "Unknown subscriber."));
        }
        if (exam == null || !exam.optBoolean("Passed")) {
            return json(new JSONObject("MessageCode", 1, "MessageText", "No certificate is available for this activity."));
        }
        return json(new JSONObject("MessageCode", 0, "MessageText", "Sent to " + user.searchString("License.EmailAddress")));
    }

    private static StubServer.Answer json(JSONObject json) {
        return new StubServer.Answer(200, "application/json", json.getBytes());
    }

    /** Two pages: the certificate and the statement of credit. */
    private static byte[] pdf(JSONObject license, JSONObject exam) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font;
            try (InputStream ttf = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                font = PDType0Font.load(doc, ttf);
            }
            String name = license.getString("FirstName") + " " + license.getString("LastName");
            page(doc, font, "Certificate of Completion", "This certifies that", name, "has completed",
                    exam.getString("Title"), "on " + exam.getString("CompletionDate"));
            page(doc, font, "Statement of Credit", name, exam.getString("Title"),
                    "Score: " + exam.optInt("Score") + "%", "Credits: " + exam.get("Credits"));
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A landscape letter page in a coloured frame with the lines centred, the first one large. */
    private static void page(PDDocument doc, PDFont font, String... lines) throws IOException {
        PDPage page = new PDPage(new PDRectangle(792, 612));
        doc.addPage(page);
        try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
            c.setNonStrokingColor(new java.awt.Color(FRAME_COLOR));
            c.addRect(0, 0, 792, 612);
            c.fill();
            c.setNonStrokingColor(java.awt.Color.WHITE);
            c.addRect(36, 36, 720, 540);
            c.fill();
            c.setNonStrokingColor(java.awt.Color.BLACK);
            float y = 480;
            for (int i = 0; i < lines.length; i++) {
                float size = i == 0 ? 32 : 18;
                c.beginText();
                c.setFont(font, size);
                c.newLineAtOffset((792 - font.getStringWidth(lines[i]) / 1000 * size) / 2, y);
                c.showText(lines[i]);
                c.endText();
                y -= i == 0 ? 80 : 44;
            }
        }
    }
}
