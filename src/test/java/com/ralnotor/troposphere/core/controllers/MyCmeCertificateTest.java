/*
 * Robolectric tests for the certificate page: each test logs a user in and launches at
 * /mycme/certificate/<id>. They check the result produced from the stub server's certificate
 * services: rendered PDF pages, the flow for viewing the PDF externally, emailing, and the query
 * parameters each lookup sends. open() keeps the launched activity in a field that the helpers
 * read. pageCount() counts the page views rendered into the certificate layout, and
 * dialogMessage() reads the newest alert dialog.
 */
package com.ralnotor.troposphere.core.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.DeviceApps;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CertificateServices;

@RunWith(RobolectricTestRunner.class)
public class MyCmeCertificateTest extends AppTestBase {
    /**
     * Set by open() or directly by a test, and read by pageCount() and the view lookups.
     */
    private TroposphereActivity activity;

    /** Logs the stand-in user u-1001 in and opens the certificate page of a course. */
    private void open(String courseId) throws Exception {
        storeLogin("u-1001");
        activity = launch(server.base() + "/mycme/certificate/" + courseId);
    }

    private int pageCount() {
        LinearLayout pages = activity.findViewById(R.id.certificate);
        // Returns 0 until the certificate layout exists, so await can start polling before the
        // page has been built.
        return pages == null ? 0 : pages.getChildCount();
    }

    private CharSequence dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null before any dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    @Test
    public void theCertificatePdfIsRenderedPageByPageViewedAgainAndEmailed() throws Exception {
        open("101");
        // The certificate PDF has two pages, and each one becomes an ImageView child of the
        // certificate layout.
        TestSupport.await(() -> pageCount() == 2);
        ImageView first = (ImageView) ((LinearLayout) activity.findViewById(R.id.certificate)).getChildAt(0);
        Bitmap page = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(792, page.getWidth());
        // getPixel returns ARGB, so the opaque alpha is OR-ed into the frame colour before
        // comparing. Once the pages are shown, the HTML view is gone.
        assertEquals(0xFF000000 | CertificateServices.FRAME_COLOR, page.getPixel(10, 10));
        assertEquals(View.GONE, activity.findViewById(R.id.html).getVisibility());

        activity.getNavigationManager().handleUrl("tropo://module/#ViewCertificate");
        // With no app for PDFs installed, ViewCertificate only shows a dialog. After an app with
        // an ACTION_VIEW filter for application/pdf is installed, the same URL renders the two
        // pages again, which brings the count to 4.
        assertTrue(dialogMessage().toString().startsWith("No app that opens PDF files"));
        DeviceApps.install(activity, "pdfviewer", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        activity.getNavigationManager().handleUrl("tropo://module/#ViewCertificate");
        TestSupport.await(() -> pageCount() == 4);

        activity.getNavigationManager().handleUrl(Utils.createActionUrl("mycmecertificate", "email_certificate"));
        TestSupport.await(() -> posted("email_certificate.success") != null);
        assertEquals("Your certificate was sent to dana.reyes@example.org.", dialogMessage());
        // For course 101 the email request carries CourseId together with an empty ExternalExamId.
        awaitRequest("GET /ws/mycme/email_certificate?SubscriberId=u-1001&CourseId=101&ExternalExamId= 200");
    }

    @Test
    public void externalExamsMatchOnExternalExamIdOthersOnActivityId() throws Exception {
        open("202");
        // For 202 the lookup is made by ExternalExamId alone. For 101 it is made by CourseId
        // alone.
        awaitRequest("GET /ws/mycme/certificate?SubscriberId=u-1001&ExternalExamId=202 200");
        activity.getNavigationManager().handleUrl(server.base() + "/mycme/certificate/101");
        awaitRequest("GET /ws/mycme/certificate?SubscriberId=u-1001&CourseId=101 200");
    }

    @Test
    public void withoutACertificateTheErrorTemplateShowsAndEmailingFails() throws Exception {
        open("303");
        // Both checks are needed: the HTML view may not exist yet, and it must already have been
        // given data through loadDataWithBaseURL.
        TestSupport.await(() -> activity.findViewById(R.id.html) != null
                && shadowOf((WebView) activity.findViewById(R.id.html)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.html)).getLastLoadDataWithBaseURL().data.contains("No certificate yet"));

        activity.getNavigationManager().handleUrl(Utils.createActionUrl("mycmecertificate", "email_certificate"));
        TestSupport.await(() -> posted("email_certificate.error") != null);
        // The server's error text arrives in the notification's extra, while the dialog shows a
        // generic message instead.
        assertEquals("No certificate is available for this activity.", posted("email_certificate.error").extra.getString("error_message"));
        assertEquals("Your certificate could not be sent. Please try again later.", dialogMessage());
    }

    @Test
    public void withNoExamOfTheCourseEmailingAsksByCourseId() throws Exception {
        // Launches as u-1002, without open(), so that the exam history fetched for this user has
        // no exam for course 303. The email request then falls back to CourseId with an empty
        // ExternalExamId.
        storeLogin("u-1002");
        activity = launch(server.base() + "/mycme/certificate/303");
        awaitRequest("GET /ws/mycme/exam_history?user_id=u-1002 200");
        activity.getNavigationManager().handleUrl(Utils.createActionUrl("mycmecertificate", "email_certificate"));
        awaitRequest("GET /ws/mycme/email_certificate?SubscriberId=u-1002&CourseId=303&ExternalExamId= 200");
    }
}
