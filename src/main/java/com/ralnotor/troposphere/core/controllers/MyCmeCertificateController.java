/*
 * Shows a continuing-education certificate for one course and lets the user email it.
 * handleResources takes the course id from the last path segment of baseUrl and queues two async
 * requests: an error template and the user's exam history. Once resources are downloaded,
 * prepareExam picks the exam entry for that course, a CertificateTask fetches its certificate URL
 * in the background, and the action bar is asked to show a mail button. The task saves the PDF to
 * private storage and renders each page as a bitmap; when the server answers with JSON, it renders
 * the error template instead. The email_certificate action and the ViewCertificate URL fragment
 * come back in through handleAction and processUrl.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-mycme-certificate+json")
public class MyCmeCertificateController extends BaseController<MyCmeCertificateView> {

    private static final String CERTIFICATE_FILE_NAME = "certificate.pdf";
    /**
     * Parsed from baseUrl in handleResources and compared against exam-history ids in prepareExam.
     */
    private int courseId;
    /**
     * Exam-history entry chosen by prepareExam; its Certificate.CertificateURL is what gets
     * downloaded, and its IsExternalExam flag picks the email id key.
     */
    private JSONObject certificate;

    public MyCmeCertificateController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        view = new MyCmeCertificateView(this);
    }

    @Override
    public void handleResources() {
        // For example, a baseUrl ending in "/123" gives 123; a non-numeric last segment makes
        // parseInt throw NumberFormatException.
        courseId = Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf('/') + 1));
        // Template URL resolved against baseLocation; CertificateTask renders its body when the
        // certificate request returns JSON.
        addAsynchronousRequest(Utils.realUrl((String) Utils.getFromMap("certificate_error.template", mResources), baseLocation), "certificate_error");

        // The {{user_id}} placeholder in the configured URL is replaced with the current user's id
        // before the request is queued.
        addAsynchronousRequest(((String) mResources.get("exam_history_data")).replace("{{user_id}}", Utils.getUserId()), "exam_history");
        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Must run before the URL lookup below, since it is what sets the certificate field.
        prepareExam();
        String certificateUrl = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
        CertificateTask task = new CertificateTask();
        task.execute(certificateUrl);

        // The mail button is requested with an action URL that goes through handleUrl like any
        // other navigation.
        String url = Utils.createActionUrl("actionbar", "show_button", new JSONObject("name", "mail"));
        manager.handleUrl(url);
    }

    private void prepareExam() {
        // The loop variable shadows the field, hence this.certificate; the first entry whose id
        // equals courseId wins, and with no match the field keeps its previous value.
        for (JSONObject certificate : ((JSONObject) getAsyncState("exam_history").value).getJSONArray("ExamHistory").toJSONList()){
            int id;
            // External exams are matched by ExternalExamId, all others by ActivityId.
            if (certificate.optBoolean("IsExternalExam"))
                id = certificate.optInt("ExternalExamId");
            else
                id = certificate.optInt("ActivityId");
            if (id == this.courseId){
                this.certificate = certificate;
                break;
            }
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // With no view, nothing is cleared; otherwise resources and URLs are dropped and the view
        // destroyed, and the null view makes the pending callbacks below skip their UI work.
        if (view == null) {
            return;
        }
        mResources = null;
        baseLocation = null;
        baseUrl = null;
        destroyView(view);
        view = null;
    }

    //region SendCertificate method

    private void emailCertificate(){
        HashMap<String, Object> params = new HashMap<>();
        String idName = "SubscriberId";
        params.put(idName, Utils.getUserId());

        String urlTemplate = (String) mResources.search("email_certificate.url");
        String examIdName;
        // The id key follows the exam type, in the same way prepareExam matched the entry. With
        // no matching entry it is CourseId.
        if (certificate != null && certificate.optBoolean("IsExternalExam"))
            examIdName = "ExternalExamId";
        else
            examIdName = "CourseId";
        params.put(examIdName, courseId);
        // params fill the template placeholders, for example SubscriberId with the user id and
        // CourseId with courseId.
        urlTemplate = renderTemplate(urlTemplate, params);
        CacheRequest request = new CacheRequest(urlTemplate, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFailed(CacheResponse response) {
                // The error dialog is shown before the notification, and the indicator is hidden
                // only if the view still exists.
                showErrorMessage();
                String text;
                // For example, status 404 looks up lang.error.http.404 and falls back to
                // lang.error.http.other when Config.opt yields null.
                String langPath = "lang.error.http." + response.getStatusCode();
                if ((text = (String)Config.opt(langPath)) == null)
                    text = Config.getString("lang.error.http.other");
                NotificationCenter.postNotification("email_certificate.error",
                        "error_message", text);
                if (view != null)
                    view.hideIndicator();
            }

            @Override
            public void requestFinished(CacheResponse response) {
                emailSuccessful(response);
                if (view != null)
                    view.hideIndicator();
            }
        });

        request.setTag(TAG);
        WebCache.getInstance().get(request);
    }

    private void showErrorMessage(){
        showDialog("error");
    }

    @SuppressWarnings("unchecked")
    private void emailSuccessful(CacheResponse response){
        // The body is parsed as JSON; only MessageCode 0 counts as success, while a missing or
        // non-zero code posts the error notification with MessageText.
        HashMap map = Utils.jsonString2map(new String(response.getData()));
        Integer code = (Integer) Utils.getFromMap("MessageCode", map);
        if (code != null && code == 0){
            NotificationCenter.postNotification("email_certificate.success");
            showDialog("success");
        }
        else {
            NotificationCenter.postNotification("email_certificate.error", "error_message",
                    map.get("MessageText"));
            showDialog("error");
        }
    }

    private void showDialog(String text){
        // With no user license, no dialog is shown at all.
        HashMap license = Utils.getUserLicense();
        if (license == null)
            return;
        String labelRes = Config.getString(getAddress("lang.label.email_certificate"));
        // text selects the message key: "success" gives lang.label.email_success and "error" gives
        // lang.label.email_error.
        String textRes = Config.getString(getAddress("lang.label.email_".concat(text)));
        String email;
        // The {{email_address}} placeholder is filled only when the license carries an
        // EmailAddress; otherwise it stays in the text.
        if ((email = (String) license.get("EmailAddress")) != null)
            textRes = textRes.replace("{{email_address}}", email);
        new AlertDialog.Builder(this)
                .setMessage(textRes)
                .setTitle(labelRes)
                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    //endregion

    //region ViewCertificate method


    @Override
    public void processUrl(String url) {
        // The URL fragment, without its parameters, names the action; anything other than
        // ViewCertificate goes to the base class.
        String intent = Utils.getFragmentWithoutParams(url);
        if ("ViewCertificate".equals(intent)) {
            // Each request downloads and renders again, but only when some app can open PDFs.
            if (checkPDFSupport()) {
                view.showIndicator();
                String certificateUrl = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
                CertificateTask task = new CertificateTask();
                task.execute(certificateUrl);
            }
            else {
                showNoPDFSupport();
            }
        } else {
            super.processUrl(url);
        }
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sender, NavigationManager.ActionRequestListener callback) {
        if (action.equals("email_certificate"))
            emailCertificate();
    }

    private void showNoPDFSupport(){
        String labelRes = Config.getString(getAddress("lang.label.view_certificate"));
        String textRes = Config.getString(getAddress("lang.text.no_pdf_application"));
        new AlertDialog.Builder(this)
                .setMessage(textRes)
                .setTitle(labelRes)
                .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    public boolean checkPDFSupport(){
        PackageManager packageManager = getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        // True when at least one activity resolves an ACTION_VIEW intent for application/pdf under
        // default matching.
        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private void saveCertificate(byte[] certificate) throws IOException {
        // Written to app-private storage under a fixed name, so each download overwrites the
        // previous certificate.
        FileOutputStream fos = openFileOutput(CERTIFICATE_FILE_NAME, MODE_PRIVATE);
        try {
            fos.write(certificate);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Each page is rendered at its own width and height and closed before the next is opened,
     * since PdfRenderer allows only one open page at a time.
     */
    private ArrayList<Bitmap> prepareCertificateForRender() throws IOException {
        File file = getFileStreamPath(CERTIFICATE_FILE_NAME);
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(fileDescriptor);

        int size = renderer.getPageCount();
        ArrayList<Bitmap> bitmaps = new ArrayList<>(size);

        for (int i = 0; i < size; i++){
            PdfRenderer.Page page = renderer.openPage(i);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            bitmaps.add(bitmap);
            page.close();
        }

        renderer.close();
        return bitmaps;
    }

    private class CertificateTask extends AsyncTask<String, Void, ArrayList<Bitmap> > {

        /**
         * Set only when the server returns JSON and the error template renders; onPostExecute
         * prefers it over any bitmaps.
         */
        private String html;

        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            String url = params[0];
            // An empty or missing certificate URL is reported as status 599 without any request.
            if (TextUtils.isEmpty(url)) {
                showInErrorHandler(new CacheResponse(null, null, 599));
                return null;
            }
            CacheResponse response = WebCache.getInstance().get(url);

            // Only status 200 is processed further; a JSON content type is treated as an error and
            // shown through the certificate_error template.
            if (response.getStatusCode() == 200) {
                if (response.getContentType().equals("application/json")){
                    try {
                        String template = (String) getAsyncState("certificate_error").value;
                        // Any exception while rendering leaves html null, so onPostExecute falls
                        // through to showHtmlView.
                        html = renderTemplate(template, null);
                    } catch (Exception e) {
                    }
                    return null;
                } else {
                    try {
                        saveCertificate(response.getData());
                        return prepareCertificateForRender();
                    } catch (Exception e) {
                        TropoLogger.e(TAG, e,"Unable to save certificate");
                        // A failure while saving or rendering is reported as status 599.
                        response.setErrorStatusCode(599);
                        showInErrorHandler(response);
                        return null;
                    }
                }
            } else {
                showInErrorHandler(response);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> result) {
            // Skipped when cancelDownloadingResources has nulled the view while the task was
            // running.
            if (view == null)
                return;
            // Precedence: error HTML first, then rendered pages, otherwise the bare HTML view.
            if (html != null){
                view.getHtml().loadDataWithBaseUrl(baseLocation, html);
            }
            else if (result != null){
                view.renderCertificate(result);
            }
            else {
                view.showHtmlView();
            }

            // The indicator is hidden in every branch that reaches this point.
            view.hideIndicator();
        }
    }

    //endregion
}
