package com.ralnotor.troposphere.mycmebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.DeviceApps;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;

import java.io.File;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCmeBankTest extends AppTestBase {
    /**
     * Path relative to the test working directory. The upload test expects the stored photo to
     * report 1024x768.
     */
    private static final File PHOTO = new File("stubs/server/site/images/certificate-photo.jpg");
    private TroposphereActivity activity;
    private Dialog modal;

    /** Opens the bank form in its modal, the stand-in user u-1001 logged in or not. */
    private void open(boolean loggedIn) throws Exception {
        // The login must be stored before launch so the app starts already signed in.
        if (loggedIn) {
            storeLogin("u-1001");
        }
        activity = launch(server.base() + "/mycme/bank");
        // Fake camera and gallery apps are installed on the launched activity so the chooser has
        // something to answer it.
        DeviceApps.installPhotoApps(activity);
        // The form renders asynchronously, so the test waits both for the modal and for its HTML
        // to contain the form heading.
        TestSupport.await(() -> activity.getNavigationManager().getLayoutManager().isModalShown()
                && html(R.id.form_html).contains("Add a certificate"));
        modal = activity.getNavigationManager().getLayoutManager().getModalDialog();
    }

    private String html(int id) {
        // The modal is fetched again here instead of using the field. An empty string stands for a
        // missing view or nothing loaded yet, so contains checks fail and awaits keep polling
        // instead of throwing.
        Dialog dialog = activity.getNavigationManager().getLayoutManager().getModalDialog();
        WebView view = dialog.findViewById(id);
        return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private void tap(String url) {
        // Acts as if a link with this URL had been followed, with no WebView involved.
        activity.getNavigationManager().handleUrl(url);
    }

    private int page() {
        return ((ViewFlipper) modal.findViewById(R.id.flipper)).getDisplayedChild();
    }

    /** Taps AddPhoto, then the chooser's button, and answers the camera or gallery with the test photo. */
    private void addPhoto(int button, String how) throws Exception {
        // The main looper is idled after the chooser click so the launch of the photo app is
        // processed before DeviceApps.answer replies. PHOTO_SCALED appears in the form once the
        // app has handled the image.
        tap("tropo://module/#AddPhoto");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceApps.answer(activity, how, PHOTO));
        TestSupport.await(() -> html(R.id.form_html).contains("PHOTO_SCALED"));
    }

    @Test
    public void theFormSetsProviderCreditTypeAndPhotoAndUploadsTheCertificate() throws Exception {
        open(true);
        // Provider flips to page 1 with the provider list; choosing a provider and a credit type
        // brings the form back to page 0.
        tap("tropo://module/#Provider");
        assertEquals(1, page());
        assertTrue(html(R.id.provider_html).contains("Medscape Education"));
        tap("tropo://module/#SelectProvider?name=Medscape%20Education");
        tap("tropo://module/#CreditType");
        tap("tropo://module/#SelectCreditType?type=AMA%20PRA%20Category%201&id=1");
        assertEquals(0, page());
        assertTrue(html(R.id.form_html).contains("Provider: Medscape Education"));
        assertTrue(html(R.id.form_html).contains("Credit type: AMA PRA Category 1"));
        addPhoto(AlertDialog.BUTTON_POSITIVE, "camera");

        // The reload notification is awaited because it follows a successful upload, and the toast
        // and the closed modal are checked only after it.
        tap("tropo://module/#SendCertificate");
        TestSupport.await(() -> posted("haymarket.reload_account_data") != null);
        assertEquals("Your certificate was added to your bank.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getNavigationManager().getLayoutManager().isModalShown());
        assertNotNull(posted("bank.first_certificate_uploaded"));
        // The counter is 1 after the first upload, which is also the upload that posts
        // first_certificate_uploaded.
        assertEquals(1, posted("bank.certificate_uploaded").extra.getInt("certificates_uploaded_over_time"));
        // The server's stored list is read through WebCache, and its first entry is this upload;
        // three fields are joined so one assertion checks them all.
        JSONObject upload = new JSONArray(WebCache.getInstance().get(server.base() + "/ws/mycme/bank").getStringValue()).getJSONObject(0);
        assertEquals("u-1001 Medscape Education 1",
                upload.getString("subscriber_id") + " " + upload.getString("provider_name") + " " + upload.getInt("credit_type_id"));
        assertEquals("1024x768", upload.search("photo.width") + "x" + upload.search("photo.height"));
    }

    @Test
    public void theSearchSuggestsTheTypedTextThenMatchingSavedProvidersAndBackStepsOut() throws Exception {
        // Saved providers are persisted before launch; the search offers them as suggestions.
        Environment.env.persist(new JSONObject("mycme_bank_providers", new JSONArray("[\"<b>Cardiology</b> Associates\", \"Medscape\"]")));
        open(false);
        tap("tropo://module/#Provider");
        ViewGroup search = modal.findViewById(R.id.provider_search);
        ((EditText) ((ViewGroup) search.getChildAt(0)).getChildAt(0)).setText("card");
        ListView suggestions = (ListView) search.getChildAt(1);
        // Typing "card" gives two rows: the typed text at 0 and the one matching saved provider at
        // 1, with its markup kept.
        TestSupport.await(() -> suggestions.getAdapter().getCount() == 2);
        assertEquals("<b>Cardiology</b> Associates", suggestions.getAdapter().getItem(1));
        // Picking row 0 uses the typed text as the provider and adds it to the saved list, which
        // grows from 2 to 3.
        suggestions.performItemClick(null, 0, 0);
        assertEquals(0, page());
        assertTrue(html(R.id.form_html).contains("Provider: card"));
        assertEquals(3, Environment.env.searchJSONArray("persist.mycme_bank_providers").size());

        tap("tropo://module/#CreditType");
        // The first back press on the credit-type page returns to the form. The second closes the
        // modal and posts form_canceled.
        activity.onBackPressed();
        assertEquals(0, page());
        activity.onBackPressed();
        TestSupport.await(() -> posted("bank.form_canceled") != null);
        assertFalse(activity.getNavigationManager().getLayoutManager().isModalShown());
    }

    @Test
    public void aRefusedUploadShowsTheServersReasonAndTriesAgain() throws Exception {
        open(true);
        // Only the credit type is set, with no provider. The server therefore rejects the upload
        // with 400, and its reason text is shown in an alert dialog.
        tap("tropo://module/#SelectCreditType?type=AAFP%20Prescribed&id=2");
        addPhoto(AlertDialog.BUTTON_NEUTRAL, "pick");
        tap("tropo://module/#SendCertificate");
        awaitRequest("POST /ws/mycme/bank 400");
        TestSupport.await(() -> "Please choose the provider of the certificate."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The positive button sends the same upload again, which gives a second 400 in the log;
        // the modal stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> server.log().stream().filter(line -> line.equals("POST /ws/mycme/bank 400")).count() == 2);
        assertTrue(activity.getNavigationManager().getLayoutManager().isModalShown());
    }
}
