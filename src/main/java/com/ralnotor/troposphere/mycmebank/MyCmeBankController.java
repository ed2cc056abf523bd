/*
 * Runs a modal form that uploads a certificate photo together with its form data as a multipart
 * POST. init loads the upload URL and the saved upload count. handleResources fetches the form,
 * provider, credit-type and optional navbar templates, and resourcesDownloaded renders the form.
 * Later actions come as URL fragments to processUrl: each one can replace the JSON formState,
 * which every render puts into the templates as form_state. SendCertificate starts
 * HttpMultipartPost, which builds its metadata from formState and mFileUri, counts each upload
 * answered with HTTP 201 and offers a retry when one fails.
 */
package com.ralnotor.troposphere.mycmebank;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.io.MultipartUtility;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The annotation ties this controller to the snap-certificate JSON MIME type and names its
 * preferences. Implementing BackHandler lets the modal's back presses reach backPressed.
 */
@TroposphereController(mimeType = "application/x-troposphere-snapcertificate+json", preferences = "bank")
public class MyCmeBankController extends BaseController<MyCmeBankView> implements BackHandler {

    /**
     * Preference key for the running total of uploads; getUploadedCertificateCount reads it and
     * increaseUploadedCount writes it.
     */
    private final static String PREFERENCE_KEY = "uploaded";

    /**
     * Name of the multipart part that carries the JPEG image.
     */
    private final static String PARAM_NAME_FILE = "file";

    /**
     * Name of the multipart part that carries the JSON metadata.
     */
    private final static String PARAM_NAME_META = "meta";

    /**
     * Photo chosen for upload; null means none yet. renderFormView mirrors it into formState, and
     * the upload opens it as the file part.
     */
    private Uri mFileUri;

    private String sendWsUrl;

    /**
     * The form's current values; processUrl replaces it whenever a page sends form_state, and the
     * upload copies it into the metadata.
     */
    private JSONObject formState;

    private PhotoHandler mPhotoHandler;

    /**
     * The total persists across launches through prefs; the session count is set to zero in
     * onStart.
     */
    private int uploadedThisSession,uploadedTotal;

    /**
     * When true, onStart leaves the session count untouched.
     */
    private boolean blockSessionReset;


    public MyCmeBankController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // The upload endpoint is resolved once here; the background task reads it.
        sendWsUrl = Config.getURL(getAddress("send_ws"));
        formState = new JSONObject();
        // Loading the saved total means the first-certificate notification fires only when the
        // total across all launches reaches 1.
        uploadedTotal = getUploadedCertificateCount();
        mPhotoHandler = new PhotoHandler(this);
    }

    @Override
    protected void createView() {
        view = new MyCmeBankView(this);
        // ADJUST_RESIZE shrinks the modal window when the soft keyboard opens, so the keyboard
        // does not cover the form fields.
        manager.getLayoutManager().getModalDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void showView() {
        manager.getLayoutManager().setModal(view, this, true);
    }

    @Override
    public void handleResources() {
        // Without this registration, back presses in the modal would not reach backPressed.
        getActivity().setModalBackHandler(this);

        // The navbar template is optional, and renderProviderView checks for its absence; the
        // form, provider and credit-type templates are requested without such a check.
        String navbarTemplateUrl = (String) mResources.search("navbar.template_url");
        if (navbarTemplateUrl != null) {
            addAsynchronousRequest(Utils.realUrl(navbarTemplateUrl, baseLocation), "navbar");
        }
        // The keys given here ("form", "provider", "credit_type") are the names the render methods
        // later pass to getAsyncState.
        addAsynchronousRequest(Utils.realUrl((String) mResources.search("form.template_url"), baseLocation), "form");
        addAsynchronousRequest(Utils.realUrl((String) mResources.search("recent_providers.template_url"), baseLocation), "provider");
        addAsynchronousRequest(Utils.realUrl((String) mResources.search("credit_type.template_url"), baseLocation), "credit_type");
        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderFormView();
    }

    /**
     * Renders the form template with mResources and loads it using the template response's URL as
     * base, so relative links in the page resolve against where the template came from.
     */
    private void renderFormView() {
        final Controller.AsyncState state = getAsyncState("form");
        final String template = (String) state.value;
        final Uri fileUri = mFileUri;
        // The thumbnail path follows mFileUri on every render, so it is removed once the photo is
        // cleared.
        if(fileUri == null){
            formState.remove("snap_certificate_thumb_path");
        }
        else {
            formState.put("snap_certificate_thumb_path", fileUri);
        }

        // Every render stores the latest formState under form_state, so values the page posted
        // earlier show up again.
        mResources.put("form_state", formState);
        final String html = renderTemplate(template, mResources);
        view.getFormHtml().loadDataWithBaseUrl(state.response.getURL(), html);
    }

    /**
     * Stores the picked photo and re-renders the form so its thumbnail appears.
     */
    void setPhoto(final Uri fileUri){
        mFileUri = fileUri;
        renderFormView();
    }

    /**
     * Renders the provider list, plus a navbar when that template was downloaded. The navbar's
     * left button links to the Back fragment, which processUrl handles.
     */
    private void renderProviderView() {
        Controller.AsyncState state = getAsyncState("navbar");
        final String back = Config.opt(getAddress("lang.label.back"), "");
        final String title = Config.opt(getAddress("lang.label.provider"), "");

        // The navbar request was added only when its template URL existed, so a null state here
        // just skips the navbar.
        if (state != null) {
            final JSONObject params = new JSONObject(
                "left_button", new JSONObject(
                    "url", "tropo://module/#Back",
                    "label", back
                ),
                "title", title
            );
            final String html = renderTemplate((String) state.value, params);
            view.getProviderNavbar().loadDataWithBaseUrl(state.response.getURL(), html);
        }

        mResources.put("form_state", formState);

        state = getAsyncState("provider");
        String html = renderTemplate((String) state.value, mResources);
        view.getProviderHtml().loadDataWithBaseUrl(state.response.getURL(), html);
    }

    /**
     * Renders the credit-type list with the current form_state, in the same way as the form.
     */
    private void renderCreditTypeView() {
        Controller.AsyncState state = getAsyncState("credit_type");
        final String template = (String) state.value;
        mResources.put("form_state", formState);
        String html = renderTemplate(template, mResources);
        view.getCreditTypeHtml().loadDataWithBaseUrl(state.response.getURL(), html);
    }

    /**
     * Dispatches on the URL fragment with its parameters stripped; a fragment missing from the
     * switch does nothing.
     */
    @Override
    public void processUrl(String url) {
        String path =  Utils.getFragmentWithoutParams(url);

        // URLs without a fragment go to the base controller's handling.
        if(TextUtils.isEmpty(path)){
            super.processUrl(url);
            return;
        }

        HashMap<String, String> params = Utils.parseParameters(url);
        String type = Utils.decode(params.get("type"));
        String name = Utils.decode(params.get("name"));

        String data = params.get("form_state");
        // A posted form_state replaces formState before the switch, so each action below works on
        // the page's latest values.
        if (!TextUtils.isEmpty(data)){
            data = Utils.decode(data);
            formState = new JSONObject(data);
        }
        switch (path){
        case "SelectProvider":
            if(!TextUtils.isEmpty(name)){
                setProvider(name);
            }
            break;
        case "Cancel":
            manager.getLayoutManager().removeModal();
            NotificationCenter.postNotification("bank.form_canceled");
            break;
        // Appends the decoded name to the persisted provider array (no duplicate check is made)
        // and re-renders the list. Unlike addProvider, it stays on the provider view and does not
        // select the name.
        case "SaveProvider": {
            String newProvider = params.get("name");
            if (!TextUtils.isEmpty(newProvider)) {
                newProvider = Utils.decode(newProvider);
                JSONArray array = Environment.env.search("persist.mycme_bank_providers", new JSONArray());
                array.add(newProvider);
                Environment.env.persist(new JSONObject("mycme_bank_providers", array).toString());
                renderProviderView();
            }
            break;
        }
        case "CreditType":
            renderCreditTypeView();
            view.showCreditTypeView();
            break;
        case "Provider":
            renderProviderView();
            view.showProviderView();
            break;
        case "AddPhoto":
            mPhotoHandler.startPhotoIntent();
            break;
        case "SendCertificate":
            new HttpMultipartPost().execute();
            break;
        case "SelectCreditType":
            // The id stored here is parsed with Integer.parseInt during upload; a missing or
            // non-numeric id makes that upload end in the exception branch.
            if(!TextUtils.isEmpty(type)) {
                formState.put("credit_type", type);
                formState.put("credit_type_id", Utils.decode(params.get("id")));
                renderFormView();
                view.goBack();
            }
            break;
        // Copies back any type or name passed with the link, re-renders the form and returns to
        // the previous view.
        case "Back":
            if(!TextUtils.isEmpty(type)) {
                formState.put("credit_type", type);
            }
            if(!TextUtils.isEmpty(name)){
                formState.put("provider_name", name);
            }
            renderFormView();
            view.goBack();
            break;
        }
    }

    /**
     * Parses completion_date as yyyy-MM-dd into epoch milliseconds. In export mode it is read in
     * GMT, so the result is midnight UTC of that day; otherwise midnight in the device zone. An
     * empty or unparseable value gives the current time instead.
     */
    private long getCompletionDate(boolean formatForExport) {
        String completionDate = formState.optString("completion_date");
        if(!TextUtils.isEmpty(completionDate)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (formatForExport) {
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            try {
                return formatter.parse(completionDate).getTime();
            } catch (ParseException e) {
                // Do nothing
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Persists a non-empty name to the provider list, then selects it; setProvider runs even when
     * the name is empty.
     */
    public void addProvider(String newProvider) {
        if (!TextUtils.isEmpty(newProvider)) {
            JSONArray array = Environment.env.search("persist.mycme_bank_providers", new JSONArray());
            array.add(newProvider);
            Environment.env.persist(new JSONObject("mycme_bank_providers", array).toString());
        }
        setProvider(newProvider);
    }

    public void setProvider(String name) {
        formState.put("provider_name", name);
        renderFormView();
        view.goBack();
    }

    /**
     * With no view, the manager handles the press. Otherwise the view steps back if it can; if
     * not, the form is cancelled, a notification is posted and the modal is closed.
     */
    @Override
    public void backPressed() {
        if (view == null) {
            manager.backPressed();
            return;
        }
        if (view.canGoBack()) {
            view.goBack();
        } else {
            NotificationCenter.postNotification("bank.form_canceled");
            manager.getLayoutManager().removeModal();
        }
    }

    /**
     * Clears the form values, the photo and the view, so a later init and render start from empty
     * state.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        clearResults();
        formState.clear();
        destroyView(view);
        mFileUri = null;
        view = null;
    }

    /**
     * Uploads the photo and metadata off the main thread while a progress dialog shows percent
     * done. It returns null on success and an error message otherwise.
     */
    private class HttpMultipartPost extends AsyncTask<Void, Integer, String> {

        private ProgressBar bar;

        private Dialog dialog;

        private MultipartUtility multipartUtility;

        long totalSize;

        @Override
        protected void onPreExecute() {
            final LayoutInflater inflater = LayoutInflater.from(MyCmeBankController.this);
            final View view = inflater.inflate(R.layout.mycme_bank_progress_dialog, MyCmeBankController.this.getParentView(), false);

            this.bar = view.findViewById(R.id.progress);
            // The bar runs from 0 to 100 because onProgressUpdate receives percentages.
            bar.setMax(100);
            bar.setProgress(0);

            final TextView label = view.findViewById(R.id.progress_label);
            final String progressLabel = Config.getString(MyCmeBankController.this.getAddress("lang.label.progress_info"));
            label.setText(progressLabel);

            final AlertDialog.Builder adb = new AlertDialog.Builder(MyCmeBankController.this);
            adb.setView(view);
            // Not cancelable, so the user cannot dismiss the dialog while the upload runs.
            adb.setCancelable(false);

            this.dialog = adb.create();
            this.dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            multipartUtility.cancel();
            dialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            String errorText = null;
            int responseCode;
            try {
                connection = WebCache.openConnection(new URL(sendWsUrl));
                // Connect and read timeouts are each 60 seconds; a timeout lands in the catch
                // below, which maps it to an error code.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                multipartUtility = new MultipartUtility(new MultipartUtility.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Percent sent = bytes transferred / totalSize × 100; for example, 50,000
                        // of 200,000 gives 25.
                        publishProgress((int)((num / (float)totalSize) * 100));
                    }
                }, connection, "UTF-8");

                String metaJson;
                // The metadata is a copy of formState: the local thumbnail path is dropped, and
                // the user id, a numeric credit type id and the completion date are set.
                JSONObject meta = new JSONObject(formState);
                meta.put("subscriber_id", Utils.getUserId(false));
                meta.remove("snap_certificate_thumb_path");
                meta.put("credit_type_id", Integer.parseInt(formState.getString("credit_type_id")));
                // Epoch seconds of the date's midnight UTC plus 43,200 seconds (12 hours), which
                // moves the timestamp to noon UTC of the same day.
                meta.put("completion_date", (getCompletionDate(true) / 1000) + (long)12*60*60);
                metaJson = meta.toString();

                // totalSize is the metadata's character count plus the stream's available()
                // estimate, and it is set before any part is written so the progress callback has
                // a divisor.
                totalSize = metaJson.length();
                InputStream file = getContentResolver().openInputStream(mFileUri);
                totalSize += file.available();

                multipartUtility.addFilePart(PARAM_NAME_FILE, file, "image/jpeg","file");
                multipartUtility.addFormField(PARAM_NAME_META, metaJson, "application/json");
                multipartUtility.finish();
                responseCode = connection.getResponseCode();
                // Only HTTP 201 counts as success. It bumps both counters, posts a first-upload
                // notification when the total is exactly 1, and returns null.
                if(responseCode == HttpURLConnection.HTTP_CREATED) {
                    this.publishProgress(100);
                    increaseUploadedCount();
                    if(uploadedTotal == 1){
                        NotificationCenter.postNotification("bank.first_certificate_uploaded");
                    }
                    NotificationCenter.postNotification("bank.certificate_uploaded", "certificates_uploaded_over_time", uploadedTotal, "certificates_uploaded_this_session", uploadedThisSession);
                    return null;
                }
                String responseBody = null;
                try {
                    responseBody = new String(Utils.readDataFromStream(connection.getErrorStream()));
                    if (Utils.isLoggingEnabled()) {
                        TropoLogger.e(TAG, "Error: %s", responseBody);
                    }
                } catch (Exception e) {
                    TropoLogger.e(TAG, e, "Bank problem");
                }
                String contentType = connection.getContentType();
                if (contentType != null) {
                    // The response body becomes the message only when the content type is exactly
                    // text/plain; any other error falls back to a localized message for its code.
                    if (contentType.equals("text/plain")) {
                        errorText = responseBody;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed parse of credit_type_id, yields an error code
                // from WebCache, or 450 when there is no internet connection.
                responseCode = Utils.isInternetAvailable() ? WebCache.getInstance().getErrorCode(e) : 450;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Looks up lang.error.http.<code> first, then the generic lang.error.http.other text.
            if (errorText == null) {
                errorText = (String) Config.opt("lang.error.http." + responseCode);
                if (errorText == null)
                    errorText = Config.getString("lang.error.http.other");
            }

            return errorText;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            bar.setProgress(progress[0]);
        }

        /**
         * A null result means success: show a confirmation, close the modal and ask for the
         * account data to be reloaded. Otherwise show the error as HTML, with Try again starting a
         * new task.
         */
        @Override
        protected void onPostExecute(final String error) {
            dialog.dismiss();
            final AlertDialog.Builder adb;
            if(error == null) {
                adb = null;
                manager.getLayoutManager().showHudMessage(null, Config.getString(getAddress("lang.label.send_success")));
                manager.getLayoutManager().removeModal();
                NotificationCenter.postNotification("haymarket.reload_account_data");
            } else {
                adb = new AlertDialog.Builder(MyCmeBankController.this);
                adb.setMessage(Html.fromHtml(error));
                adb.setPositiveButton(Config.getString(getAddress("lang.label.try_again")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new HttpMultipartPost().execute();
                        dialog.dismiss();
                    }
                });
                adb.setNegativeButton(Config.getString(getAddress("lang.label.cancel")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.setCancelable(false);
                adb.create().show();
            }
        }
    }

    private int getUploadedCertificateCount(){
        return prefs().getInt(PREFERENCE_KEY, 0);
    }

    /**
     * Runs on the background thread from doInBackground; apply() saves the new total without
     * blocking it.
     */
    private void increaseUploadedCount(){
        uploadedTotal++;
        uploadedThisSession++;
        prefs().edit().putInt(PREFERENCE_KEY, uploadedTotal).apply();
    }

    private void clearResults(){
    }

    /**
     * On app launch, or a return from the background, the per-session upload count goes back to
     * zero unless blockSessionReset is set.
     */
    @NotificationMethod(messages = {"app.launch","app.launch_from_background"})
    public void onStart() {
        if(blockSessionReset){
            return;
        }
        blockSessionReset = false;
        uploadedThisSession = 0;
    }

}
